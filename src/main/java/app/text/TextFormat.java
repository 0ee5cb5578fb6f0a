/*
 * Static helpers that turn byte counts, durations, dates, numbers and coordinates into short
 * display text. Sizes are scaled by powers of 1024 and printed through formatDecimal, which keeps
 * one decimal below 10 and none from 10 up. formatDuration builds on formatDetailedDuration. Dates
 * and times use the device's locale-aware formats from android.text.format.DateFormat.
 * Long.MIN_VALUE stands for no date and prints as "--". Many outputs join parts with a
 * non-breaking space so a unit or a time stays on one line with its number.
 */
package app.text;

import android.content.Context;
import java.text.DateFormat;

import java.text.DecimalFormat;
import java.util.Date;

import app.res.Strings;

public final class TextFormat {

    /**
     * Counts c from position up to, but not including, length, which is clamped to the text's end.
     * For example, text "a/b/c" with '/', position 0 and length 10 gives 2. A position at or past
     * the end gives 0.
     */
    public static int countChar(CharSequence text, char c, int position, int length) {
        int count = 0;
        length = Math.min(length, text.length());
        for (; position < length; position++) {
            if (text.charAt(position) == c) {
                count++;
            }
        }
        return count;
    }

    /**
     * Compute a relative (to one another) progress string, with both
     * values shown in the unit chosen by the total.
     *
     * @param current the current size in bytes
     * @param total   the total size in bytes (max of the progress indicator.)
     * @return a user-consumable progress string similar to that provided
     * by {@link #formatSize(long, boolean)}.
     */
    public static CharSequence formatSizeProgress(long current, long total, boolean minimal) {
        // The unit is chosen from total alone so both numbers share it. For example, 512 KiB of 2
        // MiB takes the MiB branch and prints "0.5/2.0 MiB".
        StringBuilder sb = new StringBuilder();
        // 0x4000_0000 is 1024 cubed, 0x100000 is 1024 squared and 0x400 is 1024, matching the
        // three divisions used in each branch.
        if (total >= 0x4000_0000) {
            float gb = current / 1024f / 1024f / 1024f;
            sb.append(formatDecimal(gb));
            float bigGb = total / 1024f / 1024f / 1024f;
            sb.append('/').append(formatDecimal(bigGb));
            sb.append(minimal ? "G" : "\u00A0GiB");
        } else if (total >= 0x100000) {
            float mb = current / 1024f / 1024f;
            sb.append(formatDecimal(mb));
            float bigMb = total / 1024f / 1024f;
            sb.append('/').append(formatDecimal(bigMb));
            sb.append(minimal ? "M" : "\u00A0MiB");
        } else if (total >= 0x400) {
            float kb = current / 1024f;
            sb.append(formatDecimal(kb));
            float bigKb = total / 1024f;
            sb.append('/').append(formatDecimal(bigKb));
            sb.append(minimal ? "K" : "\u00A0KiB");
        } else {
            // Below 1 KiB both values are printed whole, with no decimal.
            sb.append(formatWhole(current)).append('/').append(formatWhole(total));
            sb.append(minimal ? "B" : "\u00A0Bytes");
        }
        return sb;
    }

    /**
     * Appends "/s" to the formatSize text for the same byte count.
     */
    public static CharSequence formatRate(Context context, long bytes, boolean inbrief) {
        return new StringBuilder().append(formatSize(bytes, inbrief)).append("/s");
    }

    /**
     * Uses the same thresholds as formatSizeProgress for one value. For example, 1536 bytes gives
     * 1.5 KiB, and 15 MiB gives "15 MiB" with no decimal because it is at least 10. Minimal mode
     * uses single-letter units with no space, such as "1.5K".
     */
    public static CharSequence formatSize(long bytes, boolean minimal) {
        if (bytes >= 0x4000_0000) {
            float gb = bytes / 1024f / 1024f / 1024f;
            return formatDecimal(gb).toString() + (minimal ? "G" : "\u00A0GiB");
        } else if (bytes >= 0x100000) {
            float mb = bytes / 1024f / 1024f;
            return formatDecimal(mb) + (minimal ? "M" : "\u00A0MiB");
        } else if (bytes >= 0x400) {
            float kb = bytes / 1024f;
            return formatDecimal(kb) + (minimal ? "K" : "\u00A0KiB");
        } else {
            return formatWhole(bytes) + (minimal ? "B" : "\u00A0Bytes");
        }
    }

    /**
     * Format a time in seconds to a human-readable format, prefixed with whole days
     * when the time is at least one day. If minimize is true and the time is zero,
     * then return "0s".
     *
     * @param time     time in seconds
     * @param minimize pass true to show zero as "0s"
     * @return a formatted time string (eg, "1d 3h 42m")
     */
    public static CharSequence formatDuration(int time, boolean minimize) {
        // Traced example: 90061 seconds is one day plus 3661 seconds, giving "1d 1h 1m 1s".
        // Exactly 86400 gives "1d " with a trailing space. Zero with minimize false gives an empty
        // string.
        if (time == 0 && minimize) {
            return "0s";
        } else if (time >= 86400) {
            return (time / 86400) + "d " +
                    formatDetailedDuration(time % 86400, false);
        } else {
            return formatDetailedDuration(time, false);
        }
    }

