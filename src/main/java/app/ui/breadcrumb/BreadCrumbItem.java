/*
 * One crumb, shown as a horizontal row with an optional icon followed by an optional single-line
 * label. bind adds, updates or removes those child views to match a CrumbData and sets the view
 * tag to the item's value. The colour, size and typeface are cached in fields, so a label that
 * bind creates later starts with the current styling.
 */
package app.ui.breadcrumb;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core3.ObjectUtils;

import app.ui.util.ViewUtil;

class BreadCrumbItem extends LinearLayout {
    private CrumbData item;
    private final int padding;
    private ImageView iconView;
    private TextView labelView;
    private float textSize = 18f;
    private int textColor = 0xffffffff;
    private Typeface typeface;
    private int typefaceStyle;

    BreadCrumbItem(Context context, CrumbData item) {
        super(context);

        padding = ViewUtil.spToPx(context, 10);
        // The horizontal padding is two thirds of the base value. For example, a base of 30 px
        // gives 20 px on each side.
        setPadding(2 * padding / 3, 0, 2 * padding / 3, 0);
        setFocusable(true);

        bind(item);

        this.item = item;
    }

    void setItemTextColor(int textColor) {
        this.textColor = textColor;
        if(labelView != null) {
            labelView.setTextColor(textColor);
        }
    }

    void setItemTextSize(float size) {
        this.textSize = size;
        // Sizes of 1 or below are stored but not applied to the current label. A label created
        // later by bind takes the stored size as it is.
        if(labelView != null && size > 1) {
            labelView.setTextSize(size);
        }
    }
    
    void setItemTypeface(Typeface typeface, int typefaceStyle) {
    	this.typefaceStyle = typefaceStyle;
    	this.typeface = typeface;
    	if(labelView != null) {
    		labelView.setTypeface(typeface, typefaceStyle);
    	}
    }

    void bind(CrumbData item) {
        Context context = getContext();
        // An item equal to the current one leaves the views untouched.
        if (ObjectUtils.objectsEqual(this.item, item)) {
            return;
        }
        this.item = item;
        // The tag is what BreadCrumb's click and long-click listeners report.
        setTag(item.value);
        if (item.icon == null) {
            if (iconView != null) {
                removeView(iconView);
                iconView = null;
            }
        } else {
            if (iconView == null) {
                iconView = new ImageView(context);
                iconView.setLayoutParams(ViewUtil.linearLayoutParams(false, true));
                // Inserted at index 0, so the icon always comes before the label.
                addView(iconView, 0);
            }
            iconView.setImageDrawable(item.icon);
        }
        if (item.title == null) {
            if (labelView != null) {
                removeView(labelView);
                labelView = null;
            }
        } else {
            if (labelView == null) {
                labelView = new TextView(context);
                labelView.setGravity(Gravity.CENTER_VERTICAL);
                labelView.setLayoutParams(ViewUtil.linearLayoutParams(false, true));
                labelView.setTextColor(textColor);
                labelView.setTextSize(textSize);
                labelView.setPadding(0, padding / 2, 0, padding / 2);
                labelView.setSingleLine(true);
                // The typeface is applied only when it differs from the default, so new labels
                // otherwise keep the platform typeface.
                if(typeface != null || typefaceStyle != Typeface.NORMAL) {
                    labelView.setTypeface(typeface, typefaceStyle);
                }
                addView(labelView);
            }
            labelView.setText(item.title);
        }

        // A gap of a quarter of the base padding is added only when both an icon and a title are
        // present.
        int iconPaddingRight = (item.icon == null || item.title == null ? 0 : padding / 4);
        if (iconView != null) {
            iconView.setPadding(0, padding / 3, iconPaddingRight, padding / 3);
        }
    }

    @Override
    public void setBackground(Drawable background) {
        super.setBackground(background);
        setPadding(2 * padding / 3, 0, 2 * padding / 3, 0);
    }
}
