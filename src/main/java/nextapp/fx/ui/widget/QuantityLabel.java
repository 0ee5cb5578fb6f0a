/*
 * Stacks a large bold title over a centred plural-form subtitle, pulling the subtitle up by 10sp
 * so it sits close under the title.
 */
package nextapp.fx.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.util.Fonts;
import app.ui.util.ViewUtil;

public class QuantityLabel extends LinearLayout {

	private final TextView title;
	private final TextView subtitle;

	@SuppressWarnings("unused")
	public QuantityLabel(Context context) {
		this(context, null);
	}

	@SuppressWarnings("WeakerAccess")
	public QuantityLabel(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		setOrientation(LinearLayout.VERTICAL);

		// 10sp in pixels, used below as a negative top margin so the subtitle overlaps the title's
		// bottom spacing.
		int descenderSpacing = ViewUtil.spToPx(context, 10);

		title = new TextView(context);
		title.setTextSize(30f);
		title.setTypeface(Fonts.bold, Typeface.NORMAL);
		LayoutParams tl = ViewUtil.linearLayoutParams(false, false);
		tl.gravity = Gravity.CENTER_HORIZONTAL;
		title.setLayoutParams(tl);
		addView(title);

		subtitle = new TextView(context);
		subtitle.setTypeface(Fonts.regular, Typeface.NORMAL);
		LayoutParams sl = ViewUtil.linearLayoutParamsTopMargin(false, -descenderSpacing);
		sl.gravity = Gravity.CENTER_HORIZONTAL;
		subtitle.setLayoutParams(sl);
		addView(subtitle);
	}

	public void setTitleAndCount(String title, int count, int titleTypeId) {
		this.title.setText(title);

		Resources res = getResources();
		// titleTypeId is a plurals resource. The count only picks the plural form: no format
		// arguments are passed, so the count is not inserted into the text.
		subtitle.setText(res.getQuantityString(titleTypeId, count));
	}

	public void setTextColor(int color) {
		title.setTextColor(color);
		subtitle.setTextColor(color);
	}
}
