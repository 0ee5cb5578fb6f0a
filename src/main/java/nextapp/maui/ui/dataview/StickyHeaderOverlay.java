/*
 * A RecyclerView decoration that, after the list's children are drawn, paints the header of the
 * section holding the first visible item over the top of the list. It also turns taps on that
 * painted band into header clicks. onDrawOver resolves the header through the callbacks, caching
 * the last accepted header position so isStickyHeader is not asked again. It then measures the
 * header view and, unless sticky mode is on, offsets it upward when the next header reaches it.
 * Finally it paints a background band, the header and a divider. headerBottom is shared with
 * onHeaderTouch, with -1 meaning no band was drawn this frame.
 */
package nextapp.maui.ui.dataview;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.util.ViewUtil;

/**
 * Draws a sticky header at the top of a list.
 */
abstract class StickyHeaderOverlay
	extends RecyclerView.ItemDecoration {

	/**
	 * Data and callbacks supporting the StickyHeaderOverlay functionality.
	 */
	interface StickyHeaderCallbacks {
		int getHeaderBackgroundColor();
		int getHeaderHorizontalOffset();
		int getHeaderPosition(int itemPosition);
		View getHeaderView();
		boolean isStickyHeader(View headerView, int itemPosition);
		int getLeadingCount();
		void onHeaderClick(int headerPosition);
	}

	private final StickyHeaderCallbacks callback;
	private final Rect headerPadding = new Rect();

	/**
	 * Header position accepted on an earlier frame; a match skips the isStickyHeader call. It is
	 * NO_POSITION after a rejection.
	 */
	private int lastHeaderPosition = -1;
	/**
	 * Bottom of the band drawn this frame, or -1; onHeaderTouch accepts only touches at or above
	 * it.
	 */
	private int headerBottom = -1;
	private final int leadingCount;
	private int measuredHeight;

	private final Paint headerPaint = new Paint();

	private final View headerView;

	StickyHeaderOverlay(StickyHeaderCallbacks callback) {
		this.callback = callback;
		leadingCount = callback.getLeadingCount();
		headerView = callback.getHeaderView();
		if (headerView != null) {
			headerView.setLayoutParams(ViewUtil.linearLayoutParams(true, true));
		}
	}

	/**
	 * Finds the child that spans y = headerHeight, with its edges widened by the padding. If that
	 * child is itself a header (its header position equals its own position), the method returns
	 * how far that child's top reaches into the header; otherwise it returns 0. Example: with a
	 * 48px header, no padding and the next header's top at 30, the result is 18.
	 */
	private int findHeaderOffset(RecyclerView parent, int headerHeight) {
		int childCount = parent.getChildCount();
		for (int x = 0; x < childCount; x++) {
			final View view = parent.getChildAt(x);
			final int top = view.getTop() - headerPadding.top;
			final int bottom = view.getBottom() + headerPadding.bottom;
			if (top <= headerHeight && bottom >= headerHeight) {
				final int position = parent.getChildAdapterPosition(view);
				if (position == RecyclerView.NO_POSITION) {
					return 0; // Invalid state
				}
				int headerPosition = callback.getHeaderPosition(position);
				if (headerPosition == position) {
					return headerHeight - top; // Offset to apply
				}
				return 0;
			}
		}
		return 0; // Not overlapping anything
	}

	/**
	 * Measures the header at the parent's width minus the horizontal offset on each side, with
	 * unbounded height less the parent's vertical padding. It then lays the header out at the
	 * origin so draw can render it, and keeps the height for getHeaderHeight.
	 */
	private void measureHeader(ViewGroup parent, View headerView) {
		ViewGroup.LayoutParams layoutParams = headerView.getLayoutParams();

		int widthSpec = View.MeasureSpec.makeMeasureSpec(
				parent.getWidth() - (2 * callback.getHeaderHorizontalOffset()),
				View.MeasureSpec.EXACTLY);
		int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(),
				View.MeasureSpec.UNSPECIFIED);

		int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec,
				0, layoutParams == null ? ViewGroup.LayoutParams.MATCH_PARENT : layoutParams.width);
		int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec,
				parent.getPaddingTop() + parent.getPaddingBottom(),
				layoutParams == null ? ViewGroup.LayoutParams.WRAP_CONTENT : layoutParams.height);

		headerView.measure(childWidthSpec, childHeightSpec);
		measuredHeight = headerView.getMeasuredHeight();
		headerView.layout(0, 0, headerView.getMeasuredWidth(), measuredHeight);
	}

	@Override
	public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
		super.onDrawOver(canvas, parent, state);

		if (headerView == null) {
			return;
		}

		// No band is drawn until this frame draws one, so a stale band never takes touches.
		headerBottom = -1;

		final View firstView = parent.getChildAt(0);
		if (firstView == null) {
			return;
		}

		int firstPosition = parent.getChildAdapterPosition(firstView);
		if (firstPosition == RecyclerView.NO_POSITION) {
			return;
		}

		int headerPosition = callback.getHeaderPosition(firstPosition);
		boolean shouldDraw = false;
		if (headerPosition != RecyclerView.NO_POSITION) {
			if (lastHeaderPosition == headerPosition) {
				shouldDraw = true;
			} else {
				// Determines if can be considered valid.
				shouldDraw = callback.isStickyHeader(headerView, firstPosition);
				lastHeaderPosition = shouldDraw ? headerPosition : RecyclerView.NO_POSITION;
			}
		}

		if (!shouldDraw) {
			return;
		}

		measureHeader(parent, headerView);

		// In sticky mode the header never moves; otherwise the next header pushes it up by the
		// overlap.
		int headerOffset = isStickyEnabled() ? 0 : findHeaderOffset(parent, headerView.getHeight());
		// Within the leading items, a header that is being pushed is not drawn at all.
		if (firstPosition <= leadingCount && headerOffset != 0) {
			headerBottom = -1;
			return;
		}

		headerPaint.setColor(callback.getHeaderBackgroundColor());

		// Band height includes the padding and shrinks by the push offset; a 48px header with no
		// padding and offset 18 gives a band ending at y = 30.
		headerBottom = headerView.getHeight() + headerPadding.top + headerPadding.bottom - headerOffset;
		canvas.drawRect(0, 0, parent.getWidth(), headerBottom, headerPaint);

		canvas.save();
		// Shifted right by the horizontal offset and up by the push offset.
		canvas.translate(callback.getHeaderHorizontalOffset(), -headerOffset);
		headerView.draw(canvas);
		canvas.restore();

		headerPaint.setColor(0x7F000000);
		headerPaint.setStrokeWidth(1);
		// One-pixel divider along the band's last row.
		canvas.drawLine(0, headerBottom - 1, parent.getWidth(), headerBottom - 1, headerPaint);
	}

	/**
	 * Height from the latest measure; it stays 0 until a header has been drawn.
	 */
	int getHeaderHeight() {
		return measuredHeight;
	}

	abstract boolean isStickyEnabled();

	boolean onHeaderTouch(MotionEvent event) {
		if (headerBottom < 0) {
			return false;
		}
		if (event.getY() > headerBottom) {
			return false;
		}
		// The remembered header position is mapped through the callback once more before the click
		// is reported.
		int headerPosition = callback.getHeaderPosition(lastHeaderPosition);
		callback.onHeaderClick(headerPosition);
		return true;
	}

	void setHeaderPadding(int left, int top, int right, int bottom) {
		headerPadding.set(left, top, right, bottom);
	}
}
