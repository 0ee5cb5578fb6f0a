/*
 * Represents a file or directory inside a Storage Access Framework document tree that a QISCatalog
 * grants for one storage volume. The node is identified by a FilePath whose elements after the
 * catalog name the path below the volume's base. The absolute path built from those elements (the
 * title) is mapped to a document URI, and reads, deletes, moves and renames go through
 * DocumentsContract and the content resolver with that URI. Metadata is loaded lazily: create
 * queries the provider and fills size and lastModified, and invalidate clears the loaded flag so
 * the next create queries again. Hidden state combines a leading dot in the name with a
 * HiddenFileStore entry keyed by the title.
 */
package nextapp.fx.dirimpl.qis;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.provider.DocumentsContract;
import android.util.Log;

import app.error.ArchiveException;
import app.error.FilePath;

import app.core3.ObjectUtils;
import app.core3.StorageCompat;
import app.document.DocumentColumns;

import node.AbstractNode;
import node.ContainerNode;
import node.Configurable;
import node.Titled;
import node.TimedNode;

import java.io.FileNotFoundException;

import lombok.SneakyThrows;

import nextapp.fx.dir.optionstore.HiddenFileStore;
import nextapp.xf.dir.DirectoryCatalog;

@TargetApi(21)
public abstract class AbstractQISNode extends AbstractNode
        implements Titled, TimedNode, Configurable {

    /**
     * Catalog nearest the end of the path, which supplies the tree URI and the storage base path
     * used to build every URI here.
     */
    final QISCatalog catalog;
    final FilePath node;
    /**
     * Filled from cursor column 4 by readCursor, and stays 0 until a query succeeds.
     */
    long size;
    private long lastModified;
    /**
     * Guards create so the provider is queried only once until invalidate resets it; it is also
     * set when no query is possible, so later create calls return early.
     */
    private boolean loaded = false;
    String displayName;

    /**
     * Returned as the creation time by getCreated, and -1 until assigned.
     */
    long sortKey = -1L;

    /**
     * Only nodes on user storage whose names do not start with a dot can be toggled, since dot
     * names count as hidden regardless of the store.
     */
    public boolean canToggleHidden() {
        return catalog.storage.type.isUser && !isHiddenName();
    }

    private static QISCatalog findCatalog(FilePath filePath) {
        return filePath.findLastOfType(QISCatalog.class);
    }

    AbstractQISNode(FilePath node) {
        this.catalog = AbstractNode.findAncestor(QISCatalog.class, node);
        this.node = node;
    }

    /**
     * Reads the catalog and then the path in the same order writeToParcel writes them; a null for
     * either fails at once instead of leaving a half-built node.
     */
    AbstractQISNode(Parcel source) {
        super();
        this.catalog = ObjectUtils.requireNonNullValue((QISCatalog) source.readParcelable(FilePath.class.getClassLoader()));
        this.node = ObjectUtils.requireNonNullValue((FilePath) source.readParcelable(FilePath.class.getClassLoader()));
    }

    // Joins the path elements following the catalog onto the storage base path.
    private static String buildPath(FilePath filePath, String basePath) {
        // Elements up to and including the last catalog are skipped, and only the ones after it
        // become path segments. Example: base "/mnt/vol" with path [catalog, "DCIM", "a.jpg"]
        // gives ci 0, then "/mnt/vol/DCIM", then "/mnt/vol/DCIM/a.jpg". An empty base starts from
        // "/" so the result stays absolute.
        int ci = filePath.lastIndexOfType(QISCatalog.class);
        if (ci == -1) {
            throw new IllegalStateException("QISNode invalid state: " + filePath);
        }
        int max = filePath.size();
        StringBuilder path = new StringBuilder(basePath);
        if (path.length() == 0) {
            path.append('/');
        }
        while (++ci < max) {
            // A slash is added only when the builder does not already end in one, so a base ending
            // in "/" gets no doubled separator.
            if (path.charAt(path.length() - 1) != '/') {
                path.append('/');
            }
            Object component = filePath.getElement(ci);
            path.append(component);
         }
        return path.toString();
    }

    private static Uri buildDocumentUri(FilePath filePath) {
        QISCatalog c = findCatalog(filePath);
        if (c == null) {
            return null;
        }
        // A path ending at the catalog itself is the tree root, whose document id comes from the
        // tree URI rather than from a built path.
        if (filePath.last() instanceof QISCatalog) {
            return DocumentsContract.buildDocumentUriUsingTree(c.treeUri, DocumentsContract.getTreeDocumentId(c.treeUri));
        }

        String path = buildPath(filePath, c.storage.path);
        return QISUtils.buildUri(c, path);
    }

    private boolean isHiddenName() {
        String name = getName();
        // An empty name is not treated as hidden.
        return name.length() > 0 && name.charAt(0) == '.';
    }

    /**
     * DocumentsContract.moveDocument needs API 24 and the source parent's URI as well as the
     * source and target. All three are resolved first, and any missing one aborts before the
     * provider is called.
     */
    @TargetApi(24)
    private void moveDocument(Context context, FilePath destFilePath) throws ArchiveException {
        Uri documentUri = getDocumentUri();
        if (documentUri == null) {
            throw ArchiveException.noAccess(null, getName());
        }
        Uri destDocumentUri = buildDocumentUri(destFilePath);
        if (destDocumentUri == null) {
            throw ArchiveException.internalError(null);
        }
        Uri sourceParentUri = getParentUri();
        if (sourceParentUri == null) {
            throw ArchiveException.internalError(null);
        }
        try {
            DocumentsContract.moveDocument(context.getContentResolver(), documentUri, sourceParentUri, destDocumentUri);
        } catch (RuntimeException e) {
            throw ArchiveException.internalError(e);
        } catch (FileNotFoundException e) {
            throw ArchiveException.notFound(e, getName());
        }
    }

    @Override
    protected final void deleteSelf(Context context, boolean sendEvents) throws ArchiveException {
        throw ArchiveException.internalError(null);
    }

    @Override
    public final void delete(Context context, boolean sendEvents) throws ArchiveException {
        Uri documentUri = getDocumentUri();
        if (documentUri == null) {
            throw ArchiveException.noAccess(null, getName());
        }
        boolean success;
        // A false return from the provider is a failure without an exception, and it is reported
        // as a generic failure below.
        try {
            success = DocumentsContract.deleteDocument(context.getContentResolver(), documentUri);
        } catch (RuntimeException e) {
            throw ArchiveException.internalError(e);
        } catch (FileNotFoundException e) {
             throw ArchiveException.notFound(e, getName());
        }
        if (!success) {
            throw ArchiveException.failGeneric(null);
        }
    }

    @Override
    public boolean hasTitle() {
        return false;
    }

    @Override
    public boolean isMarkedHidden() {
        return HiddenFileStore.isHidden(getTitle());
    }

    @Override
    public void applyConfig(Context context, boolean active) {
        if (!canToggleHidden()) {
            return;
        }
        HiddenFileStore.setHidden(context, getTitle(), active);
    }

    @Override
    public long getCreated() {
        return sortKey;
    }

    @Override
    public boolean tryMoveTo(Context context, FilePath destFilePath) throws ArchiveException {
        // Below API 24, false tells the caller the move was not attempted; at 24 and above the
        // move either succeeds or throws.
        if (StorageCompat.sdkInt < 24) {
            return false;
        }
        moveDocument(context, destFilePath);
        return true;
    }

    @Override
    public void invalidate() {
        loaded = false;
    }

    @Override
    public FilePath getPath() {
        return this.node;
    }

    @Override
    public final void create(Context context) throws ArchiveException {
        if (loaded) {
            return;
        }

        // Without a tree URI there is nothing to query, so the node counts as loaded with its
        // default size and time.
        Uri documentUri = getDocumentUri();
        if (documentUri == null) {
            loaded = true;
            return;
        }

        Cursor c = null;
        try {
            c = context.getContentResolver().query(documentUri, DocumentColumns.defaultColumns, null, null, null);
            // A null cursor is logged and also marks the node loaded, so later create calls do not
            // retry.
            if (c == null) {
                loaded = true;
                Log.w("nextapp.fx", "Cannot load: " + node);
                return;
            }
            if (!c.moveToFirst()) {
                throw ArchiveException.notFound(null, getName());
            }
            readCursor(c);
        } catch (SecurityException e) {
            throw ArchiveException.readErrorProviderSecurity(e);
        } catch (RuntimeException e) {
            throw ArchiveException.internalError(e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    @Override
    public boolean isHidden() {
        return isMarkedHidden() || isHiddenName();
    }

    Uri getParentUri() throws ArchiveException {
        FilePath parentFilePath = node.getParent();
        // The parent must still contain a catalog; a node with no catalog in its parent path has
        // no document parent, which is treated as an internal error here.
        if (parentFilePath == null || parentFilePath.size() == 0 || parentFilePath.findLastOfType(QISCatalog.class) == null) {
            Log.w("nextapp.fx", "Cannot determine parent URI:" + node);
            throw ArchiveException.internalError(null);
        }
        // When the parent is the catalog itself, the parent is the tree root, whose URI is built
        // from the tree document id.
        if (catalog.equals(parentFilePath.last())) {
            return DocumentsContract.buildDocumentUriUsingTree(catalog.treeUri, DocumentsContract.getTreeDocumentId(catalog.treeUri));
        } else {
            return buildDocumentUri(node.getParent());
        }
    }

    @Override
    public String getTitle() {
        return buildPath(node, catalog.storage.path);
    }

    public Uri getDocumentUri() {
        if (catalog.treeUri == null) {
            return null;
        }

        // The root maps to the tree document, and any other node goes through QISUtils.buildUri
        // with the absolute title.
        if (node.last() instanceof QISCatalog) {
            return DocumentsContract.buildDocumentUriUsingTree(catalog.treeUri, DocumentsContract.getTreeDocumentId(catalog.treeUri));
        }

        return QISUtils.buildUri(catalog, getTitle());
    }

    @Override
    public DirectoryCatalog getCatalog() {
        return catalog;
    }

    @Override
    public String getName() {
        return node.last().toString();
    }

    @Override
    public boolean isSymbolicLink() {
        return false;
    }

    @Override
    public ContainerNode getParent() {
        // Returns null at the top of the tree, where the parent path holds no catalog; any other
        // parent is wrapped as a QISDirectory.
        FilePath parentFilePath = node.getParent();
        if (parentFilePath == null || parentFilePath.size() == 0 || parentFilePath.findLastOfType(QISCatalog.class) == null) {
            return null;
        }
        return new QISDirectory(parentFilePath);
    }

    @Override
    public long getLastModified() {
        return lastModified;
    }

    @Override
    public boolean canCopyTo(Context context, FilePath destFilePath) {
        if (StorageCompat.sdkInt < 24) {
            return false;
        }
        Object destCatalog = destFilePath.findLastOfType(QISCatalog.class);
        if (destCatalog == null) {
            return false;
        }
        return destCatalog.equals(catalog);
    }

    /**
     * Columns are read by position, so the cursor must come from a query with
     * DocumentColumns.defaultColumns, where index 4 is the size and index 5 the last-modified
     * time.
     */
    void readCursor(Cursor cursor) {
        lastModified = cursor.getLong(5);
        size = cursor.getLong(4);
        loaded = true;
    }

    @Override
    @SneakyThrows
    public void rename(Context context, String name) {
        Uri documentUri = getDocumentUri();
        if (documentUri == null) {
            throw ArchiveException.noAccess(null, getName());
        }
        // Some providers report a rename failure even though the rename happened. The error is
        // kept and thrown only if the parent is missing or does not hold the new name.
        ArchiveException failException;
        try {
            DocumentsContract.renameDocument(context.getContentResolver(), documentUri, name);
            return;
        } catch (RuntimeException e) {
            failException = ArchiveException.internalError(e);
        } catch (FileNotFoundException e) {
            failException = ArchiveException.notFound(e, getName());
        }


        QISDirectory parent = (QISDirectory) getParent();
        if (parent == null) {
            throw failException;
        }
        if (parent.isNameFree(context, name)) {
            throw failException;
        }
        // The reported failure is ignored when the parent already holds the new name.
        Log.i("nextapp.fx", "Android erroneously reported rename failed:" + getPath().getLabel(context));
    }

    final String getDocumentId() {
        // The tree root gets null here because it has no path-derived id; other nodes take the id
        // from their built document URI.
        if (node.last() instanceof QISCatalog) {
            return null;
        } else {
            return DocumentsContract.getDocumentId(QISUtils.buildUri(catalog, getTitle()));
        }
    }

    @Override
    public String toString() {
        return getClass().getName() + ":" + catalog + ":" + node;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(catalog, flags);
        dest.writeParcelable(node, flags);
    }
}
