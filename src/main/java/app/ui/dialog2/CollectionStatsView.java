/*
 * A horizontally scrolling panel that summarizes one folder node with two pie charts and a row of
 * three summary labels. The constructor builds the layout: a three-slice chart of content, other
 * used and free space, a five-slice chart of item counts by content type, and placeholder labels.
 * setCollection then fills charts and labels from the node, or resets them when the node is not a
 * FolderNode. The chart values must follow the order of the colors and names set in the
 * constructor, since slices and legend entries pair by index.
 */
package app.ui.dialog2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.res.ColorIds;
import app.res.Plurals;
import app.res.Strings;
import app.text.TextFormat;
import app.ui.layout.ThemeBuilder;
import app.ui.util.Fonts;
import app.ui.util.ViewUtil;

import java.text.NumberFormat;
import java.util.IllegalFormatConversionException;

import node.ContainerNode;
import node.FolderNode;

import ui.meter.PieLegendView;

public class CollectionStatsView extends HorizontalScrollView {

    private final Resources resources;
    private final PieLegendView primaryChart;
    private final PieLegendView secondaryChart;
    /**
     * Three labels in a row under the charts; what each shows depends on whether the node is
     * FolderNode.Labeled.
     */
    private final TextView[] summaryLabels;
    /**
     * Locale-aware formatter, so counts shown in the labels get grouping separators such as 1,234.
     */
    private final NumberFormat numberFormat;

    public CollectionStatsView(Context context, boolean backgroundLight) {
        super(context);
        numberFormat = NumberFormat.getInstance();
        ThemeBuilder theme = ThemeBuilder.from(context);
        resources = context.getResources();
        summaryLabels = new TextView[3];
        setHorizontalScrollBarEnabled(false);
        setHorizontalFadingEdgeEnabled(true);
        setFadingEdgeLength(theme.spacing);

        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        addView(mainLayout);

        LinearLayout chartLayout = new LinearLayout(context);
        chartLayout.setOrientation(LinearLayout.HORIZONTAL);
        mainLayout.addView(chartLayout);

        // One text color for legends and labels, chosen to contrast with the background.
        int legendTextColor = backgroundLight ? Color.BLACK : Color.WHITE;

        primaryChart = new PieLegendView(context);
        primaryChart.setInsideRadiusPercent(40);
        primaryChart.setHighlightRadiusPercent(25);
        primaryChart.setLegendMargin(theme.spacing / 5);
        primaryChart.setTextColor(legendTextColor);
        primaryChart.setTextSize(11f);
        // Colors and names pair by index, and setCollection supplies this chart's values in the
        // same order: content, other used, free.
        primaryChart.setColorsAndNames(new int[]{
                theme.trimBaseColor(),
                resources.getColor(ColorIds.chartOther),
                resources.getColor(ColorIds.chartFree),
        }, new String[]{
                context.getString(Strings.legendContent),
                context.getString(Strings.legendOtherUsed),
                context.getString(Strings.legendFree)
        });
        chartLayout.addView(primaryChart);

        secondaryChart = new PieLegendView(context);
        LinearLayout.LayoutParams cp = ViewUtil.linearLayoutParams(false, false);
        cp.leftMargin = cp.rightMargin = theme.spacing * 2;
        secondaryChart.setInsideRadiusPercent(40);
        secondaryChart.setHighlightRadiusPercent(25);
        secondaryChart.setTextColor(legendTextColor);
        secondaryChart.setLayoutParams(cp);
        secondaryChart.setLegendMargin(theme.spacing / 5);
        secondaryChart.setLegendColumnSpacing(theme.spacing);
        secondaryChart.setTextSize(11f);
        // Five legend entries in two columns; the countByType values in setCollection must follow
        // this same order.
        secondaryChart.setColumnCount(2);
        secondaryChart.setColorsAndNames(new int[]{
                resources.getColor(ColorIds.chartDocument),
                resources.getColor(ColorIds.chartImage),
                resources.getColor(ColorIds.chartAudio),
                resources.getColor(ColorIds.chartVideo),
                resources.getColor(ColorIds.chartOther),
        }, new String[]{
                context.getString(Strings.legendDocuments),
                context.getString(Strings.legendImages),
                context.getString(Strings.legendAudio),
                context.getString(Strings.legendVideo),
                context.getString(Strings.legendOther)
        });
        chartLayout.addView(secondaryChart);

        LinearLayout summaryLayout = new LinearLayout(context);
        mainLayout.setPadding(theme.spacing, 0, theme.spacing, theme.spacing / 2);
        mainLayout.addView(summaryLayout);
        for (int i = 0; i < summaryLabels.length; i++) {
            summaryLabels[i] = new TextView(context);
            summaryLabels[i].setTextSize(16f);
            summaryLabels[i].setTypeface(Fonts.label);
            // Placeholder until setCollection supplies values; the same text comes back for any
            // node that is not a FolderNode.
            summaryLabels[i].setText("--");
            summaryLabels[i].setTextColor(legendTextColor);
            LinearLayout.LayoutParams lp = ViewUtil.linearLayoutParams(false, false);
            lp.leftMargin = lp.rightMargin = theme.spacing;
            summaryLabels[i].setLayoutParams(lp);
            summaryLayout.addView(summaryLabels[i]);
        }
    }

