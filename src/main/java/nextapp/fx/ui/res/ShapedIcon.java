/*
 * Draws one icon by picking a size-appropriate resource for the selected (light) or unselected
 * (dark) variant and clipping it to a circle, rectangle or rounded rectangle on an offscreen
 * bitmap. It then colorizes or tints the result and wraps it, with an optional secondary icon and
 * text overlay, in a ShapedDrawable. The shape comes from the flags first, then from the SHAPE_KEY
 * entry in the options map that ItemIcons fills from preferences, with MIXED deferring to the
 * icon's defaultShape. The non-final metadata fields are package-visible and are reported through
 * the Icon2 getters. ShapeType converts the labels read from preferences into enum values.
 */
package nextapp.fx.ui.res;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import app.drawable.ColorMatrixUtils;
import app.drawable.IconMetrics;
import app.drawable.TextDrawable;

import icon.Icon2;

import java.util.Arrays;
import java.util.Map;

public class ShapedIcon implements Icon2 {
    /**
     * ItemIcons stores the chosen ShapeType in its theme options map under this key.
     */
    public static final String SHAPE_KEY = ShapedIcon.class.getName() + ".shape";

    Rect bounds;
    int flags = 0;
    IconMetrics extraInfo;
    int offset = 0;
    int spacing = 0;
    /**
     * getWidth reports this value; it is separate from offset and spacing, which set the inset
     * given to ShapedDrawable.
     */
    int inset = 25;
    int tintColor = 0;

    int tintMode = 0;
    boolean tinted;

    final boolean colorized;
    final OverlaySpec overlay;

    final Resources resources;
    final IconSizes spec;
    final int[] lightIds;
    final int[] darkIds;
    final int[] lightSecondaryIds;
    final int[] darkSecondaryIds;
    final ShapeType defaultShape;

    ShapedIcon(
            Resources resources, IconSizes spec, int[] idsLight,
            int[] idsMasked, int[] idsLightSecondary, int[] idsMaskedSecondary, ShapeType defaultShape,
            boolean colorized, OverlaySpec overlay) throws IconException {
        // Only the primary arrays are checked against the breakpoints. createDrawable reads the
        // secondary arrays at the same index wherever a primary id is nonzero, so they must be
        // non-null and at least that long.
        if (spec.breakpoints.length != idsLight.length || spec.breakpoints.length != idsMasked.length) {
            throw new IconException("Invalid arguments: sizes length=" + spec.breakpoints.length + ", idsLight length=" +
                    idsLight.length + ", idsDark length=" + idsMasked.length, null);
        }
        this.resources = resources;
        this.spec = spec;
        this.lightIds = idsLight;
        this.darkIds = idsMasked;
        this.darkSecondaryIds = idsMaskedSecondary;
        this.lightSecondaryIds = idsLightSecondary;
        this.defaultShape = defaultShape;
        this.colorized = colorized;
        this.overlay = overlay;
    }

    private Drawable applyShape(Resources resources, Drawable sourceDrawable, ShapeType shapeType) {
        int width = sourceDrawable.getIntrinsicWidth();
        int height = sourceDrawable.getIntrinsicHeight();

        // Drawables with no intrinsic size, such as a ColorDrawable, which reports -1, are
        // returned unshaped.
        if (width <= 0 && height <= 0) {
            return sourceDrawable;
        }

        Paint maskPaint = new Paint();
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        maskPaint.setAntiAlias(true);

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Path path = new Path();

        float cornerRadius;
        int iconMargin;
        Rect shapedIconMargin = new Rect();

        float relativeIconMargin;
        switch (shapeType) {
            case RECT:
                relativeIconMargin = 0.104166667f;
                break;
            case CIRCLE:
                relativeIconMargin = 0.083333335f;
                break;
            case NONE:
                relativeIconMargin = 0;
                break;
            default:
                relativeIconMargin = 0.104166667f;
                break;
        }
        // The margin is derived from the width alone and applied to all four sides. At width 96,
        // CIRCLE gives (int)(96*0.083333335)=8, so the shape spans 8..88. ROUND_RECT falls to the
        // default case and gives 10, a span of 10..86 and a corner radius of 76/8=9.5.
        iconMargin = (int) (width * relativeIconMargin);
        shapedIconMargin.left = iconMargin;
        shapedIconMargin.right = width - iconMargin;
        shapedIconMargin.top = iconMargin;
        shapedIconMargin.bottom = height - iconMargin;
        cornerRadius = (shapedIconMargin.right - shapedIconMargin.left) / 8F;

        // MIN_VALUE marks that no layer was saved, which is the NONE case.
        int layer = Integer.MIN_VALUE;

        if (shapeType != ShapeType.NONE) {
            // Draw the shape, then composite the icon onto it with SRC_IN.
            switch (shapeType) {
                case ROUND_RECT:
                    RectF rectF = new RectF();
                    rectF.set(shapedIconMargin);
                    path.addRoundRect(rectF, cornerRadius, cornerRadius, Path.Direction.CW);
                    canvas.drawPath(path, paint);
                    break;
                case RECT:
                    canvas.drawRect(shapedIconMargin, paint);
                    break;
                case CIRCLE:
                    float radius = (shapedIconMargin.right - shapedIconMargin.left) / 2F;
                    float centerX = shapedIconMargin.left + radius;
                    float centerY = shapedIconMargin.top + (shapedIconMargin.bottom - shapedIconMargin.top) / 2F;
                    path.addCircle(centerX, centerY, radius, Path.Direction.CW);
                    canvas.drawPath(path, paint);
                    break;
            }

            // The layer is saved only after the shape is drawn. Under SRC_IN, the icon drawn into
            // the layer then survives only where the shape already has pixels.
            layer = canvas.saveLayer(null, maskPaint, Canvas.ALL_SAVE_FLAG);
        }

        sourceDrawable.setBounds(0, 0, width, height);
        sourceDrawable.draw(canvas);

        if (layer != Integer.MIN_VALUE) {
            // Restoring composites the layer with maskPaint, and this is the step that actually
            // clips the icon.
            canvas.restoreToCount(layer);
        }
        return new BitmapDrawable(resources, bitmap);
    }

