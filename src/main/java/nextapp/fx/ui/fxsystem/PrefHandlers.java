/*
 * Registers keyed preference categories with PreferenceItemRegistry, each tied to a preference
 * resource, a title, a summary, an icon and, for most, a setup method that takes the settings
 * activity. Each setup method finds preferences by key, attaches click or change listeners, and
 * removes entries that don't apply to this device or configuration. Listeners forward to small
 * static methods, which often open a confirmation dialog and finish their work in its callback;
 * click handlers return true to mark the click handled. registerPrefCategories is called from
 * MainPrefActivity's static initializer.
 */
package nextapp.fx.ui.fxsystem;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import app.res.DrawableIds;
import app.res.PrefResources;
import app.res.Strings;

import java.util.Set;

import app.core.CatalogIds;

import app.core2.ArchiveTypes;
import app.core2.DeviceTypes;
import app.core2.Preferences;

import app.core3.ObjectUtils;

import app.ui.util.ToastUtil;

import app.config.transfer.ConfigExport;
import app.config.transfer.ConfigImport;

import app.listtest.CatalogListTest;
import app.scan.FilePathUtil;

import dialogs.FolderPickerBase;

import mediatest.MediaTests;

import actions.ActionRegistry;

import nextapp.fx.db.bookmark.DefaultBookmarks;
import nextapp.fx.dir.optionstore.HiddenFileStore;
import nextapp.fx.ui.activitysupport.SettingsActivity;
import nextapp.fx.ui.fxsystem.pref.PreferenceItemRegistry;
import nextapp.fx.ui.widget.DialogUtil;

class PrefHandlers {
    /**
     * The three source labels whose image-thumbnail toggles may be shown; each maps to a
     * preference key by appending it to "fileViewImageThumbnails".
     */
    private static final Set<String> thumbnailSourceTypes = ObjectUtils.setOf(new String[]{"Archive", "Network", "Remote"});

    private static void addThumbnailPrefHandlers(final SettingsActivity settingsActivity) {
        for (String thumbnailType : thumbnailSourceTypes) {
            // Each label is checked with ArchiveTypes.isArchive, and a label that fails loses its
            // toggle: a failing "Network" removes "fileViewImageThumbnailsNetwork" from the
            // "thumbnailTypes" group.
            boolean archiveSupported = ArchiveTypes.isArchive(thumbnailType);
            if (!archiveSupported) {
                settingsActivity.removePreferenceFromScreen("thumbnailTypes", "fileViewImageThumbnails" + thumbnailType);
            }
        }

        // findPreference returns null when the key isn't on the loaded screen, so here and in the
        // other setup methods a listener is attached only when the preference exists.
        final Preference thumbnailDeletePreference = settingsActivity.findPreference("thumbnailsDelete");
        if (thumbnailDeletePreference != null) {
            thumbnailDeletePreference.setOnPreferenceClickListener(p -> onThumbnailsDeleteClick(settingsActivity, p));
        }
    }

    private static boolean onImportClick(final SettingsActivity settingsActivity, final Preference preference) {
        ConfigImport.showImportDialog(settingsActivity);
        return true;
    }

    private static boolean onExportClick(final SettingsActivity settingsActivity, final Preference preference) {
        ConfigExport.showBackupDialog(settingsActivity);
        return true;
    }

    private static void addImportExportPrefHandlers(final SettingsActivity settingsActivity) {
        Preference importPreference = settingsActivity.findPreference("import");
        if (importPreference != null) {
            importPreference.setOnPreferenceClickListener(p -> PrefHandlers.onImportClick(settingsActivity, p));
        }

        Preference exportPreference = settingsActivity.findPreference("export");
        if (exportPreference != null) {
            exportPreference.setOnPreferenceClickListener(p -> PrefHandlers.onExportClick(settingsActivity, p));
        }
    }

    private static boolean onDeveloperTestMediaClick(final SettingsActivity settingsActivity, final Preference preference) {
        MediaTests.show(settingsActivity);
        return true;
    }

    private static boolean onDeveloperTestListClick(final SettingsActivity settingsActivity, final Preference preference) {
        CatalogListTest.startTest(settingsActivity);
        return true;
    }

    /** The catalog test screen builds its tree under a folder chosen here. */
    private static boolean onDeveloperTestCatalogClick(final SettingsActivity settingsActivity, final Preference preference) {
        FolderPickerBase picker = new FolderPickerBase(settingsActivity);
        // A null path is passed on as a null extra; otherwise the extra holds the directory
        // FilePathUtil.findDirectory resolves for the chosen path. The picker callback starts the
        // activity, so the click returns before any folder is chosen.
        picker.setOnSelectListener(path -> settingsActivity.startActivity(new Intent().setClassName(settingsActivity,
                "nextapp.fx.ui.dir.CatalogTestActivity").putExtra("nextapp.fx.intent.extra.NODE", path == null ? null : FilePathUtil.findDirectory(path))));
        picker.show();
        return true;
    }

