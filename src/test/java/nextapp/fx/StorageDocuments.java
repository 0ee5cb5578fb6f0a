/*
 * Serves folders of this machine through the DocumentsProvider contract under the external storage
 * authority, so the app's code for picked trees runs on the JVM. A static map from document-id
 * prefixes to folders is shared by every instance and by the static helpers mount, unmount and
 * place. Every query, open, create, rename and delete resolves its id through file(), which picks
 * the longest mapped prefix and throws FileNotFoundException when there is none. install must run
 * before the app's resolver reaches the authority, and resolver queries arrive only when the test
 * names the Query shadow.
 */
package nextapp.fx;

import android.content.ContentResolver;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the device's external storage document provider (the system's own, which hands out
 * the trees that the folder picker returns): each mounted volume is a folder of this machine, its
 * documents named "volume:path/in/it" as the system names them. A volume that is not mounted
 * answers no query, as a drive pulled out does.
 */
public class StorageDocuments extends DocumentsProvider {

    public static final String AUTHORITY = "com.android.externalstorage.documents";

    /**
     * These are the default columns when a caller passes a null projection. addRow fills columns
     * by name, and MatrixCursor's row builder ignores any name that is not in the cursor's
     * projection.
     */
    private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS, Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED};

    /** Folders by the id of the document they serve: a volume's root ("volume:") or a folder in it. */
    private static final Map<String, File> folders = new HashMap<>();

    /** Registers the provider with Robolectric under the system's authority. */
    public static void install() {
        // DocumentsProvider refuses to attach unless the provider is exported, grants URI
        // permissions and requires MANAGE_DOCUMENTS for both read and write, so all four fields
        // are needed. create(info) attaches the instance and runs onCreate.
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(StorageDocuments.class).create(info);
    }

    public static void mount(String volume, File folder) {
        folders.put(volume + ":", folder);
    }

    public static void unmount(String volume) {
        // Removes the root key and every id placed under that volume, so later lookups throw
        // FileNotFoundException. The colon keeps volume "a" from removing the keys of volume "ab".
        folders.keySet().removeIf(id -> id.startsWith(volume + ":"));
    }

    /**
     * Serves a folder of this machine as the folder of a volume with this document id: the app's
     * own folder on the primary volume, which a device keeps there, lies elsewhere in Robolectric.
     */
    public static void place(String documentId, File folder) {
        // file() prefers the longest matching key, so a placed id such as "v:x/y" wins over the
        // root "v:" for everything beneath it.
        folders.put(documentId, folder);
    }

    /** The tree URI that the folder picker returns for the whole volume. */
    public static Uri tree(String volume) {
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, volume + ":");
    }

    private static File file(String documentId) throws FileNotFoundException {
        String base = null;
        for (String id : folders.keySet()) {
            // A root key matches as a plain prefix, while a folder key must be followed by "/", so
            // the id "v:ab" does not match the key "v:a". Example: with keys "v:" and "v:x/y", the
            // id "v:x/y/f.txt" picks "v:x/y", and its rest "/f.txt" loses the slash and becomes
            // "f.txt".
            boolean within = documentId.equals(id) || documentId.startsWith(id.endsWith(":") ? id : id + "/");
            if (within && (base == null || id.length() > base.length())) {
                base = id;
            }
        }
        if (base == null) {
            throw new FileNotFoundException("No volume for " + documentId);
        }
        String rest = documentId.substring(base.length()).replaceFirst("^/", "");
        File file = rest.isEmpty() ? folders.get(base) : new File(folders.get(base), rest);
        // A mapped prefix is not enough: the file must exist, so a deleted document makes every
        // query and open on it throw.
        if (!file.exists()) {
            throw new FileNotFoundException(documentId);
        }
        return file;
    }

    private static String childId(String parentId, String name) {
        // Root ids take the name straight after the colon and folder ids after a slash, the same
        // split that file() undoes.
        return parentId.endsWith(":") ? parentId + name : parentId + "/" + name;
    }

    private static void addRow(MatrixCursor cursor, String documentId, File file) {
        boolean dir = file.isDirectory();
        // The MIME type is guessed from the file name's extension, and an unknown one becomes
        // application/octet-stream. Folders report size 0 and allow creating children, files allow
        // writing, and both allow rename and delete.
        String type = dir ? Document.MIME_TYPE_DIR : URLConnection.guessContentTypeFromName(file.getName());
        int flags = Document.FLAG_SUPPORTS_DELETE | Document.FLAG_SUPPORTS_RENAME
                | (dir ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE);
        cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, documentId).add(Document.COLUMN_DISPLAY_NAME, file.getName())
                .add(Document.COLUMN_MIME_TYPE, type == null ? "application/octet-stream" : type)
                .add(Document.COLUMN_FLAGS, flags).add(Document.COLUMN_SIZE, dir ? 0 : file.length())
                .add(Document.COLUMN_LAST_MODIFIED, file.lastModified());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        // The cursor has no rows, so no roots are listed; documents are reached only through ids
        // such as those of tree().
        return new MatrixCursor(new String[]{DocumentsContract.Root.COLUMN_ROOT_ID});
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        MatrixCursor cursor = new MatrixCursor(projection == null ? COLUMNS : projection);
        addRow(cursor, documentId, file(documentId));
        return cursor;
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) throws FileNotFoundException {
        MatrixCursor cursor = new MatrixCursor(projection == null ? COLUMNS : projection);
        // listFiles returns null when the path is not a readable folder, and that case lists as no
        // children.
        File[] children = file(parentDocumentId).listFiles();
        for (File child : children == null ? new File[0] : children) {
            addRow(cursor, childId(parentDocumentId, child.getName()), child);
        }
        return cursor;
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        // A plain prefix test on ids. The framework calls it to check that a document reached
        // through a tree URI lies inside that tree.
        return documentId.startsWith(parentDocumentId);
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException {
        File file = file(documentId);
        // parseMode turns "w" into write-only with create and truncate. For any truncating mode
        // the file is deleted first and the open creates it again empty, and a failed delete
        // throws FileNotFoundException.
        int parsedMode = ParcelFileDescriptor.parseMode(mode);
        if ((parsedMode & ParcelFileDescriptor.MODE_TRUNCATE) != 0 && !file.delete()) {
            // As the device's file system does on "w": the old content goes (here's open keeps it).
            throw new FileNotFoundException(documentId);
        }
        return ParcelFileDescriptor.open(file, parsedMode);
    }

    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName) throws FileNotFoundException {
        File file = new File(file(parentDocumentId), displayName);
        try {
            // The display name is used unchanged. If the name is already taken, mkdir or
            // createNewFile returns false and IllegalStateException is thrown, so no other name is
            // tried. An IOException is wrapped the same way.
            if (Document.MIME_TYPE_DIR.equals(mimeType) ? !file.mkdir() : !file.createNewFile()) {
                throw new IllegalStateException("Failed to create " + file);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return childId(parentDocumentId, displayName);
    }

    @Override
    public String renameDocument(String documentId, String displayName) throws FileNotFoundException {
        File file = file(documentId);
        if (!file.renameTo(new File(file.getParentFile(), displayName))) {
            throw new IllegalStateException("Failed to rename " + file);
        }
        // Only the last segment of the id changes. Example: "v:Docs/a.txt" renamed to "b.txt"
        // gives "v:Docs/b.txt".
        return documentId.substring(0, documentId.length() - file.getName().length()) + displayName;
    }

    @Override
    public void deleteDocument(String documentId) throws FileNotFoundException {
        delete(file(documentId));
    }

    /**
     * Deletes children first, because File.delete fails on a folder that is not empty. Any failure
     * throws, possibly after part of the tree is already gone.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        for (File child : children == null ? new File[0] : children) {
            delete(child);
        }
        if (!file.delete()) {
            throw new IllegalStateException("Failed to delete " + file);
        }
    }

    /**
     * A device's content resolver queries a document provider through its bundle entry point;
     * Robolectric's calls the old one, which a DocumentsProvider refuses. Tests using this provider
     * name this shadow in their @Config.
     */
    @Implements(DocumentsProvider.class)
    public static class Query {
        @RealObject
        private DocumentsProvider provider;

        /**
         * Packs selection, arguments and sort order into a query Bundle with createSqlQueryBundle
         * and calls the Bundle query that DocumentsProvider implements, with no cancellation
         * signal.
         */
        @Implementation
        protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return provider.query(uri, projection, ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), null);
        }
    }
}
