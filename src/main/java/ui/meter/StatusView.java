/*
 * Shows a small label above a large numeric value, both centred, with the value's colour taken
 * from a State. setState and setBackgroundLight both recolour the value: its dark colour on light
 * backgrounds, its light colour otherwise. A new view starts in CALCULATING on a dark background.
 */
package ui.meter;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.util.ViewUtil;
import app.ui.util.Fonts;

public class StatusView
extends LinearLayout {
    private final TextView labelView;
    private final TextView valueView;

    private State state;
    private boolean backgroundLight;

    public StatusView(Context context) {
        super(context);

        // Must be set before setState and setBackgroundLight run below, because both read the
        // current state.
        this.state = State.CALCULATING;

        setOrientation(VERTICAL);

        labelView = new TextView(context);
        
        LayoutParams labelParams = ViewUtil.linearLayoutParams(false, false);
        labelParams.gravity = Gravity.CENTER_HORIZONTAL;
        labelView.setLayoutParams(labelParams);
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        addView(labelView);
        
        valueView= new TextView(context);

        LayoutParams valueParams = ViewUtil.linearLayoutParams(false, false);
        valueParams.gravity = Gravity.CENTER_HORIZONTAL;
        valueView.setLayoutParams(valueParams);
        // The value uses the numeric font at 22sp, larger than the 12sp label.
        valueView.setTypeface(Fonts.numeric);
        valueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        addView(valueView);

        setState(state);
        
        setBackgroundLight(false);
    }

    public void setBackgroundLight(boolean backgroundLight) {
        this.backgroundLight = backgroundLight;
        labelView.setTextColor(backgroundLight ? Color.BLACK : Color.WHITE);

        // Reapplies the current state so the value colour matches the new background.
        setState(state);
    }

    public void setLabelText(int resId) {
        labelView.setText(resId);
    }

    public void setLabelText(CharSequence labelText) {
        labelView.setText(labelText);
    }
    
    public void setState(State state) {
        this.state = state;

        // Light backgrounds take darkColor and dark backgrounds take lightColor.
        valueView.setTextColor(backgroundLight ? state.darkColor : state.lightColor);
    }
    
    public void setValueText(int resId) {
        valueView.setText(resId);
    }

    public void setValueText(CharSequence valueText) {
        valueView.setText(valueText);
    }

    /**
     * Each state carries two colours: lightColor for dark backgrounds and darkColor for light
     * ones.
     */
    public enum State {
        CALCULATING(0xffffaf5f, 0xff5f3f1f),
        ERROR(0xffff3f5f, 0xff5f1f2f),
        COMPLETE(0xff3fff5f, 0xff1f5f2f);
        
        private final int lightColor;
        private final int darkColor;

        State(int lightColor, int darkColor) {
            this.lightColor = lightColor;
            this.darkColor = darkColor;
        }
    }
}
