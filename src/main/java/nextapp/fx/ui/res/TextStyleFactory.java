/*
 * Turns an OverlaySpec into a TextDrawable. It takes the text from the resource id when that is
 * non-zero and from the literal otherwise, applies the case rule, then copies the spec's fields
 * onto the drawable's setters.
 */
package nextapp.fx.ui.res;

import android.content.res.Resources;

import app.drawable.TextDrawable;

class TextStyleFactory {
    static TextDrawable buildTextSpec(Resources resources, OverlaySpec spec) {
        String text;
        if (spec.textResId == 0) {
            text = spec.text;
        } else {
            text = resources.getString(spec.textResId);
        }
        // Null text becomes empty, so the case calls and the TextDrawable never see null.
        if (text == null) text = "";
        // Upper case is checked first, so it wins when both case flags are set.
        if (spec.upperCase) {
            text = text.toUpperCase();
        } else if (spec.lowerCase) {
            text = text.toLowerCase();
        }

        TextDrawable textSpec = new TextDrawable(text);
        // Each setter gets the spec field shown here. For example, letterSpacing, which defaults
        // to 6, goes to setFontSize, and padding goes to setBackgroundColor.
        textSpec.setXOffset(spec.shadowRadius);
        textSpec.setYOffset(spec.shadowDx);
        textSpec.setHorizontalPadding(spec.shadowDy);
        textSpec.setFontSize(spec.letterSpacing);
        textSpec.setBackgroundColor(spec.padding);
        textSpec.setTextColor(spec.textColor);
        textSpec.setBold(spec.bold);
        textSpec.setTypeface(spec.typeface);

        return textSpec;
    }
}
