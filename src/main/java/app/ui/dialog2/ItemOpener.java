/*
 * Decides how a file node is opened, trying each rule in turn and stopping at the first that
 * applies. A subtype URL that resolves to the item's own app comes first. After it come flat
 * archives, then nodes with no MIME type, then media played by internal or external players, then
 * the internal image viewer. Next are text and class-file viewers and package installation. Any
 * other case falls back to the open-with dialog. The flags bitmask adds extras to the launched
 * viewer intents, and bit 0x100 can send video or container media to the internal audio player.
 */
package app.ui.dialog2;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.net.Uri;

import app.core2.Preferences;
import app.core2.RootAccess;
import app.launch.ActivityLauncher;
import launchers.PackageInstaller;
import app.mime.MimeTypes;
import app.ui.layout.TransitionBounds;

import actions.ActionRegistry;

import node.ArchiveNode;
import node.BaseNode;
import node.FileNode;
import node.FileSource;
import node.NamedFileNode;
import node.Titled;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ItemOpener {

    public interface OpenCallback {
        void onItemSelected(final BaseNode item);
    }

    /**
     * Items of these types never open directly and always go to the open-with dialog.
     */
    private static final Set<String> blockedMimeTypes;

    static {
        HashSet<String> s = new HashSet<String>();
        s.add("application/x-msdownload"); // Windows executables.
        blockedMimeTypes = Collections.unmodifiableSet(s);
    }

    /**
     * Bit 2 marks an item opened from a details view, and bit 4 marks one opened from the image
     * viewer; other bits are ignored here.
     */
    private static void applyFlags(final Intent intent, final int flags) {
        if ((flags & 2) != 0) {
            intent.putExtra("OPENED_FROM_DETAILS", true);
        }
        if ((flags & 4) != 0) {
            intent.putExtra("nextapp.fx.intent.extra.OPENED_FROM_IMAGE_VIEWER", true);
        }
    }


    /**
     * Shares just this single archive with the chosen component.
     */
    private static void shareItem(final Context context, final ArchiveNode item, final String componentName) {
        ShareLauncher.share(context, Collections.singleton(item), componentName);
    }

    public static void open(final Activity activity, final FileNode item, final OpenCallback callback, final Rect localBounds, final Rect rect, final int flags) {
        String mimeType = item.getMimeType();
        Preferences preferences = Preferences.getInstance(activity);
        if (item instanceof NamedFileNode) {
            NamedFileNode nfi = (NamedFileNode) item;
            String subtype = nfi.getSubtype();
            if (subtype != null) {
                // The subtype holds a URL; launch it directly if it resolves to the item's own app.
                if (tryOpenUrl(activity, nfi, subtype)) {
                    return;
                }
            }
        }

        if (item instanceof ArchiveNode) {
            ArchiveNode archive = (ArchiveNode) item;
            // Flat archives skip every later rule and go straight to the chooser, whose selection
            // shares the archive.
            if (archive.isArchive() && archive.isFlat()) {
                showOpenWith(activity, archive);
                return;
            }
        }

        if (mimeType == null) {
            OpenWithDialog.showOpenAction(activity, item, callback);
            return;
        }

        boolean audio = MimeTypes.isAudio(mimeType);
        // The negated checks make these three media flags mutually exclusive, with audio taking
        // precedence.
        boolean video = !audio && MimeTypes.isVideo(mimeType);
        boolean mediaContainer = !audio && !video && MimeTypes.isMediaContainer(mimeType);

        boolean fileItem = item instanceof FileSource;
        boolean localFsAccess = item instanceof Titled;
        // A path is known only for nodes that carry a title, and without one every type outside
        // the media, image, text and class-file rules goes to the dialog.
        String absolutePath = localFsAccess ? ((Titled) item).getTitle() : null;
        if ((absolutePath != null || fileItem) && (audio || video || mediaContainer)) {
            // With bit 0x100 set, video and container media also go to the internal audio player
            // when that player is preferred and registered.
            if ((audio || ((flags & 0x100) != 0)) &&
                    preferences.isAudioPlayerUseInternal() && ActionRegistry.isRegistered("AudioPlayer")) {
                ActionRegistry.run(activity, "AudioPlayer", item);
                return;
            }
            if (video && preferences.isVideoPlayerUseInternal() && ActionRegistry.isRegistered("MediaPlayer")) {
                ActionRegistry.run(activity, "MediaPlayer", item);
                return;
            }
            // Otherwise use another available player for the source.
            if (fileItem) {
                FileSource source = (FileSource) item;
                // Media that no external player can handle, or media that has no file source,
                // continues to the generic rules below.
                if (MediaOpener.canOpenExternally(activity, source, null)) {
                    MediaOpener.openMedia(activity, source);
                    return;
                }
                // Fall through to the generic opener.
            }
        }

        boolean overrideTransitions = false;

        if (preferences.isImageViewerUseInternal() &&
                MimeTypes.isImage(mimeType)) {
            Intent intent = new Intent();
            intent.setClassName(activity, "nextapp.fx.ui.viewer.image.InternalImageViewerActivity");
            intent.putExtra("nextapp.fx.intent.extra.ITEM", item);

            // The shared transition is used only when animations are on, local bounds are given
            // and the item has a path, and then the default activity animation is suppressed after
            // the launch.
            if (Preferences.getInstance(activity).isAnimation() && (localBounds != null) && localFsAccess) {
                overrideTransitions = true;
                TransitionBounds.writeToIntent(activity, intent, localBounds, rect);
            }

            applyFlags(intent, flags);
            ActivityLauncher.launch(activity, intent);

            if (overrideTransitions) {
                activity.overridePendingTransition(0, 0);
            }
            return;
        }

        Intent intent;
        if (MimeTypes.isText(mimeType)) {
            intent = new Intent();
            Preferences.TextViewerMode editorType = preferences.getTextViewerMode();
            // The text viewer mode preference picks the editor or the read-only viewer.
            if ((editorType == Preferences.TextViewerMode.EDITOR)) {
                intent.setClassName(activity, "nextapp.fx.ui.textedit.EditorActivity");
            } else {
                intent.setClassName(activity, "nextapp.fx.ui.viewer.TextViewerActivity");
            }
            intent.putExtra("nextapp.fx.intent.extra.ITEM", item);
            applyFlags(intent, flags);

        } else if ("application/x-dalvik-class".equals(mimeType)) {
            intent = new Intent();
            // Unlike the image and text intents, this intent gets no flag extras.
            intent.setClassName(activity, "nextapp.fx.ui.viewer.DexClassViewerActivity");
            intent.putExtra("nextapp.fx.intent.extra.ITEM", item);
        } else {
            if (absolutePath == null) {
                OpenWithDialog.showOpenAction(activity, item, callback);
                return;
            }

            if (blockedMimeTypes.contains(mimeType)) {
                OpenWithDialog.showOpenAction(activity, item, callback);
                return;
            }
            if ("application/vnd.android.package-archive".equals(mimeType)) {
                // Rooted devices whose preference says so use the root installer, and every other
                // device hands the path to the package installer.
                if (RootAccess.isRooted(activity) && preferences.isRootPackageInstallerDefault()) {
                    intent = new Intent();
                    intent.setClassName(activity, "nextapp.fx.ui.root.PackageInstallerActivity");
                    intent.putExtra("nextapp.fx.intent.extra.ITEM", item);
                } else {
                    // Packages under /system/ or /data/ are not passed to the installer and go to
                    // the dialog instead.
                    if (absolutePath.startsWith("/system/") || absolutePath.startsWith("/data/")) {
                        OpenWithDialog.showOpenAction(activity, item, callback);
                        return;
                    }
                    PackageInstaller.installFromPath(activity, absolutePath);
                    return;
                }
            } else {
                OpenWithDialog.showOpenAction(activity, item, callback);
                return;
            }
        }
        // Reached only by the text, class-file and root installer branches, which all build an
        // intent.
        ActivityLauncher.launch(activity, intent);
    }

    static void showOpenWith(final Context context, final ArchiveNode archive) {
        // The chosen package and activity are joined into the full "package/class" form of the
        // component name before sharing.
        OpenWithDialog.showChooser(context, archive, result -> shareItem(context, archive,
                new ComponentName(result.packageName, result.activityName).flattenToString()));
    }

    private static boolean tryOpenUrl(final Context context, final NamedFileNode item, final String url) {
        try {

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            PackageManager packageManager = context.getPackageManager();
            List<ResolveInfo> acts = packageManager.queryIntentActivities(intent, 0);
            // No activity handles the URL, so opening falls through to the other rules.
            if (acts.size() == 0) {
                return false;
            }
            ActivityInfo ai = acts.get(0).activityInfo;
            // Only the first resolved activity is checked, and its package must match the item's
            // type for the URL to be launched.
            if (ai == null || !item.isOfType(ai.packageName)) {
                return false;
            }
            context.startActivity(intent);
            return true;

        } catch (ActivityNotFoundException e) { /* Do Nothing */ }
        return false;
    }

}
