/*
 * Preference-screen base that puts a header-and-shadow layout on a PreferenceActivity: a padded
 * ListView, with a shadow view and a header menu holding a back button and a title above it.
 * Window insets pad the list so that its top clears the measured header, and the shadow view reads
 * the same rect. Subclasses call loadPreferences after onCreate to inflate their XML and set the
 * title. The same call can jump straight to a nested screen named by the launching intent.
 */
package nextapp.fx.ui.activitysupport;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ListView;

import app.core2.Preferences;
import app.drawable.ColorUtil;
import app.launch.ActivityLauncher;
import app.popup.PopupMenuFactory;
import app.res.Strings;
import app.res.Styles;
import app.ui.layout.ShadowView;
import app.ui.layout.ThemeBuilder;
import app.ui.util.SystemUiUtil;
import app.ui.util.ViewUtil;

import items.BasicItem;
import items.ClickableItem;
import items.PopupMenuView;
import items.Section;

import nextapp.fx.ui.res.ActionIcons;
import nextapp.fx.ui.res.Theme;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public abstract class SettingsActivity extends PreferenceActivity  {
    protected Preferences settings;

    /**
     * Obtained with ThemeBuilder.from in onCreate; null before then.
     */
    protected ThemeBuilder lifecycle;

    private TitleItem titleItem;
    private PopupMenuView preferenceView;
    private ShadowView paddingView;

    /**
     * Shared with the shadow host; left, right and bottom are window insets, and top is the header
     * height.
     */
    private final Rect insets = new Rect();

    /**
     * Its value becomes the first title text in loadPreferences.
     */
    protected abstract String getPreferenceRootKey();

    private ShadowView.ShadowHost createInsetsProvider() {
        return new ShadowView.ShadowHost() {
            @Override
            public int getPrimaryColor() {
                return lifecycle.actionBarColor(getResources(), true);
            }

            @Override
            public int getTintColor() {
                return lifecycle.windowBackgroundColor();
            }

            @Override
            public Rect getHostBounds() {
                return insets;
            }

            @Override
            public boolean isShadowVisible() {
                return true;
            }
        };
    }

    /**
     * Intent action that makes loadPreferences open a nested screen; null turns this off.
     */
    protected String getInitialScreenKey() {
        return null;
    }

    /**
     * Null when the key is missing or names a preference that is not a screen.
     */
    protected PreferenceScreen findPreferenceScreen(String key) {
        Preference preference = findPreference(key);
        if (!(preference instanceof PreferenceScreen)) return null;
        return (PreferenceScreen) preference;
    }

    private void onBackRequested(ClickableItem item) {
        finish();
    }

    /**
     * Header cells get left, top and right margins, then the header's measured height replaces the
     * top inset; for example, insets (0, 63, 0, 126) with a header 210 pixels tall pad the list by
     * (0, 210, 0, 126).
     */
    private WindowInsetsCompat onInsetsApplied(ListView listView, View view, WindowInsetsCompat insets) {
        Rect windowInsets = new Rect(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
        Rect insetsAdjust = new Rect(windowInsets);
        insetsAdjust.bottom = 0;
        preferenceView.setCellMargins(insetsAdjust, insetsAdjust);
        preferenceView.measure(
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int headerHeight = preferenceView.getMeasuredHeight();
        this.insets.set(windowInsets);
        this.insets.top = headerHeight;
        listView.setPadding(this.insets.left, this.insets.top, this.insets.right, this.insets.bottom);
        // Runs after the rect is updated, since the shadow host returns that rect as its bounds.
        paddingView.updateGradient();
        // Returned unconsumed; this listener only adjusts padding.
        return insets;
    }

    /**
     * A null screenKey means the root screen; a missing screen, a screen that is not a group, or a
     * missing preference ends the call silently.
     */
    public void removePreferenceFromScreen(String screenKey, String preferenceKey) {
        PreferenceGroup screen;
        if (screenKey == null) {
            screen = getPreferenceScreen();
        } else {
            Preference screenCandidate = findPreference(screenKey);
            if (screenCandidate == null) return;
            if (!(screenCandidate instanceof PreferenceGroup)) return;
            screen = (PreferenceGroup) screenCandidate;
        }

        if (screen == null) return;

        // The lookup starts from the root, so removal only takes effect when the preference
        // belongs directly to the chosen group.
        Preference preference = findPreference(preferenceKey);
        if (preference == null) return;

        screen.removePreference(preference);
    }

    /**
     * Must run after onCreate, because setTitleText uses the header built there.
     */
    protected void loadPreferences(int resource) {
        addPreferencesFromResource(resource);
        setTitleText(getPreferenceRootKey());

        // Open a nested screen when the launching intent's action matches and names one.
        String initialScreenKey = getInitialScreenKey();
        if (initialScreenKey != null) {
            Intent intent = getIntent();
            if (initialScreenKey.equals(intent.getAction())) {
                // A missing extra, or a key that is not a screen, keeps the root screen and its
                // title.
                String screenPreferenceKey = intent.getStringExtra("screen");
                if (screenPreferenceKey != null) {
                    PreferenceScreen preferenceScreen = findPreferenceScreen(screenPreferenceKey);
                    if (preferenceScreen != null) {
                        setPreferenceScreen(preferenceScreen);
                        CharSequence newTitle = preferenceScreen.getTitle();
                        if (newTitle != null) {
                            setTitleText(newTitle);
                        }
                    }
                }
            }
        }
    }

    public void startActivityClass(Class<?> activityClass) {
        ActivityLauncher.launch(this, new Intent(this, activityClass));
    }

    /**
     * Rebuilds the header so that the new title is shown.
     */
    protected void setTitleText(CharSequence title) {
        titleItem.setTitle(title);
        preferenceView.rebuildItems();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void applyTaskDescription() {
        Resources resources = getResources();
        ActivityManager.TaskDescription taskDescription = new ActivityManager.TaskDescription(
                null, null, lifecycle.actionBarColor(resources, true));
        setTaskDescription(taskDescription);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Resources resources = getResources();
        lifecycle = ThemeBuilder.from(this);
        Window window = getWindow();

        settings = lifecycle.settings;

        // Only the plain light or dark style is used here, never a modal variant.
        setTheme(lifecycle.palette.getFlag(Theme.ThemeFlag.light) ? Styles.apptheme_light : Styles.apptheme_dark);

        applyTaskDescription();
        lifecycle.applyWindowBackground(this, false);
        window.setNavigationBarColor(0x01000000);

        boolean actionBarLight = lifecycle.isLightColorScheme(getResources());
        int bg = lifecycle.windowBackgroundColor();
        // An average channel above 127 counts as light and selects the light navigation bar style.
        boolean lightBackground = ColorUtil.averageChannel(bg) > 127;
        SystemUiUtil.setLightStatusBar(window, actionBarLight);
        SystemUiUtil.setLightNavigationBar(window, lightBackground);

        FrameLayout frameLayout = new FrameLayout(this);
        SystemUiUtil.enableFullscreenLayout(frameLayout);

        ListView listView = new ListView(this);
        // Lets rows scroll under the header and the navigation bar while coming to rest inside the
        // padding.
        listView.setClipToPadding(false);
        listView.setBackgroundColor(bg);

        // The preference framework finds its list by this id.
        listView.setId(android.R.id.list);
        frameLayout.addView(listView);

        paddingView = new ShadowView(this, createInsetsProvider());
        frameLayout.addView(paddingView);

        preferenceView = new PopupMenuFactory(this, lifecycle).
                createMenu(PopupMenuFactory.PopupStyle.ACTIVITY, frameLayout);
        preferenceView.setLayoutParams(ViewUtil.frameLayoutParams(true, false));
        preferenceView.setBackgroundColor(0);

        Section optionsMenu = new Section();
        // Header model: a back arrow that finishes the activity, then the title item that
        // setTitleText updates.
        optionsMenu.addItem(new BasicItem(null, ActionIcons.getIcon(resources, "action_arrow_left", lifecycle.actionBarLight), this::onBackRequested));
        optionsMenu.addItem(titleItem = new TitleItem(resources.getString(Strings.settings_title)));

        preferenceView.setModel(optionsMenu);
        frameLayout.addView(preferenceView);

        // Captures listView so that each inset pass can pad it.
        ViewCompat.setOnApplyWindowInsetsListener(frameLayout, (view, windowInsets) ->
                SettingsActivity.this.onInsetsApplied(listView, view, windowInsets));

        setContentView(frameLayout);
    }
}