    /**
     * Passes the count already formatted as a string; a quantity string whose placeholder needs a
     * number conversion such as %d throws IllegalFormatConversionException on a String, so the
     * call is retried with the raw int.
     */
    private String getQuantityText(int res, int count) {
        try {
            return resources.getQuantityString(res, count, numberFormat.format(count));
        } catch (IllegalFormatConversionException e) {
            return resources.getQuantityString(res, count, count);
        }
    }

    public void setCollection(ContainerNode container) {
        // Any node that is not a FolderNode, null included, resets both charts to zeroed arrays of
        // their slice counts and every label to the placeholder.
        if (!(container instanceof FolderNode)) {
            primaryChart.setValues(new float[3]);
            secondaryChart.setValues(new float[5]);
            for (TextView summaryLabel : summaryLabels) {
                summaryLabel.setText("--");
            }
            return;
        }

        FolderNode collection = (FolderNode) container;

        long totalBytes;
        collection.getModified();
        int children = collection.getChildCount();
        int nodes = collection.getMaxChildren();
        // Negative values are clamped to zero for the size label and the content slice.
        long uniqueBytes = Math.max(0, collection.getModified());

        // Labeled folders show label and subtitle in one formatted string, with a parenthesized
        // no-value text for a missing part; the middle label is cleared and the last shows the
        // size.
        if (container instanceof FolderNode.Labeled) {
            FolderNode.Labeled label = (FolderNode.Labeled) container;
            String folderNodes = label.getSubtitle();
            String storageNodes = label.getLabel();
            summaryLabels[0].setText(resources.getString(Strings.collectionLabelFormat,
                    storageNodes != null ? storageNodes : TextFormat.wrapParentheses(resources.getString(Strings.noValue)),
                    folderNodes != null ? folderNodes : TextFormat.wrapParentheses(resources.getString(Strings.noValue))));
            summaryLabels[1].setText(null);
            summaryLabels[2].setText(TextFormat.formatSize(uniqueBytes, false));
        } else {
            summaryLabels[0].setText(TextFormat.formatSize(uniqueBytes, false));
            // A child count of -1 blanks both count labels; otherwise the middle one shows
            // getMaxChildren and the last one getChildCount, each through its plural resource.
            summaryLabels[1].setText(children == -1 ? "" : getQuantityText(Plurals.max_child_count, nodes));
            summaryLabels[2].setText(children == -1 ? "" : getQuantityText(Plurals.child_count, children));
        }

        // The by-type chart is shown only when hasTypeCounts() is true. Otherwise it is hidden and
        // zeroed.
        if (collection.hasTypeCounts()) {
            secondaryChart.setVisibility(View.VISIBLE);
            secondaryChart.setValues(new float[]{
                    collection.countByType(FolderNode.ContentType.DOCUMENT),
                    collection.countByType(FolderNode.ContentType.IMAGE),
                    collection.countByType(FolderNode.ContentType.AUDIO),
                    collection.countByType(FolderNode.ContentType.VIDEO),
                    collection.countByType(FolderNode.ContentType.OTHER)
            });
        } else {
            secondaryChart.setVisibility(View.GONE);
            secondaryChart.setValues(new float[5]);
        }

        // When totalBytes is -1, freeBytes is forced to 0 so the next step rebuilds it from
        // totalBytes plus getModified; the same rebuild applies when getCapacity reports -1 or 0.
        totalBytes = collection.getAvailableBytes();
        long freeBytes = collection.getCapacity();
        if (totalBytes == -1) {
            freeBytes = 0;
        }
        if (freeBytes == -1 || freeBytes == 0) {
            freeBytes = totalBytes + collection.getModified();
        }

        // Only an exact -1 zeroes the chart. Example: available 30, capacity 100 and modified 20
        // give slices 20, 50 and 30; with capacity 0, freeBytes becomes 30 + 20 = 50, giving 20, 0
        // and 30.
        if (freeBytes == -1) {
            primaryChart.setValues(new float[]{
                    0,
                    0,
                    0
            });
        } else {
            primaryChart.setValues(new float[]{
                    uniqueBytes,
                    freeBytes - totalBytes - uniqueBytes,
                    totalBytes
            });
        }
    }
}
