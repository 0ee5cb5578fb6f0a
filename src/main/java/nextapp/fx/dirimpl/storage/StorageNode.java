/*
 * Wraps one entry of a document tree granted through the Storage Access Framework as a file-system
 * node whose identity is a FilePath ending in either the tree's StorageCatalog (the tree root) or
 * a DocumentRecord. Every operation turns the path into a document URI under the catalog's tree
 * URI, then calls DocumentsContract or the ContentResolver. Metadata is read lazily by create()
 * and cached until invalidate() clears the loaded flag. Moves rely on
 * DocumentsContract.moveDocument, so tryMoveTo and canCopyTo give up below SDK 24. Parcelling
 * writes catalog, path and document id in the same order the Parcel constructor reads them.
 */
package nextapp.fx.dirimpl.storage;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.provider.DocumentsContract;
import android.util.Log;

import app.core3.ObjectUtils;
import app.core3.StorageCompat;
import app.document.DocumentColumns;
import app.document.DocumentRecord;

import app.error.ArchiveException;
import app.error.FilePath;

import java.io.FileNotFoundException;

import node.AbstractNode;
import node.ContainerNode;

import nextapp.xf.dir.DirectoryCatalog;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
abstract class StorageNode
extends AbstractNode {

    /**
     * Set by readMetadata, or when the query returns no cursor, so create() queries only once;
     * invalidate() clears it.
     */
    private boolean loaded = false;

    final StorageCatalog catalog;
    /**
     * Null when the node is the tree root itself; documentUri() then uses the tree's own document
     * id.
     */
    final String documentId;
    private long lastModified;
    long size;
    String mimeType;
    final FilePath path;

    private static StorageCatalog catalogOf(FilePath path) {
        return path.findLastOfType(StorageCatalog.class);
    }

    /**
     * Gives null when the path holds no catalog or its last item is neither a catalog nor a
     * DocumentRecord; moveTo treats null as a failure.
     */
    private static Uri documentUriOf(FilePath path) {
        StorageCatalog catalog = catalogOf(path);
        if (catalog == null) {
            return null;
        }
        String documentId;
        Object pathItem = path.last();
        // A path ending in the catalog names the tree root, so its id comes from the tree URI.
        if (pathItem instanceof StorageCatalog) {
            documentId = null;
        } else if (pathItem instanceof DocumentRecord) {
            documentId = ((DocumentRecord) pathItem).documentId;
        } else {
            return null;
        }

        Uri catalogUri = catalog.uri;
        String targetDocumentId;
        if (documentId == null) {
            targetDocumentId = DocumentsContract.getTreeDocumentId(catalogUri);
            return DocumentsContract.buildDocumentUriUsingTree(catalogUri, targetDocumentId);
        } else {
            return DocumentsContract.buildDocumentUriUsingTree(catalogUri, documentId);
        }
    }

    StorageNode(FilePath path) {
        // A path ending in something other than a catalog or DocumentRecord is rejected below, so
        // documentId is null only for the tree root.
        StorageCatalog catalog = AbstractNode.findAncestor(StorageCatalog.class, path);
        this.catalog = catalog;

        String documentId;
        Object pathItem = path.last();
        if (pathItem instanceof StorageCatalog) {
            documentId = null;
        } else if (pathItem instanceof DocumentRecord) {
            documentId = ((DocumentRecord) pathItem).documentId;
        } else {
            throw new IllegalArgumentException("Attempt to create directory node with invalid path: \"" + path + "\"");
        }

        this.documentId = documentId;
        this.path = path;
    }

    /**
     * Only catalog, path and documentId are restored, so an unparcelled node starts with loaded
     * false and zero metadata until create() runs.
     */
    StorageNode(Parcel in) {
        catalog = ObjectUtils.requireNonNullValue(in.readParcelable(FilePath.class.getClassLoader()));
        path = ObjectUtils.requireNonNullValue((FilePath) in.readParcelable(FilePath.class.getClassLoader()));
        documentId = in.readString();
    }

    /**
     * DocumentsContract.moveDocument needs API 24, so callers reach this only through tryMoveTo,
     * which checks the SDK level first.
     */
    @TargetApi(Build.VERSION_CODES.N)
    private void moveTo(Context context, FilePath targetDirectoryPath)
    throws ArchiveException {
        Uri targetDocumentUri = documentUriOf(targetDirectoryPath);
        if (targetDocumentUri == null) {
            throw ArchiveException.failGeneric(null);
        }

        // moveDocument needs the source parent's document URI as well as the source and target;
        // parentUri() throws or returns null when the parent cannot be found.
        Uri sourceLocation = parentUri();
        if (sourceLocation == null) {
            throw ArchiveException.failGeneric(null);
        }

        ContentResolver cr = context.getContentResolver();

        try {
            //noinspection ConstantConditions
            DocumentsContract.moveDocument(cr, documentUri(), sourceLocation, targetDocumentUri);
        } catch (RuntimeException e) {
            throw ArchiveException.failGeneric(e);
        } catch (FileNotFoundException e) {
            throw ArchiveException.notFound(e, getName());
        }
    }

    @Override
    public boolean canCopyTo(Context context, FilePath targetDirectoryPath) {
        // With sdkInt 23 this is always false; with 24 it is true only when the target path's
        // nearest catalog equals this node's catalog, since document moves stay inside one tree.
        if (StorageCompat.sdkInt < 24) {
            return false;
        }
        Object targetCatalog = targetDirectoryPath.findLastOfType(StorageCatalog.class);
        return targetCatalog != null && targetCatalog.equals(catalog);
    }

    @Override
    public boolean tryMoveTo(Context context, FilePath targetDirectoryPath) throws ArchiveException {
        if (StorageCompat.sdkInt < 24) {
            // Android does not provide the requisite file operation capabilities
            return false;
        }

        // Performs the move directly through DocumentsContract.
        moveTo(context, targetDirectoryPath);
        return true;
    }

    @Override
    public final void create(Context context) throws ArchiveException {
        // Cached metadata is reused until invalidate() clears the flag.
        if (loaded) {
            return;
        }

        Cursor c = null;
        try {
            Uri documentUri = documentUri();
            c = context.getContentResolver().query(documentUri, DocumentColumns.defaultColumns, null, null, null);
            // A null cursor still marks the node loaded, so the failed lookup is not repeated and
            // the metadata fields keep their earlier values.
            if (c == null) {
                loaded = true;
                Log.w("nextapp.fx", "Cannot load: " + path);
                return;
            }

            // A cursor with no row means the provider does not know the document, reported as not
            // found under this node's name.
            if (!c.moveToFirst()) {
                throw ArchiveException.notFound(null, getName());
            }
            readMetadata(c);
        } catch (RuntimeException e) {
            throw ArchiveException.failGeneric(e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    @Override
    protected final void deleteSelf(Context context, boolean sendEvents) throws ArchiveException {
        // We override delete() directly
        throw ArchiveException.failGeneric(null);
    }

    @Override
    public final void delete(Context context, boolean sendEvents) throws ArchiveException {
        ContentResolver cr = context.getContentResolver();
        try {
            // deleteDocument returning false is turned into a generic failure rather than being
            // ignored.
            if (!DocumentsContract.deleteDocument(cr, documentUri())) {
                throw ArchiveException.failGeneric(null);
            }
        } catch (RuntimeException e) {
            throw ArchiveException.failGeneric(e);
        } catch (FileNotFoundException e) {
            throw ArchiveException.notFound(e, getName());
        }
    }

    @Override
    public boolean isHidden() {
        String name = getName();
        // The empty-name check keeps charAt from failing; for example ".nomedia" is hidden and ""
        // is not.
        return name.length() > 0 && name.charAt(0) == '.';
    }

    @Override
    public DirectoryCatalog getCatalog() {
        return catalog;
    }

    @Override
    public long getLastModified() {
        return lastModified;
    }

    @Override
    public String getName() {
        Object pathItem = path.last();
        if (pathItem instanceof DocumentRecord) {
            return ((DocumentRecord) pathItem).name;
        } else {
            // For a tree-root node the last item is the catalog, so its toString() is used as the
            // name.
            return pathItem.toString();
        }
    }

    @Override
    public FilePath getPath() {
        return path;
    }

    @Override
    public ContainerNode getParent() {
        FilePath parentPath = path.getParent();
        // The tree root's parent lies outside any catalog, so it has no parent node.
        if (parentPath == null || parentPath.size() == 0) {
            return null;
        }
        if (parentPath.findLastOfType(StorageCatalog.class) == null) {
            return null;
        }
        return new StorageDirectory(parentPath);
    }

    /**
     * Two failure modes: a missing parent or catalog throws, while a parent path holding no
     * DocumentRecord returns null.
     */
    Uri parentUri()
    throws ArchiveException {
        String parentId;
        Uri parentUri;

        FilePath parentPath = path.getParent();
        if (parentPath == null || parentPath.size() == 0
                || parentPath.findLastOfType(StorageCatalog.class) == null) {
            Log.w("nextapp.fx", "Cannot determine parent URI:" + path);
            throw ArchiveException.failGeneric(null);
        }
        // A parent that is the catalog itself means this node sits directly in the tree root,
        // whose document id comes from the tree URI.
        if (catalog.equals(parentPath.last())) {
            parentUri = catalog.uri;
            parentId = DocumentsContract.getTreeDocumentId(parentUri);
            parentUri = DocumentsContract.buildDocumentUriUsingTree(parentUri, parentId);
        } else {
            DocumentRecord documentRef = parentPath.findLastOfType(DocumentRecord.class);
            if (documentRef == null) {
                Log.w("nextapp.fx", "Cannot determine parent URI:" + path);
                return null;
            }
            parentId = documentRef.documentId;
            parentUri = DocumentsContract.buildDocumentUriUsingTree(catalog.uri, parentId);
        }
        return parentUri;
    }

    public Uri documentUri() {
        String targetDocumentId;
        if (documentId == null) {
            targetDocumentId = DocumentsContract.getTreeDocumentId(catalog.uri);
        } else {
            targetDocumentId = documentId;
        }
        // Both cases build a URI under the tree URI, which keeps the caller's permission grant on
        // the tree.
        return DocumentsContract.buildDocumentUriUsingTree(catalog.uri, targetDocumentId);
    }

    void readMetadata(Cursor c) {
        // Indexes 5, 4 and 2 depend on the column order of DocumentColumns.defaultColumns used in
        // create().
        lastModified = c.getLong(5);
        size = c.getLong(4);
        mimeType = c.getString(2);
        loaded = true;
    }

    @Override
    public void rename(Context context, String name) throws ArchiveException {
        ContentResolver cr = context.getContentResolver();
        ArchiveException exception = null;
        try {
            DocumentsContract.renameDocument(cr, documentUri(), name);
            return;
        } catch (RuntimeException e) {
            exception = ArchiveException.failGeneric(e);
        } catch (FileNotFoundException e) {
            exception = ArchiveException.notFound(e, getName());
        }

        // After a failed rename the parent is checked: if the new name is still free the rename
        // really failed, and if it is taken the failure is treated as success.
        StorageDirectory sd = (StorageDirectory) getParent();
        if (sd == null) {
            throw exception;
        }
        if (sd.isNameFree(context, name)) {
            throw exception;
        }

        Log.i("nextapp.fx", "Android erroneously reported rename failed:" + getPath().getLabel(context));
    }

    @Override
    public void invalidate() {
        loaded = false;
    }

    @SuppressWarnings("EmptyMethod")
    @Override
    public boolean isReadOnly() {
        return false;
    }

    /**
     * Document trees hold no symbolic links.
     */
    @Override
    public boolean isSymbolicLink() {
        return false;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order catalog, path, documentId must match the reads in the Parcel
        // constructor.
        out.writeParcelable(catalog, flags);
        out.writeParcelable(path, flags);
        out.writeString(documentId);
    }
}
