/*
 * Formats timestamps relative to the day this formatter was created. Today and yesterday are shown
 * with the weekday and date, the rest of the past week with weekday names, dates in the same year
 * as month and day, and anything else as a full date. All comparisons use creationTime rather than
 * the current time, so a long-lived instance keeps treating its creation day as today. The four
 * date formats are created on first use and reused. The shared Calendar is changed on every call,
 * so one instance must not be used from several threads at once.
 */
package app.text;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import app.res.Strings;

public class RelativeDateFormatter {
    private final Calendar calendar;
    /**
     * Fixed reference point for every format2 call, captured once in the constructor.
     */
    private final long creationTime;
    private final Context context;
    private final Locale locale;
    private DateFormat fullDateFormat;
    private DateFormat monthDayFormat;
    private DateFormat weekdayDateFormat;
    private DateFormat weekdayFormat;

    public RelativeDateFormatter(Context context) {
        creationTime = System.currentTimeMillis();
        calendar = new GregorianCalendar();
        this.context = context;
        locale = context.getResources().getConfiguration().locale;
    }

    private DateFormat getWeekdayFormat() {
        if (weekdayFormat == null) {
            weekdayFormat = new SimpleDateFormat("EEEE", locale);
        }
        return weekdayFormat;
    }

    private DateFormat getMonthDayFormat() {
        if (monthDayFormat == null) {
            monthDayFormat = new SimpleDateFormat("MMMM d", context.getResources().getConfiguration().locale);
        }
        return monthDayFormat;
    }

    private DateFormat getFullDateFormat() {
        if (fullDateFormat == null) {
            fullDateFormat = new SimpleDateFormat("MMMM d, yyyy", context.getResources().getConfiguration().locale);
        }
        return fullDateFormat;
    }

    private DateFormat getWeekdayDateFormat() {
        if (weekdayDateFormat == null) {
            weekdayDateFormat = new SimpleDateFormat("EEEE, MMMM d", locale);
        }
        return weekdayDateFormat;
    }

    /**
     * Compares calendar fields of the creation time and the value in the default time zone, and
     * uses millisecond ranges counted back from the creation day's midnight.
     */
    public CharSequence format2(long value) {
        Date date = new Date(value);
        calendar.setTimeInMillis(creationTime);
        int creationYear = calendar.get(Calendar.YEAR);
        int creationMonth = calendar.get(Calendar.MONTH);
        int creationDay = calendar.get(Calendar.DAY_OF_MONTH);
        // Truncating the creation time to midnight gives dayStart, the upper bound of the
        // yesterday and past-week ranges.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.clear(Calendar.MINUTE);
        calendar.clear(Calendar.SECOND);
        calendar.clear(Calendar.MILLISECOND);
        long dayStart = calendar.getTimeInMillis();
        calendar.setTimeInMillis(value);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        if (creationYear == year && creationMonth == month && creationDay == day) {
            // Same year, month and day as the creation time, so an earlier hour of that day also
            // lands here. The label and the weekday-date text are joined by SpanText.concatScaled
            // with factor 0.70.
            return SpanText.concatScaled(context.getString(Strings.today) + " ", getWeekdayDateFormat().format(date), 0.70f);
        } else if (value < dayStart && value >= dayStart - DateUtils.DAY_IN_MILLIS) {
            // Covers the 24 hours before dayStart. For an instance created at 15:00 on the 10th,
            // 21:00 on the 9th is yesterday, while 23:00 on the 8th falls through to the weekday
            // branch.
            return SpanText.concatScaled(context.getString(Strings.yesterday) + " ", getWeekdayDateFormat().format(date), 0.70f);
        } else if (value < dayStart && value >= dayStart - 6 * DateUtils.DAY_IN_MILLIS) {
            // Covers days two to six before the creation day, shown as weekday name plus month and
            // day.
            return SpanText.concatScaled(getWeekdayFormat().format(date) + " ", getMonthDayFormat().format(date), 0.70f);
        } else if (creationYear == year) {
            // A value after the creation day matches none of the ranges above, so it is shown as
            // month and day, or as a full date in another year.
            return getMonthDayFormat().format(date);
        } else {
            return getFullDateFormat().format(date);
        }
    }
}
