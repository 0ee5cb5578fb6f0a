/*
 * Lays out a card holding a horizontal row with an icon on the leading side and a vertical text
 * column that takes the remaining width. The column starts with a visible title and two hidden
 * text lines; setting a line's CharSequence text shows it, and setting null hides it again. Most
 * setters forward straight to one child view. setLayoutSizes, setIconAspect and setContentGravity
 * instead rebuild the icon size, the padding or the column's layout params from the fields they
 * share. Callers may also insert their own views into the row or the column.
 */
package app.card;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.cardview.CardViewBase;

import nextapp.maui.ui.IconView;

import app.core3.IntPair;
import app.ui.util.Fonts;
import app.ui.util.ViewUtil;

public class IconTextCard extends CardViewBase {
    private final LinearLayout iconRow;
    private final TextView line1View;
    private final TextView line2View;
    private final TextView titleView;
    private final LinearLayout textColumn;
    private final IconView iconView;
    /**
     * Icon height in pixels; the width is this times iconAspect. Only the one-argument constructor
     * sets the 48dp default, and the icon view picks it up only once setLayoutSizes or
     * setIconAspect runs.
     */
    private int iconSize;
    private float iconAspect = 1.0f;
    /**
     * Gravity of the text column within the row; 0 leaves it unset.
     */
    private int contentGravity = 0;

    public IconTextCard(Context context) {
        this(context, null);
        // This runs after the chained constructor, so a card built through the attribute
        // constructor alone keeps iconSize at 0.
        iconSize = ViewUtil.dpToPxInt(context, 48);
    }

    public IconTextCard(Context context, AttributeSet attrs) {
        super(context, attrs);

        // At three pixels per dp, padding is 30, which gives a corner radius of 12 and an
        // elevation of max(1, 1.5) = 1.5.
        int padding = ViewUtil.dpToPxInt(context, 10);
        setRadius(padding * 0.4f);
        setCardElevation(Math.max(1, padding * 0.05f));

        iconRow = new LinearLayout(context);
        // A right padding of padding / 4 separates the last view in the row from the card edge.
        iconRow.setPadding(0, 0, padding / 4, 0);
        addView(iconRow);

        iconView = new IconView(context);
        iconView.setFill(true);
        iconView.setIconPositionHorizontal(nextapp.maui.ui.IconView.IconPosition.TRAILING);
        iconView.setLayoutParams(ViewUtil.linearLayoutParams(false, true));

        iconRow.addView(iconView);

        textColumn = new LinearLayout(context);
        textColumn.setOrientation(LinearLayout.VERTICAL);
        textColumn.setPadding(0, 0, 0, padding / 2);
        // Weight 1 lets the column fill the row width left over after the icon.
        textColumn.setLayoutParams(ViewUtil.linearLayoutParamsWeighted(true, false, 1));
        iconRow.addView(textColumn);

        titleView = new TextView(context);
        // This call must come after titleView is assigned, because it calls through to that view.
        setTitleTypeface(Fonts.regular, 0);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        textColumn.addView(titleView);

        line1View = new TextView(context);
        // Both extra lines start hidden and appear only when text is set.
        line1View.setVisibility(View.GONE);
        textColumn.addView(line1View);

        line2View = new TextView(context);
        line2View.setVisibility(View.GONE);
        textColumn.addView(line2View);

        // Children may draw past their own bounds and into the card's padding.
        setClipToPadding(false);
        setClipChildren(false);
    }

    private void updateIconSize() {
        // The width is truncated to an int. For example, iconSize 48 with aspect 1.5 gives 72.
        iconView.setWidth((int) (iconSize * iconAspect));
        iconView.setHeight(iconSize);
    }

    private void updateTextGravity() {
        // Fresh params replace the column's current ones, keeping weight 1 and applying the stored
        // gravity. Any other params set on the column earlier are lost.
        LinearLayout.LayoutParams lp = ViewUtil.linearLayoutParamsWeighted(true, false, 1);
        lp.gravity = contentGravity;
        textColumn.setLayoutParams(lp);
    }

    public void addTextColumnView(View view) {
        textColumn.addView(view);
    }

    public void addIconRowView(View view) {
        iconRow.addView(view);
    }

    /**
     * Fills rect with the icon's rectangle in screen coordinates. Its width and height are 0 until
     * the icon view has been laid out.
     */
    public void getIconBounds(Rect rect) {
        IntPair pos = ViewUtil.getScreenLocation(iconView);
        rect.set(pos.first, pos.second, pos.first + iconView.getWidth(), pos.second + iconView.getHeight());
    }

