/*
 * Exposes app temporary files to other apps read-only, addressing each by its bare file name.
 * buildUri puts only the name in the URI, and openFile and query resolve it back through
 * TempFiles.getExistingTempFile. query ignores the requested projection and always returns one row
 * of display name and size. Insert, update and delete do nothing.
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
import android.provider.OpenableColumns;

import app.mime.MimeTypes;

import java.io.File;
import java.io.FileNotFoundException;

import app.core.TempFiles;

public class TemporaryFileProvider
extends ContentProvider {

    private static final String[] DEFAULT_PROJECTION = new String[] {
            OpenableColumns.DISPLAY_NAME,
            OpenableColumns.SIZE
    };

    public static Uri buildUri(Context context, File file) {
        String authority = context.getPackageName() + ".TemporaryFileProvider";
        Uri.Builder uriBuilder = new Uri.Builder();
        // Only the file name goes into the URI, so files must be found again by name inside the
        // temp directory.
        return uriBuilder.scheme(ContentResolver.SCHEME_CONTENT).authority(authority).path(file.getName()).build();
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
        Context context = getContext();
        String documentName = uri.getLastPathSegment();
        if (documentName == null) {
            throw new FileNotFoundException();
        }
        // Access is always read-only, whatever mode is requested; a name that does not resolve
        // raises FileNotFoundException from TempFiles.
        return ParcelFileDescriptor.open(TempFiles.getExistingTempFile(context, documentName), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection,
                        String selection, String[] selectionArgs, String sortOrder) {
        Context context = getContext();
        // The caller's projection is not consulted; both columns are always returned.
        MatrixCursor cursor = new MatrixCursor(DEFAULT_PROJECTION, 1);

        String documentName = uri.getLastPathSegment();

        if (documentName == null) {
            // An unresolvable URI still yields one row, with a null name and size -1, rather than
            // an empty cursor.
            cursor.addRow(new Object[]{null, -1L});
            return cursor;
        }
        File file;
        try {
            file = TempFiles.getExistingTempFile(context, documentName);
        } catch (FileNotFoundException e) {
            cursor.addRow(new Object[]{null, -1L});
            return cursor;
        }
        // The name shown is the URI segment itself, which equals the temp file's name.
        cursor.addRow(new Object[]{documentName, file.exists() ? file.length() : -1L});
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values,
                      String selection, String[] selectionArgs) {
        // NO-OP
        return 0;
    }
}
