/*
 * Implements a directory node inside a QIS tree, listing its children by querying the document
 * provider for the child documents of its own document ID, or of the tree root when it has none.
 * The listing is cached as a node array plus a CaseSet of names, which are filled lazily by
 * ensureLoaded, dropped by reload, and extended in place by addChild when getContainer creates a
 * directory. getChildren filters the cached array by hidden state and by type. Capacity and free
 * space come from the catalog, while count and size figures come from a FileMetrics object that
 * listChildren creates on first use. loadChildren and getChildren check for task cancellation
 * before doing any work.
 */
package nextapp.fx.dirimpl.qis;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.DocumentsContract;
import android.util.Log;

import app.error.ArchiveException;
import app.error.FilePath;

import node.BaseNode;
import node.ContainerNode;
import node.FileNode;
import node.FolderNode;
import node.NamedContainer;
import node.StatisticsProvider;

import app.document.DocumentColumns;
import app.metrics.FileMetrics;
import app.metrics.FileMetricsRegistry;
import app.mime.PathUtils;
import app.mime.StorageVolumes;
import app.mime.VolumeInfo;
import app.scan.CaseSet;
import app.task.CancelException;
import app.task.TaskThread;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import nextapp.fx.dir.optionstore.HiddenFileStore;
import nextapp.fx.dirimpl.file.IsolatedStorageFileCatalog;

@TargetApi(21)
public class QISDirectory extends AbstractQISNode implements FolderNode, ContainerNode, NamedContainer, StatisticsProvider {

    public static final Parcelable.Creator<QISDirectory> CREATOR = new Parcelable.Creator<QISDirectory>() {

        @Override
        public QISDirectory[] newArray(int size) {
            return new QISDirectory[size];
        }

        @Override
        public QISDirectory createFromParcel(Parcel in) {
            return new QISDirectory(in);
        }
    };

    /**
     * Null until loaded; ensureLoaded tests only this field, and loadChildren assigns it before
     * building childNames.
     */
    private BaseNode[] children;
    private CaseSet childNames;
    /**
     * Created by listChildren, or handed to child directories by getChildren with flag 0x10; while
     * it is null, the count, size and modified getters return -1.
     */
    private FileMetrics transferTracker;

    private QISDirectory(Parcel in) {
        super(in);
    }

    public QISDirectory(FilePath f) {
        super(f);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public StatisticsProvider.Statistics getStatistics() {
        return new StatisticsProvider.Statistics(catalog.getSize(), catalog.getFreeBytes());
    }

    @Override
    public void reload() {
        // Clearing both makes the next name lookup or child request query the provider again.
        childNames = null;
        children = null;
    }

    @Override
    public boolean isFiltered() {
        return catalog.storage.type.isUser;
    }

    private void loadChildren(Context context) throws ArchiveException, CancelException {
        if (TaskThread.isCurrentCancelled()) {
            throw new CancelException();
        }
        List<BaseNode> childList = new ArrayList<>();
        String documentId = getDocumentId();
        if (catalog.treeUri != null) {
            // A node without a document ID is the tree root, so its children are listed under the
            // tree's own document ID.
            String parentId = documentId == null ? DocumentsContract.getTreeDocumentId(catalog.treeUri) : documentId;
            Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(catalog.treeUri, parentId);
            if (children == null) {
                throw ArchiveException.readError(null, getName());
            }
            Cursor cursor;
            try {
                cursor = context.getContentResolver().query(children, DocumentColumns.defaultColumns, null, null,null);
                if (cursor == null) {
                    throw ArchiveException.readError(null, getName());
                }
                try {
                    // Column 1 is the display name and column 2 the MIME type, in the order given
                    // by DocumentColumns.defaultColumns. The directory MIME type alone decides between a
                    // directory node and a file node.
                    while (cursor.moveToNext()) {
                        String fileName = cursor.getString(1);
                        String mimeType = cursor.getString(2);
                        // The child path is this node's path plus the display name, so provider
                        // display names become path segments.
                        FilePath childPath = new FilePath(node, new Object[]{fileName});
                        boolean dir = DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType);
                        AbstractQISNode n = dir ? new QISDirectory(childPath) : new QISFile(childPath, false);
                        // The child is given the cursor positioned on its row, so it can read that
                        // row's columns.
                        n.readCursor(cursor);
                        childList.add(n);
                    }
                } finally {
                    // Closing in finally releases the cursor even when a row fails partway
                    // through.
                    cursor.close();
                }
            } catch (SecurityException e) {
                // Permission failures from the provider are reported as a provider-security read
                // error; other runtime failures become internal errors.
                throw ArchiveException.readErrorProviderSecurity(e);
            } catch (RuntimeException e) {
                throw ArchiveException.internalError(e);
            }
        }

        // Applies only at the root of the primary volume and needs no tree URI, so a primary
        // volume without one lists only the sandbox entry.
        if (catalog.storage.primary && documentId == null) {
            // Add the app's isolated storage as a sandbox entry in the storage root listing.
            VolumeInfo storageVolume = StorageVolumes.getSandboxVolume(context, "Sandbox");
            if (storageVolume != null) {
                IsolatedStorageFileCatalog isolatedStorageFileCatalog = new IsolatedStorageFileCatalog(context, storageVolume);
                childList.add(isolatedStorageFileCatalog.createIsolatedEntry(context, node));
            }
        }

        children = new BaseNode[childList.size()];
        childList.toArray(children);
        // Names are collected with the catalog's case-sensitivity setting, which decides how
        // isNameFree matches them.
        CaseSet childNames = new CaseSet(catalog.getSensitivity().caseSensitive);
        for (BaseNode child : children) {
            childNames.add(child.getName());
        }
        this.childNames = childNames;
    }

