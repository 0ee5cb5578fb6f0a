/*
 * Builds home-screen shortcuts that reopen the explorer at a bookmark, a local path, a catalog or
 * the root shell. On API 26 and up, installShortcut and installBookmark ask ShortcutManager to pin
 * a ShortcutInfo. Below 26 they broadcast the launcher INSTALL_SHORTCUT intent and show a toast.
 * The create*Intent methods instead return an install intent for the caller to deliver; on API 26+
 * createInstallIntent prefers ShortcutManager's result intent and falls back to the extras form
 * when no manager is available. Every launch intent names ExplorerActivity by class and carries an
 * action plus path or name extras.
 */
package app.bookmark;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.util.Log;

import app.core3.StorageCompat;
import app.ui.util.ToastUtil;

import bookmarks.Bookmark;

import app.error.ArchiveException;

import app.res.Strings;

import node.ContainerNode;
import node.Titled;

import java.util.UUID;

import nextapp.fx.dirimpl.shell.ShellCatalog;
import nextapp.fx.ui.res.ItemIcons;
import nextapp.xf.dir.LocalCatalog;

public class ShortcutUtils {
    /**
     * Uses the large bitmap as an adaptive icon when ItemIcons has a shape for the category, and a
     * plain small bitmap otherwise; the two option strings go through unchanged to the bitmap
     * drawing.
     */
    @TargetApi(26)
    private static Icon createIcon(Context context, String category, String option1Title, String option1Subtitle) {
        if (ItemIcons.hasShape(context.getResources(), category)) {
            return Icon.createWithAdaptiveBitmap(BookmarkIcons.createLargeIconBitmap(context, category, option1Title, option1Subtitle));
        } else {
            return Icon.createWithBitmap(BookmarkIcons.createSmallIconBitmap(context, category, option1Title, option1Subtitle));
        }
    }

    /**
     * A fresh random UUID becomes the shortcut id on every call, so no two requests share an id,
     * even for the same target.
     */
    @TargetApi(26)
    private static ShortcutInfo createShortcutInfo(Context context, Intent intent, String name, String category, String option1Title, String option1Subtitle) {
        ShortcutInfo.Builder builder = new ShortcutInfo.Builder(context, UUID.randomUUID().toString());
        builder.setIntent(intent);
        builder.setShortLabel(name);
        builder.setIcon(createIcon(context, category, option1Title, option1Subtitle));
        return builder.build();
    }

    /**
     * Entry point for plain shortcuts with no option text lines. On API 26+ no toast is shown
     * here. Below 26 the broadcast gets no reply, so the success toast appears whether or not the
     * launcher accepted it.
     */
    public static void installShortcut(Context context, Intent intent, String name, String category) {
        if (StorageCompat.sdkInt >= 26) {
            requestPinnedShortcut(context, intent, name, category, null, null);
        } else {
            context.sendBroadcast(createLegacyInstallIntent(context, intent, name, category));
            ToastUtil.showToastResource(context, Strings.shortcutAdded);
        }
    }

    /**
     * The null second argument to requestPinShortcut means no callback is registered. A missing
     * ShortcutManager, or any RuntimeException from building the icon or pinning, ends in an error
     * toast instead of propagating.
     */
    @TargetApi(26)
    private static void requestPinnedShortcut(Context context, Intent intent, String name, String category, String option1Title, String option1Subtitle) {
        try {
            ShortcutManager shortcutManager = (ShortcutManager) context.getSystemService(Context.SHORTCUT_SERVICE);
            if (shortcutManager == null) {
                ToastUtil.showToastResource(context, Strings.shortcutManagerUnavailable);
                return;
            }
            ShortcutInfo shortcutInfo = createShortcutInfo(context, intent, name, category, option1Title, option1Subtitle);
            shortcutManager.requestPinShortcut(shortcutInfo, null);
        } catch (RuntimeException ex) {
            Log.w("nextapp.fx", "Failed to install shortcut.", ex);
            ToastUtil.showToastResource(context, Strings.shortcutFailed);
        }
    }

