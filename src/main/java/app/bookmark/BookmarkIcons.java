/*
 * Builds bookmark icons: a named item icon, optionally topped with a small text overlay whose look
 * is chosen by a style spec string. createIconDrawable resolves the base icon with fallbacks, and
 * createIconOverlay parses the spec into a TextDrawable; the two are stacked in a LayerDrawable.
 * BookmarkColor lists the selectable specs, each with the string resource shown for it. The bitmap
 * helpers render the same drawable into fixed-size square bitmaps.
 */
package app.bookmark;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.Log;

import app.drawable.TextDrawable;
import app.res.Strings;
import app.ui.util.ViewUtil;

import java.util.StringTokenizer;

import nextapp.fx.ui.res.ItemIcons;

public class BookmarkIcons {
    /**
     * Each spec is either "d;" followed by a hex ARGB background for the overlay, or "o" for a
     * transparent, styled overlay. The color field is a string resource id used as the entry's
     * label, not a color value.
     */
    enum BookmarkColor {
        DEFAULT_BLUE("d;ff00007f", Strings.bookmark_color_blue),
        DEFAULT_GREEN("d;ff007f00", Strings.bookmark_color_green),
        DEFAULT_RED("d;ff7f0000", Strings.bookmark_color_red),
        DEFAULT_BROWN("d;ff7f4f1f", Strings.bookmark_color_brown),
        DEFAULT_VIOLET("d;ff6f007f", Strings.bookmark_color_violet),
        OVERLAY("o", Strings.bookmark_color_overlay);

        public static final BookmarkColor DEFAULT = DEFAULT_BLUE;

        public final String spec;
        public final int color;

        BookmarkColor(String spec, int color) {
            this.spec = spec;
            this.color = color;
        }

        /**
         * Matches the exact spec string by a linear scan. Null input or an unknown spec yields
         * null, which callers treat as no named entry.
         */
        public static BookmarkColor fromSpec(String spec) {
            if (spec == null) {
                return null;
            }
            for (BookmarkColor bookmarkColor : BookmarkColor.values()) {
                if (spec.equals(bookmarkColor.spec)) {
                    return bookmarkColor;
                }
            }
            return null;
        }
    }

    /**
     * The first ';'-separated token of the spec selects the overlay type. With "d", the second
     * token is read as hex; parsing through Long and casting to int lets an eight-digit value with
     * the top bit set, such as one starting with ff, become a negative int ARGB color instead of
     * throwing. A missing or unparsable second token keeps the fallback background. An unknown
     * type returns the text with no background applied.
     */
    private static TextDrawable createIconOverlay(String overlayText, String overlaySpec) {
        TextDrawable textDrawable = new TextDrawable(overlayText);
        float smallFontSize = 9f;
        textDrawable.setFontSize(smallFontSize);
        textDrawable.setHorizontalPadding(0.4f);

        // A null spec falls back to the default entry's spec.
        if (overlaySpec == null) {
            overlaySpec = BookmarkColor.DEFAULT.spec;
        }
        StringTokenizer st = new StringTokenizer(overlaySpec, ";");
        if (st.hasMoreTokens()) {
            String type = st.nextToken().trim();
            int backgroundColor;
            if ("d".equals(type)) {
                backgroundColor = 0xff00007f;
                if (st.hasMoreTokens()) {
                    String color = st.nextToken().trim();
                    try {
                        backgroundColor = (int) Long.parseLong(color, 16);
                    } catch (NumberFormatException e) {
                        // Ignore.
                    }
                }
            } else if ("o".equals(type)) {
                textDrawable.setTextColor(0xaf000000);
                textDrawable.setFontSize(smallFontSize);
                textDrawable.setSkewX(-0.1f);
                textDrawable.setBold(true);
                textDrawable.setXOffset(0.12f);
                textDrawable.setYOffset(0.35f);
                // A background of 0 is fully transparent, so only the styled text shows over the
                // icon.
                backgroundColor = 0;
            } else {
                return textDrawable;
            }
            textDrawable.setBackgroundColor(backgroundColor);
        }

        return textDrawable;
    }

    /**
     * Never returns null. An unknown icon name falls back to "folder_bookmark" and, failing that,
     * to a transparent ColorDrawable after logging. A null, empty or whitespace-only overlay text
     * returns the bare icon; otherwise the overlay is layered on top of it.
     */
    public static Drawable createIconDrawable(Context context, String icon, String overlayText, String style, boolean light) {
        if (icon == null) {
            icon = "folder_bookmark";
        }
        Resources resources = context.getResources();
        Drawable drawable = ItemIcons.getFlaggedIcon(resources, icon, light);
        if (drawable == null) {
            drawable = ItemIcons.getFlaggedIcon(resources, "folder_bookmark", light);
            if (drawable == null) {
                Log.e("filemanager", "No drawable found for icon: " + icon);
                drawable = new ColorDrawable(0);
            }
        }
        if (overlayText == null || overlayText.trim().length() <= 0) {
            return drawable;
        }

        return new LayerDrawable(new Drawable[] { drawable, createIconOverlay(overlayText, style) });
    }

    public static Drawable createBookmarkIcon(Context context, bookmarks.Bookmark bookmark, boolean light) {
        // The bookmark's label is used as the icon name, its summary as the overlay text and its
        // detail as the style spec.
        return createIconDrawable(context, bookmark.getLabel(), bookmark.getSummary(), bookmark.getDetail(), light);
    }

    /**
     * Renders at 108dp square with light set to false. It paints an opaque grey rectangle behind
     * the drawable, so transparent parts of the icon are not left clear.
     */
    static Bitmap createLargeIconBitmap(Context context, String icon, String overlayText, String style) {
        Drawable drawable = createIconDrawable(context, icon, overlayText, style, false);
        int size = ViewUtil.dpToPxInt(context, 108);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        Paint paint = new Paint();
        paint.setColor(0xffafafaf);
        canvas.drawRect(drawable.getBounds(), paint);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Same as createLargeIconBitmap, but at 48dp and without the background fill, so transparent
     * areas stay transparent.
     */
    static Bitmap createSmallIconBitmap(Context context, String icon, String overlayText, String style) {
        Drawable drawable = BookmarkIcons.createIconDrawable(context, icon, overlayText, style, false);
        int size = ViewUtil.dpToPxInt(context, 48);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }
}
