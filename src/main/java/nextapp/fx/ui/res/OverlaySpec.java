/*
 * Mutable description of a text overlay. The text and the three shadow values are fixed at
 * construction, and the styling fields are set through setters before TextStyleFactory reads the
 * whole spec.
 */
package nextapp.fx.ui.res;

import android.graphics.Typeface;

class OverlaySpec {
    public final String text;
    public final int textResId;
    public final float shadowRadius, shadowDx, shadowDy;

    int textColor;
    int padding;
    /**
     * This 6 is the value TextStyleFactory passes on when no setter changes it.
     */
    float letterSpacing = 6;
    /**
     * If both case flags are set, TextStyleFactory applies upper case only.
     */
    boolean lowerCase = false, upperCase = false, bold = false;
    Typeface typeface = null;

    OverlaySpec(String text, float radius, float dx, float dy) {
        this.text = text;
        // This constructor always leaves the resource id at 0, so the literal text is what gets
        // used.
        this.textResId = 0;
        this.shadowRadius = radius;
        this.shadowDx = dx;
        this.shadowDy = dy;
    }

    public void setPadding(int padding) {
        this.padding = padding;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    public void setLowerCase(boolean lowercase) {
        this.lowerCase = lowercase;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public void setLetterSpacing(float letterSpacing) {
        this.letterSpacing = letterSpacing;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    public void setUpperCase(boolean uppercase) {
        this.upperCase = uppercase;
    }
}
