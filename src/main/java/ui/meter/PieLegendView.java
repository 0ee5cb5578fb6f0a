/*
 * Horizontal row that pairs a PieMeter with a BarChartView2 legend placed in a vertically centred
 * container. Both receive the same colours and values, so each legend block matches the pie slice
 * at the same index. Most setters forward to only one of the two views. The pie and the legend are
 * public fields, which can also be set up directly.
 */
package ui.meter;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;

import app.ui.util.ViewUtil;
import nextapp.maui.ui.meter.PieMeter;

public class PieLegendView
extends LinearLayout {
    public final PieMeter pie;
    protected final LinearLayout legendContainer;
    public final BarChartView2 legend;

    public PieLegendView(Context context) {
        super(context);

        setOrientation(HORIZONTAL);

        pie = new PieMeter(context);
        pie.setStartAngle(270);
        // The pie starts at 270 degrees and is sized to 80sp; setPieMeterSize can change the size
        // later.
        pie.setSizeWithUnit(TypedValue.COMPLEX_UNIT_SP, 80);

        LayoutParams pieParams = ViewUtil.linearLayoutParams(false, false);
        // Puts 5sp between the pie and the legend.
        pieParams.rightMargin = ViewUtil.spToPx(context, 5);
        pie.setLayoutParams(pieParams);
        addView(pie);

        legendContainer = new LinearLayout(context);
        legendContainer.setOrientation(VERTICAL);

        LayoutParams legendContainerParams = ViewUtil.linearLayoutParams(true, false);
        legendContainerParams.gravity = Gravity.CENTER_VERTICAL;
        legendContainer.setLayoutParams(legendContainerParams);
        addView(legendContainer);

        legend = new BarChartView2(context);
        legend.setLayoutParams(ViewUtil.linearLayoutParams(true, false));
        legendContainer.addView(legend);

        // Defaults to dark-background styling for both the legend text and the pie highlight.
        setBackgroundLight(false);
    }

    /**
     * Passing the same colour array to both views keeps slice and legend colours matched by index.
     */
    public void setColorsAndNames(int[] colors, String[] labels) {
        pie.setColors(colors);
        legend.setColors(colors);
        legend.setNames(labels);
    }

    /**
     * Each value sets a slice size and the matching legend percentage.
     */
    public void setValues(float[] values) {
        pie.setValues(values);
        legend.setValues(values);
    }

    public void setBackgroundLight(boolean light) {
        legend.setBackgroundLight(light);
        // Picks a highlight brightness of 40 on light backgrounds and 20 on dark ones.
        pie.setHighlightBrightness(light ? 40 : 20);
    }

    public void setColumnCount(int count) {
        legend.setColumnCount(count);
    }

    public void setHighlightRadiusPercent(int highlightRadiusPercent) {
        pie.setHighlightPercent(highlightRadiusPercent);
    }

    public void setInsideRadiusPercent(int insideRadiusPercent) {
        pie.setInsideRadiusPercent(insideRadiusPercent);
    }

    public void setLegendBlockTextColor(int legendBlockTextColor) {
        legend.setBlockTextColor(legendBlockTextColor);
    }

    public void setLegendBlockWidth(int legendBlockWidth) {
        legend.setBlockWidth(legendBlockWidth);
    }

    public void setLegendColumnSpacing(int legendColumnSpacing) {
        legend.setColumnSpacing(legendColumnSpacing);
    }

    public void setLegendMargin(int legendMargin) {
        legend.setMargin(legendMargin);
    }

    public void setPieMeterSize(int pieMeterSizeSp) {
        pie.setSizeWithUnit(TypedValue.COMPLEX_UNIT_SP, pieMeterSizeSp);
    }

    public void setTextColor(int textColor) {
        legend.setTextColor(textColor);
    }

    /**
     * Uses the legend's scale, where 10 equals its 10sp unit.
     */
    public void setTextSize(float textSize) {
        legend.setTextSize(textSize);
    }
}
