/*
 * Lets the user drag a cell of a DataGridView to reorder items. The constructor registers this
 * handler as the grid's touch drag processor. startDrag then snapshots the touched cell into a
 * floating window image, badged with a count when a multi-item selection is dragged. While
 * dragIndex is set, processTouch sends each event to onDragMove, which moves that image, clamps it
 * horizontally, shows an insertion marker window and auto-scrolls near the edges. On release it
 * reports the reorder through notifyReorder, and clearDrag tears down both windows and resets the
 * shared drag state.
 */
package nextapp.maui.ui.dataview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.Collection;
import java.util.Collections;

import app.core3.IntPair;
import app.drawable.CountBadgeDrawable;
import app.ui.util.SynchronizedOrderedSet;
import app.ui.util.ViewUtil;

public class ItemDragHandler<T> implements DataGridView.TouchDragProcessor {
	private final Context context;

	private final DataGridView<T> dataView;

	/**
	 * -1 means no drag is in progress; processTouch checks it, and startDrag sets it to the cell's
	 * list index.
	 */
	private int dragIndex = -1;
	private T draggedItem;

	private ImageView dragView;
	private int dragViewHeight;
	private int dragViewWidth;
	private DragShadowView insertionMarker;

	/**
	 * Marker thickness, 4sp converted to pixels; half of it is subtracted later so the marker
	 * straddles a cell boundary.
	 */
	private final int markerHeight;

	/**
	 * Horizontal clamp for the drag image's left edge in screen coordinates, set in startDrag so
	 * the image stays within the data view's width.
	 */
	private int maxX = -1;

	private int minX = -1;
	/**
	 * Screen position of the data view's top-left corner, captured at drag start and used to turn
	 * raw screen points into view-relative ones.
	 */
	private int originX;
	private int originY;
	/**
	 * Touch point's offset inside the dragged cell, subtracted from raw coordinates so the image
	 * keeps its grab point under the finger.
	 */
	private float touchOffsetX = -1;
	private float touchOffsetY = -1;

	public ItemDragHandler(Context context, DataGridView<T> dataView) {
		this.context = context;
		this.dataView = dataView;
		markerHeight = ViewUtil.spToPx(context, 4);
		// Registering here routes the data view's touch events to processTouch.
		dataView.setTouchEventDragProcessor(this);
	}	

	/**
	 * Resets drag state and removes both floating windows; runs at the start of each drag as well
	 * as on release and cancel, so windows from an earlier drag do not linger.
	 */
	private void clearDrag() {
		draggedItem = null;
		dragIndex = -1;

		removeInsertionMarker();

		if (dragView != null) {
			WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			if (windowManager != null) {
				windowManager.removeView(dragView);
			}
			dragView.setImageDrawable(null);
			dragView = null;
		}
	}

	/**
	 * Maps a screen point to an insertion position. It returns -1 outside the data view. Otherwise
	 * it returns the first position of the row under the point, plus one when the point lies below
	 * the vertical middle of that row's first cell. For example, with 3 columns and the point in
	 * row 2, startPosition is 6, and a point below that cell's midline yields 7.
	 */
	private int findPositionAt(int x, int y) {
		int adjX = x - originX;
		int adjY = y - originY;

		if (adjX < 0 || adjX >= dataView.getWidth() || adjY < 0 || adjY >= dataView.getHeight()) {
			return -1;
		}

		int viewRow = dataView.getRowAt(adjX, adjY);
		int startPosition = viewRow * dataView.getColumns();

		FrameLayout view = dataView.getCellAt(startPosition);
		// With no cell view at that position, the row's start position is returned without the
		// midpoint check.
		if (view == null) {
			return startPosition;
		}

		int height = view.getHeight();

		IntPair screenLocation = ViewUtil.getScreenLocation(view);
		int targetY = screenLocation.second + (height / 2);
		if (y < targetY) {
			return startPosition;
		}

		return startPosition + 1;
	}

