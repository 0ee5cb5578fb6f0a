/*
 * Shows a bandwidth figure as a square-root scaled meter value plus text in Kbps or Mbps; a
 * repeated identical value is ignored.
 */
package ui.meter;

import android.content.Context;

import app.text.TextFormat;

public class BandwidthMeter extends MeterBase {
    private int lastBandwidth = -1;

    public BandwidthMeter(Context context, boolean autoAnimate) {
        super(context, autoAnimate);
        setMaxValue(14480f);
    }

    public void setBandwidth(int bandwidth) {
        if (bandwidth == lastBandwidth) {
            return;
        }
        lastBandwidth = bandwidth;

        int scaled = (int) (10 * Math.sqrt(bandwidth));

        CharSequence valueString;
        String units;
        // Input is multiplied by 8 and divided by 1024: 65536 gives 512.0 Kbps and a scaled value
        // of 2560; from 131072 upward the text is in Mbps.
        if (bandwidth < 128 * 1024) {
            float kbps = (float) bandwidth * 8 / 1024;
            valueString = TextFormat.formatOneDecimal(kbps);
            units = " Kbps";
        } else {
            float mbps = (float) bandwidth * 8 / 1024 / 1024;
            valueString = TextFormat.formatOneDecimal(mbps);
            units = " Mbps";
        }

        setValueWithText(scaled, valueString, units);
    }
}