    private static void addDeveloperPrefHandlers(final SettingsActivity settingsActivity) {
        Preference mediaPreference = settingsActivity.findPreference("developerTestMedia");
        if (mediaPreference != null) {
            mediaPreference.setOnPreferenceClickListener(p -> onDeveloperTestMediaClick(settingsActivity, p));
        }

        Preference listPreference = settingsActivity.findPreference("developerTestList");
        if (listPreference != null) {
            listPreference.setOnPreferenceClickListener(p -> onDeveloperTestListClick(settingsActivity, p));
        }

        Preference catalogPreference = settingsActivity.findPreference("developerTestCatalog");
        if (catalogPreference != null) {
            catalogPreference.setOnPreferenceClickListener(p -> onDeveloperTestCatalogClick(settingsActivity, p));
        }
    }

    private static boolean onHomeCustomizeClick(final SettingsActivity settingsActivity, final Preference preference) {
        settingsActivity.startActivity(new Intent().setClassName(settingsActivity, "nextapp.fx.ui.homecontent.HomeCustomizeActivity"));
        return true;
    }

    private static void addHomeScreenPrefHandlers(final SettingsActivity settingsActivity) {
        Preference createDefaultBookmarksPreference = settingsActivity.findPreference("createDefaultBookmarks");
        if (createDefaultBookmarksPreference != null) {
            createDefaultBookmarksPreference.setOnPreferenceClickListener(p -> onCreateDefaultBookmarksClick(settingsActivity, p));
        }
        Preference homeScreenCustomizePreference = settingsActivity.findPreference("homeScreenCustomize");
        if (homeScreenCustomizePreference != null) {
            homeScreenCustomizePreference.setOnPreferenceClickListener(p -> onHomeCustomizeClick(settingsActivity, p));
        }
    }

    private static boolean onHelpTipsReenableClick(final Preferences prefs, final SettingsActivity settingsActivity,
                                                   final Preference preference) {
        // Resets at once with no confirmation dialog, then toasts.
        prefs.resetHelpTips();
        ToastUtil.showToastResource(settingsActivity, Strings.Jc);
        return true;
    }

    private static void addHelpPrefHandlers(final SettingsActivity settingsActivity) {
        Preference reenableHelpTipsPreference = settingsActivity.findPreference("helpTipsReenable");
        if (reenableHelpTipsPreference == null) {
            return;
        }
        // Fetched once when the handler is set up, then captured by the listener for every later
        // click.
        final Preferences prefs = Preferences.getInstance(settingsActivity);
        reenableHelpTipsPreference.setOnPreferenceClickListener(p -> onHelpTipsReenableClick(prefs, settingsActivity, p));
    }

    /**
     * Callback for the content-URI confirmation; setChecked changes the box directly and does not
     * go back through the change listener.
     */
    private static void uncheckOnConfirm(final CheckBoxPreference cb, final boolean isConfirmed) {
        if (isConfirmed) {
            cb.setChecked(false);
        }
    }

    private static boolean onContentUriChange(final CheckBoxPreference cb, final SettingsActivity settingsActivity,
                                              final Preference preference, final Object newValue) {
        // Unchecking goes through a confirmation dialog first.
        if (cb.isChecked()) {
            DialogUtil.showConfirmation(settingsActivity, Strings.yc,
                    Strings.zc, 0,
                    confirmed -> uncheckOnConfirm(cb, confirmed));
            // Returning false rejects the change, so the box stays checked until the user
            // confirms; turning the box on returns true and is accepted at once, and newValue is
            // never consulted.
            return false;
        }
        return true;
    }

    private static void addFileOpenPrefHandlers(final SettingsActivity settingsActivity) {
        // The internal audio and video player toggles are shown only when the matching action is
        // registered in ActionRegistry.
        if (!ActionRegistry.isRegistered("AudioPlayer")) {
            settingsActivity.removePreferenceFromScreen("internalViewers", "audioPlayerUseInternal");
        }
        if (!ActionRegistry.isRegistered("MediaPlayer")) {
            settingsActivity.removePreferenceFromScreen("internalViewers", "videoPlayerUseInternal");
        }
        // The cast assumes the "contentUriOpen7" preference, when present, is a
        // CheckBoxPreference.
        CheckBoxPreference cb = (CheckBoxPreference) settingsActivity.findPreference("contentUriOpen7");
        if (cb != null) {
            // On older Android the box is kept and guarded by the confirmation; otherwise the
            // "contentUri" entry is removed, with no group key given.
            if (DeviceTypes.isOldAndroid()) {
                cb.setOnPreferenceChangeListener((p, v) -> onContentUriChange(cb, settingsActivity, p, v));
            } else {
                settingsActivity.removePreferenceFromScreen(null, "contentUri");
            }
        }
    }

    private static void onHiddenResetConfirmed(final SettingsActivity settingsActivity, final boolean confirmed) {
        if (!confirmed) {
            return;
        }
        // Reached only after a positive confirmation; a declined dialog leaves HiddenFileStore
        // untouched and shows no toast.
        HiddenFileStore.clear();
        ToastUtil.showToastResource(settingsActivity, Strings.Nc);
    }

