/*
 * Lollipop-level helpers that apply system window insets to views: as layout margins, by
 * dispatching them to a view, or through a listener installed on views that implement
 * TopInsetAware. Insets travel as Object and are cast to WindowInsets inside. The margin and
 * dispatch methods share a gravity rule that keeps only the horizontal inset on the side the
 * gravity names. The class also reads the theme's dark primary drawable and sets status bar flags.
 */
package window.insets;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

import app.ui.util.SystemUiUtil;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class WindowInsetsHelper {
    private static final int[] PRIMARY_DARK_ATTR = { android.R.attr.colorPrimaryDark };

    @SuppressLint("RtlHardcoded")
    public static void applyInsetsToMargins(ViewGroup.MarginLayoutParams params, Object insets, int gravity) {
        WindowInsets windowInsets = (WindowInsets) insets;
        // LEFT keeps left, top and bottom and zeroes right, while RIGHT zeroes left. For insets
        // left 0, top 24, right 48, bottom 0 with LEFT, the margins come out 0, 24, 0, 0. Any
        // other gravity copies all four.
        if (gravity == Gravity.LEFT) {
            windowInsets = windowInsets.replaceSystemWindowInsets(windowInsets.getSystemWindowInsetLeft(), windowInsets.getSystemWindowInsetTop(), 0, windowInsets.getSystemWindowInsetBottom());
        } else if (gravity == Gravity.RIGHT) {
            windowInsets = windowInsets.replaceSystemWindowInsets(0, windowInsets.getSystemWindowInsetTop(), windowInsets.getSystemWindowInsetRight(), windowInsets.getSystemWindowInsetBottom());
        }
        params.leftMargin = windowInsets.getSystemWindowInsetLeft();
        params.topMargin = windowInsets.getSystemWindowInsetTop();
        params.rightMargin = windowInsets.getSystemWindowInsetRight();
        params.bottomMargin = windowInsets.getSystemWindowInsetBottom();
    }

    public static void installInsetsListener(View view) {
        if (view instanceof TopInsetAware) {
            // Views that don't implement TopInsetAware are left untouched, since the listener
            // casts the view to that type.
            view.setOnApplyWindowInsetsListener(new InsetsListener());
            // layout stable | layout fullscreen
            SystemUiUtil.setSystemUiFlag(view, 1280, true);
        }
    }

    @SuppressLint("RtlHardcoded")
    public static void dispatchInsets(View view, Object insets, int gravity) {
        WindowInsets windowInsets = (WindowInsets) insets;
        // Same gravity rule as applyInsetsToMargins, applied before the view receives the insets.
        if (gravity == Gravity.LEFT) {
            windowInsets = windowInsets.replaceSystemWindowInsets(windowInsets.getSystemWindowInsetLeft(), windowInsets.getSystemWindowInsetTop(), 0, windowInsets.getSystemWindowInsetBottom());
        } else if (gravity == Gravity.RIGHT) {
            windowInsets = windowInsets.replaceSystemWindowInsets(0, windowInsets.getSystemWindowInsetTop(), windowInsets.getSystemWindowInsetRight(), windowInsets.getSystemWindowInsetBottom());
        }
        view.dispatchApplyWindowInsets(windowInsets);
    }

    public static Drawable getPrimaryDarkDrawable(Context context) {
        TypedArray array = context.obtainStyledAttributes(PRIMARY_DARK_ATTR);
        try {
            return array.getDrawable(0);
        } finally {
            // Recycled in finally so the array is released even if reading the drawable fails.
            array.recycle();
        }
    }

    public static int getTopInset(Object insets) {
        // Null insets count as no top inset.
        return insets != null ? ((WindowInsets) insets).getSystemWindowInsetTop() : 0;
    }

    static void setLightStatusBarIfSupported(View view, boolean light) {
        // Below API 23 the call does nothing; setLightStatusBarFlag itself has no such check.
        if (Build.VERSION.SDK_INT < 23) {
            return;
        }

        setLightStatusBarFlag(view, light);
    }

    static void setLightStatusBarFlag(View view, boolean light) {
        SystemUiUtil.setSystemUiFlag(view, 8192, light);
    }

    static class InsetsListener implements View.OnApplyWindowInsetsListener {
        @Override
        public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
            ((TopInsetAware) view).onTopInsetChanged(insets, insets.getSystemWindowInsetTop() > 0);
            // Consuming the system insets keeps them from being passed on to the view's children.
            return insets.consumeSystemWindowInsets();
        }
    }
}
