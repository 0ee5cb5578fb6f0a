/*
 * Lists the children of a directory inside a RAR archive as RarDirectory and RarFile nodes. The
 * listing is read once through a session connection and cached until reload(). Each child gets its
 * archive entry attached, so it needs no lookup of its own. Name checks use a set that follows the
 * catalog's case sensitivity. The directory is read-only: creating a subdirectory always throws.
 */
package nextapp.fx.dirimpl.archive.rar;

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

import nextapp.xf.connection.SessionManager;

class RarDirectory extends RarEntry implements ContainerNode {
    public static final Parcelable.Creator<RarDirectory> CREATOR = new Parcelable.Creator<RarDirectory>() {
        @Override
        public RarDirectory createFromParcel(Parcel in) {
            return new RarDirectory(in);
        }

        @Override
        public RarDirectory[] newArray(int size) {
            return new RarDirectory[size];
        }
    };
    /**
     * Names of the cached entries, filled alongside entries; null until the first load and again
     * after reload().
     */
    private CaseSet entryNames;
    private RarEntry[] entries;

    private RarDirectory(Parcel in) {
        super(in);
    }

    RarDirectory(FilePath path) {
        super(path);
    }

    /**
     * Asks the archive for the children of this directory's entry and wraps each one by its kind.
     * Child paths are this directory's path plus the last element of the entry's own path. The
     * connection is released in the finally block whether or not listing succeeds.
     */
    private void loadEntries(Context context) throws ArchiveException, CancelException {
        if (TaskThread.isCurrentCancelled())  {
            throw new CancelException();
        }
        RarConnection connection = (RarConnection) SessionManager.acquire(context, catalog.source);
        Collection<RarEntry> entryList = null;
        try {
            Collection<?> archiveEntryList = connection.getArchive().getChildren(nextEntry());
            entryList = new ArrayList<>();
            for (Object entryObject : archiveEntryList) {
                archive.RarEntry archiveEntry = (archive.RarEntry) entryObject;
                String name = String.valueOf(archiveEntry.getPath().last());
                FilePath path = new FilePath(this.path, name);
                RarEntry entry;
                if (archiveEntry.isDirectory()) {
                    entry = new RarDirectory(path);
                } else {
                    entry = new RarFile(path);
                }
                // Attaching the archive entry here lets the child's create() return at once,
                // without a second lookup.
                entry.entry = archiveEntry;
                entryList.add(entry);
            }
            this.entries = new RarEntry[entryList.size()];
            entryList.toArray(this.entries);

            // With case-insensitive sensitivity, "A.txt" and "a.txt" count as the same name, so
            // isNameFree reports either as taken.
            entryNames = new CaseSet(catalog.getSensitivity().caseSensitive);
            for (RarEntry entry : entries) {
                entryNames.add(entry.getName());
            }
        } finally {
            SessionManager.releaseConnection(connection);
        }
    }

    private void ensureEntries(Context context) throws ArchiveException, CancelException {
        if (this.entries == null) {
            loadEntries(context);
        }
    }

    /**
     * Loads the listing if needed and then adds each entry name to the set before a name lookup.
     */
    private void ensureEntryNames(Context context) throws ArchiveException, CancelException {
        if (this.entries == null) {
            loadEntries(context);
        }
        if (this.entries == null) {
            throw ArchiveException.notFound(null, getName());
        } else {
            for (BaseNode entry : entries) {
                entryNames.add(entry.getName());
            }
        }
    }

    /**
     * Dropping both caches makes the next getChildren or isNameFree read the archive again.
     */
    @Override
    public void reload() {
        entryNames = null;
        entries = null;
    }

    @Override
    public boolean isNameFree(Context context, CharSequence name) throws ArchiveException, CancelException {
        this.ensureEntryNames(context);
        return ! entryNames.contains(String.valueOf(name));
    }

    @Override
    public ContainerNode getContainer(Context context, CharSequence name, boolean create) throws ArchiveException {
        throw ArchiveException.catalogReadOnly(null, getCatalog().getLabel(context));
    }

    @Override
    public FileNode getFile(Context context, CharSequence name) {
        // Builds a node by path alone without checking the archive; its entry stays null until
        // create() or a stream open resolves it.
        return new RarFile(new FilePath(getPath(), name.toString()));
    }

    @Override
    public BaseNode[] getChildren(Context context, int linkTraversal) throws ArchiveException, CancelException {
        if (TaskThread.isCurrentCancelled())  {
            throw new CancelException();
        }
        ensureEntries(context);
        // A copy is returned so callers cannot change the cached array.
        RarEntry[] e = new RarEntry[entries.length];
        System.arraycopy(entries, 0, e, 0, e.length);
        return e;
    }
}
