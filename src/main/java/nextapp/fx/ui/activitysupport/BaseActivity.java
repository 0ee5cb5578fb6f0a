/*
 * Base activity that sets up preferences, locale and the theme builder in onCreate, then picks one
 * of four window styles and colors the status bar, navigation bar and recents entry from the
 * active theme. Subclasses read the theme builder through get() or the lifecycle field, and both
 * work only once onCreate has run. A subclass can force a theme with getThemeOverride, or a modal
 * style with setAlternateTheme, which must be called before super.onCreate because applyStyle
 * reads the flag there. Key handling counts key-downs so that onBackKey can take a back press and
 * a single menu press reaches onMenuKeyUp. Activity results go to the listeners held in
 * resultListeners, keyed by request code.
 */
package nextapp.fx.ui.activitysupport;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

import app.core.LocaleUtil;
import app.core2.Preferences;
import app.drawable.ColorUtil;
import app.loader.Loader;
import app.main.BaseApplication;
import app.res.Styles;
import app.ui.layout.ThemeBuilder;
import app.ui.util.SystemUiUtil;

import java.util.Iterator;
import java.util.Map;

import nextapp.fx.ui.res.Theme;
import nextapp.fx.ui.res.ThemeCache;

public abstract class BaseActivity extends Activity implements ThemeBuilder.ThemeProvider, Preferences.ChangeListener {
    protected ThemeBuilder lifecycle;
    protected Preferences settings;
    protected Resources resources;
    /**
     * Maps each pending listener to its request code; onActivityResult removes an entry once it
     * matches, or when its code is null.
     */
    private Map<ActivityResultListener, Integer> resultListeners;
    private boolean unusedFlag = false;
    /**
     * keyDown is true between a key-down and the next key-up; keyDownPrevious holds its value from
     * before the latest key-down, so it is true only when two key-downs arrive with no key-up
     * between them.
     */
    private boolean keyDown = false;
    private boolean keyDownPrevious = false;
    private boolean useAlternateTheme = false;

    /**
     * Last status-bar lightness applied; it starts false, so the first call changes the status bar
     * only when the action bar is light.
     */
    private boolean navigationBarLight = false;

    /**
     * Touches the system status bar only when the theme's action-bar lightness differs from the
     * cached value, then caches the new value.
     */
    private void updateNavigationBarState() {
        boolean actionBarLight = isActionBarLight();
        if (navigationBarLight != actionBarLight) {
            navigationBarLight = actionBarLight;
            SystemUiUtil.setLightStatusBar(getWindow(), actionBarLight);
        }
    }

    /**
     * Theme provider entry point; it throws until onCreate has assigned lifecycle.
     */
    @Override
    public final ThemeBuilder get() {
        ThemeBuilder lifecycle = this.lifecycle;
        if (lifecycle == null) {
            throw new IllegalStateException("Attempt to retrieve lifecycle object before onCreate().");
        }
        return lifecycle;
    }

    public Preferences getSettings() {
        return settings;
    }

    /**
     * Subclasses return a non-null theme to bypass the theme named in preferences, in both
     * applyStyle and applyTheme.
     */
    protected Theme getThemeOverride() {
        return null;
    }

    public Loader getAppComponent() {
        return getApp().getLoader();
    }

    public BaseApplication getApp() {
        BaseApplication application = (BaseApplication) getApplication();
        if (application == null) {
            throw new IllegalStateException("Attempt to retrieve lifecycle object before onCreate().");
        }

        return application;
    }

    protected boolean isAlternateTheme() {
        return useAlternateTheme;
    }

    /**
     * Reads lifecycle, so it is valid only from onCreate onward.
     */
    protected boolean isActionBarLight() {
        return lifecycle.palette.getFlag(Theme.ThemeFlag.actionBarBackgroundLight);
    }

    /**
     * Return true to consume the first down event of a back press; the default leaves back to the
     * framework.
     */
    protected boolean onBackKey(int keyCode, KeyEvent event) {
        return false;
    }

    protected void onMenuKeyUp(int keyCode, KeyEvent event) {
    }

    /** Initialize the lifecycle object. */
    protected void initLifecycle() {
        lifecycle = ThemeBuilder.create(this, settings);
    }

    protected void setAlternateTheme(boolean alternateTheme) {
        this.useAlternateTheme = alternateTheme;
    }

