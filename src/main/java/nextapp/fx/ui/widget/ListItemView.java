/*
 * Builds a focusable list entry from an icon, a title and an optional description, arranged by the
 * Mode fixed at construction. Icon modes stack everything vertically and centred, while
 * DESCRIPTION mode puts the icon beside a vertical box holding title and description. Setters keep
 * text, icon and sizes in fields and push them to the child views, and getHeightEstimate uses the
 * stored title size and a private Paint instead of measuring.
 */
package nextapp.fx.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core3.IntPair;
import app.drawable.ColorUtil;
import app.ui.util.Fonts;
import app.ui.util.ViewUtil;

import nextapp.maui.ui.IconView;

/**
 * A list item view, with icon, title, and description text.
 */
public class ListItemView extends LinearLayout {
    /**
     * Each constant decides whether the vertical icon layout is used and whether a description
     * view is created. The constructor takes the icon flag first, then the description flag.
     */
    public enum Mode {
        DESCRIPTION(false, true),
        ICON(true, false),
        ICON_WITH_DESCRIPTION(true, true);

        private final boolean hasDescription;
        private final boolean hasIcon;

        Mode(boolean hasIcon, boolean hasDescription) {
            this.hasDescription = hasDescription;
            this.hasIcon = hasIcon;
        }
    }

    /**
     * Only layoutHorizontal creates this box, so it stays null in the icon modes and
     * setDescriptionVerticalCenter does nothing there.
     */
    private LinearLayout descriptionBox;
    /**
     * Null when the mode has no description; the public methods that use it check for null first.
     */
    private final TextView descriptionView;
    private final IconView iconView;
    protected final Mode mode;
    private final Paint paint;
    private final TextView titleView;
    protected boolean backgroundLight;
    /**
     * 16dp in pixels. The boxed description's corner radius, padding and margins are all derived
     * from it.
     */
    private final int baseUnit;
    private boolean compact;
    private CharSequence description;
    private boolean descriptionWarning = false;
    private float descriptionSize;
    private Drawable icon;
    private float titleSize;
    private CharSequence title;
    /**
     * Field initialisers run after super(context) returns, so getContext() is already set here and
     * this copy can be used throughout the constructor body.
     */
    private final Context context = getContext();
    private final Resources resources;

    public ListItemView(Context context, Mode mode) {
        super(context);
        this.mode = mode;

        resources = getResources();

        baseUnit = ViewUtil.dpToPxInt(this.context, 16);
        setClipChildren(false);
        setClipToPadding(false);

        paint = new Paint();
        paint.setTypeface(Fonts.regular);
        setFocusable(true);

        iconView = new IconView(this.context);
        iconView.setSize(ViewUtil.spToPx(this.context, 48));

        titleView = new TextView(this.context);

        descriptionView = (mode.hasDescription ? new TextView(this.context) : null);

        if (mode.hasIcon) {
            layoutVertical();
        } else {
            layoutHorizontal();
        }
    }

    private void layoutHorizontal() {
        setOrientation(HORIZONTAL);

        int hmargin = ViewUtil.spToPx(context, 6);
        int vmargin = ViewUtil.spToPx(context, 2);

        LayoutParams lp = ViewUtil.linearLayoutParams(false, false);
        lp.rightMargin = hmargin;
        lp.leftMargin = hmargin;
        lp.bottomMargin = vmargin;
        lp.topMargin = vmargin;
        iconView.setLayoutParams(lp);
        addView(iconView);

        descriptionBox = new LinearLayout(context);
        descriptionBox.setOrientation(VERTICAL);
        addView(descriptionBox);

        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        titleView.setTypeface(Fonts.regular);
        descriptionBox.addView(titleView);
        // descriptionView is non-null here because this layout is only chosen for DESCRIPTION
        // mode, which creates one.
        descriptionBox.addView(descriptionView);
    }