	private void onDragMove(MotionEvent event) {
		// These give the drag image's top-left corner; the horizontal value is clamped between
		// minX and maxX while the vertical one is not.
		int positionX = (int) (event.getRawX() - touchOffsetX);
		int positionY = (int) (event.getRawY() - touchOffsetY);
		positionX = Math.max(minX, Math.min(maxX, positionX));

		// The drop target is probed at the centre of the image, not at the finger.
		int position = findPositionAt(positionX + dragViewWidth / 2, positionY + dragViewHeight / 2);
		showInsertionMarker(position);

		final int dataViewHeight = dataView.getHeight();
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			if (dragView != null) {
				WindowManager.LayoutParams params = (WindowManager.LayoutParams) dragView.getLayoutParams();
				params.x = positionX;
				params.y = positionY;

				final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
				if (windowManager != null) {
					windowManager.updateViewLayout(dragView, params);
				}

				// Scroll automatically while dragging near the top or bottom edge.
				double viewYRatio = Math.max(0f, event.getY() / dataViewHeight);
				viewYRatio = Math.min(viewYRatio, 1f);
				int decimalizedY;
				// Only the top and bottom tenths of the view scroll. The distance into that band
				// is scaled to 0..10, negative at the top, and then squared with its sign kept. A
				// touch at the very top gives -10 and a scroll amount of -100; one at the very
				// bottom gives 10 and 100.
				if (viewYRatio < 0.1) {
					decimalizedY = (int) Math.floor((0.1 - viewYRatio) * -100d);
				} else if (viewYRatio > 0.9) {
					decimalizedY = (int) Math.ceil((viewYRatio - 0.9) * 100d);
				} else {
					decimalizedY = 0;
				}
				if (decimalizedY != 0) {
					int magnitude = Math.abs(decimalizedY);
					dataView.autoScroll(decimalizedY * magnitude, 30);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			// Item and index are copied before clearDrag resets the fields; position was computed
			// from the release point above and is passed on even when it is -1.
			SynchronizedOrderedSet<T> selectionData = dataView.getSelectionData();
			T td = draggedItem;
			int di = dragIndex;
			clearDrag();

			if (td == null) {
				return;
			}

			final Collection<T> reorderItemCollection;
			// Dropping a selected item moves the whole selection as an ordered snapshot; otherwise
			// only the dragged item moves.
			if (selectionData.contains(td)) {
				reorderItemCollection = selectionData.snapshotOrdered();
			} else {
				reorderItemCollection = Collections.singleton(td);
			}
			dataView.notifyReorder(td, reorderItemCollection, di, position);
			break;
		case MotionEvent.ACTION_CANCEL:
			clearDrag();
			break;
		}
	}

	private void removeInsertionMarker() {
		if (insertionMarker == null) {
			return;
		}
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		if (windowManager != null) { 
			windowManager.removeView(insertionMarker);
		}
		insertionMarker = null;
	}

	@Override
	public boolean processTouch(MotionEvent event) {
		if (dragIndex == -1) {
			return false;
		}
		onDragMove(event);
		return true;
	}

	@SuppressLint("RtlHardcoded")
	void startDrag(TouchImageView image, float offsetX, float offsetY) {
		clearDrag();

		CellView<T> cell = dataView.findCellView(image);
		if (cell == null) {
			return;
		}

		draggedItem = cell.getValue();
		// A cell without a value stops here with dragIndex still -1, so processTouch ignores the
		// events that follow.
		if (draggedItem == null) {
			return;
		}

		int dragCount;
		SynchronizedOrderedSet<T> selectionState = dataView.getSelectionData();
		if (selectionState.contains(draggedItem)) {
			dragCount = selectionState.size();
		} else {
			dragCount = 1;
			dataView.setSelection(null);
		}

		dragIndex = cell.getListIndex();
		cell.setDrawingCacheEnabled(true);
		IntPair dataViewPosition = ViewUtil.getScreenLocation(dataView);

		minX = originX = dataViewPosition.first;
		originY = dataViewPosition.second;
		// This bound keeps the image's left edge at most one cell width short of the data view's
		// right edge.
		maxX = dataViewPosition.first + dataView.getWidth() - cell.getWidth();

		IntPair screenLocation = ViewUtil.getScreenLocation(cell);

		touchOffsetX = offsetX;
		touchOffsetY = offsetY;

		Bitmap bitmap = Bitmap.createBitmap(cell.getDrawingCache());
		if (dragCount > 1) {
			CountBadgeDrawable countBadgeDrawable = new CountBadgeDrawable(context, bitmap.getWidth(), bitmap.getHeight());
			// The badge counts the extra items, so dragging a selection of 4 shows "+3".
			countBadgeDrawable.setCount(dragCount - 1);
			countBadgeDrawable.setPattern("+{0}");
			countBadgeDrawable.setTextSizeRatio(1f);
			countBadgeDrawable.setFillColor(0xFFFF4444);
			countBadgeDrawable.setRadiusRatio(0.7f);
			countBadgeDrawable.draw(new Canvas(bitmap));
		}

		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.gravity = Gravity.TOP | Gravity.LEFT;
		params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		params.flags = 920;
		params.format = PixelFormat.TRANSLUCENT;
		params.windowAnimations = 0;

		// The floating image starts exactly over the cell it was lifted from.
		params.x = screenLocation.first;
		params.y = screenLocation.second;

		dragView = new ImageView(context);
		dragView.setImageBitmap(bitmap);

		// Size kept so onDragMove can locate the image's centre.
		dragViewWidth = bitmap.getWidth();
		dragViewHeight = bitmap.getHeight();

		final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		if (windowManager != null) {
			windowManager.addView(dragView, params);
		}
	}

	/**
	 * Places the marker along the top edge of the cell at position. Past the last cell it falls
	 * back to the previous cell's bottom edge, and with neither cell present the marker is
	 * removed. The window is created once and afterwards only moved.
	 */
	private void showInsertionMarker(int position) {
		boolean tail = false;
		FrameLayout view = dataView.getCellAt(position);
		if (view == null && position > 0) {
			view = dataView.getCellAt(position - 1);
			tail = true;
		}
		if (view == null) {
			removeInsertionMarker();
			return;
		}

		boolean create = insertionMarker == null;

		WindowManager.LayoutParams params;
		if (create) {
			insertionMarker = new DragShadowView();

			// The marker spans the whole data view width at markerHeight.
			insertionMarker.setMinimumWidth(dataView.getWidth());
			insertionMarker.setMinimumHeight(markerHeight);

			params = new WindowManager.LayoutParams();
			params.gravity = Gravity.TOP | Gravity.START;
			params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			params.flags = 920;
			params.format = PixelFormat.TRANSLUCENT;
			params.windowAnimations = 0;

		} else {
			params = (WindowManager.LayoutParams) insertionMarker.getLayoutParams();
		}

		IntPair screenLocation = ViewUtil.getScreenLocation(view);

		params.x = screenLocation.first;
		params.y = screenLocation.second - (markerHeight / 2);
		if (tail) {
			params.y += view.getHeight();
		}

		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		if (windowManager != null) {
			if (create) {
				windowManager.addView(insertionMarker, params);
			} else {
				windowManager.updateViewLayout(insertionMarker, params);
			}
		}
	}

	/**
	 * Marker line, drawn as a translucent solid colour fill.
	 */
	private class DragShadowView extends ImageView {
		public DragShadowView() {
			super(context);
			setImageDrawable(new ColorDrawable(0xDFABCDEF));
		}
	}
}
