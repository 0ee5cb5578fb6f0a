/*
 * A TextView with a fixed 18sp size, the regular font and 10sp padding. Its color comes from a
 * TextType chosen by background lightness: the dark color on light backgrounds, the light color
 * otherwise. Both setters rerun setType so the color always matches the current type and
 * background.
 */
package app.card;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;
import app.ui.util.Fonts;
import app.ui.util.ViewUtil;

public class TypedTextView extends TextView {
  public static enum TextType {
    /**
     * Each type holds a color for light backgrounds and one for dark backgrounds.
     */
    DEFAULT(Color.BLACK, Color.WHITE), ERROR(0xff5f0000, 0xffff7f7f);

    private final int darkTextColor;
    private final int lightTextColor;

    private TextType(int darkTextColor, int lightTextColor) {
      this.darkTextColor = darkTextColor;
      this.lightTextColor = lightTextColor;
    }
  }

  private TextType textType = TextType.DEFAULT;
  private boolean backgroundLight = false;

  public TypedTextView(Context context) {
    this(context, null);
  }

  public TypedTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    int padding = ViewUtil.spToPx(context, 10);
    setTextSize(18);
    setTypeface(Fonts.regular);
    setPadding(padding, padding, padding, padding);
    // Starts as DEFAULT on a dark background, which gives white text.
    setType(textType);
  }

  public void setBackgroundLight(boolean light) {
    this.backgroundLight = light;
    setType(textType);
  }

  public void setType(TextType type) {
    this.textType = type;
    // Example: ERROR on a light background gives 0xff5f0000, and on a dark one 0xffff7f7f.
    setTextColor(backgroundLight ? type.darkTextColor : type.lightTextColor);
  }
}
