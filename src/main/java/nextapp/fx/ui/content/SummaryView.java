/*
 * Builds a vertical, focusable card of two themed text lines on the window highlight background;
 * the constructor creates both lines once and setValue only swaps their text, so one card can be
 * reused for each new value.
 */
package nextapp.fx.ui.content;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.loader.SummaryValue;
import app.ui.layout.ThemeBuilder;

/**
 * The side panel's summary card: the application's name over its version.
 */
class SummaryView extends LinearLayout {

    private final TextView titleView;
    private final TextView detailView;

    SummaryView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setFocusable(true);
        ThemeBuilder theme = ThemeBuilder.from(context);
        setBackground(theme.createHighlightDrawable(ThemeBuilder.Surface.WINDOW));

        titleView = theme.createDefaultTextView(ThemeBuilder.TextStyle.WINDOW_TEXT, null);
        addView(titleView);
        detailView = theme.createDefaultTextView(ThemeBuilder.TextStyle.WINDOW_TEXT, null);
        // Only the second line takes the theme's secondary color, so the detail reads fainter than
        // the title.
        detailView.setTextColor(theme.secondaryTextColor);
        addView(detailView);
    }

    /**
     * Shows the value; null clears both lines.
     */
    void setValue(SummaryValue value) {
        titleView.setText(value == null ? null : value.title);
        detailView.setText(value == null ? null : value.detail);
    }
}
