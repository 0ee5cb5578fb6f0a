/*
 * Shows two status tiles, item count and total size, in a horizontally scrollable row; both start
 * at "0". setComplete switches both tiles between the calculating state and the complete state
 * together. setCountAndSize replaces their numbers, with the size formatted as text.
 */
package nextapp.fx.ui.clean;

import android.content.Context;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import app.ui.layout.ThemeBuilder;

import app.text.TextFormat;

import app.res.Strings;

import ui.meter.StatusView;

public class UsageStatsView extends HorizontalScrollView {

    private final StatusView countView;
    private final StatusView sizeView;

    public UsageStatsView(Context context) {
        super(context);

        ThemeBuilder dimens = ThemeBuilder.from(context);

        LinearLayout container = new LinearLayout(context);
        // A quarter base unit of padding above and below the row, and none at the sides.
        container.setPadding(0, dimens.baseSize / 4, 0, dimens.baseSize / 4);
        addView(container);

        countView = new StatusView(context);
        // Each tile is at least 12 spacing units wide, so the row keeps a steady width as the
        // numbers grow.
        countView.setMinimumWidth(dimens.spacing * 12);
        countView.setBackgroundLight(dimens.contentLight);
        countView.setValueText("0");
        countView.setLabelText(Strings.labelItemCount);
        countView.setPadding(dimens.spacing, 0, dimens.spacing, 0);
        container.addView(countView);

        sizeView = new StatusView(context);
        sizeView.setMinimumWidth(dimens.spacing * 12);
        sizeView.setBackgroundLight(dimens.contentLight);
        sizeView.setValueText("0");
        sizeView.setLabelText(Strings.labelTotalSize);
        sizeView.setPadding(dimens.spacing, 0, dimens.spacing, 0);
        container.addView(sizeView);
    }

    public void setComplete(boolean complete) {
        StatusView.State state;

        // false maps to CALCULATING, so callers pass true only once counting has finished.
        if (complete) {
            state = StatusView.State.COMPLETE;
        } else {
            state = StatusView.State.CALCULATING;
        }

        countView.setState(state);
        sizeView.setState(state);
    }

    public void setCountAndSize(int count, long size) {
        countView.setValueText(String.valueOf(count));
        sizeView.setValueText(TextFormat.formatSize(size, false));
    }
}
