/*
 * Renders queued requests one at a time on a low-priority background thread that starts on demand
 * and exits when the queue drains. enqueue adds under the worker's lock and then starts the thread
 * if none is running. renderNext dequeues under that lock but renders outside it, so callers are
 * not blocked during a render. removeView and cancel let callers withdraw a view or stop the
 * worker.
 */
package app.render;

import app.task.TaskThread;

import java.util.concurrent.atomic.AtomicInteger;

public class RenderWorker<Data, TargetView> {
    /**
     * Shared across all workers, this counts loops currently running.
     */
    private static final AtomicInteger activeWorkers = new AtomicInteger(0);
    protected final RenderCallback<Data, TargetView> renderer;
    private final RenderQueue<Data, TargetView> queue;
    /**
     * Item being rendered; removeView clears it so that no cancelRender follows for a withdrawn
     * view.
     */
    private RenderQueue<Data, TargetView>.Item currentItem;
    private boolean cancelled = false;
    private Thread thread;

    public RenderWorker(RenderCallback<Data, TargetView> renderer) {
        this.renderer = renderer;
        queue = new RenderQueue<>();
    }

    public static int activeCount() {
        return activeWorkers.get();
    }

    private void runLoop() {
        activeWorkers.incrementAndGet();

        try {
            for (; !cancelled; ) {
                renderNext();
                // Checking emptiness and clearing thread under the same lock as enqueue means a
                // request added just after this check finds thread null and starts a new loop, so
                // none is stranded.
                synchronized (this) {
                    if (queue.size() == 0) {
                        thread = null;
                        return;
                    }
                }
            }

            synchronized (this) {
                thread = null;
            }
        } finally {
            activeWorkers.decrementAndGet();
        }

    }

    private void renderNext() {
        RenderQueue<Data, TargetView>.Item projectedNextItem;

        if (cancelled) {
            return;
        }

        synchronized (this) {
            if (queue.size() == 0) {
                return;
            }

            projectedNextItem = queue.dequeue();
            currentItem = projectedNextItem;
        }

        renderer.render(projectedNextItem.data, projectedNextItem.view);

        // If the view was not re-queued while rendering, let the renderer cancel it.
        synchronized (this) {
            if (currentItem != null) {
                if (!queue.containsView(currentItem.view)) {
                    renderer.cancelRender(currentItem.data, currentItem.view);
                }
            }
        }
    }

    private void startThread() {
        synchronized (this) {
            if (cancelled) {
                return;
            }

            if (thread != null) {
                return;
            }

            thread = new TaskThread(RenderWorker.class, RenderWorker.class.getSimpleName(), () -> RenderWorker.this.runLoop());
            thread.setPriority(Thread.MIN_PRIORITY);

            thread.start();
        }
    }

    public void enqueue(Data data, TargetView targetView) {
        // A cancelled worker ignores requests before any other check, even ones with null data.
        if (cancelled) {
            return;
        }

        if (data == null) {
            throw new IllegalStateException("Null data.");
        }

        synchronized (this) {
            queue.enqueue(data, targetView);
        }

        startThread();
    }

    public void removeView(TargetView targetView) {
        synchronized (this) {
            // Views are matched by identity here.
            if (currentItem != null && currentItem.view == targetView) {
                currentItem = null;
            }

            queue.removeView(targetView);
        }
    }

    public void cancel() {
        cancelled = true;
    }
}
