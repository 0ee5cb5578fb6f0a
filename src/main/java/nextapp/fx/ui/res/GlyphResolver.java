/*
 * Maps a character to one of thirteen colors, which are read from resources once when the object
 * is built. After that, colorForChar only reads the fixed array, so lookups never touch Resources.
 */
package nextapp.fx.ui.res;

import android.content.res.Resources;

import app.res.ColorIds;

class GlyphResolver {
    /**
     * The order matters: the array index is the color that a computed slot gets, so reordering
     * entries changes which characters share a color.
     */
    private final int[] palette;

    GlyphResolver(Resources res) {
        palette = new int[]{
                res.getColor(ColorIds.letterAB),
                res.getColor(ColorIds.letterCD),
                res.getColor(ColorIds.letterEF),
                res.getColor(ColorIds.letterGH),
                res.getColor(ColorIds.letterIJ),
                res.getColor(ColorIds.letterKL),
                res.getColor(ColorIds.letterMN),
                res.getColor(ColorIds.letterOP),
                res.getColor(ColorIds.letterQR),
                res.getColor(ColorIds.letterST),
                res.getColor(ColorIds.letterUV),
                res.getColor(ColorIds.letterWX),
                res.getColor(ColorIds.letterYZ)
        };
    }

    // Letters and digits are spread evenly over the palette; anything else gets the first color.
    public int colorForChar(char c) {
        int result;
        if (c >= 'A' && c <= 'Z') {
            // The factor is 13/26 = 0.5, so each pair of uppercase letters shares one slot. For
            // example 'C' gives 2*0.5=1, which is palette[1], and 'Z' gives 25*0.5=12.5, which
            // truncates to 12. Lowercase letters fail this range test and get palette[0].
            result = palette[(int) ((c - 'A') * ((float) palette.length / 26f)) % palette.length];
        } else if (c >= '0' && c <= '9') {
            // The factor is 13/10 = 1.3, so digits skip some slots. For example '5' gives 6.5,
            // which truncates to 6, and '9' gives 11.7, which becomes 11.
            result = palette[(int) ((c - '0') * ((float) palette.length / 10f)) % palette.length];
        } else {
            result = palette[0];
        }
        return result;
    }
}