    /**
     * Resolves the same theme as applyStyle but reapplies only the navigation bar colors, not the
     * window style.
     */
    public void applyTheme() {
        Theme themeOverride = getThemeOverride();
        Theme theme = themeOverride != null ? themeOverride : ThemeCache.getTheme(this, settings.getThemeName());
        applyNavigationBarTheme(theme);
    }

    /**
     * In a translucent layout the navigation bar gets a fixed color; otherwise it takes the
     * content background color with its alpha replaced, and its light or dark look follows
     * lifecycle.contentLight.
     */
    protected void applyNavigationBarTheme(Theme theme) {
        Window window = getWindow();
        if (lifecycle.translucent) {
            getWindow().setNavigationBarColor(0x01000000);
        } else {
            getWindow().setNavigationBarColor(ColorUtil.replaceAlpha(lifecycle.contentBackgroundColor(), 1));
            SystemUiUtil.setLightNavigationBar(window, lifecycle.contentLight);
        }
    }

    /**
     * Colors the recents entry with the theme's action bar color; no label or icon is passed.
     */
    protected void updateTaskDescription() {
        Resources resources = getResources();
        ActivityManager.TaskDescription taskDescription = new ActivityManager.TaskDescription(
                null, null, lifecycle.actionBarColor(resources, true));
        setTaskDescription(taskDescription);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Nothing is pending until a listener has been registered in the map.
        if (resultListeners == null) return;
        ActivityResultListener listener = null;
        // The scan holds the activity's monitor, and the chosen listener runs only after the
        // monitor is released.
        synchronized (this) {
            for (Iterator<ActivityResultListener> i = resultListeners.keySet().iterator(); i.hasNext(); ) {
                ActivityResultListener candidateListener = i.next();
                Integer candidateRequestCode = resultListeners.get(candidateListener);
                if (candidateRequestCode == null) {
                    i.remove();
                    continue;
                }

                // Every entry with this request code is removed; if several share it, only the
                // last one the iterator reaches is notified.
                if (requestCode == candidateRequestCode) {
                    i.remove();
                    listener = candidateListener;
                }
            }
        }

        if (listener != null) {
            listener.onResult(resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: settings must exist before the locale and the theme builder, and
        // lifecycle before applyStyle and updateTaskDescription, which both read it.
        super.onCreate(savedInstanceState);
        resources = getResources();
        settings = Preferences.getInstance(this);
        LocaleUtil.applyLocale(getResources(), settings.isLanguageForceDefault());

        lifecycle = ThemeBuilder.create(this, settings);
        applyStyle();
        updateTaskDescription();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        try {
            // Only the first down event of a back press goes to onBackKey; auto-repeats and
            // presses it does not consume fall through to the default handling.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && onBackKey(keyCode, event)) {
                return true;
            }

            return super.onKeyDown(keyCode, event);
        } finally {
            // Holding a key: the first down sets keyDown true and keyDownPrevious false; the
            // repeat then sets keyDownPrevious true, which blocks the menu callback on release.
            keyDownPrevious = keyDown;
            keyDown = true;
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        try {
            boolean result = super.onKeyUp(keyCode, event);

            // Only a menu key released without a repeated key-down triggers the menu callback.
            if (keyCode == KeyEvent.KEYCODE_MENU && !keyDownPrevious) {
                onMenuKeyUp(keyCode, event);
            }
            return result;
        } finally {
            // Clearing both flags on every release lets the next press start fresh.
            keyDown = false;
            keyDownPrevious = false;
        }
    }

    protected void applyStyle() {
        Theme theme = getThemeOverride();
        if (theme == null) {
            theme = ThemeCache.getTheme(this, settings.getThemeName());
        }

        // The alternate flag selects the modal variants: a light theme with the alternate flag set
        // gives apptheme_light_modal, and a dark theme without it gives apptheme_dark.
        int styleId = useAlternateTheme ? (
                theme.getFlag(Theme.ThemeFlag.light)? Styles.apptheme_light_modal : Styles.apptheme_dark_modal
            ) : (
                theme.getFlag(Theme.ThemeFlag.light)? Styles.apptheme_light : Styles.apptheme_dark
            );
        setTheme(styleId);
        updateNavigationBarState();
        applyNavigationBarTheme(theme);
    }

    /**
     * Callback for one activity result, matched by the request code it was registered under.
     */
    public interface ActivityResultListener {
        void onResult(int resultCode, Intent data);
    }
}
