/*
 * Shows the source's recent rate as large text over a bar chart of its rate buckets, optionally on
 * a filled circle. setSource connects a RateTracker to the chart. refresh then updates the label
 * text and redraws the chart, and it must be called before the label shows anything.
 */
package nextapp.fx.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.drawable.ColorUtil;
import app.ui.layout.ThemeBuilder;
import ui.meter.BarChartView;
import app.net.RateTracker;
import app.res.ColorIds;
import app.text.TextFormat;
import app.ui.util.Fonts;
import app.ui.util.ViewUtil;

public class StorageMeterView extends FrameLayout {

	private final TextView label;
	private final BarChartView graph;
	private final Paint backgroundPaint;
	private final int fillColor;

	private final int lowColor;
	private final int highColor;

	private RateTracker source;
	private int containerDiameter;

	public StorageMeterView(Context context) {
		super(context);

		ThemeBuilder theme = ThemeBuilder.from(context);

		Resources resources = getResources();

		backgroundPaint = new Paint();
		backgroundPaint.setAntiAlias(true);
		fillColor = resources.getColor(ColorIds.METER_FILL);
		lowColor = resources.getColor(ColorIds.METER_LOW);
		highColor = resources.getColor(ColorIds.METER_HIGH);

		graph = new BarChartView(context);
		graph.setGuideColor(0x00000000);
		FrameLayout.LayoutParams gl = ViewUtil.frameLayoutParams(true, true);
		gl.leftMargin = gl.rightMargin = theme.spacing * 4;
		graph.setLayoutParams(gl);
		addView(graph);

		label = new TextView(context);

		label.setTypeface(Fonts.bold);
		label.setTextSize(25f);
		label.setTextColor(resources.getColor(ColorIds.METER_TEXT));

		FrameLayout.LayoutParams labelLayoutParams = ViewUtil.frameLayoutParams(true, true);
		labelLayoutParams.leftMargin = labelLayoutParams.rightMargin = theme.spacing * 4;

		label.setLayoutParams(labelLayoutParams);
		addView(label);
	}

	public void refresh() {
		if (source != null) {
			label.setText(TextFormat.formatRate(getContext(), source.getRecentRate(), false));
		}
		graph.invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		if (containerDiameter > 0) {
			int width = getWidth();
			int height = getHeight();
			backgroundPaint.setColor(fillColor);
			// Drawn before the children so it sits behind them. The radius is 2 px smaller than
			// the container's, and nothing is drawn while the diameter is 0.
			canvas.drawCircle((float)width / 2, (float) height / 2, (float) containerDiameter / 2 - 2, backgroundPaint);
		}
		super.dispatchDraw(canvas);
	}

	public void setContainerDiameter(int containerDiameter) {
		this.containerDiameter = containerDiameter;
	}

	public void setSource(RateTracker source) {
		this.source = source;
		// Floor for the chart maximum: interval × 1 MiB / 1000, for example 1048576 for an
		// interval of 1000.
		final long floorMax = source.getInterval() * 1048576L / 1000L;
		final long[] buckets = source.getBuckets();
		// Only the most recent 90% of buckets are charted, for example 54 of 60.
		final int size = buckets.length * 9 / 10;
		// The buckets array is captured once and read on every chart call; source must not be
		// null.
		graph.setData(new BarChartView.ChartData() {
			@Override
			public float getMinimum() {
				return 0;
			}

			@Override
			public float getThreshold() {
				return 0;
			}

			@Override
			public int colorAt(int index, float value, float percent) {
				return ColorUtil.interpolate(lowColor, highColor, percent, false);
			}

			@Override
			public float getMaximum() {
				long max = 0;
				for (long i : buckets) {
					if (i > max) max = i;
				}
				// Scans all buckets, not just the charted ones, and leaves 25% headroom above the
				// largest value.
				return Math.max(floorMax, (float) max * 1.25f);
			}

			@Override
			public float valueAt(int index) {
				// Index 0 is the oldest charted bucket. With 60 buckets, size 54 and currentIndex
				// 10, index 0 maps to (10 - 54 + 60) % 60 = 16. Negative values draw as 0.
				int idx = (source.currentIndex() - size + index);
				return Math.max(0, buckets[(idx + buckets.length) % buckets.length]);
			}

			@Override
			public int size() {
				return size;
			}
		});
	}
}
