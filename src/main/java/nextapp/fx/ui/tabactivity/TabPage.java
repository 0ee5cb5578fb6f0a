/*
 * Base for the scrolling pages of the tab activity. It holds theme settings and resources and
 * offers helpers that append views to the page's content layout. Every helper gives the first
 * child no top margin and each later child a top margin of one base size. release is the hook that
 * TabPagerAdapter.releaseContent calls.
 */
package nextapp.fx.ui.tabactivity;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import app.card.DataTable;
import app.pager.ScrollListener;
import app.pager.ScrollPage;
import app.ui.layout.ThemeBuilder;
import app.ui.util.ViewUtil;

public abstract class TabPage extends ScrollPage {
    protected final ThemeBuilder settings;
    protected final Resources r;

    protected TabPage(Context context, ScrollListener scrollHost) {
        super(context, scrollHost);
        this.settings = ThemeBuilder.from(context);
        this.r = context.getResources();
    }

    protected void addPageView(View view) {
        LinearLayout.LayoutParams lp;
        // Spacing only between views: the first child gets no top margin, later ones get
        // settings.baseSize.
        if (content.getChildCount() > 0) {
            lp = ViewUtil.linearLayoutParamsTopMargin(true, settings.baseSize);
        } else {
            lp = ViewUtil.linearLayoutParams(true, false);
        }
        view.setLayoutParams(lp);
        content.addView(view);
    }

    protected void addCenteredPageView(View view) {
        LinearLayout.LayoutParams lp;
        if (content.getChildCount() > 0) {
            lp = ViewUtil.linearLayoutParamsTopMargin(false, settings.baseSize);
        } else {
            lp = ViewUtil.linearLayoutParams(false, false);
        }
        // Not stretched to full width and centered horizontally instead.
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        view.setLayoutParams(lp);
        content.addView(view);
    }

    /**
     * Appends a DataTable that follows the theme's lightness, spaced like addPageView, and returns
     * it for the caller to fill.
     */
    protected DataTable addBackgroundView() {
        DataTable backgroundView = new DataTable(context);
        backgroundView.setBackgroundLight(settings.light);
        LinearLayout.LayoutParams lp;
        if (content.getChildCount() > 0) {
            lp = ViewUtil.linearLayoutParamsTopMargin(true, settings.baseSize);
        } else {
            lp = ViewUtil.linearLayoutParams(true, false);
        }
        backgroundView.setLayoutParams(lp);
        content.addView(backgroundView);
        return backgroundView;
    }

    /**
     * Default no-op; subclasses override it to free resources when the adapter releases its pages.
     */
    @SuppressWarnings("EmptyMethod")
    protected void release() {
        // Do nothing.
    }
}