    @Override
    public boolean isCustom() {
        return tinted;
    }

    @Override
    public Drawable createDrawable(Resources res, int size, Map<String, Object> options, int flags) {
        int[] ids;
        int secondaryIconId = 0;
        // This local inset starts from offset. The unselected variant uses spacing instead when it
        // is nonzero; for example, offset 2 and spacing 5 give 2 when selected and 5 otherwise.
        int inset = this.offset;
        // Bit 1 requests the selected (light) variant.
        int selected = (flags & 1);

        if (selected != 0) {
            ids = lightIds;
        } else {
            ids = darkIds;
            if (spacing != 0) {
                inset = spacing;
            }
        }

        int iconId = 0;
        // Uses the same scan as CompositeIcon: the last nonzero id up to the first breakpoint that
        // is at least size. The secondary id comes from the same index, and zero there means no
        // secondary icon.
        for (int i = 0; i < spec.breakpoints.length; i++) {
            if (ids[i] != 0) {
                iconId = ids[i];
                secondaryIconId = selected != 0 ? lightSecondaryIds[i] : darkSecondaryIds[i];
            }
            if (spec.breakpoints[i] >= size) {
                break;
            }
        }

        if (iconId == 0) {
            return null;
        }

        ShapeType shapeType;
        // Flag bit 8 wins over bit 4, which wins over the options, so flags 12 give NONE.
        if (((flags & 8) != 0)) {
            shapeType = ShapeType.NONE;
        } else if ((flags & 4) != 0) {
            shapeType = ShapeType.CIRCLE;
        } else {
            // Null options, a missing key, or MIXED with no defaultShape all resolve to
            // ROUND_RECT.
            if (options == null) {
                shapeType = ShapeType.ROUND_RECT;
            } else {
                shapeType = (ShapeType) options.get(SHAPE_KEY);
                if (shapeType == ShapeType.MIXED) {
                    shapeType = defaultShape;
                    if (shapeType == null) {
                        shapeType = ShapeType.ROUND_RECT;
                    }
                } else if (shapeType == null) {
                    shapeType = ShapeType.ROUND_RECT;
                }
            }
        }

        Resources resources = this.resources;
        // The icon loads from this icon's own resources, but the shaped bitmap is wrapped using
        // the caller's res.
        Drawable drawable = resources.getDrawable(iconId);

        drawable = applyShape(res, drawable, shapeType);

        Drawable secondaryIcon = secondaryIconId == 0 ? null : this.resources.getDrawable(secondaryIconId);

        // Colorized icons ignore tintColor and tintMode. Selected icons use the dark filter at
        // alpha 153 of 255, and unselected ones the white filter at 221.
        if (colorized) {
            // mutate stops the filter and alpha from changing other users of the same drawable,
            // which matters when applyShape returned the source unchanged.
            drawable = drawable.mutate();
            if (selected != 0) {
                drawable.setColorFilter(IconSet.darkFilter);
                drawable.setAlpha(153);
            } else {
                drawable.setColorFilter(IconSet.whiteFilter);
                drawable.setAlpha(221);
            }
        } else {
            if (tintColor != 0 || tintMode != 0) {
                drawable = drawable.mutate();
                drawable.setColorFilter(ColorMatrixUtils.createColorFilter(tintColor, tintMode));
            }
        }

        TextDrawable overlayIcon = overlay == null ? null : TextStyleFactory.buildTextSpec(resources, overlay);

        return new ShapedDrawable(drawable, secondaryIcon, overlayIcon, inset, shapeType);
    }

    @Override
    public Rect getBounds() {
        return bounds;
    }

    @Override
    public int getWidth() {
        return inset;
    }

    @Override
    public int getHeight() {
        return flags;
    }

    @Override
    public IconMetrics getStyle() {
        return extraInfo;
    }

    @Override
    public String toString() {
        return getClass().getName() + ": L[" + Arrays.toString(lightIds) + "] D[" + Arrays.toString(darkIds) + "] cs=" + colorized;
    }

    public enum ShapeType {
        CIRCLE("circle"), ROUND_RECT("round_rect"), RECT("rect"), MIXED("mixed"), NONE("none");

        public final String label;

        ShapeType(String label) {
            this.label = label;
        }

        /**
         * A null or unknown label gives null. ItemIcons then stores no shape, and createDrawable
         * falls back to ROUND_RECT.
         */
        static ShapeType fromLabel(String label) {
            for (ShapeType candidate : values()) {
                if (candidate.label.equals(label)) {
                    return candidate;
                }
            }
            return null;
        }
    }
}