    static void registerPrefCategories() {
        // Eleven categories are registered, and their keys are the strings MainPrefActivity passes
        // to addPreferenceByKey; media, folders and language register a null handler, so they have
        // no setup method of their own.
        PreferenceItemRegistry.register("appearance", PrefResources.a,
                Strings.ec, Strings.dc,
                DrawableIds.f, PrefHandlers::addAppearancePrefHandlers);
        PreferenceItemRegistry.register("homeScreen", PrefResources.g,
                Strings.Pc, Strings.Oc,
                DrawableIds.l, PrefHandlers::addHomeScreenPrefHandlers);
        PreferenceItemRegistry.register("help", PrefResources.f,
                Strings.Kc, Strings.Ic,
                DrawableIds.k, PrefHandlers::addHelpPrefHandlers);
        PreferenceItemRegistry.register("fileOpen", PrefResources.d,
                Strings.Bc, Strings.Ac,
                DrawableIds.o, PrefHandlers::addFileOpenPrefHandlers);
        PreferenceItemRegistry.register("file", PrefResources.c,
                Strings.Dc, Strings.Cc,
                DrawableIds.h, PrefHandlers::addFilePrefHandlers);
        PreferenceItemRegistry.register("media", PrefResources.j,
                Strings.Vc, Strings.Uc,
                DrawableIds.n, null);
        PreferenceItemRegistry.register("folders", PrefResources.e,
                Strings.Hc, Strings.Gc,
                DrawableIds.i, null);
        PreferenceItemRegistry.register("thumbnailOptions", PrefResources.m,
                Strings.Fc, Strings.Ec,
                DrawableIds.u, PrefHandlers::addThumbnailPrefHandlers);
        PreferenceItemRegistry.register("import_export", PrefResources.h,
                Strings.Rc, Strings.Qc,
                DrawableIds.m, PrefHandlers::addImportExportPrefHandlers);
        PreferenceItemRegistry.register("language", PrefResources.i,
                Strings.Tc, Strings.Sc,
                DrawableIds.d, null);
        PreferenceItemRegistry.register("developer", PrefResources.b,
                Strings.vc, Strings.uc,
                DrawableIds.s, PrefHandlers::addDeveloperPrefHandlers);
    }

    private static void addAppearancePrefHandlers(final SettingsActivity settingsActivity) {
        Preferences preferences = Preferences.getInstance(settingsActivity);
        boolean pathBarInline = preferences.isInlinePathBar();
        // Outcomes: with the path bar inline, both layoutTablet and pathBarInline are removed;
        // with it off on a large screen, both stay; with it off on a smaller screen, only
        // layoutTablet goes.
        boolean hideTabletPreference = pathBarInline || !DeviceTypes.isLargeScreen();
        if (hideTabletPreference) {
            settingsActivity.removePreferenceFromScreen("appearance_options", "layoutTablet");
        }
        if (pathBarInline) {
            settingsActivity.removePreferenceFromScreen("appearance_options", "pathBarInline");
        }

        // The two animation entries depend on separate CatalogIds flags, so either can be removed
        // without the other.
        if (!CatalogIds.permissionsApi23) {
            settingsActivity.removePreferenceFromScreen("appearance_animation", "animationHomeType");
        }
        if (!CatalogIds.runtimePermissionsApi) {
            settingsActivity.removePreferenceFromScreen("appearance_animation", "animationExplore");
        }
    }

    private static boolean onCreateDefaultBookmarksClick(final SettingsActivity settingsActivity,
                                                         final Preference preference) {
        // Runs without a confirmation dialog, unlike the hidden-file reset, and toasts right after
        // DefaultBookmarks.create returns.
        DefaultBookmarks.create(settingsActivity, true);
        ToastUtil.showToastResource(settingsActivity, Strings.tc);
        return true;
    }

    private static boolean onHiddenResetClick(final SettingsActivity settingsActivity, final Preference preference) {
        // Only opens the dialog; the reset happens in onHiddenResetConfirmed once the user
        // answers.
        DialogUtil.showConfirmation(settingsActivity, Strings.Mc,
                Strings.Lc, 0, (confirmed) -> onHiddenResetConfirmed(settingsActivity, confirmed));
        return true;
    }

    private static void addFilePrefHandlers(final SettingsActivity settingsActivity) {
        Preference reset = settingsActivity.findPreference("hiddenReset");
        if (reset != null) {
            reset.setOnPreferenceClickListener(p -> PrefHandlers.onHiddenResetClick(settingsActivity, p));
        }
    }

    private static boolean onThumbnailsDeleteClick(final SettingsActivity settingsActivity,
                                                   final Preference preference) {
        // Opens the cache dialog, which offers per-category thumbnail caches for deletion or
        // toasts when none exist.
        CacheCollectionDialog.showCacheCollections(settingsActivity);
        return true;
    }
}
