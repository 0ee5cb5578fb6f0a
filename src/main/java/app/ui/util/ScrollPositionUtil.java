/*
 * Packs a RecyclerView's scroll state into one int and restores it: the first visible item times
 * the column count times 1000, plus a pixel offset below 1000. Only linear and grid layout
 * managers are handled; for any other, the getter returns 0 and the restore does nothing.
 */
package app.ui.util;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core3.IntPair;

public class ScrollPositionUtil {
  public static int getScrollPosition(RecyclerView view, Rect systemInsets, int horizontal, int vertical) {
    RecyclerView.LayoutManager _layoutManager = view.getLayoutManager();
    if (_layoutManager == null) {
      return 0;
    }
    
    if (!(_layoutManager instanceof LinearLayoutManager)) {
      return 0;
    }
    
    LinearLayoutManager layoutManager = (LinearLayoutManager) _layoutManager;

    int columns;
    if (_layoutManager instanceof GridLayoutManager) {
      GridLayoutManager grid = (GridLayoutManager) _layoutManager;
      columns = grid.getSpanCount();
    } else {
      columns = 1;
    }

    int row = layoutManager.findFirstVisibleItemPosition();
    View firstChild = _layoutManager.findViewByPosition(row);
    int topOffset;
    if (firstChild == null) {
      topOffset = 0;
    } else {
      IntPair viewLocation = ViewUtil.getScreenLocation(view);
      IntPair firstChildLocation = ViewUtil.getScreenLocation(firstChild);
      // How far the first item sits above the list's top edge, moved by the top inset and capped
      // at 999 so it cannot spill into the item part.
      topOffset = Math.min(999, viewLocation.second + (systemInsets == null ? 0 : systemInsets.top) - firstChildLocation.second);
    }
    topOffset += vertical + horizontal;
    // The extra horizontal and vertical amounts are added as plain pixels, then the sum is floored
    // at 0.
    topOffset = Math.max(0, topOffset);
        
    // For example, first visible item 12 in a 3-column grid with offset 40 gives 12 * 3 * 1000 +
    // 40 = 36040.
    int scrollPosition =  row * columns * 1000 + topOffset;
    return scrollPosition;
  }
  
  public static void scrollToPosition(RecyclerView view, int position) {
    RecyclerView.LayoutManager _layoutManager = view.getLayoutManager();
    if (_layoutManager == null) {
      return;
    }
    
    if (!(_layoutManager instanceof LinearLayoutManager)) {
      return;
    }
    
    LinearLayoutManager layoutManager = (LinearLayoutManager) _layoutManager;

    int columns;
    if (_layoutManager instanceof GridLayoutManager) {
      GridLayoutManager grid = (GridLayoutManager) _layoutManager;
      columns = grid.getSpanCount();
    } else {
      columns = 1;
    }

    // Decoding reverses the packing: 36040 / 3 / 1000 = 12 and 36040 % 1000 = 40.
    int row = position / columns / 1000;
    int topOffset = position % 1000;
    // Negated because the stored value is how far the item is hidden above the top, while
    // scrollToPositionWithOffset places the item's top at that offset from the list's top.
    topOffset = -topOffset;
        
    layoutManager.scrollToPositionWithOffset(row, topOffset);
  }
}