    /**
     * If the name is free, a directory is created through the provider and appended to
     * the cached list without a reload. Otherwise, when create is set and a directory of that name
     * already exists, that directory is returned. Every other case ends in exists. A node
     * without a document URI cannot be a parent and fails with noAccess.
     */
    @Override
    public ContainerNode getContainer(Context context, CharSequence containerName, boolean create) throws ArchiveException, CancelException {
        if (TaskThread.isCurrentCancelled()) {
            throw new CancelException();
        }
        // A created directory needs this node's document URI as its parent, so a null URI fails
        // before any listing is loaded.
        Uri parentUri = getDocumentUri();
        if (parentUri == null) {
            throw ArchiveException.noAccess(null, getName());
        }
        String containerNameString = String.valueOf(containerName);
        // Example: with create set and an existing directory "Photos", the name is not free,
        // findChild returns that directory and it is returned; an existing file "Photos", or
        // create unset, ends in exists.
        if (isNameFree(context, containerName)) {
            Uri createdUri;
            try {
                createdUri = DocumentsContract.createDocument(context.getContentResolver(), parentUri,
                        DocumentsContract.Document.MIME_TYPE_DIR, containerNameString);
            } catch (FileNotFoundException e) {
                throw ArchiveException.mkdirError(e, containerNameString);
            } catch (RuntimeException e) {
                Log.w("nextapp.fx", "SAF internal failure.", e);
                throw ArchiveException.internalError(e);
            }
            if (createdUri == null) {
                throw ArchiveException.mkdirError(null, containerNameString);
            }
            // The new node is built from the requested name alone; createdUri is used only to
            // confirm that creation succeeded.
            FilePath newChildPath = new FilePath(node, new Object[]{containerNameString});
            QISDirectory child = new QISDirectory(newChildPath);
            // Appending to the cached listing lets later isNameFree calls see the new name without
            // another provider query.
            addChild(context, child);
            return child;
        } else if (create) {
            AbstractQISNode existing = findChild(context, containerName);
            if (existing instanceof QISDirectory) {
                return (QISDirectory) existing;
            }
        }
        throw ArchiveException.exists(null, String.valueOf(containerName));
    }

    @Override
    public long getAvailableBytes() {
        return catalog.getFreeBytes();
    }

    @Override
    public boolean isNameFree(Context context, CharSequence name) throws ArchiveException, CancelException {
        ensureLoaded(context);
        // A name is free when the loaded CaseSet does not contain it, under the catalog's case
        // rule.
        return !childNames.contains(String.valueOf(name));
    }

    @Override
    public long getCapacity() {
        return catalog.getSize();
    }

    @Override
    public int getChildCount() {
        return transferTracker == null ? -1 : transferTracker.getState();
    }

    @Override
    public FileNode getFile(Context context, CharSequence name) throws ArchiveException, CancelException {
        // An absent name gives a QISFile marked new, whose document is created on its first
        // openOutputStream; a directory of that name gives exists, and an existing file is
        // returned as it is.
        AbstractQISNode existing = findChild(context, name);
        if (existing == null) {
            FilePath childPath = new FilePath(node, new Object[]{String.valueOf(name)});
            return new QISFile(childPath, true);
        }
        if (!(existing instanceof QISFile)) {
            throw ArchiveException.exists(null, String.valueOf(name));
        }
        return (QISFile) existing;
    }

