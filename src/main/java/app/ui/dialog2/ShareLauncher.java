/*
 * Shares nodes either through the app's share dialog or through a SEND or SEND_MULTIPLE intent
 * aimed at one named activity. Only local file nodes can be sent the direct way, and each is
 * turned into a content URI by FileProvider.
 */
package app.ui.dialog2;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.core3.ObjectUtils;
import app.launch.ActivityLauncher;
import app.mime.MimeTypes;
import app.res.Strings;

import node.BaseNode;

import nextapp.fx.dirimpl.file.FileEntryCatalog;
import nextapp.fx.fileprovider.FileProvider;
import nextapp.fx.ui.widget.MessageUtil;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Sends files to another app: through the share dialog, or straight to a chosen activity.
 */
public class ShareLauncher {

    private ShareLauncher() {
    }

    /**
     * With no component the share dialog lets the user pick the target. Otherwise the local files
     * among the nodes are sent (SEND for one, SEND_MULTIPLE for several, as the share dialog does)
     * to the activity named by the flattened component name.
     */
    public static void share(Context context, Collection<? extends BaseNode> nodes, String componentName) {
        if (componentName == null) {
            ShareDialog.showShareDialog(context, new ArrayList<BaseNode>(nodes));
            return;
        }

        ArrayList<Uri> fileUris = new ArrayList<Uri>();
        for (BaseNode node : nodes) {
            // Nodes that are not local files are skipped without notice.
            if (!(node instanceof FileEntryCatalog)) continue;
            fileUris.add(FileProvider.buildUriFor(context, ((FileEntryCatalog) node).getFile(),
                    FileProvider.UriMode.CONTENT_REQUIRED));
        }
        // If nothing shareable remains, an error is shown and no intent is sent.
        if (fileUris.size() == 0) {
            MessageUtil.showErrorResource(context, Strings.errorNoShareableFiles);
            return;
        }

        Intent intent;
        if (fileUris.size() == 1) {
            Uri uri = fileUris.get(0);
            // The type comes from the URI path; when it is unknown, the generic binary type is
            // used.
            String mimeType = MimeTypes.getMimeType(ObjectUtils.requireNonNullValue(uri.getPath()));
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType(mimeType == null ? "application/octet-stream" : mimeType);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
        } else {
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            // Several files always go with the generic type, even when all of them share one type.
            intent.setType("application/octet-stream");
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
        }
        // The flattened form is package/class, and the intent is aimed at that component.
        intent.setComponent(ComponentName.unflattenFromString(componentName));
        // NEW_TASK lets the launch work from a non-activity context. The read grant lets the
        // target open the content URIs.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        ActivityLauncher.launch(context, intent);
    }
}