    /**
     * The arguments are remapped: the bookmark's path becomes the shortcut label, its label
     * becomes the icon category, and summary and detail become the icon's text lines. A null entry
     * intent, path or label aborts with only a log entry, and the user sees nothing.
     */
    static void installBookmark(Context context, Bookmark bm) {
        Intent intent = createEntryIntent(context, bm);
        if (intent != null && bm.getPath() != null && bm.getLabel() != null) {
            if (StorageCompat.sdkInt >= 26) {
                requestPinnedShortcut(context, intent, bm.getPath(), bm.getLabel(), bm.getSummary(), bm.getDetail());
            } else {
                context.sendBroadcast(createInstallIntent(context, intent, bm.getPath(), bm.getLabel(), bm.getSummary(), bm.getDetail()));
                ToastUtil.showToastResource(context, Strings.shortcutAdded);
            }
        } else {
            Log.e("nextapp.fx", "Canceling bookmark install, invalid state, internal error.");
        }
    }

    /**
     * Below API 26 the legacy broadcast is assumed to work, so true is returned without asking the
     * launcher.
     */
    public static boolean isShortcutSupported(Context context) {
        if (StorageCompat.sdkInt >= 26) {
            return isPinShortcutSupported(context);
        } else {
            return true;
        }
    }

    /**
     * False when the service is absent or the current launcher does not accept pin requests.
     */
    @TargetApi(26)
    private static boolean isPinShortcutSupported(Context context) {
        ShortcutManager shortcutManager = (ShortcutManager) context.getSystemService(Context.SHORTCUT_SERVICE);
        return shortcutManager != null && shortcutManager.isRequestPinShortcutSupported();
    }

    /**
     * Legacy here only means no option text lines; on API 26+ createInstallIntent can still return
     * a ShortcutManager result intent.
     */
    private static Intent createLegacyInstallIntent(Context context, Intent intent, String name, String category) {
        return createInstallIntent(context, intent, name, category, null, null);
    }

    /**
     * The ShortcutManager result intent is tried only on API 26+, and a null from it falls through
     * to the extras form below.
     */
    private static Intent createInstallIntent(Context context, Intent intent, String name, String category, String o1, String o2) {
        if (StorageCompat.sdkInt >= 26) {
            Intent installIntent = createShortcutResultIntent(context, intent, name, category, o1, o2);
            if (installIntent != null) {
                return installIntent;
            }
        }

        // The extras form carries the target intent, the name and the small bitmap, sent with the
        // launcher INSTALL_SHORTCUT action.
        Intent installIntent = new Intent();
        installIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
        installIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
        installIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, BookmarkIcons.createSmallIconBitmap(context, category, o1, o2));

        installIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        return installIntent;
    }

    /**
     * Returns null when the service is missing, which tells createInstallIntent to build the
     * extras form instead.
     */
    @TargetApi(26)
    private static Intent createShortcutResultIntent(Context context, Intent intent, String name, String category, String o1, String o2) {
        ShortcutManager shortcutManager = (ShortcutManager) context.getSystemService(Context.SHORTCUT_SERVICE);
        if (shortcutManager == null) return null;
        ShortcutInfo shortcutInfo = createShortcutInfo(context, intent, name, category, o1, o2);
        return shortcutManager.createShortcutResultIntent(shortcutInfo);
    }

    /**
     * Uses the same validation and argument mapping as installBookmark, but returns the intent
     * instead of delivering it; it returns null for an invalid bookmark.
     */
    public static Intent createBookmarkIntent(Context context, Bookmark bm) {
        Intent intent = createEntryIntent(context, bm);
        if (intent != null && bm.getPath() != null && bm.getLabel() != null) {
            return createInstallIntent(context, intent, bm.getPath(), bm.getLabel(), bm.getSummary(), bm.getDetail());
        } else {
            Log.e("nextapp.fx", "Canceling bookmark install, invalid state, internal error.");
            return null;
        }
    }

    /**
     * name is the path placed in the OPEN_LOCAL extra, and title is the shortcut label.
     */
    public static Intent createLocalBookmarkIntent(Context context, String name, String title, String category) {
        Intent intent = createLocalIntent(context, name);
        return createLegacyInstallIntent(context, intent, title, category);
    }

    /**
     * The title of the node resolved for null is used as the local path. A resolve error, or a
     * node that is not Titled, gives null. With no icon name the category falls back to
     * folder_bookmark.
     */
    public static Intent createFolderBookmarkIntent(Context context, LocalCatalog localCatalog) {
        ContainerNode rootNode;
        try {
            rootNode = localCatalog.resolveNode(null);
        } catch (ArchiveException ex) {
            Log.w("nextapp.fx", "Unexpected error.", ex);
            return null;
        }
        if (!(rootNode instanceof Titled)) {
            return null;
        }
        Intent intent = createLocalIntent(context, ((Titled) rootNode).getTitle());
        String categoryName = localCatalog.getIconName();
        if (categoryName == null) {
            categoryName = "folder_bookmark";
        }
        return createLegacyInstallIntent(context, intent, localCatalog.getLabel(context), categoryName);
    }

    /**
     * Unlike the other targets, this launch intent carries the catalog name in the NAME extra and
     * no path.
     */
    public static Intent createCatalogIntent(Context context, String catalogName, String title, String category) {
        Intent intent = new Intent();
        intent.setClassName(context, "nextapp.fx.ui.ExplorerActivity");
        intent.setAction("nextapp.fx.intent.action.DISPLAY_CATALOG");
        intent.putExtra("nextapp.fx.intent.extra.NAME", catalogName);
        return createLegacyInstallIntent(context, intent, title, category);
    }

    /**
     * The label comes from a new ShellCatalog, and the target opens root at "/".
     */
    public static Intent createShellBookmarkIntent(Context context) {
        ShellCatalog shellCatalog = new ShellCatalog();
        Intent intent = createRootIntent(context);
        return createLegacyInstallIntent(context, intent, shellCatalog.getLabel(context), "root");
    }

    /**
     * A null subtitle aborts before the switch. LOCAL returns the OPEN_LOCAL intent directly,
     * NETWORK and ROOT break out to add the subtitle as PATH, and any other location returns the
     * still-null intent.
     */
    private static Intent createEntryIntent(Context context, Bookmark bm) {
        String subtitle = bm.getSubtitle();
        if (subtitle == null) {
            Log.e("nextapp.fx", "Canceling bookmark install, invalid state, internal error.");
            return null;
        }
        Intent intent = null;
        switch (bm.getLocation()) {
            case LOCAL:
                return createLocalIntent(context, bm.getSubtitle());
            case NETWORK:
                intent = new Intent();
                intent.setClassName(context, "nextapp.fx.ui.ExplorerActivity");
                intent.setAction("nextapp.fx.intent.action.OPEN_NETWORK");
                intent.putExtra("nextapp.fx.intent.extra.HOST", String.valueOf(bm.getSize()));
                break;
            case ROOT:
                intent = new Intent();
                intent.setClassName(context, "nextapp.fx.ui.ExplorerActivity");
                intent.setAction("nextapp.fx.intent.action.OPEN_ROOT");
                break;
            default:
                return intent;
        }
        intent.putExtra("nextapp.fx.intent.extra.PATH", bm.getSubtitle());
        return intent;
    }

    private static Intent createLocalIntent(Context context, String path) {
        Intent intent = new Intent();
        intent.setClassName(context, "nextapp.fx.ui.ExplorerActivity");
        intent.setAction("nextapp.fx.intent.action.OPEN_LOCAL");
        intent.putExtra("nextapp.fx.intent.extra.PATH", path);
        return intent;
    }

    /**
     * Differs from the ROOT bookmark branch by always setting PATH to "/".
     */
    private static Intent createRootIntent(Context context) {
        Intent intent = new Intent();
        intent.setClassName(context, "nextapp.fx.ui.ExplorerActivity");
        intent.setAction("nextapp.fx.intent.action.OPEN_ROOT");
        intent.putExtra("nextapp.fx.intent.extra.PATH", "/");
        return intent;
    }
}
