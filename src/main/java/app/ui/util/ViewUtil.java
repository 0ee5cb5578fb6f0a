package app.ui.util;

import android.content.Context;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TableRow;

import app.core3.IntPair;

public class ViewUtil {    
  
  /**
   * Assumes any non-null parent is a ViewGroup; a parent of another type fails the cast.
   */
  public static void removeFromParent(View view) {
    ViewParent viewParent = view.getParent();
    if (viewParent == null) return;
    ViewGroup parent = (ViewGroup) viewParent;
    parent.removeView(view);
  }
  
  /**
   * The result is truncated toward zero, not rounded, so 1.5 dp at density 1.0 gives 1 px.
   */
  public static int dpToPx(Context parentContext, float dipValue) {
    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, parentContext.getResources().getDisplayMetrics());
  }
  
  public static int dpToPxInt(Context parentContext, int dipValue) {
    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float)dipValue, parentContext.getResources().getDisplayMetrics());
  }

  /**
   * Creates FrameLayout.LayoutParams.  Parameters determine if layout will be MATCH_PARENT or WRAP_CONTENT
   * on a per-dimension basis.
   * 
   * @param horizontalMatch Use MATCH_PARENT for horizontal dimension, if false use WRAP_CONTENT.
   * @param verticalMatch Use MATCH_PARENT for vertical dimension, if false use WRAP_CONTENT.
   */
  public static FrameLayout.LayoutParams frameLayoutParams(boolean horizontalMatch, boolean verticalMatch) {
    return new FrameLayout.LayoutParams(horizontalMatch ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT,
        verticalMatch ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT);
  }
  
  /**
   * Calculates the angle between two points, in degrees.
   */
  public static float angleBetween(float originX, float originY, float pointX, float pointY) {
     // The angle is measured from the point toward the origin, in the range -180 to 180; an origin
     // directly right of the point gives 0.
     return (float) Math.toDegrees(Math.atan2(originY - pointY, originX - pointX));
  }
  
  public static float distanceBetween(float x1, float y1, float x2, float y2) {
    float dx = x1 - x2;
    float dy = y1 - y2;
    return (float) Math.sqrt(dx * dx + dy * dy);
  }
  
  /**
   * Always at least one column. For example, 1000 px across with 120 sp at scale 2.0 (240 px)
   * gives 4 columns.
   */
  public static int columnCount(Context parentContext, int controlSize, int minColumnWidthSp) {
    return Math.max(1, controlSize / ViewUtil.spToPx(parentContext, minColumnWidthSp));
  }
 
  public static Rect getScreenBounds(View view) {
    int[] location = new int[2];
    view.getLocationOnScreen(location);
    return new Rect(location[0], location[1],
        location[0] + view.getWidth(), location[1] + view.getHeight());
  }
  
  public static IntPair getScreenLocation(View view) {
    int[] location = new int[2];
    view.getLocationOnScreen(location);
    return new IntPair(location[0], location[1]);
  }
  
  /**
   * Find the offset of one View descending from another within the view hierarchy.  Views may be separated by intermediate ViewGroup ancestors, or the child View and
   * parent View may be the same view.
   * 
   * @param parent The View to use as the basis for the offset calculation, a View that is or is an ancestor of child.
   * @param child The View to use for the offset calculation, a View that is or is descended from parent.
   * @return An IntPair indicating the X,Y offsets of child within parent, or null if there is no hierarchy linkage between parent and child.
   */
  public static IntPair getOffsetWithin(View parent, View child) {
    int offsetX = 0;
    int offsetY = 0;
    // Sums the left and top of each view up to the parent. Returns null when the chain ends or
    // reaches a non-View parent first, and gives (0,0) when child is parent.
    while (child != parent) {
      if (child == null) {
        return null;
      }
      // getLeft and getTop are relative to the direct parent and ignore scrolling, so the sum is a
      // layout offset, not an on-screen offset.
      offsetX += child.getLeft();
      offsetY += child.getTop();
      ViewParent nextView = child.getParent();
      if (nextView instanceof View) {
        child = (View) nextView;
      } else {
        return null;
      }
    }
    return new IntPair(offsetX, offsetY);
  }
  
  public static IntPair getWindowLocation(View view) {
    int[] location = new int[2];
    view.getLocationInWindow(location);
    return new IntPair(location[0], location[1]);
  }
  
  public static LinearLayout.LayoutParams linearLayoutParams(boolean horizontalMatch, boolean verticalMatch) {
    return new LinearLayout.LayoutParams(horizontalMatch ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT,
        verticalMatch ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT);
  }
  
  public static LinearLayout.LayoutParams linearLayoutParamsWeighted(boolean horizontalMatch, boolean verticalMatch, int weight) {
    return new LinearLayout.LayoutParams(horizontalMatch ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT,
        verticalMatch ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT, weight);
  }
  
  public static LinearLayout.LayoutParams linearLayoutParamsMargins(boolean horizontalMatch, int left, int top, int right, int bottom) {
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(horizontalMatch ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.leftMargin = left;
    lp.rightMargin = right;
    lp.topMargin = top;
    lp.bottomMargin = bottom;
    return lp;
  }
  
  public static LinearLayout.LayoutParams linearLayoutParamsTopMargin(boolean horizontalMatch, int top) {
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(horizontalMatch ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.topMargin = top;
    return lp;
  }
 
  /**
   * Moves a view to a new parent.  This method will remove the view from its current parent.
   * 
   * @param newParent The new parent
   * @param view      The view to be moved to newParent. 
   */
  public static void moveViewTo(ViewGroup newParent, View view) {
    // Removes the view from any old parent first, since addView does not accept a view that
    // already has a parent.
    ViewParent viewParent = view.getParent();
    if (viewParent != null) {
      ViewGroup parent = (ViewGroup) viewParent;
      parent.removeView(view);
    }
    newParent.addView(view);
  }

  public static int spToPx(Context parentContext, int spValue) {
    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, spValue, parentContext.getResources().getDisplayMetrics());
  }
  
  /**
   * Note the argument order: verticalMatch sets the width and horizontalMatch sets the height.
   */
  public static TableRow.LayoutParams tableRowLayoutParams(boolean verticalMatch, boolean horizontalMatch) {
    return new TableRow.LayoutParams(verticalMatch ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT,
        horizontalMatch ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT);
  }
  
  public static TableRow.LayoutParams tableRowLayoutParamsWeighted(boolean verticalMatch, boolean horizontalMatch, int weight) {
    return new TableRow.LayoutParams(verticalMatch ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT,
        horizontalMatch ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT, weight);
  }
}