    /**
     * Perform layout for {@link Mode#ICON} and {@link Mode#ICON_WITH_DESCRIPTION}.
     */
    private void layoutVertical() {
        setOrientation(VERTICAL);
        // Gives the icon centred layout params with no bottom margin; setIconModeIconTextMargin
        // can widen the gap later.
        setIconModeIconTextMargin(0);

        // 6sp of spacing above the icon and below the last text view, or none in ICON mode.
        int verticalSpacing = ViewUtil.spToPx(context, this.mode == Mode.ICON ? 0 : 6);
        iconView.setPadding(0, verticalSpacing, 0, 0);
        addView(iconView);

        // Title View
        LayoutParams lp = ViewUtil.linearLayoutParams(false, false);
        lp.gravity = Gravity.CENTER_HORIZONTAL;

        if (descriptionView == null) {
            lp.bottomMargin = verticalSpacing;
        }
        titleView.setLayoutParams(lp);
        titleView.setGravity(Gravity.CENTER_HORIZONTAL);

        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        titleView.setTypeface(Fonts.regular);

        if (this.mode == Mode.ICON) {
            titleView.setMinLines(2);
        }
        addView(titleView);

        if (descriptionView != null) {
            // Description View
            lp = ViewUtil.linearLayoutParams(false, false);
            lp.gravity = Gravity.CENTER_HORIZONTAL;
            lp.bottomMargin = verticalSpacing;
            descriptionView.setLayoutParams(lp);
            descriptionView.setGravity(Gravity.CENTER_HORIZONTAL);

            descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            descriptionView.setTypeface(Fonts.regular);
            addView(descriptionView);
        }
    }

    public void setDescriptionMaxLines(int maxLines, TextUtils.TruncateAt ellipsize) {
        if (descriptionView == null) return;
        descriptionView.setMaxLines(maxLines);
        descriptionView.setEllipsize(ellipsize);
    }

    public CharSequence getDescription() {
        return description;
    }

