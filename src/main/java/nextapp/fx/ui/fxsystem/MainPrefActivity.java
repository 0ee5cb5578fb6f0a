/*
 * Builds the top-level settings screen from headers registered in a static block, each with a
 * method that adds preference entries or link rows to a group. onCreate groups the registered
 * headers by their FileSpace id and walks HeaderRegistry.getIds() in order. Each id gets either
 * the root screen or a titled PreferenceCategory, and categories left empty are dropped. A local
 * broadcast flags the screen for reload, and onResume then recreates the activity so every
 * populate method runs again; root, developer-option and reload changes all rely on that rebuild.
 */
package nextapp.fx.ui.fxsystem;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.core2.Preferences;
import app.core2.RootAccess;

import app.ui.util.ToastUtil;

import app.launch.ActivityLauncher;

import app.res.DrawableIds;
import app.res.Strings;

import app.ui.log.LogViewerDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nextapp.fx.ui.activitysupport.SettingsActivity;
import nextapp.fx.ui.fxsystem.pref.PreferenceItems;
import nextapp.fx.ui.root.AccessControl;
import nextapp.fx.ui.widget.DialogUtil;

import settings.FileSpace;
import settings.HeaderItem;
import settings.HeaderRegistry;
import settings.PreferenceHeader;
import settings.SettingsHeaders;

