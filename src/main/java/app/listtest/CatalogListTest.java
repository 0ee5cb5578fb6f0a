/*
 * Walks the directory tree of every storage volume and, on rooted devices, the /system and /data
 * trees through a shell, logging each directory's child count. After listing a directory's
 * subtree, it sorts that directory's children with every sort mode and flag pair. The whole walk
 * runs on a background task thread and logs a single OK or FAIL line.
 */
package app.listtest;

import android.content.Context;
import android.util.Log;

import app.error.ArchiveException;

import node.BaseNode;
import node.ContainerNode;
import node.NodeSorter;

import app.mime.StorageVolumes;
import app.mime.VolumeInfo;

import app.task.CancelException;
import app.task.TaskThread;

import nextapp.fx.dirimpl.file.FileCatalog;
import nextapp.fx.dirimpl.file.FileDirectoryCatalog;
import nextapp.fx.dirimpl.shell.ShellCatalog;

import app.core2.RootAccess;

public class CatalogListTest {
    private static void listAllCatalogs(Context context) throws ArchiveException, CancelException {
        for (VolumeInfo info: StorageVolumes.getInstance(context).getVolumes()) {
            FileCatalog catalog = new FileCatalog(context, info);
            // The resolved root is cast to a directory catalog; if the cast fails, the
            // ClassCastException ends the test as FAIL.
            listRecursive(context, (FileDirectoryCatalog) catalog.resolveNode(catalog.getRootPath()));
        }

        // The shell paths are listed only when root access is detected.
        if (RootAccess.isRooted(context)) {
            ShellCatalog shellCatalog = new ShellCatalog();
            listRecursive(context, shellCatalog.getDirectory("/system"));
            listRecursive(context, shellCatalog.getDirectory("/data"));
        }
    }

    private static void listRecursive(Context context, ContainerNode containerNode) throws ArchiveException, CancelException {
        BaseNode[] baseNodes = containerNode.getChildren(context, 0);
        Log.d("nextapp.fx", "ListTest: " + containerNode.getPath() + ", items: " + baseNodes.length);
        // Depth-first: all subdirectories are listed before this directory's own children are
        // sorted.
        for(BaseNode n: baseNodes) {
            if (n instanceof ContainerNode) {
                listRecursive(context, (ContainerNode) n);
            }
        }
        // Sort with every mode and every combination of the two flags.
        for(NodeSorter.SortMode sortMode: NodeSorter.SortMode.values()) {
            NodeSorter.sort(baseNodes, sortMode, false, false);
            NodeSorter.sort(baseNodes, sortMode, false, true);
            NodeSorter.sort(baseNodes, sortMode, true, false);
            NodeSorter.sort(baseNodes, sortMode, true, true);
        }
    }

    private static void runListTest(Context context) {
        try {
            // The first exception of any type, including cancellation, stops the walk and is
            // logged as FAIL.
            listAllCatalogs(context);
            Log.d("nextapp.fx", "List Test OK.");
        } catch (Exception e) {
            Log.d("nextapp.fx", "List Test FAIL.", e);
        }
    }

    public static void startTest(Context context) {
        // startTest returns at once; the result appears only in the log.
        TaskThread TestThread = new TaskThread(CatalogListTest.class, "Test", () -> runListTest(context));
        TestThread.start();
    }
}
