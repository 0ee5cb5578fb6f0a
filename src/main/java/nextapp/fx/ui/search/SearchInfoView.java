/*
 * Fills a horizontal strip with a result count on the left and a column of summary lines on the
 * right, rebuilt from scratch on each bind. Each aspect of the query that is set adds one line, in
 * a fixed order: search text, location, date or time range, minimum and maximum size, kind, and
 * folders-first. The date text follows the same rules as DateCriterion, and the kind text comes
 * from calling KindCriterion directly.
 */
package nextapp.fx.ui.search;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.catalog.FileListOptions;
import nextapp.fx.ui.widget.QuantityLabel;
import app.error.FilePath;
import app.res.Plurals;
import app.res.Strings;
import app.text.TextFormat;
import app.ui.util.Fonts;
import app.ui.util.ViewUtil;

import java.text.DateFormat;
import java.util.Date;

class SearchInfoView extends SearchSectionView {
    SearchInfoView(Context context) {
        super(context);
    }

    /**
     * Each info line is a plain TextView in the regular font and the theme's content colour,
     * appended at the end of the column.
     */
    private void addInfoLine(LinearLayout parent, CharSequence text) {
        TextView summaryText = new TextView(getContext());
        summaryText.setTypeface(Fonts.regular, 0);
        summaryText.setTextColor(theme.contentTextColor);
        summaryText.setText(text);
        parent.addView(summaryText);
    }

    @Override
    void bind(FileListOptions query, int results) {
        Context context = getContext();
        // Removing the old children first lets bind run repeatedly without stacking earlier
        // labels.
        removeAllViews();

        Resources r = context.getResources();

        // The padding is 10sp converted to pixels, halved for the top and bottom.
        int padding = ViewUtil.spToPx(context, 10);

        setOrientation(LinearLayout.HORIZONTAL);
        setPadding(padding, padding / 2, padding, padding / 2);

        QuantityLabel quantityLabel = new QuantityLabel(context);
        LinearLayout.LayoutParams quantityLabelLayoutParams = ViewUtil.linearLayoutParams(false, false);
        // Both children use bottom gravity, so the count label and the summary column line up at
        // their bottom edges.
        quantityLabelLayoutParams.gravity = Gravity.BOTTOM;
        quantityLabel.setLayoutParams(quantityLabelLayoutParams);
        addView(quantityLabel);

        LinearLayout summaryLayout = new LinearLayout(context);
        summaryLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams summaryLayoutParams = ViewUtil.linearLayoutParams(false, false);
        summaryLayoutParams.gravity = Gravity.BOTTOM;
        summaryLayoutParams.leftMargin = summaryLayoutParams.rightMargin = theme.baseSize;
        summaryLayout.setLayoutParams(summaryLayoutParams);
        addView(summaryLayout);

        String queryText = query.getQuery();
        // Null or empty text adds no line; the hidden flag only picks which template wraps the
        // text.
        if (queryText != null && queryText.length() != 0) {
            int templateRes = query.isShowHidden() ? Strings.SEARCH_TEXT_HIDDEN : Strings.SEARCH_TEXT;
            String summaryLine = r.getString(templateRes, queryText);
            addInfoLine(summaryLayout, summaryLine);
        }

        // A line is added only when hasLocation is true and the location is also non-null.
        if (query.hasLocation()) {
            FilePath location = query.getLocation();
            if (location != null) {
                String summaryLine = r.getString(Strings.LOCATION_FORMAT, location.getLabel(context));
                addInfoLine(summaryLayout, summaryLine);
            }
        }

        if (query.isRestricted()) {
            int level = query.getLevel();
            // A positive level is shown as a relative time range. Otherwise the absolute bounds
            // are formatted, with Long.MIN_VALUE as an unset bound, and no line is added when both
            // are unset.
            if (level > 0) {
                String timeRange = SearchTimeRange.describe(context, level);
                String summaryLine = r.getString(Strings.SUMMARY_FORMAT, timeRange);
                addInfoLine(summaryLayout, summaryLine);
            } else {
                DateFormat dateFormat = android.text.format.DateFormat.getLongDateFormat(context);
                String dateRange = null;
                long maxDate = query.getMaxDate();
                long minDate = query.getMinDate();
                if (maxDate != Long.MIN_VALUE && minDate != Long.MIN_VALUE) {
                    String minDateString = dateFormat.format(new Date(minDate));
                    String maxDateString = dateFormat.format(new Date(maxDate));
                    dateRange = context.getString(Strings.DATE_RANGE_FORMAT, minDateString, maxDateString);
                } else if (minDate != Long.MIN_VALUE) {
                    String minDateString = dateFormat.format(new Date(minDate));
                    dateRange = context.getString(Strings.DATE_AFTER_FORMAT, minDateString);
                } else if (maxDate != Long.MIN_VALUE) {
                    String maxDateString = dateFormat.format(new Date(maxDate));
                    dateRange = context.getString(Strings.DATE_BEFORE_FORMAT, maxDateString);
                }
                if (dateRange != null) {
                    String summaryLine = r.getString(Strings.SUMMARY_FORMAT, dateRange);
                    addInfoLine(summaryLayout, summaryLine);
                }
            }
        }

        if (query.hasSizeRange()) {
            long minSize = query.getMinSize();
            long maxSize = query.getMaxSize();
            // The minimum shows only when it is above zero and the maximum when it is zero or
            // more; for a minimum of 0 and a maximum of 1048576, only the maximum line appears.
            if (minSize > 0) {
                CharSequence minSizeText = TextFormat.formatSize(minSize, false);
                String summaryLine = r.getString(Strings.MIN_SIZE_FORMAT, minSizeText);
                addInfoLine(summaryLayout, summaryLine);
            }
            if (maxSize >= 0) {
                CharSequence maxSizeText = TextFormat.formatSize(maxSize, false);
                String summaryLine = r.getString(Strings.MAX_SIZE_FORMAT, maxSizeText);
                addInfoLine(summaryLayout, summaryLine);
            }
        }

        if (query.hasCriteria()) {
            // Reusing KindCriterion keeps this text the same as the criterion's own summary; a
            // null detail adds no line.
            SearchCriterion criterion = new KindCriterion();
            String detail = criterion.getSummary(context, query);
            if (detail != null) {
                String summaryLine = r.getString(Strings.KIND_FORMAT, detail);
                addInfoLine(summaryLayout, summaryLine);
            }
        }

        if (query.isFoldersFirst()) {
            addInfoLine(summaryLayout, r.getString(Strings.FOLDERS_FIRST));
        }

        // Counts above 500 display as "500+" while the real count still selects the plural form;
        // 732 shows "500+", and 12 shows "12".
        quantityLabel.setTitleAndCount(results > 500 ? "500+" : String.valueOf(results), results, Plurals.FILES);
    }
}
