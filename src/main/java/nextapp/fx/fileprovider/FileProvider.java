/*
 * Serves local files to other apps as content URIs whose path is the file's absolute path.
 * buildUriFor chooses between such a content URI and a plain file URI, using a user preference in
 * the default mode. openFile opens the file named by the URI path directly, and query answers with
 * one row built only from the requested columns this provider knows. Insert, update and delete do
 * nothing.
 */
package nextapp.fx.fileprovider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;

import app.mime.MimeTypes;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;

import app.core.DebugFlags;

import app.core2.Preferences;

public class FileProvider
extends ContentProvider {

    public enum UriMode {
        DEFAULT,
        CONTENT_REQUIRED,
        FILE_REQUIRED
    }

    /**
     * Used when a caller passes a null projection to query.
     */
    private static final String[] DEFAULT_PROJECTION = new String[] {
            OpenableColumns.DISPLAY_NAME,
            OpenableColumns.SIZE,
            MediaStore.MediaColumns.DATA
    };
    
    private static Uri buildUri(Context context, File file) {
        String authority = context.getPackageName() + ".FileProvider";
        Uri.Builder uriBuilder = new Uri.Builder();
        return uriBuilder.scheme(ContentResolver.SCHEME_CONTENT).authority(authority).path(file.getAbsolutePath()).build();
    }

    public static Uri buildUriFor(Context context, File file, UriMode uriMode) {
        switch (uriMode) {
            case CONTENT_REQUIRED:
                return buildUri(context, file);
            case FILE_REQUIRED:
                return Uri.fromFile(file);
            default:
                // DEFAULT gives a content URI only when the preference allows it, and a file URI
                // otherwise.
                if (Preferences.getInstance(context).isContentUriOpen()) {
                    return buildUri(context, file);
                } else {
                    return Uri.fromFile(file);
                }
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // NO-OP
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        String documentName = uri.getLastPathSegment();
        if (documentName == null) {
            return null;
        }
        // The type is guessed from the last segment's name, such as its extension, not from the
        // file contents.
        return MimeTypes.getMimeType(documentName);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // NO-OP
        return null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
    throws FileNotFoundException {
        String path = uri.getPath();
        if (path == null) {
            throw new FileNotFoundException();
        }
        // The URI path is used as a file-system path, which is the reverse of buildUri.
        File file = new File(path);
        if (!file.exists()) {
            throw new FileNotFoundException();
        }

        int m;
        // A file that cannot be written is opened read-only.
        if (file.canWrite()) {
            m = ParcelFileDescriptor.MODE_READ_ONLY | ParcelFileDescriptor.MODE_WRITE_ONLY;
        } else {
            m = ParcelFileDescriptor.MODE_READ_ONLY;
        }
        return ParcelFileDescriptor.open(file, m);
    }

    @Override
    public Cursor query(Uri uri, String[] projectionSelection,
                        String selection, String[] selectionArgs, String sortKey) {


        if (DebugFlags.logFileProvider) {
            Log.d("nextapp.fx", "FILEPROVIDER QUERY: " + uri + " -- " + (projectionSelection == null ? "NULL" : Arrays.toString(projectionSelection)));
        }
        if (projectionSelection == null) {
            projectionSelection = DEFAULT_PROJECTION;
        }
        String path = uri.getPath();

        // Sized for the worst case; unknown or null column names are skipped, so the arrays are
        // trimmed to projectionItemsMatched afterwards.
        String[] resultFields = new String[projectionSelection.length];
        Object[] resultValues = new Object[projectionSelection.length];
        int projectionItemsMatched = 0;
        for(String field: projectionSelection) {
            if (field == null) {
                continue;
            }

            switch(field) {
                case OpenableColumns.DISPLAY_NAME:
                    resultFields[projectionItemsMatched] = field;
                    if (path != null) {
                        int fileNameStartIndex = path.lastIndexOf('/');
                        // For example "/sdcard/Download/a.pdf" gives "a.pdf"; a path with no slash
                        // gives null.
                        String displayName = fileNameStartIndex == -1 ? null: path.substring(fileNameStartIndex + 1);
                        resultValues[projectionItemsMatched] = displayName;
                    }
                    projectionItemsMatched++;
                    break;

                case OpenableColumns.SIZE:
                    resultFields[projectionItemsMatched] = field;
                    if (path != null) {
                        File file = new File(path);
                        // A missing file reports size -1 rather than failing the query.
                        resultValues[projectionItemsMatched] = file.exists() ? file.length() : -1L;
                    }
                    projectionItemsMatched++;
                    break;

                case MediaStore.MediaColumns.DATA:
                    resultFields[projectionItemsMatched] = field;
                    resultValues[projectionItemsMatched] = path;
                    projectionItemsMatched++;
                    break;
            }
        }

        // Trimming keeps column names and values the same length; for a projection of {"_size",
        // "foo", null} only one column remains.
        String[] actualFields = new String[projectionItemsMatched];
        System.arraycopy(resultFields, 0, actualFields, 0, projectionItemsMatched);
        Object[] actualValues = new Object[projectionItemsMatched];
        System.arraycopy(resultValues, 0, actualValues, 0, projectionItemsMatched);

        // Always returns exactly one row, even when no requested column matched.
        MatrixCursor cursor = new MatrixCursor(actualFields, 1);
        cursor.addRow(actualValues);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values,
                      String selection, String[] selectionArgs) {
        // NO-OP
        return 0;
    }
}
