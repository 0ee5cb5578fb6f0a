/*
 * Shows a LocalCatalog's usage as a vertical stack: a ring-shaped PieMeter with an icon centred
 * over it, then a value line and a label line. setCatalog fills in the value text and the icon.
 * updateValues stores the segment values and colours, writes the remaining-space label if a
 * catalog is set, and pushes the values to the pie. animateValues tweens from the stored values to
 * new ones through an ObjectAnimator, which drives setValuesAnimateProgress by reflection on each
 * frame. Zoom updates resize the pie, the icon and both texts.
 */
package nextapp.fx.ui.clean;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;

import app.text.TextFormat;

import app.ui.layout.ThemeBuilder;
import app.ui.layout.Zoom;

import app.ui.util.Fonts;
import app.ui.util.ViewUtil;

import app.res.ColorIds;

import nextapp.fx.ui.res.ItemIcons;
import nextapp.maui.ui.IconView;
import nextapp.maui.ui.meter.PieMeter;
import nextapp.xf.dir.LocalCatalog;

class UsagePie extends LinearLayout implements Zoom.ZoomListener {

    private final Context context = getContext();
    private LocalCatalog catalog;
    private final ThemeBuilder dimens = ThemeBuilder.from(context);
    /**
     * Target values for the running animation; a private copy, so later changes to the caller's
     * array don't move the endpoint.
     */
    private float[] endValues;
    private final IconView icon;
    private final PieMeter pie;
    private final TextView labelText;
    private final Resources resources = getResources();
    /**
     * Values at the moment the animation started; copied, so they stay fixed while values is
     * rewritten every frame.
     */
    private float[] startValues;
    private final TextView valueText;
    /**
     * Values last handed to the pie. During an animation this holds the working array that is
     * refilled on each frame.
     */
    private float[] values;
    private Zoom viewZoom;

    UsagePie(Context context) {
        super(context);
        setOrientation(VERTICAL);

        int padding = dimens.baseSize;
        setPadding(padding, padding, padding, padding);

        FrameLayout frameLayout = new FrameLayout(context);
        LayoutParams lp = ViewUtil.linearLayoutParams(false, false);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        frameLayout.setLayoutParams(lp);
        addView(frameLayout);

        pie = new PieMeter(context);
        pie.setInsetPercent(0);
        // Highlight brightness is 40 on light content and 20 on dark content.
        pie.setHighlightBrightness(dimens.contentLight ? 40 : 20);
        pie.setHighlightPercent(15);
        pie.setInsideRadiusPercent(30);
        pie.setMinimumNonZeroAngle((float) 2.0);
        pie.setStartAngle(270);
        // Starting size of 8 base units. It is replaced as soon as a zoom is attached.
        pie.setSize(dimens.baseSize * 8);
        // A single colour is used until updateValues supplies the per-segment colours.
        pie.setColors(new int[]{resources.getColor(dimens.contentLight ? ColorIds.meterLight : ColorIds.meterDark)});

        frameLayout.addView(pie);

        icon = new IconView(context);
        FrameLayout.LayoutParams flp = ViewUtil.frameLayoutParams(false, false);
        flp.gravity = Gravity.CENTER;
        icon.setLayoutParams(flp);
        frameLayout.addView(icon);

        valueText = dimens.createDefaultTextView(ThemeBuilder.TextStyle.CONTENT_TEXT, null);
        Typeface typeface = Fonts.light;
        valueText.setTypeface(typeface);
        LayoutParams layoutParams = ViewUtil.linearLayoutParams(false, false);
        layoutParams.topMargin = dimens.baseSize / 2;
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        valueText.setLayoutParams(layoutParams);
        addView(valueText);

        labelText = dimens.createDefaultTextView(ThemeBuilder.TextStyle.CONTENT_TEXT_LIGHT, null);
        labelText.setTypeface(typeface);
        lp = ViewUtil.linearLayoutParams(false, false);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        labelText.setLayoutParams(lp);
        addView(labelText);
    }

    @Override
    public void onZoomUpdate() {
        // Without a zoom, the constructor sizes stay and the icon keeps its default size. For
        // example, with baseSize 10 the pie ranges from 60 to 120 as the zoom goes from its low
        // end to its high end.
        if (viewZoom != null) {
            pie.setSize(viewZoom.interpolateIntEaseIn(dimens.baseSize * 6, dimens.baseSize * 12));
            icon.setSize(viewZoom.interpolateIntEaseIn(dimens.baseSize * 4, dimens.baseSize * 8));
            valueText.setTextSize(viewZoom.interpolateEaseIn(15, 23));
            labelText.setTextSize(viewZoom.interpolateEaseIn(10, 18));
        }
    }

    void setCatalog(LocalCatalog catalog) {
        this.catalog = catalog;
        valueText.setText(catalog.getLabel(context));
        String iconId = catalog.getIconName();
        // A catalog with no icon name clears any previous icon.
        if (iconId == null) {
            icon.setIcon(null, false);
        } else {
            icon.setIcon(ItemIcons.getScaledIcon(resources, iconId, 4), false);
        }
    }

    void updateValues(float[] values, int[] colors) {
        this.values = values;
        pie.setColors(colors);
        // The remaining-space label needs setCatalog to have been called first; otherwise it is
        // left unchanged.
        if (catalog != null) {
            labelText.setText(TextFormat.formatRemaining(getContext(), catalog.getSize(), catalog.getFreeBytes()));
        }
        pie.setValues(values);
    }

    void animateValues(float[] newValues, long duration) {
        // With no earlier values, or a different segment count, there is nothing to interpolate
        // from. The new array is then applied at once and kept by reference, with no animation.
        if (values == null || values.length != newValues.length) {
            values = newValues;
            pie.setValues(values);
            return;
        }

        int valueCount = newValues.length;
        startValues = new float[valueCount];
        endValues = new float[valueCount];
        System.arraycopy(values, 0, startValues, 0, valueCount);
        System.arraycopy(newValues, 0, endValues, 0, valueCount);

        // Create working values array, as this will be the updated values setting on the pie during
        // the animation
        values = new float[startValues.length];

        // The property name resolves by reflection to setValuesAnimateProgress, which @Keep
        // preserves. Renaming either side silently stops the animation.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(this, "valuesAnimateProgress", 0, 1);
        objectAnimator.setDuration(duration);
        objectAnimator.start();
    }

    @Keep
    public void setValuesAnimateProgress(float progress) {
        // Linear blend: with start 10, end 30 and progress 0.25, the result is 10 * 0.75 + 30 *
        // 0.25 = 15.
        float invertedProgress = 1 - progress;
        int valueCount = startValues.length;
        for (int i = 0; i < valueCount; ++i) {
            values[i] = startValues[i] * invertedProgress + endValues[i] * progress;
        }
        pie.applyValues(values, true);
    }

    @Override
    public void setViewZoom(Zoom zoom) {
        // Applies the zoom-dependent sizes right away instead of waiting for the next zoom change.
        this.viewZoom = zoom;
        onZoomUpdate();
    }
}
