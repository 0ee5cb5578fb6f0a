/*
 * Holds up to two round action badges, details and open-with, over an item view and places them by
 * the chosen badge position. Each add method creates a badge, hooks its click to the listener,
 * adds it to this frame and relays out both badges. Badge size comes from the zoom metrics,
 * interpolated between the position's minimum and maximum in sp.
 */
package app.ui.action;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.ui.layout.Zoom;
import app.ui.util.ViewUtil;

import listener.ActionListener;

public class ActionBadgeView<T> extends FrameLayout {
    private final T item;
    private final Zoom metrics;
    private final BadgePosition position;
    private ImageView detailsBadge;
    private ImageView openWithBadge;

    public ActionBadgeView(Context context, T item, BadgePosition position, Zoom metrics) {
        super(context);
        this.item = item;
        this.metrics = metrics;
        this.position = position;
        // Raises this frame above its siblings so the badges draw on top.
        setElevation(10);
    }

    private void openWithClicked(ActionListener actionListener, View v) {
        // The listener receives the item this view was built for; the clicked view is not passed
        // on.
        actionListener.onAction(item);
    }

    private void detailsClicked(ActionListener actionListener, View v) {
        actionListener.onAction(item);
    }

    private void updateBadgeLayout() {
        // Both badges are square and the same size, recomputed from the current zoom on each call.
        int badgeSize = ViewUtil.spToPx(getContext(), metrics.interpolateInt(position.minSize, position.maxSize));
        if (detailsBadge != null) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(badgeSize, badgeSize);
            switch (position) {
                case END_BOTTOM:
                case END_BOTTOM_COMPACT:
                    lp.gravity = Gravity.BOTTOM | Gravity.END;
                    lp.bottomMargin = badgeSize / 10;
                    // The details badge sits 1.8 badge widths from the end, left of open-with at
                    // half a width; with 40 px badges the end margins are 72 and 20, leaving a 12
                    // px gap.
                    lp.setMarginEnd((int) (badgeSize * 1.8f));
                    break;
                case END_TOP:
                    lp.gravity = Gravity.END;
                    lp.topMargin = badgeSize / 10;
                    lp.setMarginEnd((int) (badgeSize * 1.8f));
                    break;
                // Under ICON_CORNERS the details badge gets no gravity or margins and stays at the
                // frame's top start.
                default:
                    break;
            }
            detailsBadge.setLayoutParams(lp);
        }

        if (openWithBadge != null) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(badgeSize, badgeSize);
            switch (position) {
                case END_BOTTOM:
                case END_BOTTOM_COMPACT:
                    lp.gravity = Gravity.BOTTOM | Gravity.END;
                    lp.bottomMargin = badgeSize / 10;
                    lp.setMarginEnd(badgeSize / 2);
                    break;
                case END_TOP:
                    lp.gravity = Gravity.END;
                    lp.topMargin = badgeSize / 10;
                    lp.setMarginEnd(badgeSize / 2);
                    break;
                case ICON_CORNERS:
                    // Place the badge at the lower end corner of the icon.
                    int targetIconSize = ViewUtil.spToPx(getContext(), metrics.interpolateInt(40, 96));
                    lp.gravity = Gravity.END;
                    // Aligns the badge's bottom with the bottom of the icon, which is sized 40 to
                    // 96 sp by zoom.
                    lp.topMargin = targetIconSize - badgeSize;
                    break;
                default:
                    break;
            }
            openWithBadge.setLayoutParams(lp);
        }
    }

    public void addOpenWithBadge(final ActionListener<T> actionListener, String actionIcon) {
        // Calling this again replaces the field with a new badge and relays out only the newest
        // one.
        openWithBadge = new ImageView(getContext());
        openWithBadge.setImageDrawable(new ActionIconDrawable(getResources(), actionIcon));
        openWithBadge.setOnClickListener((v) -> openWithClicked(actionListener, v));
        ViewUtil.moveViewTo(this, openWithBadge);
        updateBadgeLayout();
    }

    public void addDetailsBadge(final ActionListener<T> actionListener) {
        detailsBadge = new ImageView(getContext());
        detailsBadge.setImageDrawable(new ActionIconDrawable(getResources(), "action_details"));
        detailsBadge.setOnClickListener((v) -> detailsClicked(actionListener, v));
        ViewUtil.moveViewTo(this, detailsBadge);
        updateBadgeLayout();
    }

    /**
     * Each position carries the badge size range in sp; the compact bottom variant allows a
     * smaller minimum.
     */
    public enum BadgePosition {
        END_TOP(25, 42),
        END_BOTTOM(25, 42),
        END_BOTTOM_COMPACT(18, 42),
        ICON_CORNERS(25, 42);

        final int minSize;
        final int maxSize;

        BadgePosition(int minSize, int maxSize) {
            this.minSize = minSize;
            this.maxSize = maxSize;
        }
    }
}
