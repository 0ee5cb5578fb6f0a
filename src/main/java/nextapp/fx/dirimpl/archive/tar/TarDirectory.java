/*
 * Represents a directory inside a tar archive whose child list is read once from the archive index
 * and cached. loadChildren() acquires the catalog's connection, builds a TarDirectory or TarFile
 * for each child with its archive entry already attached, and records their names in a case set.
 * getChildren() and isNameFree() trigger that load on first use, and reload() drops the cache so
 * the next call reads again. Operations that would create content fail because the catalog is
 * read-only.
 */
package nextapp.fx.dirimpl.archive.tar;

import archive.ArchiveEntryWrapper;
import archive.TarArchive;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import app.scan.CaseSet;
import app.task.CancelException;
import app.task.TaskThread;

import app.error.ArchiveException;
import app.error.FilePath;

import node.BaseNode;
import node.ContainerNode;
import node.FileNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import nextapp.fx.dirimpl.archive.ArchiveCatalog;
import nextapp.xf.connection.SessionManager;

class TarDirectory extends TarEntry implements ContainerNode {
    public static final Parcelable.Creator<TarDirectory> CREATOR = new Parcelable.Creator<TarDirectory>() {
        @Override
        public TarDirectory createFromParcel(Parcel in) {
            return new TarDirectory(in);
        }

        @Override
        public TarDirectory[] newArray(int size) {
            return new TarDirectory[size];
        }
    };

    /**
     * Null until loadChildren() runs and again after reload(); entryNames is filled in the same
     * load.
     */
    private TarEntry[] children;
    private CaseSet entryNames;

    TarDirectory(FilePath path) {
        super(path);
    }

    /**
     * A directory rebuilt from a Parcel starts with no cached children, so it reloads from the
     * archive on first access.
     */
    private TarDirectory(Parcel in) {
        super(in);
    }

    private void loadChildren(Context context) throws ArchiveException, CancelException {
        if (TaskThread.isCurrentCancelled()) {
            throw new CancelException();
        }

        // Released in the finally block whether the listing succeeds or throws.
        TarConnection connection = (TarConnection) SessionManager.acquire(context, catalog.source);

        try {
            TarArchive archive = connection.getArchive();
            Collection<ArchiveEntryWrapper> children = archive.getChildren(nextEntry());

            List<TarEntry> childList = new ArrayList<>(children.size());

            int catalogPathIndex = path.indexOf(ArchiveCatalog.class);
            if (catalogPathIndex == -1) {
                throw ArchiveException.connectionNotAvailable(null);
            }
            // Keeps the path up to and including the catalog element, so child paths are built
            // from the archive root rather than from this directory.
            FilePath subPath = path.range(0, catalogPathIndex + 1);
            for (ArchiveEntryWrapper child : children) {
                // The child's whole path inside the archive is appended. For example, prefix
                // ".../x.tar" and child "a/b.txt" give ".../x.tar/a/b.txt".
                FilePath childPath = new FilePath(subPath, child.getPath().getElements());
                TarEntry childEntry;
                if (child.isDirectory()) {
                    childEntry = new TarDirectory(childPath);
                } else {
                    childEntry = new TarFile(childPath);
                }
                childEntry.setArchiveEntry(child);
                childList.add(childEntry);
            }
            TarEntry[] childArray = new TarEntry[childList.size()];
            childList.toArray(childArray);
            this.children = childArray;

            // Names are compared with the catalog's case sensitivity, so isNameFree() follows the
            // same rule.
            CaseSet entryNames = new CaseSet(catalog.getSensitivity().caseSensitive);
            for (TarEntry i : this.children) {
                entryNames.add(i.getName());
            }
            this.entryNames = entryNames;
        } finally {
            SessionManager.releaseConnection(connection);
        }
    }

    private void ensureLoaded(Context context) throws ArchiveException, CancelException {
        if (children == null) {
            loadChildren(context);
        }
    }

    /**
     * Ensures the cache is loaded, then adds every child name to entryNames; names already added
     * by loadChildren() are simply added again to the same set.
     */
    private void populateNames(Context context) throws ArchiveException, CancelException {
        if (children == null) {
            loadChildren(context);
        }
        if (children == null) {
            throw ArchiveException.notFound(null, getName());
        }

        int count = children.length;
        for (int i = 0; i < count; i++) {
            BaseNode node = children[i];
            entryNames.add(node.getName());
        }
    }

    @Override
    public void reload() {
        children = null;
        entryNames = null;
    }

    @Override
    public boolean isNameFree(Context context, CharSequence name) throws ArchiveException, CancelException {
        populateNames(context);
        return !entryNames.contains(String.valueOf(name));
    }

    @Override
    public ContainerNode getContainer(Context context, CharSequence name, boolean create) throws ArchiveException {
        // Fails even when create is false, because the archive catalog cannot be changed.
        throw ArchiveException.catalogReadOnly(null, getCatalog().getLabel(context));
    }

    @Override
    int getDefaultMode() {
        return 0755;
    }

    /**
     * Builds a TarFile from the name alone without checking that it exists; its archive entry is
     * looked up later by create().
     */
    @Override
    public FileNode getFile(Context context, CharSequence name) {
        FilePath filePath = new FilePath(getPath(), name.toString());
        return new TarFile(filePath);
    }

    @Override
    public BaseNode[] getChildren(Context context, int typeMask) throws ArchiveException, CancelException {
        if (TaskThread.isCurrentCancelled()) {
            throw new CancelException();
        }

        ensureLoaded(context);
        // Returns a copy so callers cannot change the cached array; typeMask is not used to
        // filter.
        BaseNode[] nodeList = new BaseNode[children.length];
        System.arraycopy(children, 0, nodeList, 0, nodeList.length);
        return nodeList;
    }
}
