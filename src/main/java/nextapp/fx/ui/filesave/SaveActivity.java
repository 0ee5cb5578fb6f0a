/*
 * Receives shared content through an intent and lets the user save it as a file in a chosen
 * folder. onCreate first tries the EXTRA_STREAM URI. For text/plain intents it falls back to an
 * http or https link in EXTRA_TEXT. Both resolvers prefill fileNameField with a suggested name and
 * return the URI, which is kept in contentUri. When the user confirms, performSave wraps that URI
 * in a UriFile under the entered name and launches a transfer into the chosen container. If no URI
 * is found, an error dialog is shown and the activity finishes once the dialog is dismissed.
 */
package nextapp.fx.ui.filesave;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import app.error.ArchiveException;

import dialogs.FileSaveActivity;

import node.ContainerNode;

import app.mime.MimeTypes;

import app.ui.util.ToastUtil;

import app.res.Strings;

import java.util.Collections;

import nextapp.fx.dir.uri.UriFile;
import nextapp.fx.media.MediaScanHelper;
import nextapp.fx.operation.OperationRegistry;
import nextapp.fx.res.MediaTypeDescriptor;
import nextapp.fx.ui.widget.MessageUtil;

import app.transfer.TransferTaskFactory;

public class SaveActivity extends FileSaveActivity {
    private Uri contentUri;
    /**
     * Queries only the MediaStore data column, which some providers fill with a full filesystem
     * path.
     */
    private final String[] projection = new String[]{MediaStore.Images.ImageColumns.DATA};

    /**
     * Returns the text after the last slash of the URI path, or the whole path if it has no slash,
     * or null if the URI has no path. For example, /sdcard/a/b.txt gives b.txt.
     */
    private static String lastPathSegment(Uri uri) {
        String displayName = uri.getPath();
        if (displayName != null) {
            int i = displayName.lastIndexOf('/');
            if (i != -1) displayName = displayName.substring(i + 1);
        }
        return displayName;
    }

    private void finishOnDismiss(DialogInterface dialog) {
        finish();
    }

    private Uri resolveStreamUri(Intent intent) {
        ContentResolver contentResolver = getContentResolver();

        // File name hack
        Uri streamUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        // Without a stream extra the method returns null and leaves the file name field untouched,
        // so onCreate can try the text fallback.
        if (streamUri == null) return null;

        String displayName = null;
        Cursor c = null;
        try {
            c = contentResolver.query(streamUri,
                projection, null, null, null);

            if (c != null) {
                // Only the first row's first column is read; an empty cursor leaves displayName
                // null.
                if (c.getColumnCount() > 0 && c.moveToFirst()) {
                    displayName = c.getString(0);
                }
                c.close();
            }

            // The _data field can return paths, so trim these down
            if (displayName != null) {
                int i = displayName.lastIndexOf('/');
                if (i != -1) displayName = displayName.substring(i + 1);
            }
        } catch (RuntimeException e) {
            Log.w("nextapp.fx", "Failed to query intent data.", e);
        }

        // The fallbacks are tried in order. File URIs use their last path segment. Content URIs
        // use theirs only if its extension maps to a known MIME type, since an opaque segment is
        // not a useful file name. Otherwise the name is built from the intent's MIME type.
        if (displayName == null) {
            String scheme = streamUri.getScheme();
            if ("file".equals(scheme)) {
                displayName = lastPathSegment(streamUri);
            } else if ("content".equals(scheme)) {
                String segment;

                segment = lastPathSegment(streamUri);
                if (segment != null && MimeTypes.getMimeType(segment) != null) {
                    displayName = segment;
                }
            }
        }

        if (displayName == null) {
            MediaTypeDescriptor mediaTypeDescriptor = MediaTypeDescriptor.forMimeType(intent.getType());
            if (mediaTypeDescriptor.extension == null) {
                // When the intent type has no known extension, the generic name "Share.data" is
                // used.
                displayName = "Share.data";
            } else {
                displayName = "Share." + mediaTypeDescriptor.extension;
            }
        }

        fileNameField.setText(displayName);

        return streamUri;
    }

    private Uri resolveTextUri(Intent intent) {
        String content = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (content == null) {
            return null;
        }

        if (!(content.startsWith("http://") || content.startsWith("https://"))) return null;

        String sourceDisplayName = intent.getStringExtra(Intent.EXTRA_SUBJECT);
        // The subject becomes the file name. Without one, the name becomes "Document.html".
        sourceDisplayName = sourceDisplayName == null ? "Document" : sourceDisplayName;
        String displayName = sourceDisplayName + ".html";
        fileNameField.setText(displayName);

        return Uri.parse(content);
    }

    @Override
    protected void performSave(String fileName, ContainerNode containerNode) {
        // Nothing happens when no URI was resolved; in that case onCreate has already shown the
        // error dialog.
        if (contentUri == null) return;

        // The UriFile carries the user-entered file name, which decides the name of the saved
        // file.
        UriFile sourceDirectory = new UriFile(fileName, contentUri);

        try {
            OperationRegistry.launchOperation(this, TransferTaskFactory.createTransfer(
                    this, Collections.singleton(sourceDirectory), containerNode, MediaScanHelper.mediaScanListener,
                    true, 1), false);
            ToastUtil.showToastResource(this, Strings.saveStarted);

            // The activity finishes only after the transfer launches; on an ArchiveException it
            // stays open with the message shown, so the user can choose another name or folder.
            finish();
        } catch (ArchiveException ae) {
            ToastUtil.showToast(this, ae.describe(this));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        contentUri = resolveStreamUri(intent);
        // The text fallback applies only when there is no stream URI and the declared type is
        // exactly text/plain.
        if (contentUri == null && "text/plain".equals(intent.getType())) {
            contentUri = resolveTextUri(intent);
        }

        if (contentUri == null) {
            Dialog dialog = MessageUtil.showErrorResource(this, Strings.saveNoContent);
            // If showErrorResource returns null, no dismiss listener is attached and the activity
            // is not finished here.
            if (dialog != null) {
                dialog.setOnDismissListener(this::finishOnDismiss);
            }
        }
    }
}