    /**
     * Format a date to a human-readable format.
     *
     * @param c    current activity context
     * @param date Date to be formatted
     * @return a human-readable string representing the supplied date
     */
    public static CharSequence formatDate(Context c, long date) {
        if (date == Long.MIN_VALUE) {
            return "--";
        }
        Date d = new Date(date);
        // The format is fetched on each call, so it follows the user's current locale and
        // settings.
        DateFormat formatter = android.text.format.DateFormat.getMediumDateFormat(c);
        return formatter.format(d);
    }

    public static CharSequence formatDateTime(Context c, long date) {
        if (date == Long.MIN_VALUE) {
            return "--";
        }
        Date d = new Date(date);
        DateFormat dateFormatter = android.text.format.DateFormat.getMediumDateFormat(c);
        DateFormat timeFormatter = android.text.format.DateFormat.getTimeFormat(c);
        String dateText = dateFormatter.format(d);
        String timeText = timeFormatter.format(d);
        // Spaces inside each part become non-breaking, so a line can only wrap at the single space
        // between date and time.
        dateText = dateText.replace(' ', '\u00A0');
        timeText = timeText.replace(' ', '\u00A0');
        return dateText + ' ' + timeText;
    }

    /**
     * Format a timestamp to show a specific valued timestamp and
     * string indicating how long ago that time was relative to the
     * current time (for example the last modification time of a file.)
     *
     * @param c          current activity context
     * @param timestamp  time to be formatted
     * @param abbrevalte Abbreviate the relative string.
     * @return a human-readable string representing the supplied time.
     */
    public static CharSequence formatRelativeTime(Context c, long timestamp, boolean abbrevalte) {
        // now is read once so the relative part measures from this call. A timestamp later than
        // now shows "???" instead of an age.
        long now = System.currentTimeMillis();
        if (timestamp == Long.MIN_VALUE) {
            return "--";
        }
        Date d = new Date(timestamp);
        DateFormat dateFormatter = android.text.format.DateFormat.getMediumDateFormat(c);
        DateFormat timeFormatter = android.text.format.DateFormat.getTimeFormat(c);
        String dateTimeText = dateFormatter.format(d) + ' ' + timeFormatter.format(d);
        CharSequence relativeText;
        if (timestamp > now) {
            relativeText = "???";
        } else {
            // The age in seconds must fit in an int, about 68 years, for the cast to keep its
            // value.
            relativeText = formatDuration((int) ((now - timestamp) / 1000), false);
        }
        // The chosen resource string receives the absolute date and time as its first argument and
        // the age as its second.
        return c.getString(abbrevalte ? Strings.relativeTimeShort : Strings.relativeTime, dateTimeText, relativeText);
    }

    /**
     * Format a floating point number with no decimal.
     *
     * @param d the number to format.
     * @return a string representing the number.
     */
    public static CharSequence formatWhole(float d) {
        // Math.round rounds halves upward, so 2.5f gives 3 and -2.5f gives -2.
        return String.valueOf((long) Math.round(d));
    }

    /**
     * Format a floating point number as a decimal with a single decimal
     * place of precision.
     *
     * @param d the number to format.
     * @return a string representing the number including a decimal
     * point and a single fractional digit.
     */
    public static CharSequence formatOneDecimal(float d) {
        // Rounds to tenths before splitting. For example, 3.46 becomes 35 and prints "3.5".
        long l = (long) Math.round(d * 10f);
        return (l / 10) + "." + Math.abs(l % 10);
    }

    /**
     * Format a floating point number as a decimal with two decimal
     * places of precision.
     *
     * @param d the number to format.
     * @return a string representing the number including a decimal
     * point and two fractional digits.
     */
    public static CharSequence formatTwoDecimals(float d) {
        // Rounds to hundredths and pads the fraction to two digits. For example, 1.5 gives 150 and
        // "1.50", and 0.07 gives 7, printed "0.07".
        long l = (long) Math.round(d * 100f);
        long fraction = Math.abs(l % 100);
        return (l / 100) + "." + ((fraction < 10) ? "0" + fraction : fraction);
    }

    /**
     * Format a floating point number as a decimal with an appropriate
     * number of decimal places.  If the value is >= 10, then format
     * without any decimal.  Otherwise show one decimal place.
     *
     * @param d The floating-point value
     * @return A formatted representation.
     */
    public static CharSequence formatDecimal(float d) {
        // The check runs before rounding, so 12.6 prints "13" while 9.96 rounds to 100 tenths and
        // prints "10.0".
        if (d >= 10) {
            return String.valueOf(Math.round(d));
        }
        long l = (long) Math.round(d * 10f);
        return (l / 10) + "." + Math.abs(l % 10);
    }

