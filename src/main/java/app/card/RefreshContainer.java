/*
 * Wraps one FrameLayout as the only direct child of a SwipeRefreshLayout. setView swaps the
 * content inside it, and canChildScrollUp asks that content whether it can still scroll up, so a
 * pull only refreshes once the content is at its top.
 */
package app.card;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class RefreshContainer extends SwipeRefreshLayout {
  public final FrameLayout contentFrame;

  public RefreshContainer(Context context) {
    this(context, null);
  }

  public RefreshContainer(Context context, AttributeSet attrs) {
    super(context, attrs);
    contentFrame = new FrameLayout(context);
    addView(contentFrame);
  }

  @Override
  public boolean canChildScrollUp() {
    // An empty frame counts as unable to scroll, so a pull always starts a refresh.
    return contentFrame.getChildCount() == 0 ? false : contentFrame
        .getChildAt(0).canScrollVertically(-1);
  }

  public void setView(View view) {
    // Clears the old content first, so the frame holds only the view passed last.
    contentFrame.removeAllViews();
    contentFrame.addView(view);
  }
}
