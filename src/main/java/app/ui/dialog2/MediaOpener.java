/*
 * Opens media files either in a registered internal player or in an external activity fed by a
 * stream URI. openMediaWith sends a video to the internal player when no target activity was
 * chosen and preferences ask for it. Otherwise an interactive task thread asks MediaService for a
 * stream URI and posts the launch to a Handler made on the caller's thread. launchMediaIntent then
 * starts an ACTION_VIEW intent for that URI, pinned to the chosen activity if there is one.
 * canOpenExternally checks separately whether any activity would handle such a view intent.
 */
package app.ui.dialog2;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import actions.ActionRegistry;
import app.core2.Preferences;
import app.launch.ActivityLauncher;
import app.media.source.SiblingContentSource;
import app.mime.MimeTypes;
import app.res.Strings;
import interaction.InteractiveTaskThread;

import java.util.List;

import node.FileSource;
import nextapp.fx.media.server.MediaHttpServer;
import nextapp.fx.media.server.MediaService;
import nextapp.fx.ui.widget.MessageUtil;

public class MediaOpener {

    /**
     * A null mimeType falls back to the node's own; if that is also null, the intent carries only
     * the URI; returns true when at least one activity resolves it.
     */
    public static boolean canOpenExternally(Context context, FileSource fileNode, String mimeType) {
        if (mimeType == null) {
            mimeType = fileNode.getMimeType();
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = MediaHttpServer.getStreamUri(fileNode.getName());
        if (mimeType == null) {
            intent.setData(uri);
        } else {
            intent.setDataAndType(uri, mimeType);
        }
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(intent, 0);
        return (resolveInfo != null && resolveInfo.size() > 0);
    }

    private static void launchMediaIntent(Uri uri, Context context, String mimeType, ResolveInfo target) {
        if (uri == null) {
            MessageUtil.showErrorResource(context, Strings.errorOpenMedia);
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (mimeType == null) {
            intent.setData(uri);
        } else {
            intent.setDataAndType(uri, mimeType);
        }
        // Required because the context may not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A non-null target pins the intent to that activity instead of letting the system choose.
        if (target != null) {
            intent.setClassName(target.activityInfo.packageName, target.activityInfo.name);
        }
        boolean started = ActivityLauncher.launchWithFlags(context, intent, ActivityLauncher.FLAG_QUIET);
        if (!started) {
            MessageUtil.showErrorResource(context, Strings.errorOpenMedia);
            Log.d("nextapp.fx", "Failed to open media stream, no available target activity.", null);
        }
    }

    private static void resolveMediaUri(final FileSource fileSource, Context context, Handler handler, String mimeType, ResolveInfo target) {
        // Runs on the task thread; the launch is posted back to the thread that owns handler.
        Uri uri = MediaService.getStreamUri(context, new SiblingContentSource(fileSource));
        handler.post(() -> launchMediaIntent(uri, context, mimeType, target));
    }

    public static void openMedia(Context context, FileSource fileNode) {
        openMediaWith(context, fileNode, null);
    }

    public static void openMediaWith(Context context, FileSource fileSource, ResolveInfo target) {
        // new Handler() binds to the calling thread's Looper, so this must be called from a thread
        // that has one, and the intent is launched on that thread.
        final Handler handler = new Handler();
        final String mimeType = fileSource.getMimeType();
        Preferences preferences = Preferences.getInstance(context);

        // The internal player is used only when no target was chosen, the action is registered,
        // the type is video and the preference is on; an explicit target always goes to an
        // external app.
        if (target == null
                && ActionRegistry.isRegistered("MediaPlayer")
                && MimeTypes.isVideo(mimeType)
                && preferences.isVideoPlayerUseInternal()) {
            ActionRegistry.run(context, "MediaPlayer", fileSource);
            return;
        }

        int opening = Strings.openingMedia;
        final InteractiveTaskThread taskThread = new InteractiveTaskThread(context, MediaOpener.class, opening,
                () -> resolveMediaUri(fileSource, context, handler, mimeType, target));
        taskThread.start();
    }
}
