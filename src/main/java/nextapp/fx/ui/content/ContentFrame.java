/*
 * Holds the activity's top-level content container in one of two modes chosen at construction. In
 * drawer mode the primary and secondary views become children of an InsetDrawerLayout. In
 * fullscreen mode they go into a LinearLayout, with the secondary view first at a fixed width and
 * the primary view taking the remaining weight. Exactly one of drawer and layout is non-null, and
 * root is whichever exists. The drawer methods do nothing in fullscreen mode.
 */
package nextapp.fx.ui.content;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.LinearLayout;

import app.res.Attrs;
import app.ui.layout.ThemeBuilder;
import app.ui.util.SystemUiUtil;
import app.ui.util.ViewUtil;
import drawer.InsetDrawerLayout;

class ContentFrame {
    /**
     * What callers attach to the window; it is the same object as drawer or layout.
     */
    final View root;
    private final InsetDrawerLayout drawer;
    private LinearLayout wrapper;
    private final LinearLayout layout;
    private View primaryView;
    private View secondaryView;
    private final ThemeBuilder settings;

    ContentFrame(Activity activity, ThemeBuilder settings, boolean fullscreen) {
        this.settings = settings;
        if (fullscreen) {
            drawer = null;
            layout = new LinearLayout(activity, null);
            // Keeps drawing by children, such as the shadow from the secondary view's elevation,
            // from being cut off at the layout's padding or bounds.
            layout.setClipToPadding(false);
            layout.setClipChildren(false);
            root = layout;
            setFullscreenLayout(activity);
        } else {
            drawer = new InsetDrawerLayout(activity, null, Attrs.drawerStyle);
            drawer.setStatusBarBackgroundColor(settings.actionBarColor(activity.getResources(), false));
            layout = null;
            root = drawer;
        }
    }

    @TargetApi(21)
    private void setFullscreenLayout(Activity activity) {
        SystemUiUtil.setSystemUiFlag(activity.getWindow().getDecorView(), 0x500, true);
    }

    @TargetApi(21)
    private void applyElevation(View view) {
        // Elevation is one theme base-size unit. The BOUNDS outline makes the shadow follow the
        // view's rectangle.
        view.setElevation(settings.baseSize);
        view.setOutlineProvider(ViewOutlineProvider.BOUNDS);
    }

    void closeDrawer() {
        if (drawer != null) {
            drawer.close();
        }
    }

    void resetDrawer() {
        if (drawer != null) {
            drawer.reset();
        }
    }

    @SuppressLint("RtlHardcoded")
    boolean isDrawerOpen() {
        // Always false in fullscreen mode, where there is no drawer.
        return drawer != null && drawer.isDrawerOpen(Gravity.LEFT);
    }

    @SuppressLint("RtlHardcoded")
    void openDrawer() {
        if (drawer != null) {
            drawer.openDrawer(Gravity.LEFT);
        }
    }

    void setDrawerListener(InsetDrawerLayout.DrawerListener listener) {
        if (drawer != null){
            drawer.setDrawerListener(listener);
        }
    }

    /**
     * Detaches the previous primary view from whatever parent holds it before adding the new one,
     * so repeated calls replace views rather than stacking them.
     */
    void setPrimaryView(View view) {
        if (primaryView != null) {
            ViewGroup parent = (ViewGroup) primaryView.getParent();
            if (parent != null) {
                parent.removeView(primaryView);
            }
        }
        if (wrapper != null) {
            ViewGroup parent = (ViewGroup) wrapper.getParent();
            if (parent != null) {
                parent.removeView(wrapper);
            }
            wrapper = null;
        }

        // Only one branch runs, since exactly one of drawer and layout is set. In fullscreen mode
        // the view gets weight 1 and is appended after the secondary view.
        if (drawer != null) {
            drawer.addView(view);
        } else if (layout != null) {
            view.setLayoutParams(ViewUtil.linearLayoutParamsWeighted(true, true, 1));
            layout.addView(view, layout.getChildCount());
        }
        primaryView = view;
    }

    /**
     * Replaces the old secondary view the same way as setPrimaryView. In fullscreen mode it is
     * inserted at index 0, before the primary view, with a width of 20 base sizes; for example,
     * baseSize 8 gives 160 px.
     */
    void setSecondaryView(View view) {
        if (secondaryView != null) {
            ViewGroup parent = (ViewGroup) secondaryView.getParent();
            if (parent != null) {
                parent.removeView(secondaryView);
            }
        }
        if (drawer != null) {
            drawer.addView(view);
        } else if (layout != null) {
            LinearLayout.LayoutParams lp = ViewUtil.linearLayoutParams(false, true);
            lp.width = 20 * settings.baseSize;
            view.setLayoutParams(lp);
            applyElevation(view);
            layout.addView(view, 0);
        }

        secondaryView = view;
    }

    @SuppressLint("RtlHardcoded")
    void setSecondaryWidth(int width) {
        if (secondaryView == null) {
            return;
        }
        if (drawer != null) {
            // Makes the view a left-gravity drawer of the given width with height -1, which is
            // MATCH_PARENT. In fullscreen mode only the width changes.
            secondaryView.setLayoutParams(new InsetDrawerLayout.LayoutParams(new InsetDrawerLayout.LayoutParams(width, -1, Gravity.TOP | Gravity.LEFT)));
        } else if (layout != null) {
            LinearLayout.LayoutParams lp = ViewUtil.linearLayoutParams(false, true);
            lp.width = width;
            secondaryView.setLayoutParams(lp);
        }
    }
}
