/*
 * Thread that runs an optional Runnable, or an overridden runBody, at minimum priority, with a
 * sequential id, cooperative cancellation and an entry in TaskRegistry while it runs. Body code
 * polls isCurrentCancelled to stop early, and awaitRelease blocks the task until a WaitHandle is
 * released or the task is cancelled.
 */
package app.task;

public class TaskThread extends Thread {
    private static volatile long nextId;
    private final Runnable body;
    private volatile boolean cancelled = false;
    final long id;
    private TaskLookup resolver;
    public final String name;
    public final Class<?> ownerClass;
    private long startTime;
    private boolean finished = false;

    public static class WaitHandle {
        private boolean waiting = true;

        public synchronized void release() {
            this.waiting = false;
            notifyAll();
        }
    }

    protected void runBody() {
        if (this.body != null) {
            this.body.run();
        }
    }

    public TaskThread(Class<?> ownerClass, String name) {
        this(ownerClass, name, null);
    }

    public TaskThread(Class<?> ownerClass, String name, Runnable body) {
        this.body = body;
        this.name = name;
        this.ownerClass = ownerClass;
        setPriority(1);
        // Ids are taken under the class lock, so concurrent constructions never share a value; the
        // first id is 0.
        synchronized (TaskThread.class) {
            long j = nextId;
            nextId = j + 1;
            this.id = j;
        }
    }

    public static boolean isCurrentCancelled() {
        Thread currentThread = Thread.currentThread();
        return (currentThread instanceof TaskThread)
                ? ((TaskThread) currentThread).isCancelled()
                : false;
    }

    public synchronized void cancel() {
        this.cancelled = true;
    }

    public AccessCheckerBase resolveTask(String cls) {
        return this.resolver == null ? null : this.resolver.resolve(cls);
    }

    public long getStartTime() {
        return this.startTime;
    }

    public boolean isCancelled() {
        return this.cancelled;
    }

    /**
     * Also true once cancelled, even while the body is still running.
     */
    public boolean isDone() {
        return this.finished | this.cancelled;
    }

    public WaitHandle newWaitHandle() {
        return new WaitHandle();
    }

    public void setResolver(TaskLookup resolver) {
        this.resolver = resolver;
    }

    public void awaitRelease(WaitHandle waitHandle) {
        // Both flags are rechecked after every wake-up, including interrupts, which are swallowed.
        // The inner check skips waiting if release ran between the loop test and taking the lock.
        while (!this.cancelled && waitHandle.waiting) {
            try {
                synchronized (waitHandle) {
                    if (waitHandle.waiting) {
                        waitHandle.wait();
                    }
                }
            } catch (InterruptedException e) {
            }
        }
    }

    @Override
    public final void run() {
        try {
            this.startTime = System.currentTimeMillis();
            // Start time is set before registering so the TaskInfo captures it; finally
            // unregisters even if the body throws.
            TaskRegistry.register(this);
            runBody();
        } finally {
            this.finished = true;
            TaskRegistry.unregister(this);
        }
    }

    @Override
    public String toString() {
        return "Task Thread: " + this.id + "/" + this.ownerClass.getName() + "/" + this.name;
    }
}
