/*
 * Directory node inside a zip archive whose child list is loaded lazily from the session's
 * ZipArchive and cached until reload. Loading builds a ZipFileItem or ZipDirectory for each
 * indexed child, plus a name set whose case rules follow the catalog. Listing and name checks then
 * read from that cache. The node is read-only, so asking for a container always fails.
 */
package nextapp.fx.dirimpl.archive.zip;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import app.error.ArchiveException;
import app.error.FilePath;

import app.scan.CaseSet;
import app.task.CancelException;
import app.task.TaskThread;

import node.BaseNode;
import node.ContainerNode;
import node.FileNode;

import nextapp.fx.dirimpl.archive.ArchiveCatalog;
import nextapp.xf.connection.SessionManager;

import net.lingala.zip4j.model.FileHeader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

class ZipDirectory extends ZipItem implements ContainerNode {

    public static final Parcelable.Creator<ZipDirectory> CREATOR
            = new Parcelable.Creator<ZipDirectory>() {
        public ZipDirectory createFromParcel(Parcel in) {
            return new ZipDirectory(in);
        }

        public ZipDirectory[] newArray(int size) {
            return new ZipDirectory[size];
        }
    };

    private CaseSet nameIndex;
    private ZipItem[] children;

    private ZipDirectory(Parcel in) {
        super(in);
    }

    ZipDirectory(FilePath path) {
        super(path);
    }

    /**
     * Acquires a pooled connection for the catalog's source and always releases it in the finally
     * block. Child paths from the archive are relative to it, so each one is appended to this
     * node's path prefix that ends at the catalog segment. A path with no catalog segment fails as
     * not available.
     */
    private void loadChildren(Context context) throws ArchiveException, CancelException {
        if (TaskThread.isCurrentCancelled()) {
            throw new CancelException();
        }

        ZipConnection connection = (ZipConnection) SessionManager.acquire(context, catalog.source);
        try {
            ZipArchive archive = connection.getArchive();

            Collection<FilePath> childCollection = archive.getChildren(nextEntry());
            List<ZipItem> childList = new ArrayList<ZipItem>(childCollection.size());
            int catalogSegmentIndex = path.indexOf(ArchiveCatalog.class);
            if (catalogSegmentIndex == -1) {
                throw ArchiveException.notAvailable(null);
            }

            // range(0, index + 1) keeps the catalog segment itself, so a catalog at index 2 keeps
            // elements 0 through 2.
            FilePath basePath = path.range(0, catalogSegmentIndex + 1);
            for (FilePath childPath: childCollection) {
                FileHeader entry = archive.getEntry(childPath);
                FilePath itemPath = new FilePath(basePath, childPath.getElements());

                // Entries without a header are treated as directories.
                ZipItem child = entry != null && !entry.isDirectory() ? new ZipFileItem(itemPath) :
                        new ZipDirectory(itemPath);
                child.setEntry(entry);
                childList.add(child);
            }
            // The cache is assigned only after every child is built, so a failure or cancellation
            // leaves children null and the next call retries.
            children = childList.toArray(new ZipItem[childList.size()]);

            CaseSet names = new CaseSet(catalog.getSensitivity().caseSensitive);
            for (ZipItem child: children) {
                names.add(child.getName());
            }
            nameIndex = names;
        } finally {
            SessionManager.releaseConnection(connection);
        }
    }

    private void ensureLoaded(Context context) throws ArchiveException, CancelException {
        if (children == null) loadChildren(context);
    }

    /**
     * Loads the cache when needed, fails with notFound if there is still no child array, then adds
     * each child name to the name index.
     */
    private void ensureChildNames(Context context) throws ArchiveException, CancelException {
        if (children == null) loadChildren(context);
        if (children == null) {
            throw ArchiveException.notFound(null, getName());
        }
        for (BaseNode child: children) {
            nameIndex.add(child.getName());
        }
    }

    @Override
    public void reload() {
        children = null;
        nameIndex = null;
    }

    @Override
    public boolean isNameFree(Context context, CharSequence name) throws ArchiveException, CancelException {
        ensureChildNames(context);
        return !nameIndex.contains(String.valueOf(name));
    }

    @Override
    public ContainerNode getContainer(Context context, CharSequence name, boolean forCreate) throws ArchiveException {
        throw ArchiveException.catalogReadOnly(null, getCatalog().getLabel(context));
    }

    @Override
    public FileNode getFile(Context context, CharSequence name) {
        // Builds a file node for the name without checking that the archive holds it; its header
        // is fetched later by create.
        FilePath filePath = new FilePath(getPath(), name.toString());
        return new ZipFileItem(filePath);
    }

    @Override
    public BaseNode[] getChildren(Context context, int options) throws ArchiveException, CancelException {
        if (TaskThread.isCurrentCancelled()) {
            throw new CancelException();
        }

        ensureLoaded(context);

        // Returns a copy so callers can't replace entries in the cached array.
        BaseNode[] childrenClone = new BaseNode[children.length];
        System.arraycopy(children, 0, childrenClone, 0, children.length);

        return childrenClone;
    }
}