public class MainPrefActivity extends SettingsActivity {
    /**
     * Only sets a flag; the rebuild waits for onResume, so a broadcast received while another
     * screen is in front, such as the one RootPrefActivity sends after disabling root, is applied
     * when the user returns.
     */
    private final BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadRequired = true;
        }
    };

    private LocalBroadcastManager broadcastManager;
    /**
     * Never reset here: recreate() builds a new instance whose field starts false again.
     */
    private boolean reloadRequired = false;

    static {
        // Registers the keyed preference categories whose keys, such as "appearance" and
        // "developer", the populate methods below pass to addPreferenceByKey; being in a static
        // initializer, it runs once per class load, ahead of any onCreate.
        PrefHandlers.registerPrefCategories();

        // Each HeaderItem is built from a FileSpace id, a zero and a method that adds preferences
        // to a group; onCreate buckets headers by that id, so headers registering the same id
        // share one group.
        HeaderRegistry.register(new HeaderItem(SettingsHeaders.mainUi, 0, MainPrefActivity::addAppearancePrefs));
        HeaderRegistry.register(new HeaderItem(SettingsHeaders.mainFileMedia, 0, MainPrefActivity::addFileOpenPrefs));
        HeaderRegistry.register(new HeaderItem(SettingsHeaders.mainApp, 0, MainPrefActivity::addTextEditPrefs));
        HeaderRegistry.register(new HeaderItem(SettingsHeaders.mainRoot, 0, MainPrefActivity::addRootPrefs));
        HeaderRegistry.register(new HeaderItem(SettingsHeaders.mainTools, 0, MainPrefActivity::addImportExportPrefs));
        HeaderRegistry.register(new HeaderItem(SettingsHeaders.mainLanguage, 0, MainPrefActivity::addLanguagePrefs));
        HeaderRegistry.register(new HeaderItem(SettingsHeaders.mainInformation, 0, MainPrefActivity::addAboutPrefs));
        HeaderRegistry.register(new HeaderItem(SettingsHeaders.mainTesting, 0, MainPrefActivity::addDeveloperPrefs));
    }

    private static void addAppearancePrefs(final SettingsActivity settingsActivity, final PreferenceGroup parent) {
        PreferenceItems.addLabelPreference(settingsActivity, parent, Strings.qd, Strings.pd, DrawableIds.t,
                "nextapp.fx.ui.fxsystem.theme.ThemeActivity");
        PreferenceItems.addPreferenceByKey(settingsActivity, parent, "appearance");
        PreferenceItems.addPreferenceByKey(settingsActivity, parent, "homeScreen");
        PreferenceItems.addPreferenceByKey(settingsActivity, parent, "help");
    }

    private static void addFileOpenPrefs(final SettingsActivity settingsActivity, final PreferenceGroup parent) {
        PreferenceItems.addPreferenceByKey(settingsActivity, parent, "fileOpen");
        PreferenceItems.addPreferenceByKey(settingsActivity, parent, "file");
        PreferenceItems.addPreferenceByKey(settingsActivity, parent, "media");
        PreferenceItems.addPreferenceByKey(settingsActivity, parent, "folders");
        PreferenceItems.addPreferenceByKey(settingsActivity, parent, "thumbnailOptions");
    }

    private static void addAboutPrefs(final SettingsActivity settingsActivity, final PreferenceGroup parent) {
        PreferenceItems.addLabelPreference(settingsActivity, parent, Strings.Zb, Strings.Yb, DrawableIds.e,
                "nextapp.fx.ui.about.AboutActivity");

        // Privacy Policy
        PreferenceItems.createLabelPreference(settingsActivity, parent, Strings.Xc, Strings.Wc, DrawableIds.p,
                (p) -> MainPrefActivity.openPrivacyPolicy(settingsActivity, p));
        // System status
        PreferenceItems.addLabelPreference(settingsActivity, parent, Strings.kd, Strings.jd,
                DrawableIds.r, "nextapp.fx.ui.fxsystem.status.SystemStatusActivity");

        PreferenceItems.createLabelPreference(settingsActivity, parent, Strings.xc, Strings.wc,
                DrawableIds.v, (p) -> MainPrefActivity.showInfoDialog(settingsActivity, p));

        // Version Info
        Preference viPreference = PreferenceItems.createLabelPreference(settingsActivity, parent, Strings.gc,
                0, DrawableIds.q, new Preference.OnPreferenceClickListener() {
                    // Lives as long as this listener, which is rebuilt whenever the screen is
                    // recreated, so the count starts again from zero after each recreate.
                    private int clickCount;

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        clickCount++;
                        // Clicks 1 to 4 do nothing, 5 to 9 toast the clicks remaining (the 7th
                        // shows 3), the 10th turns developer options on and recreates, and later
                        // clicks do nothing.
                        if (clickCount >= 5) {
                            if (clickCount >= 10) {
                                if (clickCount == 10) {
                                    ToastUtil.showToastResource(settingsActivity, Strings.ic);
                                    Preferences.getInstance(settingsActivity).setDeveloperOptions(true);
                                    // The rebuild reruns addDeveloperPrefs, which now finds the
                                    // flag set and adds the developer entries.
                                    settingsActivity.recreate();
                                }
                            } else {
                                int countRemaining = 10 - clickCount;
                                ToastUtil.showToast(settingsActivity, settingsActivity.getString(Strings.hc, String.valueOf(countRemaining)));
                            }
                        }
                        return true;
                    }
                });
        try {
            PackageInfo packageInfo = settingsActivity.getPackageManager().getPackageInfo(settingsActivity.getPackageName(), 0);
            // Fills the version row's summary from the package's versionName and versionCode; if
            // the lookup throws, the row keeps no summary.
            String viValue = settingsActivity.getString(Strings.fc, packageInfo.versionName,
                    String.valueOf(packageInfo.versionCode));
            viPreference.setSummary(viValue);
        } catch (PackageManager.NameNotFoundException e) {
            // The package is us, how could it not be found?
        }
    }

    private static void addDeveloperPrefs(final SettingsActivity settingsActivity, final PreferenceGroup parent) {
        Preferences preferences = Preferences.getInstance(settingsActivity);
        // With the flag off nothing is added; if this header's group is a category, it ends up
        // empty and onCreate removes it.
        if (!preferences.isDeveloperOptions()) {
            return;
        }
        PreferenceItems.addPreferenceByKey(settingsActivity, parent, "developer");
    }

    private static void addTextEditPrefs(final SettingsActivity settingsActivity, final PreferenceGroup parent) {
        PreferenceItems.addLabelPreference(settingsActivity, parent, Strings.od, Strings.nd, DrawableIds.g,
                "nextapp.fx.ui.fxsystem.TextEditPrefActivity");
    }

    private static void onRootChanged(final SettingsActivity settingsActivity, final boolean newValue) {
        if (!newValue) {
            return;
        }
        // Runs only when the user confirms, since a declined dialog returns above; the screen is
        // then recreated so addRootPrefs runs again with the new state.
        RootAccess.setRootEnabled(settingsActivity, true);
        Preferences.getInstance(settingsActivity).notifyChange();
        settingsActivity.recreate();
    }

    private static boolean confirmRootToggle(final SettingsActivity settingsActivity, final Preference preference) {
        DialogUtil.showConfirmation(settingsActivity, Strings.Je, Strings.Ie,
                Strings.ib, newValue -> onRootChanged(settingsActivity, newValue));
        // Returns true at once to mark the click handled; the actual change happens later in the
        // dialog callback.
        return true;
    }

    private static void addRootPrefs(final SettingsActivity settingsActivity, final PreferenceGroup parent) {
        // Two variants of the same row: when rooted, clicking asks AccessControl for access before
        // opening RootPrefActivity; otherwise clicking offers to enable root through a
        // confirmation dialog.
        if (RootAccess.isRooted(settingsActivity)) {
            PreferenceItems.createLabelPreference(settingsActivity, parent, Strings.id,
                    Strings.hd, DrawableIds.j, new Preference.OnPreferenceClickListener() {
                        // Caches a grant for this listener's lifetime, so after one
                        // ACCESS_GRANTED, later clicks open RootPrefActivity without checking
                        // again.
                        private boolean accessGranted = false;

                        private void onAccessResult(SettingsActivity activity, AccessControl.AccessResult result) {
                            // Only ACCESS_GRANTED is acted on; any other result leaves the flag
                            // false and opens nothing, so the next click checks again.
                            switch (result) {
                                case ACCESS_GRANTED: {
                                    accessGranted = true;
                                    activity.startActivityClass(RootPrefActivity.class);
                                    break;
                                }
                            }
                        }

                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            if (accessGranted) {
                                settingsActivity.startActivityClass(RootPrefActivity.class);
                            } else {
                                final SettingsActivity activity = settingsActivity;
                                AccessControl.checkAccess(settingsActivity, true,
                                        result -> onAccessResult(activity, result));
                            }
                            return true;
                        }
                    });
        } else {
            PreferenceItems.createLabelPreference(settingsActivity, parent, Strings.id,
                    Strings.hd, DrawableIds.j, (p) -> MainPrefActivity.confirmRootToggle(settingsActivity, p));
        }
    }

    private static void addImportExportPrefs(final SettingsActivity settingsActivity, final PreferenceGroup parent) {
        PreferenceItems.addPreferenceByKey(settingsActivity, parent, "import_export");
    }

    private static void addLanguagePrefs(final SettingsActivity settingsActivity, final PreferenceGroup parent) {
        PreferenceItems.addPreferenceByKey(settingsActivity, parent, "language");
    }

    private static boolean openPrivacyPolicy(final SettingsActivity settingsActivity, final Preference preference) {
        // Opens AboutActivity with its tab extra set to the privacy value, rather than a separate
        // screen.
        Intent intent = new Intent()
                .setClassName(settingsActivity, "nextapp.fx.ui.about.AboutActivity");
        intent.putExtra("nextapp.fx.intent.extra.ABOUT_TAB", "nextapp.fx.intent.extra.privacy");
        ActivityLauncher.launch(settingsActivity, intent);
        return true;
    }

    private static boolean showInfoDialog(final SettingsActivity settingsActivity, final Preference preference) {
        (new LogViewerDialog(settingsActivity)).show();
        return true;
    }

    @Override
    protected String getInitialScreenKey() {
        // Supplied to SettingsActivity as the initial screen key; the value is an intent action
        // string.
        return "nextapp.fx.intent.action.MainPrefActivity";
    }

    @Override
    protected String getPreferenceRootKey() {
        return getString(Strings.ac);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Recreate on resume when a preference reload is requested.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // this activity instance.
        broadcastManager.registerReceiver(reloadReceiver, new IntentFilter("nextapp.fx.intent.action.PreferenceReloadRequired"));

        // The screen is built in code on each create, not loaded from a resource, which is why
        // recreate() picks up changed settings.
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
        setPreferenceScreen(root);

        Set<PreferenceHeader> list = HeaderRegistry.getHeaders();
        // Buckets headers by id string so each FileSpace below finds all its headers at once; the
        // HashMap's order doesn't matter because the next loop follows HeaderRegistry.getIds().
        Map<String, List<PreferenceHeader>> sorter = new HashMap<>();
        for (PreferenceHeader header : list) {
            List<PreferenceHeader> partial = sorter.get(header.getId().id);
            if (partial == null) {
                partial = new ArrayList<>();
                sorter.put(header.getId().id, partial);
            }
            partial.add(header);
        }

        // Group order comes from getIds(), and an id with no registered header gets no group. For
        // example, two headers with the same id populate one group, in the order getHeaders()
        // yielded them.
        for (FileSpace header : HeaderRegistry.getIds()) {
            List<PreferenceHeader> headers = sorter.get(header.id);
            if (headers == null) {
                continue;
            }
            PreferenceGroup parent;
            // A zero title resource means the header's entries go straight onto the root screen,
            // with no category heading.
            if (header.titleResource == 0) {
                parent = root;
            } else {
                parent = new PreferenceCategory(this);
                parent.setTitle(header.titleResource);
                root.addPreference(parent);
            }
            for (PreferenceHeader pi : headers) {
                pi.populate(this, parent);
            }
            // Drops categories whose populate methods added nothing, for instance when
            // addDeveloperPrefs returns early; the root itself is never removed.
            if (parent != root && parent.getPreferenceCount() == 0) {
                root.removePreference(parent);
            }
        }

        // Result code 2 is set on every create, whatever the user changes afterwards;
        // TextEditPrefActivity sets the same code.
        setResult(2);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        broadcastManager.unregisterReceiver(reloadReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Applies a reload flagged by reloadReceiver while this screen was in the background;
        // recreate() reruns onCreate and every populate method.
        if (reloadRequired) {
            recreate();
        }
    }
}
