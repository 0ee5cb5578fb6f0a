/*
 * Draws a round badge in the lower right of its bounds showing a file size as a number over a
 * unit, with the ring colour chosen from the size range when built. The size and colour are fixed
 * at construction, so only the bounds affect each draw.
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

class FileSizeBadgeDrawable extends Drawable {
    private final Paint circlePaint;
    private final int color;
    private final long size;
    private final TextPaint textPaint;

    FileSizeBadgeDrawable(Resources res, long size) {
        this.size = size;
        // Ranges: zero or less, under 1000, under 1024000, under 1048576000, then everything
        // larger; the same thresholds pick the text units in draw.
        color = res.getColor(size <= 0 ? ColorIds.sizeNone : size < 1000 ? ColorIds.sizeBytes : size < 1024000 ? ColorIds.sizeKilobytes : size < 1048576000 ? ColorIds.sizeMegabytes : ColorIds.sizeGigabytes);
        circlePaint = new Paint();
        circlePaint.setAntiAlias(true);
        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect rect = getBounds();
        float size = Math.min(rect.height(), rect.width());
        // The centre sits a quarter of the shorter side in from the right and bottom edges, and
        // the radius is a fifth of it, so the badge stays inside the bounds.
        float x = rect.right - (size / 4);
        float y = rect.bottom - (size / 4);
        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setColor(0xFFFFFFFF);
        float radius = (float) (size / 5);
        canvas.drawCircle(x, y, radius, circlePaint);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeWidth(size / 50);
        circlePaint.setColor(color);
        canvas.drawCircle(x, y, radius, circlePaint);
        String value;
        String units;
        // Example: 1500 gives 1500 / 1024 = 1, shown as 1 KiB; 5000000 gives 4 MiB because of
        // integer division.
        long bytes = this.size;
        // Negative sizes take this branch and show their raw value in bytes.
        if (bytes < 1000) {
            value = String.valueOf(bytes);
            units = "bytes";
        } else if (bytes < 1024000) {
            value = String.valueOf(Math.max(1, bytes / 1024));
            units = "KiB";
        } else if (bytes < 1048576000) {
            value = String.valueOf(Math.max(1, bytes / 1048576));
            units = "MiB";
        } else {
            // Gigabyte values are capped at 999 so the number keeps at most three digits.
            value = String.valueOf(Math.min(999, Math.max(1, bytes / 1073741824)));
            units = "GiB";
        }
        textPaint.setColor(0xFF2F2F2F);
        // The number is horizontally centred on the badge centre with its baseline on the centre
        // line.
        textPaint.setTextSize(size / 6);
        canvas.drawText(value, x - textPaint.measureText(value) / 2, y, textPaint);
        textPaint.setColor(0xFF4F4F4F);
        // The longer unit word is drawn at a tenth of the side and the three-letter units at an
        // eighth; the units line sits one units-height below the number.
        size /= (units.length() > 3) ? 10 : 8;
        textPaint.setTextSize(size);
        canvas.drawText(units, x - textPaint.measureText(units) / 2, y + size, textPaint);
    }

    @Override
    public int getOpacity() {
        // Translucent because everything outside the circle is left undrawn.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }
}