    @Override
    public BaseNode[] getChildren(Context context, int flags) throws ArchiveException, CancelException {
        // Flag bits: 2 keeps hidden entries, 8 keeps only directories, and 0x10 stamps a sort key
        // and metrics onto children.
        boolean showHidden = (flags & 2) != 0;
        boolean folderOnly = (flags & 8) != 0;
        boolean statTrackers = (flags & 0x10) != 0;

        if (TaskThread.isCurrentCancelled()) {
            throw new CancelException();
        }

        ensureLoaded(context);
        List<BaseNode> filteredChildren = new ArrayList<>(children.length);
        // This is the prefix for HiddenFileStore lookups; a title normalized to end in "/" plus a
        // child name "a.mp3" gives the key for that child.
        String pathAbsWithoutFilename = PathUtils.normalizeTrailingSlash(getTitle(), true);
        for (BaseNode child : children) {
            if (!showHidden) {
                String fileName = child.getName();
                // An entry is hidden when its name starts with a dot or its full path is stored as
                // hidden; empty names skip the dot test.
                if ((fileName.length() > 0 && fileName.charAt(0) == '.') || HiddenFileStore.isHidden(pathAbsWithoutFilename + fileName)) {
                    continue;
                }
            }
            if (folderOnly) {
                if (!(child instanceof QISDirectory)) {
                    continue;
                }
            }

            if (statTrackers && child instanceof AbstractQISNode) {
                AbstractQISNode node = (AbstractQISNode) child;
                // This mutates the cached child objects, so the values persist across later
                // getChildren calls until reload.
                node.sortKey = getModified();
                if (node instanceof QISDirectory) {
                    // Child directories get their own metrics only when this directory already has
                    // a tracker.
                    if (transferTracker != null) {
                        ((QISDirectory) node).transferTracker = transferTracker.createMetrics((QISDirectory) node);
                    }
                }
            }
            filteredChildren.add(child);
        }
        BaseNode[] out = new BaseNode[filteredChildren.size()];
        filteredChildren.toArray(out);

        return out;
    }

    @Override
    public long countByType(ContentType t) {
        return transferTracker == null ? -1 : transferTracker.getDuration(t);
    }

    @Override
    public boolean isStorageRoot() {
        // Only the root path ends with the catalog segment itself.
        return node.last() instanceof QISCatalog;
    }

    @Override
    public void listChildren(Context context, boolean includeStat, ChildListener callback) throws ArchiveException {
        // The tracker is created on the first call; if the registry returns null, this method
        // returns without invoking the callback.
        if (transferTracker == null) {
            transferTracker = FileMetricsRegistry.createMetrics(this);
            if (transferTracker == null) return;
        }
        transferTracker.computeMetrics(context, includeStat, callback);
    }

    @Override
    public boolean hasTypeCounts() {
        return true;
    }

    @Override
    public long getModified() {
        return transferTracker == null ? -1 : transferTracker.getSize();
    }

    @Override
    public int getMaxChildren() {
        return transferTracker == null ? -1 : transferTracker.getCategory();
    }

    private void addChild(Context context, BaseNode child) throws ArchiveException, CancelException {
        ensureLoaded(context);
        // Loads first so the append extends the provider listing rather than a null array; the
        // array grows by one copy per added child.
        BaseNode[] newChildren = new BaseNode[children.length + 1];
        System.arraycopy(children, 0, newChildren, 0, children.length);
        newChildren[newChildren.length - 1] = child;
        children = newChildren;
        childNames.add(child.getName());
    }

    private void ensureLoaded(Context context) throws ArchiveException, CancelException {
        if (children == null) {
            loadChildren(context);
        }
    }

    private AbstractQISNode findChild(Context context, CharSequence name) throws ArchiveException, CancelException {
        ensureLoaded(context);
        for (BaseNode child : children) {
            // Matching here is exact through contentEquals, unlike the CaseSet used by isNameFree,
            // and entries that are not AbstractQISNode are skipped.
            if (child instanceof AbstractQISNode && child.getName().contentEquals(name)) {
                return (AbstractQISNode) child;
            }
        }
        return null;
    }
}
