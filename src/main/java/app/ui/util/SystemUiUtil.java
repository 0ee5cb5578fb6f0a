/*
 * Sets system UI visibility flags on a view or on a window's decor view, for layout behind the
 * system bars and for light status and navigation bars. The light-bar setters check the platform
 * level first and return on older releases; the @TargetApi helpers are reached only through those
 * checks.
 */
package app.ui.util;

import android.annotation.TargetApi;
import android.content.res.Resources;
import android.view.View;
import android.view.Window;

import app.core3.StorageCompat;

public class SystemUiUtil {
    public static void enableFullscreenLayout(View view) {
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    public static int getStatusBarHeight(Resources resources) {
        // Looks up the platform's status_bar_height dimension by name, giving 0 when the resource
        // is absent.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        return resourceId != 0 ? resources.getDimensionPixelSize(resourceId) : 0;
    }

    public static void setLightNavigationBar(Window window, boolean enable) {
        if (StorageCompat.sdkInt < 26) {
            return;
        }
        applyLightNavigationBar(window, enable);
    }

    @TargetApi(26)
    private static void applyLightNavigationBar(Window window, boolean enable) {
        SystemUiUtil.setSystemUiFlag(window.getDecorView(), View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR, enable);
    }

    public static void setLightStatusBar(Window window, boolean enabled) {
        if (StorageCompat.sdkInt < 23) {
            return;
        }
        applyLightStatusBar(window, enabled);
    }

    @TargetApi(23)
    private static void applyLightStatusBar(Window window, boolean enabled) {
        SystemUiUtil.setSystemUiFlag(window.getDecorView(), View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, enabled);
    }

    public static void setSystemUiFlag(View view, int flag, boolean enabled) {
        int previousFlags = view.getSystemUiVisibility();
        // Sets or clears only the given bit and keeps the others; flags 0b0101 with 0b0010 enabled
        // become 0b0111, and disabling 0b0100 gives 0b0001.
        int requestedFlags =  enabled ? previousFlags | flag : previousFlags & (~flag);
        // Skips the call when the flags would not change.
        if (previousFlags == requestedFlags) return;
        view.setSystemUiVisibility(requestedFlags);
    }
}
