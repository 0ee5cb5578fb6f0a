/*
 * Runs one search task at a time and shows or hides the progress view around it. A new request
 * cancels the running task. If that task is still alive, a helper thread polls for up to three
 * seconds for it to end before starting the new one, and a later request interrupts that helper so
 * only the newest search starts. currentTask and previousTask are shared between the caller and
 * the helper thread and are written only under the object's lock. View changes are posted to the
 * handler: showing is delayed by 500 ms, and hiding is held until at least 750 ms after the view
 * appeared.
 */
package nextapp.fx.ui.search;

import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import app.core.DebugFlags;
import app.task.TaskThread;
import interaction.InteractiveTaskThread;

class ThrottledSearchRunner implements ResultActionListener {
    private InteractiveTaskThread currentTask;
    private final Handler handler;
    private InteractiveTaskThread previousTask;

    private final SearchProgressView view;

    private long taskStartTime;
    /**
     * A single instance, so removeCallbacks can cancel a pending show or hide.
     */
    private final Runnable updateRunnable = () -> refreshView();

    private TaskThread waitThread;

    ThrottledSearchRunner(Handler handler, SearchProgressView view) {
        this.handler = handler;
        this.view = view;
    }

    private void activate(InteractiveTaskThread next) {
        currentTask = next;
        next.start();
        scheduleUpdate();
    }

    private void startDeferred(final InteractiveTaskThread next) {
        awaitPrevious(next);
    }

    private void scheduleUpdate() {
        // Dropping the pending update first means a search that ends within 500 ms never shows the
        // view.
        handler.removeCallbacks(updateRunnable);
        if (currentTask != null) {
            handler.postDelayed(updateRunnable, 500);
        } else {
            long delayedProgressThreshold = 750L;
            // Shown at 1000 ms and stopped at 1200 ms gives a delay of 550 ms. A delay outside
            // 0–750, for example when the view was shown long ago or never, hides it at once.
            long delay = delayedProgressThreshold - (SystemClock.elapsedRealtime() - taskStartTime);
            if (delay > 0L && delay < delayedProgressThreshold) {
                handler.postDelayed(updateRunnable, delay);
            } else {
                handler.post(updateRunnable);
            }
        }
    }

    private void refreshView() {
        if (currentTask != null) {
            // The start time is taken when the view actually appears, because the hide delay
            // measures from that moment.
            view.resetCounts();
            view.setVisibility(View.VISIBLE);
            taskStartTime = SystemClock.elapsedRealtime();
        } else {
            view.setVisibility(View.GONE);
        }
    }

    private void awaitPrevious(InteractiveTaskThread next) {
        // Read once into a local. The loop polls it every 10 ms and gives up after about 3000 ms
        // even if it is still alive.
        Thread previous = previousTask;
        if (previous != null) {
            long threshold = 3000L;
            long startTime = SystemClock.elapsedRealtime();
            boolean debug;
            do {
                if (!previous.isAlive()) {
                    activateIfCurrent(next);
                    return;
                }
                debug = DebugFlags.enabled;
                if (debug) Log.d("nextapp.fx", "Search Queue: WAITING");
                try {
                    Thread.sleep(10L);
                } catch (InterruptedException e) {
                    // Interrupted by a newer search request.
                    if (DebugFlags.enabled) Log.d("nextapp.fx", "Search Queue: OVERRIDE");
                    return;
                }
            } while (SystemClock.elapsedRealtime() - startTime <= threshold);
            if (debug) Log.d("nextapp.fx", "Search Queue: TIMEOUT");
        }
        // Reached on timeout or when there is no previous task; the new search starts either way.
        activateIfCurrent(next);
    }

    private synchronized void activateIfCurrent(InteractiveTaskThread next) {
        // A newer request interrupts this thread while holding the lock, so a set flag means next is superseded.
        if (Thread.currentThread().isInterrupted()) return;
        // Clearing previousTask lets the next request start directly instead of creating another
        // wait thread.
        previousTask = null;
        activate(next);
    }

    @Override
    public synchronized void onSelectionChanged(boolean completed) {
        if (currentTask == null) return;

        if (DebugFlags.enabled) Log.d("nextapp.fx", "Stopping search task: completed=" + completed);

        // A completed task is released but not cancelled. A task still alive after this is kept as
        // previousTask so the next search waits for it.
        if (!completed) {
            currentTask.cancel();
        }

        if (currentTask.isAlive()) {
            previousTask = currentTask;
        }
        currentTask = null;
        scheduleUpdate();
    }

    @Override
    public synchronized void onItemChosen(final InteractiveTaskThread search) {
        // Stops the current search first, so previousTask may now hold it.
        onSelectionChanged(false);

        // The interrupt makes the older wait thread return from its sleep, or from
        // activateIfCurrent once it gets the lock, so its superseded search never starts.
        if (waitThread != null) {
            waitThread.interrupt();
            waitThread = null;
        }

        if (previousTask == null) {
            activate(search);
        } else {
            // Waiting happens on a separate thread, so the caller is not blocked for up to three
            // seconds.
            waitThread = new TaskThread(ThrottledSearchRunner.class, "Wait", () -> startDeferred(search));
            waitThread.start();
        }
    }
}