    public void removeIconRowView(View view) {
        iconRow.removeView(view);
    }

    /**
     * For example, iconSize 96, iconPadding 12 and textPadding 8 give a 96-high icon padded 12 on
     * the left, top and bottom, and text padded 16, 4, 16, 4. The column is then at least 120
     * high, which matches the padded icon.
     */
    public void setLayoutSizes(int iconSize, int iconPadding, int textPadding) {
        this.iconSize = iconSize;
        updateIconSize();

        iconView.setPadding(iconPadding, iconPadding, 0, iconPadding);
        textColumn.setPadding(textPadding * 2, textPadding / 2, textPadding * 2, textPadding / 2);
        textColumn.setMinimumHeight(iconSize + iconPadding * 2);
    }

    public void setLine1Typeface(Typeface typeface, int typefaceStyle) {
        line1View.setTypeface(typeface, typefaceStyle);
    }

    public void setLine2Typeface(Typeface typeface, int typefaceStyle) {
        line2View.setTypeface(typeface, typefaceStyle);
    }

    public void setTitleTypeface(Typeface typeface, int typefaceStyle) {
        titleView.setTypeface(typeface, typefaceStyle);
    }

    public void setContentGravity(int gravity) {
        contentGravity = gravity;
        updateTextGravity();
    }

    public void setIcon(int iconResourceId) {
        iconView.setIconResource(iconResourceId, false);
    }

    public void setIcon(Drawable icon) {
        iconView.setIcon(icon, false);
    }

    /**
     * Only the icon's width changes; its height stays at iconSize.
     */
    public void setIconAspect(float aspect) {
        iconAspect = aspect;
        updateIconSize();
    }

    public void setIconBackgroundColor(int color) {
        iconView.setBackgroundColor(color);
    }

    public void setIconFill(Drawable icon) {
        iconView.setIcon(icon, true);
    }

    public void setIconPositionHorizontal(nextapp.maui.ui.IconView.IconPosition position) {
        iconView.setIconPositionHorizontal(position);
    }

    public void setIconVisible(boolean visible) {
        // GONE removes the icon from layout, so the text column takes the whole row.
        iconView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setLine1Color(int color) {
        line1View.setTextColor(color);
    }

    public void setLine1Ellipsize(TextUtils.TruncateAt ellipsize) {
        line1View.setEllipsize(ellipsize);
    }

    public void setLine1MaxLines(int maxLines) {
        line1View.setMaxLines(maxLines);
    }

    public void setLine1Size(float size) {
        line1View.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    public void setLine1Text(int resId) {
        line1View.setText(resId);
        line1View.setVisibility(resId == 0 ? View.GONE : View.VISIBLE);
    }

    public void setLine1Text(CharSequence text) {
        line1View.setText(text);
        // Only null hides the line; an empty string keeps it visible as an empty line.
        line1View.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }

    public void setLine2Color(int color) {
        line2View.setTextColor(color);
    }

    public void setLine2Ellipsize(TextUtils.TruncateAt ellipsize) {
        line2View.setEllipsize(ellipsize);
    }

    public void setLine2MaxLines(int maxLines) {
        line2View.setMaxLines(maxLines);
    }

    public void setLine2Size(float size) {
        line2View.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    public void setLine2Text(int resId) {
        line2View.setText(resId);
        line2View.setVisibility(resId == 0 ? View.GONE : View.VISIBLE);
    }

    public void setLine2Text(CharSequence text) {
        line2View.setText(text);
        line2View.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }

    /**
     * Colours all three text views at once; the per-view colour setters can override any one of
     * them afterwards.
     */
    public void setTextColor(int color) {
        titleView.setTextColor(color);
        line1View.setTextColor(color);
        line2View.setTextColor(color);
    }

    public void setTitle(int resId) {
        titleView.setText(resId);
        titleView.setVisibility(resId == 0 ? View.GONE : View.VISIBLE);
    }

    public void setTitle(CharSequence text) {
        titleView.setText(text);
        // Same rule as the line setters: null hides the title, but empty text does not.
        titleView.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }

    public void setTitleColor(int color) {
        titleView.setTextColor(color);
    }

    public void setTitleEllipsize(TextUtils.TruncateAt ellipsize) {
        titleView.setEllipsize(ellipsize);
    }

    public void setTitleMaxLines(int maxLines) {
        titleView.setMaxLines(maxLines);
    }

    public void setTitleSize(float size) {
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }
}
