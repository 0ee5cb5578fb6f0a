/*
 * A vertical layout that shows a byte array as monospaced hex text, colored for the current light
 * or dark theme. When isEntry is set, it adds a label underneath.
 */
package app.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.res.ColorIds;
import app.res.Strings;
import app.text.HexUtil;
import app.ui.layout.ThemeBuilder;

public class HexDumpView extends LinearLayout {

	public HexDumpView(Context context, byte[] data, boolean isEntry) {
		super(context);
		
		Resources res = context.getResources();
		
		ThemeBuilder tb = ThemeBuilder.from(context);
		
		int pad = tb.baseSize;
		
		// Vertical padding is half the horizontal padding: with baseSize 16, that is 16 at left
		// and right and 8 at top and bottom.
		setPadding(pad, pad / 2, pad, pad / 2);
		setOrientation(LinearLayout.VERTICAL);
		
		// There are four possible colors: accent or plain text, each in a light and a dark
		// variant.
		int color = res.getColor(tb.light ?
				(isEntry ? ColorIds.hexLightAccent : ColorIds.hexLightText) :
				(isEntry ? ColorIds.hexDarkAccent : ColorIds.hexDarkText));
				
		TextView tv = new TextView(context);
		tv.setTextColor(color);
		tv.setTextSize(20);
		tv.setTypeface(Typeface.MONOSPACE);
		CharSequence text = HexUtil.toHex(data, ' ');
		tv.setText(text);
		addView(tv);

		if (isEntry) {
			tv = new TextView(context);
			tv.setText(Strings.HEX_LABEL);
			addView(tv);
		}
	}

}
