/*
 * Restores a preset vertical scroll offset once its content has a size. setInitialScrollPosition
 * arms it. Each later onMeasure that finds a new measured size within 250ms of the first measure
 * after arming posts a scroll to that offset and cancels any earlier post. Size changes after that
 * window cause no scroll.
 */
package app.card;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class DelayedScrollView extends ScrollView {
  private long lastMeasureTime;
  private final Runnable scrollRunnable;
  private int initialScrollPosition;
  private int lastWidth;
  private int lastHeight;

  public DelayedScrollView(Context context) {
    this(context, null);
  }

  public DelayedScrollView(Context context, AttributeSet attrs) {
    super(context, attrs);
    // A single instance, so removeCallbacks can cancel an earlier post of it.
    scrollRunnable = () -> scrollToInitialPosition();
    // -1 means no restore, and the -1 sizes never match a real measurement.
    initialScrollPosition = -1;
    lastWidth = -1;
    lastHeight = -1;
    setFocusable(false);
    setVerticalScrollBarEnabled(false);
  }

  private void scrollToInitialPosition() {
    // Zero or negative positions are not scrolled to.
    if (initialScrollPosition > 0) {
      scrollTo(0, initialScrollPosition);
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    // Does nothing when no positive position is set or there is no content to scroll.
    if (initialScrollPosition <= 0) {
      return;
    } else if (getChildCount() <= 0) {
      return;
    }

    // Reacts only when the measured size differs from the last one recorded.
    if (getMeasuredWidth() != lastWidth || getMeasuredHeight() != lastHeight) {
      // Only attempt auto scroll within a short time of the first measure
      lastWidth = getMeasuredWidth();
      lastHeight = getMeasuredHeight();
      long now = SystemClock.elapsedRealtime();
      // The Long.MIN_VALUE sentinel set by setInitialScrollPosition marks the first measure, which
      // starts the 250ms window.
      if (lastMeasureTime == Long.MIN_VALUE) {
        lastMeasureTime = now;
      } else if (now - lastMeasureTime > 250) {
        return;
      }

      // Perform automatic scroll
      removeCallbacks(scrollRunnable);
      // Posted so the scroll runs after the current layout pass has finished.
      post(scrollRunnable);
    }
  }

  /**
   * lastWidth and lastHeight are kept, so a measure at the same size seen before arming does not
   * trigger a scroll.
   */
  public void setInitialScrollPosition(int position) {
    this.lastMeasureTime = Long.MIN_VALUE;
    this.initialScrollPosition = position;
  }
}
