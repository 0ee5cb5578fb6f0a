package app.ui.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.ScrollView;

import app.core3.IntPair;

/**
 * Scrolls the enclosing ScrollView of a focused EditText so that the field stays visible
 * within the area not covered by the given screen insets.
 */
public class FocusScrollUtil {
  /**
   * Acts only when the focused view is an EditText; other focused views are left alone.
   */
  public static void scrollForFocus(Activity activity, Rect screenInsets) {
    View focusedView = activity.getCurrentFocus();
    if (focusedView instanceof EditText) {
      scrollToView(focusedView, screenInsets);
    }
  }
  
  private static void scrollToView(View focusedView, Rect screenInsets) {
    ScrollView scrollView = findScrollParent(focusedView);
    if (scrollView == null) return;
    
    IntPair offset = ViewUtil.getOffsetWithin(scrollView, focusedView);
    if (offset == null) return;
        
    Rect scrollViewRect = ViewUtil.getScreenBounds(scrollView);
    int activityHeight = scrollView.getRootView().getHeight(); 
    // Cuts the scroll view's screen rectangle down to the part not covered by the top and bottom
    // insets.
    scrollViewRect.top = Math.max(screenInsets.top, scrollViewRect.top);
    scrollViewRect.bottom = Math.min(activityHeight - screenInsets.bottom, scrollViewRect.bottom);
    
    // Scrolls just far enough that the field's bottom edge reaches the bottom of the visible part;
    // when the field already fits, the position is clamped to 0.
    int verticalPosition = offset.second + focusedView.getHeight() - scrollViewRect.height();
    verticalPosition = Math.max(0, verticalPosition);
    
    int scrollY = verticalPosition;
    // Posted to the scroll view, so the scroll happens after the current layout pass.
    scrollView.post(() -> scrollVertically(scrollView, scrollY));
  }
  
  /**
   * Returns the nearest ScrollView ancestor, or null when the parents run out.
   */
  private static ScrollView findScrollParent(View view) {
    View parent = view;
    while (true) {
      parent = getParentView(parent);
      if (parent == null) return null;
      if (parent instanceof ScrollView) {
        return (ScrollView) parent;
      }
    }
  }
  
  private static View getParentView(View view) {
    ViewParent parent = view.getParent();
    return parent instanceof View ? (View) parent : null;
  }
  
  private static void scrollVertically(ScrollView scrollView, int y) {
    scrollView.scrollTo(0, Math.max(0, y));
  }
}
