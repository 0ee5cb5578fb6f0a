/*
 * Shows a byte array as a scrolling hex dump, with one row per line holding a hex offset, the
 * bytes in hex and a character column. A width change seen in onMeasure calls rebuildLayout, which
 * fits as many bytes per row as the width allows, replaces the adapter and scrolls back to the
 * byte that was on top, or to the locked byte. setData, setFontSize and setColorScheme only store
 * values, which rebuildLayout and newly created row views read.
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
import nextapp.maui.ui.scroll.FastScrollRecyclerView;

public class HexViewer extends FastScrollRecyclerView {
    private CountMap colorScheme = Preferences.SCHEME_DEFAULT;
    /**
     * Hex digit count of the data length; every offset is padded to this width.
     */
    private int indexDigits;
    /**
     * Characters left over after whole byte columns; two or more add one space of indent to both
     * columns.
     */
    private int columnRemainder;
    private int bytesPerRow = 12;
    private int rowCount;
    private int viewWidth;
    private byte[] data = new byte[0];
    private int fontSize = 15;
    /**
     * -1 when unlocked, otherwise the byte offset captured by setScrollLocked.
     */
    private int lockedByteIndex = -1;

    public HexViewer(Context context) {
        super(context);
        ThemeBuilder tb = ThemeBuilder.from(context);
        scrollBar.setThumbColor(tb.trimAccentColor());
    }

    /**
     * Gives lower-case hex, left-padded with zeros and never cut: 10 at two digits gives 0a, and
     * 300 at two digits gives 12c.
     */
    private static CharSequence toPaddedHex(int value, int digits) {
        String s = Integer.toString(value, 16);
        int leadingDigits = digits - s.length();
        if (leadingDigits > 0) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < leadingDigits; i++) {
                sb.append('0');
            }
            sb.append(s);
            return sb;
        } else {
            return s;
        }
    }

    /**
     * Turns the first attached row's position into its first byte offset using the current
     * bytesPerRow, and returns 0 when no row is attached.
     */
    private int getCurrentByteIndex() {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child instanceof HexRowView) {
                HexRowView rowView = (HexRowView) child;
                return rowView.rowStart * bytesPerRow;
            }
        }
        return 0;
    }

    public void scrollToEnd() {
        scrollToPosition(rowCount - 1);
    }

    public void scrollToByte(int index) {
        // Clamps to a valid row: byte 100 at 12 bytes per row lands on row 8.
        int targetRow = Math.min(Math.max(0, index / bytesPerRow), rowCount - 1);
        scrollToPosition(targetRow);
    }

    public void scrollToStart() {
        scrollToPosition(0);
    }

    public void rebuildLayout() {
        // Read before bytesPerRow changes below, so the same byte stays on top after a width
        // change.
        int byteIndex = lockedByteIndex < 0 ? getCurrentByteIndex() : lockedByteIndex;
        TextView tv = new TextView(getContext());
        tv.setTypeface(Typeface.MONOSPACE);
        tv.setTextSize(fontSize);
        // Width of one monospace character at the current size, at least 1 so the division below
        // is never by zero.
        int charWidth = Math.max(1, (int) (tv.getPaint().measureText("0000") / 4f));
        int charCount = viewWidth / charWidth;
        // Each byte takes four characters: a space and two digits in the hex column plus one in
        // the character column; the reserved character is that column's leading space.
        int charsPerByte = 4;
        int reservedChars = 1;
        indexDigits = Integer.toString(data.length, 16).length();
        charCount -= indexDigits + reservedChars;
        // For 1080 pixels at 20 per character and 5000 bytes (four hex digits): 54 - 5 = 49
        // characters, so 12 bytes per row with remainder 1, and 417 rows with 8 bytes in the last.
        bytesPerRow = Math.max(1, charCount / charsPerByte);
        columnRemainder = charCount % charsPerByte;
        rowCount = (data.length / bytesPerRow) + (data.length % bytesPerRow == 0 ? 0 : 1);
        setAdapter(new HexAdapter());
        setLayoutManager(new LinearLayoutManager(getContext()));
        scrollToByte(byteIndex);
    }

    public int getIndexLength() {
        return indexDigits;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        // Rebuilding replaces the adapter, so it happens only when the width actually changes.
        if (viewWidth != width) {
            viewWidth = width;
            rebuildLayout();
        }
    }

    public void setColorScheme(CountMap colorScheme) {
        this.colorScheme = colorScheme;
    }

    public void setContentInsets(Rect insets) {
        scrollBar.setThumbPadding(insets);
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setFontSize(int size) {
        fontSize = size;
    }

    public void setScrollLocked(boolean locked) {
        // While locked, rebuildLayout returns to this byte instead of the row then on top.
        lockedByteIndex = locked ? getCurrentByteIndex() : -1;
    }

    private class HexAdapter extends Adapter<HexViewHolder> {
        @Override
        public int getItemCount() {
            return rowCount;
        }

        @Override
        public void onBindViewHolder(HexViewHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public HexViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            HexRowView rowView = new HexRowView(HexViewer.this.getContext());
            return new HexViewHolder(rowView);
        }
    }

    private class HexViewHolder extends ViewHolder {

        private HexViewHolder(HexRowView itemView) {
            super(itemView);
        }

        private void bind(int position) {
            HexRowView rowView = (HexRowView) itemView;
            rowView.bind(position);
        }
    }

    private class HexRowView extends LinearLayout {
        private final TextView indexView;
        private final TextView hexView;
        private final TextView textView;
        private int rowStart;

        public HexRowView(Context context) {
            super(context);
            setFocusable(true);
            indexView = new TextView(context);
            indexView.setTypeface(Typeface.MONOSPACE);
            indexView.setTextSize(fontSize);
            indexView.setTextColor(colorScheme.getCount("foregroundIndex"));
            addView(indexView);
            hexView = new TextView(context);
            hexView.setTextSize(fontSize);
            hexView.setTypeface(Typeface.MONOSPACE);
            hexView.setTextColor(colorScheme.getCount("foregroundHex"));
            addView(hexView);
            textView = new TextView(context);
            textView.setTextSize(fontSize);
            textView.setTypeface(Typeface.MONOSPACE);
            textView.setTextColor(colorScheme.getCount("foregroundText"));
            addView(textView);
        }

        private void bind(int position) {
            rowStart = position;
            // Both bounds are capped at the data length, so a row past the end shows as blank.
            int index = Math.min(bytesPerRow * position, data.length);
            int endIndex = Math.min((position + 1) * bytesPerRow, data.length);
            StringBuilder asciiSb = new StringBuilder(" ");
            StringBuilder hexSb = new StringBuilder();
            if (columnRemainder >= 2) {
                asciiSb.append(' ');
                hexSb.append(' ');
            }
            for (int i = 0; i < bytesPerRow; i++) {
                hexSb.append(' ');
                // Slots past the end of the data get spaces in both columns, so the last row keeps
                // full width.
                if (i + index < endIndex) {
                    int c = data[i + index] & 0xff;
                    hexSb.append(toPaddedHex(c, 2));
                    // Only 0x20 through 0x7f appear as themselves; every other byte shows as a
                    // dot.
                    char displayChar = (c >= 0x20 && c <= 0x7f) ? (char) c : '.';
                    asciiSb.append(displayChar);
                } else {
                    hexSb.append("  ");
                    asciiSb.append(' ');
                }
            }
            hexView.setText(hexSb);
            textView.setText(asciiSb);
            indexView.setText(toPaddedHex(index, indexDigits));
        }
    }
}
