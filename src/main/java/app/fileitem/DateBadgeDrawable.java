/*
 * Draws a round date badge in the lower-left part of its bounds: a white disc with an
 * accent-colored ring and two centered lines of text. The constructor picks the text and color
 * once, and draw only reads them. A time in the current year shows the day of the month above the
 * short month name, in the this-year color. Any other year shows the short month name above the
 * year number, in the other-year color.
 */
package app.fileitem;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;

import app.res.ColorIds;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

class DateBadgeDrawable extends Drawable {
    private final int accentColor;
    private final String dateLine;
    private final String yearLine;

    private final Paint circlePaint;
    private final TextPaint textPaint;

    DateBadgeDrawable(Resources r, long time) {
        Calendar now = new GregorianCalendar();
        Calendar timeCalendar = new GregorianCalendar();
        timeCalendar.setTimeInMillis(time);

        int currentYear = now.get(Calendar.YEAR);
        int timeYear = timeCalendar.get(Calendar.YEAR);
        int timeDay = timeCalendar.get(Calendar.DAY_OF_MONTH);

        // Month names follow the locale of the resources' configuration, and fall back to the
        // default locale only when that is null.
        Locale locale = r.getConfiguration().locale;
        if (locale == null) {
            locale = Locale.getDefault();
        }

        // Only the YEAR fields are compared, so a time from last December takes the
        // month-over-year form even if it is only days old.
        if (currentYear == timeYear) {
            dateLine = String.valueOf(timeDay);
            yearLine = timeCalendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, locale);
            accentColor = r.getColor(ColorIds.date_badge_this_year);
        } else {
            dateLine = timeCalendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, locale);
            yearLine = String.valueOf(timeYear);
            accentColor = r.getColor(ColorIds.date_badge_other_year);
        }

        circlePaint = new Paint();
        circlePaint.setAntiAlias(true);
        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // The smaller side sets the scale. For bounds of 100x80: size 80, offset 20, so the center
        // is 20 px right of the left edge and 20 px above the bottom; the radius is 16 and the
        // ring stroke is 1.6.
        float size = Math.min(b.height(), b.width());
        float offset = size / 4;
        float centerX = b.left + offset;
        float centerY = b.bottom - offset;

        // The same paint is used twice, fill then stroke, so the accent ring is drawn over the
        // edge of the white disc.
        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setColor(0xffffffff);
        canvas.drawCircle(centerX, centerY, size / 5, circlePaint);

        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeWidth(size / 50);
        circlePaint.setColor(accentColor);
        canvas.drawCircle(centerX, centerY, size / 5, circlePaint);

        if (dateLine != null) {
            textPaint.setColor(0xff2f2f2f);
            textPaint.setTextSize(size / 6);
            float textW = textPaint.measureText(dateLine);
            // The x position centers the text by its measured width, and y is the baseline, so the
            // first line sits just above the center and the second line's baseline is size/8
            // lower.
            canvas.drawText(dateLine, centerX - (textW / 2), centerY, textPaint);
        }

        if (yearLine != null) {
            textPaint.setColor(0xff4f4f4f);
            textPaint.setTextSize(size / 8);
            float textW = textPaint.measureText(yearLine);
            canvas.drawText(yearLine, centerX - (textW / 2), centerY + (size / 8), textPaint);
        }
    }

    @Override
    public void setAlpha(int alpha) { }

    @Override
    public void setColorFilter(ColorFilter colorFilter) { }

    /**
     * Translucent, because only the circle and the text are painted and the rest of the bounds is
     * left untouched.
     */
    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