    /**
     * Compute a nicely-formatted text showing a total size and how much
     * of it is free
     *
     * @param total the total size in bytes
     * @param free  the free (remaining) size in bytes
     * @return a string such as "64 GiB, 1.5 GiB Remaining"
     */
    public static CharSequence formatRemaining(Context context, long total, long free) {
        // Both sizes use long unit names, giving text such as "64 GiB, 1.5 GiB" followed by the
        // localized remaining word.
        return formatSize(total, false) +
                ", " +
                formatSize(free, false) +
                ' ' +
                context.getString(Strings.remaining);
    }

    /**
     * Format a time delta for readability, but keep the format to no more than
     * two (or 3) characters.  Best used with a smaller-sized font.
     *
     * @param delta the delta in Seconds.
     * @return the formatted duration, similar to "2h", "15m", "20d", etc.
     */
    public static CharSequence formatShortDuration(int delta) {
        // Units are truncated, not rounded: 119 seconds gives "1m" and 7199 gives "1h".
        if (delta < 60) {
            return "<1m";
        }
        if (delta < 3600) {
            return (delta / 60) + "m";
        }
        if (delta < 86400) {
            return (delta / 3600) + "h";
        }
        return (delta / 86400) + "d";
    }

    /**
     * Create a formatted representation of a geographic position.
     *
     * @param latitude  the latitude
     * @param longitude the longitude
     * @return a CharSequence representing the position.
     */
    public static CharSequence formatCoordinates(double latitude, double longitude) {
        // Prints six decimals in the default locale's number format and moves the sign into a
        // hemisphere letter. For example, latitude -33.5 and longitude 151.25 give "33.500000°S
        // 151.250000°E".
        DecimalFormat df = new DecimalFormat("#0.000000");
        StringBuilder sb = new StringBuilder();
        sb.append(df.format(Math.abs(latitude))).append('\u00b0');
        sb.append((latitude < 0) ? "S " : "N ");
        sb.append(df.format(Math.abs(longitude))).append('\u00b0');
        sb.append((longitude < 0) ? 'W' : 'E');
        return sb;
    }

    /**
     * Format a time in seconds to a human-readable format up to seconds. If the time contains hours,
     * then go up to hours, otherwise only go up to minutes. If showZero is true and the time is
     * zero, then return "0s". If showZero is false and the time is zero, then the empty string will
     * be returned.
     *
     * @param time     time in seconds
     * @param showZero pass true to show zero seconds
     * @return a formatted time string (eg, "3h 42m 33s")
     */
    public static CharSequence formatDetailedDuration(int time, boolean showZero) {

        // Minutes are always written once the time reaches a minute, even when zero. For example,
        // 3605 gives "1h 0m 5s" and 3600 gives "1h 0m " with a trailing space. Zero with showZero
        // false gives an empty string.
        if (time == 0 && showZero) {
            return "0s";
        }

        StringBuilder tString = new StringBuilder();
        if (time >= 60) {
            if (time >= 60 * 60) {
                tString.append(time / 3600).append("h ");
            }
            tString.append((time / 60) % 60).append("m ");
        }
        if ((time % 60) > 0) {
            tString.append((time) % 60).append('s');
        }

        return tString.toString();
    }

    /**
     * Appends a percent sign to a whole percentage value.
     *
     * @param percent the percentage
     * @return Formatted Percent Representation
     */
    public static CharSequence formatPercent(int percent) {
        return percent + "%";
    }

    public static CharSequence formatTime(Context c, long date) {
        if (date == Long.MIN_VALUE) {
            return "--";
        }
        Date d = new Date(date);
        DateFormat formatter = android.text.format.DateFormat.getTimeFormat(c);
        String text = formatter.format(d);
        // Spaces become non-breaking so a time such as one with an AM/PM marker never wraps.
        return text.replace(' ', '\u00A0');
    }

    public static CharSequence formatClock(int timeInSeconds) {
        // 3725 seconds splits into 1 hour, 2 minutes and 5 seconds and prints "1:02:05". Without
        // hours the minutes are unpadded, so 65 gives "1:05".
        int secondsRemainder = timeInSeconds % 60;
        int total_minutes = timeInSeconds / 60;
        int minutesRemainder = total_minutes % 60;
        int hrs = total_minutes / 60;

        StringBuilder sb = new StringBuilder();
        if (hrs > 0) {
            sb.append(hrs);
            sb.append(":");
            if (minutesRemainder < 10) {
                sb.append('0');
            }
        }
        sb.append(minutesRemainder);

        sb.append(":");
        if (secondsRemainder < 10) {
            sb.append('0');
        }
        sb.append(secondsRemainder);
        return sb.toString();
    }

    public static String getFileName(String path) {
        if (path == null) {
            return null;
        }
        // Only '/' counts as a separator. "dir/file.txt" gives "file.txt", a name without one
        // comes back whole, and a trailing slash gives "".
        int index = path.lastIndexOf("/");
        if (index == -1) {
            return path;
        }
        return path.substring(index + 1);
    }

  /**
   * Null becomes empty parentheses rather than "(null)".
   */
  public static String wrapParentheses(String s) {
    if(s == null) {
      return "()";
    }
    return "(" + s + ")";
  }

}
