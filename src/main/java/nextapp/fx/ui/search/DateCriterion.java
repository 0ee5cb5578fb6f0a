/*
 * Describes and edits the date part of a search query as one SearchCriterion. It turns either the
 * query's relative time level or its absolute date bounds into a one-line summary, clears both on
 * request, and opens a DateFilterDialog to change them.
 */
package nextapp.fx.ui.search;

import android.content.Context;

import app.catalog.Catalog;
import app.catalog.FileListOptions;
import app.res.Strings;

import java.text.DateFormat;
import java.util.Date;

class DateCriterion implements SearchCriterion {
    @Override
    public int getId() {
        return 2;
    }

    @Override
    public int getName() {
        return Strings.SORT_DATE;
    }

    @Override
    public String getSummary(Context context, FileListOptions query) {
        // An unrestricted query has no date filter to describe, so it yields a null summary.
        if (!query.isRestricted()) {
            return null;
        }

        int level = query.getLevel();
        // A positive level takes priority over any stored dates; a level of zero or less falls
        // through to the absolute bounds.
        if (level > 0) {
            return SearchTimeRange.describe(context, level);
        }

        DateFormat dateFormat = android.text.format.DateFormat.getLongDateFormat(context);
        long min = query.getMinDate();
        long max = query.getMaxDate();

        // Long.MIN_VALUE marks an unset bound. Only max set gives "before max", only min set gives
        // "after min", both give a range, and neither gives null.
        if (min == Long.MIN_VALUE) {
            if (max == Long.MIN_VALUE) {
                return null;
            }
            return context.getString(Strings.DATE_BEFORE_FORMAT, dateFormat.format(new Date(max)));
        }

        if (max == Long.MIN_VALUE) {
            return context.getString(Strings.DATE_AFTER_FORMAT, dateFormat.format(new Date(min)));
        }

        return context.getString(Strings.DATE_RANGE_FORMAT, dateFormat.format(new Date(min)),
                dateFormat.format(new Date(max)));
    }

    @Override
    public String getActionKey() {
        return "action_calendar";
    }

    @Override
    public void clearFilter(Context context, FileListOptions query) {
        query.resetLevelAndDates();
    }

    @Override
    public void showPicker(Context context, Catalog source, FileListOptions query, FilterAppliedListener listener) {
        DateFilterDialog dialog = new DateFilterDialog(context, query, listener);
        dialog.show();
    }
}
