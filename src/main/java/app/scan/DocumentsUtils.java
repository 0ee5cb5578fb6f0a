/*
 * Wraps Storage Access Framework calls on DocumentsContract and ContentResolver for deleting,
 * opening, creating, sizing, addressing, moving and renaming documents, and turns their failures
 * into ArchiveException. Most methods follow one pattern: make the platform call, treat a null or
 * false result as a failure, and map SecurityException, FileNotFoundException,
 * IllegalArgumentException and other RuntimeExceptions onto separate ArchiveException factories.
 * The methods are static and keep no state, using only the ContentResolver of the Context passed
 * in.
 */
package app.scan;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;

import app.error.ArchiveException;
import app.error.FilePath;
import app.core3.StorageCompat;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The annotation only silences lint for API 21 calls such as getTreeDocumentId and adds no runtime
 * version check, unlike the explicit check in moveDocument.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class DocumentsUtils {

  public static void deleteDocument(Context context, Uri documentUri) throws ArchiveException {
    try {
      if (!DocumentsContract.deleteDocument(context.getContentResolver(), documentUri)) {
        // Failed without further info.
        throw ArchiveException.failGeneric(null);
      }
    } catch (SecurityException e) {
      // SecurityException is a RuntimeException, so this catch has to come before the general
      // RuntimeException catch or the compiler rejects it as unreachable.
      throw ArchiveException.readErrorProviderSecurity(e);
    } catch (RuntimeException e) {
      throw ArchiveException.internalError(e);
    } catch (FileNotFoundException e) {
      // The missing item is reported by the URI's path component, not by a display name.
      throw ArchiveException.notFound(e, documentUri.getPath());
    }
  }

  /**
   * A null stream is turned into an internal error, so a caller gets either a usable stream or an
   * exception.
   */
  public static InputStream openInputStream(Context context, Uri uri) throws ArchiveException {
    ContentResolver resolver = context.getContentResolver();
    try {
      InputStream result = resolver.openInputStream(uri);
      if (result == null) {
        throw ArchiveException.internalError(null);
      }
      return result;
    } catch (IllegalArgumentException e) {
      // IllegalArgumentException is caught before the general RuntimeException catch so that it
      // maps to a generic failure rather than an internal error.
      throw ArchiveException.failGeneric(e);
    } catch (FileNotFoundException e) {
      // No path is passed, so the resulting not-found error names no item.
      throw ArchiveException.notFound(e, null);
    } catch (SecurityException e) {
      throw ArchiveException.readErrorProviderSecurity(e);
    } catch (RuntimeException e) {
      throw ArchiveException.internalError(e);
    }
  }

  public static OutputStream openOutputStream(Context context, Uri uri, boolean append) throws ArchiveException {
    ContentResolver resolver = context.getContentResolver();
    try {
      // When append is true the mode is "wa", otherwise "w"; the failure mapping is the same as in
      // openInputStream.
      OutputStream result = resolver.openOutputStream(uri, append ? "wa" : "w");
      if (result == null) {
        throw ArchiveException.internalError(null);
      }
      return result;
    } catch (IllegalArgumentException e) {
      throw ArchiveException.failGeneric(e);
    } catch (FileNotFoundException e) {
      throw ArchiveException.notFound(e, null);
    } catch (SecurityException e) {
      throw ArchiveException.readErrorProviderSecurity(e);
    } catch (RuntimeException e) {
      throw ArchiveException.internalError(e);
    }
  }

  /**
   * Creates a single binary file on the storage system and opens it for writing.
   */
  public static OutputStream createFile(Context context, Uri parentUri, String displayName, String mimeType) throws ArchiveException {
    ContentResolver resolver = context.getContentResolver();
    try {
      // The document is always created with a binary MIME type under the given display name, and
      // the URI that comes back, not parentUri, is the one opened below.
      Uri inputUri = DocumentsContract.createDocument(resolver, parentUri, "application/octet-stream", displayName);
      if (inputUri == null) {
        throw ArchiveException.failGeneric(null);
      }
      // If opening fails here, the new document stays in place, since nothing in this method
      // deletes it.
      OutputStream result = resolver.openOutputStream(inputUri);
      if (result == null) {
        throw ArchiveException.internalError(null);
      }
      return result;
    } catch (IllegalArgumentException e) {
      throw ArchiveException.failGeneric(e);
    } catch (FileNotFoundException e) {
      throw ArchiveException.notFound(e, null);
    } catch (SecurityException e) {
      throw ArchiveException.readErrorProviderSecurity(e);
    } catch (RuntimeException e) {
      throw ArchiveException.internalError(e);
    }
  }

  public static long getDocumentSize(Context context, Uri uri) throws ArchiveException {
    try {
      ContentResolver resolver = context.getContentResolver();
      // Only the size column is requested, so the value is read at index 0.
      Cursor cursor = resolver.query(uri, new String[]{ DocumentsContract.Document.COLUMN_SIZE }, null, null, null);
      if (cursor == null) {
        throw ArchiveException.internalError(null);
      }
      try {
        if (cursor.moveToFirst()) {
          return cursor.getLong(0);
        } else {
          // An empty cursor means the provider has no row for this URI, which is reported as not
          // found with the URI path.
          throw ArchiveException.notFound(null, uri.getPath());
        }
      } finally {
        // Closing in finally releases the cursor both when the size is returned and when the
        // not-found error is thrown.
        cursor.close();
      }
    } catch (SecurityException e) {
      throw ArchiveException.readErrorProviderSecurity(e);
    } catch (RuntimeException e) {
      throw ArchiveException.internalError(e);
    }
  }

  /**
   * The child's document id is built by appending the path string to the tree's document id, so it
   * only works where ids grow like paths. Example: tree id "primary:" with path "Music/a.mp3"
   * gives "primary:Music/a.mp3", and tree id "primary:Docs" gives "primary:Docs/Music/a.mp3". An
   * empty path yields the tree's root document.
   */
  public static Uri buildChildUri(Context context, Uri parentUri, FilePath path) throws ArchiveException {
    try {
      String documentId = DocumentsContract.getTreeDocumentId(parentUri);
      if (path.size() == 0) {
        Uri uri = DocumentsContract.buildDocumentUriUsingTree(parentUri, documentId);
        if (uri == null) {
          throw ArchiveException.internalError(null);
        }
        return uri;
      }

      Uri uri = DocumentsContract.buildDocumentUriUsingTree(parentUri,  documentId.endsWith(":")
          ? documentId + path
          : documentId + "/" + path);
      if (uri == null) {
        throw ArchiveException.internalError(null);
      }
      return uri;
    } catch (SecurityException e) {
      throw ArchiveException.readErrorProviderSecurity(e);
    } catch (RuntimeException e) {
      throw ArchiveException.internalError(e);
    }
  }

  public static Uri createDirectory(Context context, Uri uri, String path) throws ArchiveException {
    try {
      Uri result = DocumentsContract.createDocument(context.getContentResolver(), uri, DocumentsContract.Document.MIME_TYPE_DIR, path);
      if (result == null) {
        // A null result means the provider created nothing, which is reported as a mkdir error
        // that names the requested folder.
        throw ArchiveException.mkdirError(null, path);
      }
      return result;
    } catch (SecurityException e) {
      throw ArchiveException.readErrorProviderSecurity(e);
    } catch (RuntimeException e) {
      throw ArchiveException.internalError(e);
    } catch (FileNotFoundException e) {
      throw ArchiveException.notFound(e, path);
    }
  }

  public static void moveDocument(Context context, Uri documentUri, Uri sourceParentUri, Uri targetParentUri) throws ArchiveException {
    // DocumentsContract.moveDocument exists only from API 24, so older platforms get a
    // not-implemented error and the call itself sits in a separate method marked for API 24.
    if (StorageCompat.sdkInt < 24) {
      throw ArchiveException.notImplemented(null);
    }
    moveDocumentApi24(context, documentUri, sourceParentUri, targetParentUri);
  }

  @TargetApi(24)
  private static void moveDocumentApi24(Context context, Uri documentUri, Uri sourceParentUri, Uri targetParentUri) throws ArchiveException {
    try {
      // The platform returns the moved document's new URI, but it is discarded here, so callers do
      // not receive it.
      DocumentsContract.moveDocument(context.getContentResolver(), documentUri, sourceParentUri, targetParentUri);
    } catch (SecurityException e) {
      throw ArchiveException.readErrorProviderSecurity(e);
    } catch (RuntimeException e) {
      throw ArchiveException.internalError(e);
    } catch (FileNotFoundException e) {
      throw ArchiveException.notFound(e, documentUri.getPath());
    }
  }

  public static Uri renameDocument(Context context, Uri documentUri, String displayName) throws ArchiveException {
    try {
      // Renaming can give the document a new URI, so the one returned should replace documentUri
      // in any later call.
      Uri result = DocumentsContract.renameDocument(context.getContentResolver(), documentUri, displayName);
      if (result == null) {
        throw ArchiveException.failGeneric(null);
      }
      return result;
    } catch (SecurityException e) {
      throw ArchiveException.readErrorProviderSecurity(e);
    } catch (RuntimeException e) {
      throw ArchiveException.internalError(e);
    } catch (FileNotFoundException e) {
      throw ArchiveException.notFound(e, documentUri.getPath());
    }
  }
}
