/*
 * Reads a named app asset line by line and turns each non-blank line into a text view, stacked
 * vertically in this layout. setAsset clears earlier content first, so calling it again replaces
 * the text instead of appending to it.
 */
package nextapp.fx.ui.widget;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.layout.ThemeBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class AssetTextLayout extends LinearLayout {
    private final ThemeBuilder theme;

    public AssetTextLayout(Context context) {
        super(context);

        theme = ThemeBuilder.from(context);
        setOrientation(VERTICAL);
    }

    public void setAsset(String assetName) {
        removeAllViews();

        AssetManager assetManager = getContext().getAssets();
        BufferedReader reader = null;
        String line;
        try {
            reader = new BufferedReader(new InputStreamReader(assetManager.open(assetName)));

            while ((line = reader.readLine()) != null) {
                // Blank and whitespace-only lines are skipped, so charAt(0) below always has a
                // character to read.
                if (line.trim().length() == 0) continue;

                boolean windowText = false;
                // A leading '^' marks a line to be shown as a window label. The marker is stripped
                // before display, so "^Intro" shows "Intro".
                if (line.charAt(0) == '^') {
                    windowText = true;
                }

                if (windowText) {
                    line = line.substring(1);
                }

                View textView;
                if (windowText) {
                    textView = theme.createLabelText(ThemeBuilder.Surface.WINDOW, line);
                } else {
                    TextView markupTextView = theme.createDefaultTextView(ThemeBuilder.TextStyle.WINDOW_TEXT, line);
                    markupTextView.setPadding(theme.spacing, theme.spacing, theme.spacing, theme.spacing);
                    textView = markupTextView;
                }
                addView(textView);
            }
        } catch (IOException e) {
            // A failure to open or read the asset is logged and stops reading, and views already
            // added for earlier lines stay in place.
            Log.w("nextapp.fx", "Error closing input stream.", e);
        } finally {
            // reader is still null if the asset could not be opened, so close is only attempted on
            // a stream that exists.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.w("nextapp.fx", "Error closing input stream.", e);
                }
            }
        }
    }
}
