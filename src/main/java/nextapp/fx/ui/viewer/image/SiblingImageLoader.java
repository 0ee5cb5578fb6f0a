/*
 * Finds the images that sit beside a given file in its parent folder, so the viewer can page
 * through them. loadSiblingsAsync starts a low-priority InteractiveTaskThread that lists the
 * parent's children, sorts them in the requested mode and keeps only files with a supported image
 * MIME type. It reports the list and the file's index in it through SiblingsCallback on that
 * worker thread. A cancelled task or an ArchiveException ends without any callback.
 */
package nextapp.fx.ui.viewer.image;

import android.content.Context;
import android.util.Log;

import app.error.ArchiveException;

import app.task.CancelException;

import interaction.InteractiveTaskThread;

import app.res.Strings;

import node.BaseNode;
import node.ContainerNode;
import node.FileNode;
import node.NodeSorter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

class SiblingImageLoader {
    interface SiblingsCallback {
        void onSiblingsLoaded(FileNode[] siblings, int indexInSiblings);
        void onSiblingsUnavailable();
    }

    /**
     * Exact, case-sensitive MIME strings; any other type is left out of the sibling list.
     */
    private static final Collection<String> SUPPORTED_MIME_TYPES;

    static {
        Collection<String> mt = new HashSet<>();
        mt.add("image/bmp");
        mt.add("image/gif");
        mt.add("image/jpeg");
        mt.add("image/png");
        mt.add("image/webp");
        SUPPORTED_MIME_TYPES = Collections.unmodifiableCollection(mt);
    }

    private static void loadSiblings(ContainerNode parent, Context context, NodeSorter.SortMode sortMode, boolean descending, FileNode node, SiblingsCallback callback) {
        try {
            // Limit image sizes when the catalog requires it.
            int maxDisplaySize = 0;
            if (parent.getCatalog().getKind().isRemote()) {
                // Max of 4MiB.
                maxDisplaySize = 4 * 1048576;
            }

            BaseNode[] nodes = parent.getChildren(context, 1);
            // Sorting happens before filtering, and filtering keeps order, so the siblings follow
            // the requested sort.
            NodeSorter.sort(nodes, sortMode, descending, false);
            List<FileNode> images = new ArrayList<>();
            for (BaseNode n : nodes) {
                if (!(n instanceof FileNode)) {
                    continue;
                }
                FileNode fn = (FileNode) n;
                String mimeType = fn.getMimeType();
                if (mimeType == null) continue;
                if (!SUPPORTED_MIME_TYPES.contains(mimeType)) continue;
                if (maxDisplaySize > 0 && fn.getSize() > maxDisplaySize) continue;

                images.add(fn);
            }

            FileNode[] siblings = new FileNode[images.size()];
            images.toArray(siblings);
            // indexOf uses equals; if the file itself was filtered out, for example as too large,
            // the siblings are reported as unavailable.
            int idx = images.indexOf(node);
            if (idx == -1) {
                callback.onSiblingsUnavailable();
            } else {
                // Got them all.
                callback.onSiblingsLoaded(siblings, idx);
            }
        } catch (CancelException ce) {
            // Thread was cancelled.
        } catch (ArchiveException are) {
            // Only logged; the callback hears nothing in this case or on cancellation.
            Log.w("nextapp.fx", "ImageViewer: Unable to retrieve sibling files for: " + node.getPath(), are);
        }
    }


    static void loadSiblingsAsync(Context context, FileNode node, NodeSorter.SortMode sortMode, boolean descending, SiblingsCallback callback) {
        ContainerNode parent = node.getParent();
        // Without a parent the callback fires at once on the caller's thread, not on a worker.
        if (parent == null) {
            callback.onSiblingsUnavailable();
            return;
        }

        Thread t = new InteractiveTaskThread(context, SiblingImageLoader.class, Strings.siblingsTitle, () -> loadSiblings(parent, context, sortMode, descending, node, callback));
        // Lowest priority so the listing does not compete with the UI thread.
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }
}
