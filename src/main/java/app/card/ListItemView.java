/*
 * Lays out a list row as a horizontal LinearLayout: an optional icon view on the left and a
 * vertical text container holding a title and two optional detail lines. The icon and the text
 * container share the horizontal content margin. With an icon present, the icon's padding carries
 * the left margin and the text container's left padding drops to 0. updateIconLayout recomputes
 * that split whenever the icon, the margins or the top offset change, and updateIconSize pushes
 * the stored width and height into an IconView. Each text line hides itself when given a null text
 * or a zero resource id.
 */
package app.card;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.util.Fonts;
import app.ui.util.ViewUtil;
import nextapp.maui.ui.IconView;

public class ListItemView extends LinearLayout {

    private View iconView;
    private final LinearLayout textContainer;
    private final TextView titleView;
    private final TextView line1View, line2View;
    /**
     * These margins start at 0, so the padding set in the constructor has no horizontal inset
     * until a setter runs.
     */
    private int marginContent, marginContentEnd, marginIconTop;
    private int iconWidth, iconHeight;
    private final int paddingBottom;
    private int contentGravity = Gravity.NO_GRAVITY;

    public ListItemView(Context context) {
        this(context, null);
    }

    public ListItemView(Context context, AttributeSet attrs) {
        // attrs is not passed to the superclass, so XML attributes are not applied to this view
        // itself.
        super(context);

        setOrientation(HORIZONTAL);

        // Bottom padding under the text is half of 10sp converted to pixels.
        paddingBottom = ViewUtil.spToPx(context,10) / 2;

        iconHeight = iconWidth = ViewUtil.spToPx(context,48);

        textContainer = new LinearLayout(context);
        textContainer.setOrientation(VERTICAL);
        textContainer.setPadding(marginContent, 0, marginContentEnd, paddingBottom);
        addView(textContainer);

        titleView = new TextView(context);
        setTitleTypeface(Fonts.regular, Typeface.NORMAL);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
        textContainer.addView(titleView);

        line1View = new TextView(context);
        line1View.setVisibility(View.GONE);
        textContainer.addView(line1View);

        line2View = new TextView(context);
        line2View.setVisibility(View.GONE);
        textContainer.addView(line2View);

        // Sets the weighted layout params so the text container takes all width left over after
        // the icon.
        updateTextLayout();
    }

    private void updateIconSize() {
        // Custom icon views keep their own size; only an IconView receives the stored width and
        // height.
        if (iconView instanceof IconView) {
            ((IconView) iconView).setWidth(iconWidth);
            ((IconView) iconView).setHeight(iconHeight);
        }
    }

    /**
     * Example with 1 px per sp and marginContent = 16: the icon gets left padding 22, top
     * marginIconTop + 2, right 6 and bottom 2, and a width of 48 + 16 + 12 = 76, while the text
     * keeps only the end margin.
     */
    private void updateIconLayout() {
        Context context = getContext();
        int textMarginLeft;
        if (iconView == null) {
            textMarginLeft = marginContent;
        } else {
            int padding = ViewUtil.spToPx(context, 6);
            int paddingTop = ViewUtil.spToPx(context, 2);

            iconView.setPadding(marginContent + padding, marginIconTop + paddingTop, padding, paddingTop);
            LayoutParams p = ViewUtil.linearLayoutParams(false, false);
            p.gravity = contentGravity;
            p.width = iconWidth + marginContent + padding * 2;
            iconView.setLayoutParams(p);
            textMarginLeft = 0;
        }

        textContainer.setPadding(textMarginLeft, 0, marginContentEnd, paddingBottom);
    }

    private void ensureIconView() {
        // A custom icon view set through setIconView is replaced here by a new IconView.
        if (iconView instanceof IconView) return;
        View v = new IconView(getContext());
        setIconView(v);
    }

    private void updateTextLayout() {
        LayoutParams p = ViewUtil.linearLayoutParamsWeighted(true, false, 1);
        // The icon reads contentGravity only in updateIconLayout, so a gravity change reaches the
        // icon on the next icon or margin update.
        p.gravity = contentGravity;
        textContainer.setLayoutParams(p);
    }

    public void appendView(View view) {
        // Children appended here go after the text container, at the right end of the row.
        addView(view);
    }

    public void setIconDrawable(Drawable icon, boolean tintable) {
        if (!(iconView instanceof IconView)) {
            ensureIconView();
        }
        if (iconView == null) return;
        ((IconView) iconView).setIcon(icon, tintable);
    }

    public void setIconSize(int width, int height) {
        this.iconWidth = width;
        this.iconHeight = height;
        updateIconSize();
    }

    public void setTitleTypeface(Typeface typeface, int style) {
        titleView.setTypeface(typeface, style);
    }

    public void setContentGravity(int contentGravity) {
        this.contentGravity = contentGravity;
        updateTextLayout();
    }

    public void setIconView(View v) {
        // The old icon is removed and the text padding is restored first, so passing null leaves a
        // row with text only.
        if (iconView != null) {
            removeView(iconView);
            iconView = null;
            updateIconLayout();
        }
        if (v != null) {
            // A view already attached elsewhere is detached first, because a view can have only
            // one parent.
            if (v.getParent() != null && v.getParent() instanceof ViewGroup) {
                ((ViewGroup) v.getParent()).removeView(v);
            }
            // Inserting at the text container's index places the icon before it, on the left.
            addView(v, indexOfChild(textContainer));
        }
        iconView = v;
        updateIconSize();
        updateIconLayout();
    }

    public void setLine1Color(int color) {
        line1View.setTextColor(color);
    }

    public void setLine1MaxLines(int maxLines) {
        line1View.setMaxLines(maxLines);
    }

    public void setLine1Size(float sp) {
        line1View.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    }

    public void setLine1Text(int resid) {
        line1View.setText(resid);
        line1View.setVisibility(resid == 0 ? View.GONE : View.VISIBLE);
    }

    public void setLine1Text(CharSequence text) {
        line1View.setText(text);
        line1View.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }

    public void setLine2Color(int color) {
        line2View.setTextColor(color);
    }

    public void setLine2MaxLines(int maxLines) {
        line2View.setMaxLines(maxLines);
    }

    public void setLine2Size(float sp) {
        line2View.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    }

    public void setLine2Text(int resid) {
        line2View.setText(resid);
        line2View.setVisibility(resid == 0 ? View.GONE : View.VISIBLE);
    }

    public void setLine2Text(CharSequence text) {
        line2View.setText(text);
        line2View.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }

    /**
     * Sets the start and end margins to the same value.
     */
    public void setMarginContentHorizontal(int margin) {
        this.marginContent = margin;
        this.marginContentEnd = margin;
        updateIconLayout();
    }

    public void setMarginIconTop(int marginIconTop) {
        this.marginIconTop = marginIconTop;
        updateIconLayout();
    }

    public void setTextColor(int color) {
        titleView.setTextColor(color);
        line1View.setTextColor(color);
        line2View.setTextColor(color);
    }

    public void setTitle(int resid) {
        titleView.setText(resid);
        titleView.setVisibility(resid == 0 ? View.GONE : View.VISIBLE);
    }

    public void setTitle(CharSequence text) {
        titleView.setText(text);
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

    public void setTitleSize(float sp) {
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    }
}
