/*
 * Shows a storage usage summary as one horizontal row: the used amount on the left, a pie meter in
 * the middle and the free amount on the right. The constructor builds the three children once and
 * keeps references to them, and setUsage is then called whenever new figures arrive to update the
 * meter slices and both labels together.
 */
package nextapp.fx.ui.dircontent;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.drawable.ColorUtil;
import app.text.TextFormat;
import app.ui.layout.ThemeBuilder;
import app.ui.util.Fonts;
import app.ui.util.ViewUtil;

import app.res.ColorIds;
import app.res.Strings;

import nextapp.maui.ui.meter.PieMeter;

class UsageMeterView extends LinearLayout {

    private final TextView freeLabel;
    private final PieMeter meter;
    private final Resources resources;
    private final TextView usedLabel;

    @SuppressLint("RtlHardcoded")
    UsageMeterView(Context context) {
        super(context);

        ThemeBuilder tb = ThemeBuilder.from(context);
        resources = getResources();

        // The border drawable's corner size is a quarter of the theme's base size.
        setBackground(tb.createBorderedDrawable(ThemeBuilder.Surface.CONTENT, tb.baseSize / 4));

        usedLabel = tb.createDefaultTextView(ThemeBuilder.TextStyle.CONTENT_TEXT_LIGHT, null);
        usedLabel.setTypeface(Fonts.regular);
        usedLabel.setTextSize(14);
        usedLabel.setGravity(Gravity.RIGHT);
        usedLabel.setMaxLines(1);
        usedLabel.setEllipsize(TextUtils.TruncateAt.END);
        // Both text labels get weight 1, so they split the width left over after the fixed-size
        // meter equally.
        LinearLayout.LayoutParams params = ViewUtil.linearLayoutParamsWeighted(true, false, 1);
        params.gravity = Gravity.CENTER_VERTICAL;
        usedLabel.setLayoutParams(params);
        addView(usedLabel);

        meter = new PieMeter(context);

        // The meter is three and a half base units wide, in integer arithmetic, so for example
        // baseSize 10 gives 35.
        int meterSize = tb.baseSize * 7 / 2;
        meter.setSize(meterSize);
        // The color order matches the value order passed in setUsage: the first slice (free space)
        // uses the trim base color and the second slice uses the used-space color.
        meter.setColors(new int[]{tb.trimBaseColor(), resources.getColor(ColorIds.usageMeterUsed)});
        meter.setMarginAngle(3);
        params = ViewUtil.linearLayoutParams(false ,false);
        params.gravity = Gravity.CENTER_VERTICAL;
        meter.setLayoutParams(params);
        addView(meter);

        freeLabel = tb.createDefaultTextView(ThemeBuilder.TextStyle.CONTENT_TEXT_LIGHT, null);
        // The free amount is accented only on light content surfaces; on dark ones it falls back
        // to the base trim color.
        freeLabel.setTextColor(tb.isLightSurface(ThemeBuilder.Surface.CONTENT)
                ? tb.trimAccentColor() : tb.trimBaseColor());
        freeLabel.setTypeface(Fonts.regular);
        freeLabel.setTextSize(14);
        freeLabel.setGravity(Gravity.LEFT);
        freeLabel.setMaxLines(1);
        freeLabel.setEllipsize(TextUtils.TruncateAt.END);
        params = ViewUtil.linearLayoutParamsWeighted(true, false, 1);
        params.gravity = Gravity.CENTER_VERTICAL;
        freeLabel.setLayoutParams(params);
        addView(freeLabel);
    }

    void setUsage(long used, long total) {
        PieMeter pieMeter = meter;
        long unused = total - used;

        float mod = unused;
        // The start angle is minus half the free share of the circle. For example, used 25 and
        // total 100 gives unused 75 and an angle of -135. With total 0 the float division gives
        // NaN or negative infinity instead of throwing.
        float angle = -180f * mod/total;

        pieMeter.setStartAngle(angle);
         // The values are passed as free first and then used, matching the color array order set
         // in the constructor.
         meter.setValues(new float[]{mod, used});
        String unusedString = resources.getString(Strings.usageFree, TextFormat.formatSize(unused, false));
        String usedString = resources.getString(Strings.usageUsed, TextFormat.formatSize(used, false));
        usedLabel.setText(usedString);
        freeLabel.setText(unusedString);
    }
}
