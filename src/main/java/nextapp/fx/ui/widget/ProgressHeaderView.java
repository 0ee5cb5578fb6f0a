/*
 * Shows an indeterminate spinner beside a column of title, subtitle and detail text, coloured for
 * either a window surface or an action-bar surface. The constructor builds the views and applies
 * ACTION style, and setStyle can switch surfaces later. setTextAsync hands text updates to the
 * handler, which applies them on its own thread in the order they were posted.
 */
package nextapp.fx.ui.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.res.ColorIds;
import app.res.DrawableIds;
import app.text.SpanText;
import app.ui.layout.ThemeBuilder;
import app.ui.util.ViewUtil;

import nextapp.fx.ui.res.Theme;

public class ProgressHeaderView extends LinearLayout {
    public enum Style {
        WINDOW,
        ACTION
    }

    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * constructs the view, and posted updates run there.
     */
    private final Handler handler = new Handler();
    private final ProgressBar progressBar;
    private final ThemeBuilder theme;
    protected final TextView titleView;
    protected final TextView subtitleView;
    protected final TextView detailView;
    protected final Resources resources;

    public ProgressHeaderView(Context context) {
        super(context);
        theme = ThemeBuilder.from(context);

        resources = getResources();
        // Orientation is read only once, here. It only decides the detail line count: one line in
        // landscape, two otherwise.
        boolean landscape = resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        // Padding is a third of the theme's base size on every side, and the spinner adds a
        // quarter of it inside itself.
        setPadding(theme.baseSize / 3, theme.baseSize / 3, theme.baseSize / 3, theme.baseSize / 3);

        progressBar = new ProgressBar(context);
        progressBar.setLayoutParams(ViewUtil.linearLayoutParams(false, false));
        progressBar.setPadding(theme.baseSize / 4, theme.baseSize / 4, theme.baseSize / 4, theme.baseSize / 4);
        addView(progressBar);

        // This outer view keeps LinearLayout's default horizontal orientation, so the text column
        // sits to the right of the spinner.
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setLayoutParams(ViewUtil.linearLayoutParams(true, false));
        linearLayout.setOrientation(VERTICAL);
        addView(linearLayout);

        titleView = new TextView(context);
        titleView.setMaxLines(1);
        titleView.setTextSize(17);
        titleView.setTypeface(null, Typeface.BOLD);
        linearLayout.addView(titleView);

        subtitleView = new TextView(context);
        subtitleView.setMaxLines(1);
        linearLayout.addView(subtitleView);

        detailView = new TextView(context);
        detailView.setLines(landscape ? 1 : 2);
        linearLayout.addView(detailView);

        setStyle(Style.ACTION);
    }

    private void updateText(String title, String subtitle, String detail) {
        // Only the title goes through capitalWords; subtitle and detail are shown as given.
        titleView.setText(SpanText.capitalWords(title));
        subtitleView.setText(subtitle);
        detailView.setText(detail);
    }

    public void setTextAsync(final String title, final String subtitle, final String detail) {
        // Each call posts its own captured strings, so when several are queued the last one posted
        // is what remains on screen.
        Runnable r = () -> updateText(title, subtitle, detail);
        handler.post(r);
    }

    public void setStyle(Style style) {
        int textColor;
        int backgroundColor;
        int progressDrawableId;

        switch (style) {
        case WINDOW:
            backgroundColor = Color.TRANSPARENT;
            // Window style uses a transparent background and follows the theme's light flag.
            // Action style follows the action-bar flag and palette colour instead.
            if (theme.light) {
                progressDrawableId = DrawableIds.progressOnLight;
                textColor = Color.BLACK;
            } else {
                progressDrawableId = DrawableIds.progressOnDark;
                textColor = Color.WHITE;
            }
            break;
        case ACTION:
            textColor = resources.getColor(theme.actionBarLight ? ColorIds.textOnLightActionBar : ColorIds.textOnDarkActionBar);
            backgroundColor = theme.palette.getColor(resources, Theme.ThemeColor.actionBarBackground);
            progressDrawableId = theme.actionBarLight ? DrawableIds.progressOnLight : DrawableIds.progressOnDark;
            break;
        default:
            return;
        }

        // The spinner drawable and all three text colours are replaced together, so they always
        // match the chosen surface.
        progressBar.setIndeterminateDrawable(resources.getDrawable(progressDrawableId));
        setBackgroundColor(backgroundColor);
        titleView.setTextColor(textColor);
        subtitleView.setTextColor(textColor);
        detailView.setTextColor(textColor);
    }
}
