/*
 * Preset "modified within" ranges offered by the date filter, each with a label resource and a
 * length in hours; describe turns an hour count into text, using a preset's label when one matches
 * exactly.
 */
package nextapp.fx.ui.search;

import android.content.Context;

import app.res.Strings;
import app.text.TextFormat;

public enum SearchTimeRange {
    /**
     * Lengths are in hours: a week is 168 = 7 x 24, a month 744 = 31 x 24 and a year 8784 = 366 x
     * 24.
     */
    WITHIN_1_HOUR(Strings.search_within_1_hour, 1),
    WITHIN_5_HOUR(Strings.search_within_5_hours, 5),
    WITHIN_1_DAY(Strings.search_within_1_day, 24),
    WITHIN_1_WEEK(Strings.search_within_1_week, 168),
    WITHIN_1_MONTH(Strings.search_within_1_month, 744),
    WITHIN_1_YEAR(Strings.search_within_1_year, 8784);

    public final int hours;
    public final int labelRes;

    SearchTimeRange(int labelRes, int hours) {
        this.labelRes = labelRes;
        this.hours = hours;
    }

    public static String describe(Context context, int hours) {
        for (SearchTimeRange searchTimeRange : values()) {
            if (searchTimeRange.hours == hours) {
                return context.getString(searchTimeRange.labelRes);
            }
        }
        // Other counts are converted to seconds and formatted as a duration; for example, 48 hours
        // becomes 172800 seconds.
        return String.valueOf(TextFormat.formatDetailedDuration(hours * 60 * 60, true));
    }
}
