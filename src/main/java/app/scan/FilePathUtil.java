/*
 * Path helpers for file operations: guards that throw an internal ArchiveException, pruning of a
 * selection, walking and resolving relative paths from a container, and picking a free target
 * name. The methods are independent, except that resolvePath builds on navigateTo, which starts
 * with checkNoParentReferences.
 */
package app.scan;

import android.content.Context;
import android.util.Log;

import app.error.ArchiveException;
import app.error.FilePath;
import app.error.IdGenerator;
import app.mime.PathUtils;
import node.BaseNode;
import node.ContainerNode;
import node.FileNode;
import app.task.CancelException;
import app.task.TaskThread;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import nextapp.xf.dir.DirectoryCatalog;

public class FilePathUtil {
    /**
     * A null path passes; any path in which indexOf finds ".." is rejected.
     */
    public static void checkNoParentReferences(FilePath path) throws ArchiveException {
        if (path != null && path.indexOf("..") != -1) {
            throw ArchiveException.internalError(null);
        }
    }

    /**
     * Only two pairings fail: a container onto a non-container and a file onto a non-file; nodes
     * of neither type pass.
     */
    public static void checkSameKind(BaseNode sourceFile, BaseNode targetFile) throws ArchiveException {
        if ((sourceFile instanceof ContainerNode) && !(targetFile instanceof ContainerNode)) {
            throw ArchiveException.internalError(null);
        } else if ((sourceFile instanceof FileNode) && !(targetFile instanceof FileNode)) {
            throw ArchiveException.internalError(null);
        }
    }

    /**
     * Drops entries that lie under another selected container, so /a and /a/b reduce to /a.
     * Without any container nothing can be nested, and the input comes back unchanged as a
     * read-only view.
     */
    public static Collection<BaseNode> removeNestedEntries(Collection<BaseNode> sourceFiles) {
        boolean foundContainer = false;
        Iterator<BaseNode> iter = sourceFiles.iterator();
        while (true) {
            if (!iter.hasNext()) {
                break;
            } else if (iter.next() instanceof ContainerNode) {
                foundContainer = true;
                break;
            }
        }
        if (!foundContainer) {
            return Collections.unmodifiableCollection(sourceFiles);
        }
        Collection<BaseNode> strippedSourceFiles = new ArrayList<>(sourceFiles);
        for (BaseNode sourceFile : sourceFiles) {
            // A container that was already removed is skipped, so it cannot strip entries itself;
            // entries with an equal path stay.
            if ((sourceFile instanceof ContainerNode) && strippedSourceFiles.contains(sourceFile)) {
                FilePath sourcePath = sourceFile.getPath();
                Iterator<BaseNode> otherIter = strippedSourceFiles.iterator();
                while (otherIter.hasNext()) {
                    FilePath otherPath = otherIter.next().getPath();
                    if (!otherPath.equals(sourcePath) && otherPath.startsWith(sourcePath)) {
                        otherIter.remove();
                    }
                }
            }
        }
        return Collections.unmodifiableCollection(strippedSourceFiles);
    }

    /**
     * For "x/y/z.txt" it walks "x/y" from hint and asks the result for "z.txt"; a single-element
     * path uses hint directly.
     */
    public static FileNode resolvePath(Context context, ContainerNode hint, String createFilePath) throws ArchiveException, CancelException {
        FilePath filePath = new FilePath(createFilePath);
        if (filePath.size() > 1) {
            createFilePath = filePath.range(0, filePath.size() - 1).toString();
            hint = navigateTo(context, hint, createFilePath);
        }
        // Path elements are cast to String here and in navigateTo.
        return hint.getFile(context, (String) filePath.last());
    }

    public static ContainerNode navigateTo(Context context, ContainerNode file, String relativePath) throws ArchiveException, CancelException {
        int f;
        FilePath filePath = new FilePath(relativePath);
        checkNoParentReferences(filePath);
        int c = filePath.size();
        // On cancel the loop stops and returns the container reached so far instead of throwing.
        for (int i = 0; i < c && !TaskThread.isCurrentCancelled(); i = f) {
            String nextName = (String) filePath.getElement(i);
            f = i + 1;
            file = file.getContainer(context, nextName, true);
        }
        return file;
    }

    public static ContainerNode findDirectory(FilePath path) {
        // Searches from the last element back; the first DirectoryCatalog found resolves the whole
        // path, and a resolve error is logged and yields null.
        for (int i = path.size() - 1; i >= 0; i--) {
            Object o = path.getElement(i);
            if (o instanceof DirectoryCatalog) {
                try {
                    return ((DirectoryCatalog) o).resolveNode(path);
                } catch (ArchiveException e) {
                    Log.w(IdGenerator.logTag, "Unexpected error.", e);
                    return null;
                }
            }
        }
        return null;
    }

    public static String getParentName(Context context, BaseNode bf) {
        if (bf == null) {
            return null;
        }
        ContainerNode parent = bf.getParent();
        // A node without a parent is named by its catalog's label.
        return parent == null ? bf.getCatalog().getLabel(context) : parent.getName();
    }

    public static FilePath getParentPath(FilePath filePath) throws ArchiveException {
        // Throws instead of returning null for a path with no parent.
        FilePath parentFilePath = filePath.getParent();
        if (parentFilePath != null) {
            return parentFilePath;
        }
        throw ArchiveException.internalError(null);
    }

    public static boolean isTopLevel(Context context, BaseNode browseFile) throws ArchiveException, CancelException {
        ContainerNode parent = browseFile.getParent();
        if (parent == null) {
            return true;
        }
        // Counts as top level when the parent already holds this name.
        return !parent.isNameFree(context, browseFile.getName());
    }

    /**
     * The loop goes on while the candidate is taken in the container, and stops at the first free
     * name, or at null.
     */
    public static String findAvailableName(Context context, ContainerNode targetContainer, String targetName) throws ArchiveException, CancelException {
        // A free targetName comes back unchanged; otherwise nextCopyName proposes each next
        // candidate.
        String candidate = targetName;
        while (candidate != null && !targetContainer.isNameFree(context, candidate)) {
            candidate = PathUtils.nextCopyName(candidate, 99);
        }
        return candidate;
    }
}
