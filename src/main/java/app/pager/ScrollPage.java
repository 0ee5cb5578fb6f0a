/*
 * Page base whose view is a ScrollView holding a vertical LinearLayout, content, with 16dp
 * padding, optionally wrapped in a FrameLayout. Every scroll change is passed to the listener
 * unflushed, while saveScrollPosition sends the current offset with forceFlush set. applyPadding
 * adds the listener's top inset to the top padding.
 */
package app.pager;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import app.ui.util.ViewUtil;

@SuppressWarnings("Convert2Diamond")
public abstract class ScrollPage extends BasePage {
    protected final FrameLayout frame;
    protected final ScrollView scrollView;
    protected final LinearLayout content;

    protected ScrollPage(Context context, ScrollListener listener) {
        super(context, listener);

        int padding = ViewUtil.dpToPxInt(context, 16);

        scrollView = new ScrollView(context) {
            @Override
            protected void onScrollChanged(int l, int t, int oldl, int oldt) {
                super.onScrollChanged(l, t, oldl, oldt);
                // t is the new vertical scroll offset.
                ScrollPage.this.listener.onScrolled(t, false);
            }
        };
        // With clipping off, content draws into the padding area, so it scrolls beneath the inset
        // instead of being cut off at it.
        scrollView.setClipToPadding(false);
        content = new LinearLayout(context);
        content.setClipToPadding(false);
        content.setClipChildren(false);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, padding, padding, padding);
        scrollView.addView(content);
        // useFrame runs inside this constructor, before subclass fields are initialized, so an
        // override must not depend on them.
        if (useFrame()) {
            frame = new FrameLayout(context);
            frame.addView(scrollView);
        }
        else {
            frame = null;
        }
    }

    @SuppressWarnings("SameReturnValue")
    protected boolean useFrame() {
        return false;
    }

    @Override
    public View getView() {
        return frame == null ? scrollView : frame;
    }

    @Override
    public void applyPadding(Rect padding) {
        // For example, padding.top 8 with a top inset of 56 gives a top padding of 64 pixels.
        scrollView.setPadding(
            padding.left,
            padding.top + listener.getTopInset(),
            padding.right,
            padding.bottom);
    }

    @Override
    public void saveScrollPosition() {
        int scrollY = scrollView.getScrollY();
        listener.onScrolled(scrollY, true);
    }
}