    public int getHeightEstimate() {
        // Converts the stored sp title size to pixels, so 15sp at a density of 2 gives 30px. The
        // result is two title-line heights plus the icon height plus vertical padding. titleSize
        // stays 0 until setTitleSize is called.
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, titleSize, resources.getDisplayMetrics());
        paint.setTextSize(textSize);
        Paint.FontMetrics fm = paint.getFontMetrics();
        return (int) (2 * (fm.bottom - fm.top)) + iconView.getIconHeight() + getPaddingTop() + getPaddingBottom();
    }

    public Drawable getIcon() {
        return icon;
    }

    public IntPair getIconCenter() {
        // Uses the measured size, so the centre is only correct after measurement; before that the
        // result is the icon's top-left screen position.
        IntPair location = ViewUtil.getScreenLocation(iconView);
        return new IntPair(location.first + iconView.getMeasuredWidth() / 2, location.second + iconView.getMeasuredHeight() / 2);
    }

    public IntPair getIconSize() {
        return new IntPair(iconView.getIconWidth(), iconView.getIconHeight());
    }

    public CharSequence getTitle() {
        return title;
    }

    public void setBackgroundLight(boolean light) {
        backgroundLight = light;
        // The description colour depends on both this flag and descriptionWarning, which is why
        // the warning setter also routes through here.
        titleView.setTextColor(light ? Color.BLACK : Color.WHITE);
        if (descriptionView != null) {
            descriptionView.setTextColor(descriptionWarning ? (light ? 0xff00004f : 0xffffafaf)
                                                            : (light ? 0xff7f7f7f : 0xbfffffff));
        }
    }

    public void setCompact(boolean compact) {
        // Unchanged values are skipped, so a first setCompact(false) leaves the default unlimited
        // line counts alone. Compact mode limits title and description to two lines and ends an
        // overlong description with an ellipsis.
        if (this.compact == compact) return;
        this.compact = compact;
        setDescriptionMaxLines(compact ? 2 : Integer.MAX_VALUE, TextUtils.TruncateAt.END);
        titleView.setMaxLines(compact ? 2 : Integer.MAX_VALUE);
    }

    public void setDescription(int resId) {
        setDescription(resId == 0 ? null : resources.getString(resId));
    }

    public void setDescription(CharSequence description) {
        this.description = description;
        if (descriptionView != null) descriptionView.setText(description);
    }

    public void setDescriptionSize(float size) {
        // The cached size starts at 0 and is compared first, so repeated calls with the same size
        // do not reapply it. The size is interpreted in sp.
        if (descriptionView != null && descriptionSize != size) {
            descriptionSize = size;
            descriptionView.setTextSize(size);
        }
    }

    /**
     * Centers the description view vertically if the view has one, and appropriate layout settings have been applied.
     * Currently this is true only for {@link Mode#DESCRIPTION} mode views.
     *
     * @param vcenter indicates whether the description text should be centered vertically within the view.
     */
    public void setDescriptionVerticalCenter(boolean vcenter) {
        if (descriptionBox == null) return;
        // Replaces the box's layout params on each call, so turning centring off also drops the
        // gravity set by an earlier call.
        LayoutParams lp = ViewUtil.linearLayoutParams(true, false);
        if (vcenter) lp.gravity = Gravity.CENTER_VERTICAL;
        descriptionBox.setLayoutParams(lp);
    }

    public void setDescriptionWarning(boolean warning) {
        this.descriptionWarning = warning;
        // Reapplies the current light or dark choice, so the description colour switches to or
        // from the warning pair at once.
        setBackgroundLight(backgroundLight);
    }

    public void setIcon(int resId) {
        setIcon(resId == 0 ? null : resources.getDrawable(resId));
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
        iconView.setIcon(icon, false);
    }

    /**
     * Sets whether the description text should be displayed in a rounded box.
     *
     * @param boxed true to draw the box, false to remove it
     */
    public void setIconModeDescriptionBoxed(boolean boxed) {
        if (descriptionView == null) return;

        if (boxed) {
            // Radius, padding and stroke scale with baseUnit. At a density of 2, baseUnit is 32px,
            // so r is about 5.3px and the padding is 4px.
            float r = baseUnit / 6f;
            RoundRectShape rs = new RoundRectShape(new float[]{r, r, r, r, r, r, r, r}, null, null);
            ShapeDrawable sd = new ShapeDrawable(rs);
            sd.setPadding(baseUnit / 8, baseUnit / 8, baseUnit / 8, baseUnit / 8);
            Paint paint = sd.getPaint();
            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);
            // The fill follows backgroundLight at the time of this call, so a later
            // setBackgroundLight does not recolour the box.
            int baseColor = backgroundLight ? 0xff7f7f7f : 0xBFffffff;
            int color = ColorUtil.scaleAlphaByFraction(baseColor, .1f);
            paint.setColor(color);
            paint.setStrokeWidth(baseUnit / 16f);

            descriptionView.setBackground(sd);
            descriptionView.setPadding(baseUnit / 8, 0, baseUnit / 8, 0);

            LayoutParams lp = ViewUtil.linearLayoutParams(false, false);
            lp.gravity = Gravity.CENTER_HORIZONTAL;
            lp.topMargin = baseUnit / 8;
            lp.bottomMargin = ViewUtil.spToPx(context, mode != Mode.ICON ? 6 : 0);
            descriptionView.setLayoutParams(lp);

        } else {
            // Unboxing removes only the background; the padding and layout params set while boxing
            // remain.
            descriptionView.setBackground(null);
        }
    }

    public void setIconModeDescriptionBoxedWidth(int width) {
        if (descriptionView == null) return;
        descriptionView.setMinimumWidth(width);
    }

    public void setIconModeIconTextMargin(int margin) {
        // Replaces the icon's layout params entirely, so in DESCRIPTION mode this also discards
        // the side margins set by layoutHorizontal.
        LayoutParams lp = ViewUtil.linearLayoutParams(false, false);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        lp.bottomMargin = margin;
        iconView.setLayoutParams(lp);
    }

    public void setIconSize(int size) {
        iconView.setSize(size);
    }

    public void setTitle(int resId) {
        setTitle(resId == 0 ? null : resources.getString(resId));
    }

    public void setTitle(CharSequence title) {
        this.title = title;
        titleView.setText(this.title);
    }

    public void setTitleSize(float size) {
        // Uses the same caching as setDescriptionSize. The value is in sp and is also what
        // getHeightEstimate converts.
        if (titleSize == size) return;
        titleSize = size;
        titleView.setTextSize(size);
    }
}
