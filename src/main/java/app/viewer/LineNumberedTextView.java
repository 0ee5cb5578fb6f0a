/*
 * Shows text lines in a fast-scrolling list with one row per line, an optional right-aligned
 * line-number gutter and an optional monospace font. The setters only store values: a row view
 * reads font, colors, gutter and the fixed-font flag when it is created. rebindInPlace re-attaches
 * the single adapter and keeps the top line, or the locked line, in view. setLines sets the count
 * the adapter reports, so it belongs before rebinding or scrolling.
 */
package app.viewer;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import app.core2.CountMap;
import app.core2.Preferences;
import app.ui.layout.ThemeBuilder;
import app.ui.util.ViewUtil;

import java.util.Collections;
import java.util.List;

import nextapp.maui.ui.scroll.FastScrollRecyclerView;
import nextapp.maui.ui.scroll.ScrollBar;

public class LineNumberedTextView extends FastScrollRecyclerView {
    private CountMap colorScheme = Preferences.SCHEME_DEFAULT_COMPACT;
    private boolean showLineNumbers = false;
    private boolean fixedFont = false;
    private int fontSize = 15;
    /**
     * -1 when unlocked, otherwise the 0-based line captured by setScrollLocked.
     */
    private int lockedLine = -1;
    /**
     * Digit count of the line count, so every number pads to one width: 1234 lines give 4.
     */
    private int numberWidth;
    private List<String> lines = Collections.emptyList();
    private int lineCount;
    private final LineAdapter adapter;
    private final int gutterPadding;

    public LineNumberedTextView(Context context) {
        super(context);
        ThemeBuilder tb = ThemeBuilder.from(context);
        gutterPadding = ViewUtil.spToPx(context, 10);
        scrollBar.setThumbColor(tb.trimAccentColor());
        scrollBar.setLabelSource(new ScrollBar.FastScrollLabelSource() {
            @Override
            public String getFastScrollLabel() {
                // The label shows the 1-based top line only when the gutter is hidden.
                return showLineNumbers ? null : String.valueOf(getFirstVisiblePosition() + 1);
            }

            @Override
            public String getFastScrollLabelMeasureText() {
                return null;
            }

            @Override
            public ScrollBar.LabelDecorator getFastScrollLabelDecorator() {
                return null;
            }
        });
        adapter = new LineAdapter();
        setAdapter(adapter);
        setLayoutManager(new LinearLayoutManager(context));
    }

    private class LineAdapter extends Adapter<LineViewHolder> {
        @Override
        public int getItemCount() {
            return lineCount;
        }

        @Override
        public void onBindViewHolder(LineViewHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public LineViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LineRowView rowView = new LineRowView(getContext());
            return new LineViewHolder(rowView);
        }
    }

    private class LineViewHolder extends ViewHolder {

        private LineViewHolder(LineRowView itemView) {
            super(itemView);
        }

        private void bind(int position) {
            LineRowView rowView = (LineRowView) itemView;
            rowView.bind(position);
        }
    }

    /**
     * Pads with spaces on the left, so 7 at width 3 becomes two spaces then 7; a longer number is
     * returned whole.
     */
    private static CharSequence padLeft(int value, int paddedWidth) {
        String s = Integer.toString(value);
        int toPad = paddedWidth - s.length();
        if (toPad > 0) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < toPad; i++) {
                sb.append(' ');
            }
            sb.append(s);
            return sb;
        } else {
            return s;
        }
    }

    /**
     * Returns the 0-based line of the first attached row, or 0 when no row is attached.
     */
    private int getFirstVisiblePosition() {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child instanceof LineRowView) {
                LineRowView rowView = (LineRowView) child;
                return rowView.lineIndex;
            }
        }
        return 0;
    }

    public void scrollToEnd() {
        scrollToPosition(lineCount - 1);
    }

    public void scrollToLine(int line) {
        // Takes a 1-based line and clamps it: 0 goes to the first row, and 5000 in a 100-line text
        // goes to row 99.
        int targetRow = Math.min(Math.max(0, line - 1), lineCount - 1);
        scrollToPosition(targetRow);
    }

    public void scrollToStart() {
        scrollToPosition(0);
    }

    public void rebindInPlace() {
        // Read before the adapter is re-attached, so it reflects what was shown beforehand.
        int lineIndex = lockedLine < 0 ? getFirstVisiblePosition() : lockedLine;
        setAdapter(adapter);
        lineIndex++;
        // lineIndex is 0-based, so after the increment it is the 1-based number of the same line
        // (the first visible one, or the locked one), and the view stays on it.
        scrollToLine(lineIndex);
    }

    public void setColorScheme(CountMap colorScheme) {
        this.colorScheme = colorScheme;
    }

    public void setContentInsets(Rect insets) {
        scrollBar.setThumbPadding(insets);
    }

    public void setFixedFont(boolean fixedFont) {
        this.fixedFont = fixedFont;
    }

    public void setFontSize(int size) {
        fontSize = size;
    }

    public void setLineNumbersEnabled(boolean enabled) {
        showLineNumbers = enabled;
    }

    public void setLines(List<String> lines) {
        // Null becomes an empty list; a given list is stored as is, without a copy.
        this.lines = lines == null? Collections.emptyList() : lines;
        lineCount = this.lines.size();
        numberWidth = String.valueOf(lineCount).length();
    }

    public void setScrollLocked(boolean locked) {
        lockedLine = locked ? getFirstVisiblePosition() : -1;
    }

    private class LineRowView extends LinearLayout {
        private final TextView numberView;
        private final TextView textView;
        private int lineIndex;

        private LineRowView(Context context) {
            super(context);
            setFocusable(true);
            // The gutter is decided only here, so switching line numbers on does not add a gutter
            // to rows already built.
            if (showLineNumbers) {
                numberView = new TextView(context);
                numberView.setTypeface(Typeface.MONOSPACE);
                numberView.setTextColor(colorScheme.getCount("foregroundIndex"));
                numberView.setTextSize(fontSize);
                numberView.setPadding(0, 0, gutterPadding, 0);
                addView(numberView);
            } else {
                numberView = null;
            }
            textView = new TextView(context);
            textView.setTextSize(fontSize);
            textView.setTextColor(colorScheme.getCount("foregroundText"));
            if (fixedFont) {
                textView.setTypeface(Typeface.MONOSPACE);
            }
            addView(textView);
        }

        private void bind(int i) {
            lineIndex = i;
            textView.setText(lines.get(i));
            // Both checks are needed, because a row built without a gutter has no numberView even
            // after numbers are switched on.
            if (showLineNumbers && numberView != null) {
                numberView.setText(padLeft(i + 1, numberWidth));
            }
        }
    }
}
