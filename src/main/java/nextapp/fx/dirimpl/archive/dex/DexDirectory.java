/*
 * Lists the children of one package level in a dex archive by asking the shared DexIndex for them
 * through a session. The first call to getChildren or isNameFree builds the child array and a name
 * set, and both are then kept for the node's lifetime. Entries the index knows as classes become
 * DexClassFile nodes, and all other entries become nested DexDirectory nodes. Creating a container
 * fails because the catalog is read-only.
 */
package nextapp.fx.dirimpl.archive.dex;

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

/**
 * Represents an entry in a dex file which is a directory with respect to class name hierarchy,
 * i.e. a virtual directory that has no corresponding dex class of its own.
 */
class DexDirectory extends DexItem implements ContainerNode {
    public static final Parcelable.Creator<DexDirectory> CREATOR = new Parcelable.Creator<DexDirectory>() {
        @Override
        public DexDirectory createFromParcel(Parcel source) {
            return new DexDirectory(source);
        }

        @Override
        public DexDirectory[] newArray(int size) {
            return new DexDirectory[size];
        }
    };

    /**
     * Names of the children, case-sensitive or not depending on the catalog. It is filled in by
     * loadChildren together with children.
     */
    private CaseSet childNames;
    /**
     * Cached result of loadChildren; null means not loaded yet.
     */
    private DexItem[] children;

    private DexDirectory(Parcel parcel) {
        super(parcel);
    }

    DexDirectory(FilePath path) {
        super(path);
    }

    /**
     * Does nothing, so the cached children are never cleared once loaded.
     */
    @Override
    public void reload() {
    }

    /**
     * Loads the children if needed, then reports whether no child already has this name, using the
     * catalog's case rule.
     */
    @Override
    public boolean isNameFree(Context context, CharSequence name) throws ArchiveException, CancelException {
        syncChildren(context);
        if (childNames == null) {
            throw ArchiveException.internalError(null);
        }
        return !childNames.contains(String.valueOf(name));
    }

    @Override
    public ContainerNode getContainer(Context context, CharSequence name, boolean create) throws ArchiveException {
        throw ArchiveException.catalogReadOnly(null, getCatalog().getLabel(context));
    }

    /**
     * Builds a class file node from the name without checking that such a class exists in the
     * index.
     */
    @Override
    public FileNode getFile(Context context, CharSequence name) {
        return new DexClassFile(new FilePath(getPath(), name.toString()));
    }

    private void ensureLoaded(Context context) throws CancelException, ArchiveException {
        if (children == null) {
            loadChildren(context);
        }
    }

    /**
     * Checks for cancellation before acquiring a session, and always releases that session in the
     * finally block.
     */
    private void loadChildren(Context context) throws ArchiveException, CancelException {
        if (TaskThread.isCurrentCancelled()) {
            throw new CancelException();
        }
        DexSession connection = (DexSession) SessionManager.acquire(context, catalog.source);
        try {
            DexIndex index = connection.getIndex();
            Collection<FilePath> directChildren = index.getChildren(this.nextEntry());
            List<DexItem> coordinatedList = new ArrayList<>(directChildren.size());
            // Finds where the archive catalog sits in this node's path; everything up to and
            // including it is the base under which the index's class paths are placed.
            int basePathElements = path.indexOf(ArchiveCatalog.class);
            if (basePathElements == -1) {
                throw ArchiveException.internalError(null);
            }
            // Example: for a path [..., catalog, com, example], the base is [..., catalog], and an
            // index child com/example/Foo becomes [..., catalog, com, example, Foo].
            FilePath basePath = path.range(0, basePathElements + 1);

            for (FilePath child : directChildren) {
                FilePath resolvedPath = new FilePath(basePath, child.getElements());
                DexItem dexItem;
                // Only complete class names are in the class set, so any other child is a package
                // prefix and becomes a directory.
                if (index.containsClass(child)) {
                    dexItem = new DexClassFile(resolvedPath);
                } else {
                    dexItem = new DexDirectory(resolvedPath);
                }
                coordinatedList.add(dexItem);
            }
            DexItem[] dexItems = new DexItem[coordinatedList.size()];
            coordinatedList.toArray(dexItems);
            // children is assigned before childNames; both are non-null once this method returns
            // normally.
            this.children = dexItems;

            CaseSet newChildNames = new CaseSet(catalog.getSensitivity().caseSensitive);
            for (DexItem dexItem : dexItems) {
                newChildNames.add(dexItem.getName());
            }
            this.childNames = newChildNames;
        } finally {
            SessionManager.releaseConnection(connection);
        }
    }

    @Override
    public BaseNode[] getChildren(Context context, int hint) throws ArchiveException, CancelException {
        if (TaskThread.isCurrentCancelled()) {
            throw new CancelException();
        }
        ensureLoaded(context);
        if (children == null) {
            throw ArchiveException.internalError(null);
        }

        // Returns a copy so callers cannot change the cached array.
        BaseNode[] copy = new BaseNode[children.length];
        System.arraycopy(children, 0, copy, 0, copy.length);
        return copy;
    }

    /**
     * Loads the children if needed, and throws not-found if the array or the name set is still
     * missing afterwards.
     */
    private void syncChildren(Context context) throws ArchiveException, CancelException {
        if (children == null) {
            loadChildren(context);
        }
        if ((children == null) || (childNames == null)) {
            throw ArchiveException.notFound(null, getName());
        }
        for (BaseNode child : children) {
            childNames.add(child.getName());
        }
    }
}
