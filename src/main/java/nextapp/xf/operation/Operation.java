/*
 * Runs the ordered tasks of an OperationSummary on the calling thread and tracks its progress. run
 * first prepares the steps, which calls rollback on each and adds up sizes. It then executes each
 * step in order and completes, or fails if an ErrorException escapes. Status goes from NEW through
 * PREPARING and PROCESSING and ends in CANCELED, COMPLETED or FAILED. transition never leaves an
 * end state, so a cancel from another thread stops the later phases and suppresses completion. The
 * inner context takes progress from the running task. Progress reports reach the listener at most
 * about once a second, or sooner when the preparing flag flips.
 */
package nextapp.xf.operation;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import app.net.RateTracker;

import app.operation.ErrorException;
import app.operation.OperationNotifier;
import app.operation.OperationSummary;
import app.operation.Task;

import app.core.DebugFlags;
import app.error.IdGenerator;

import java.util.HashMap;
import java.util.Map;

public class Operation {

    /**
     * terminal is true for exactly the three end states. transition rejects every change once one
     * of them is reached.
     */
    public enum OperationStatus {
        CANCELED(true),
        COMPLETED(true),
        FAILED(true),
        NEW(false),
        PREPARING(false),
        PROCESSING(false);

        public final boolean terminal;

        OperationStatus(final boolean terminal) {
            this.terminal = terminal;
        }
    }

    /**
     * One instance exists per run call. Its attribute map is created on the first put, and a
     * lookup before any put returns null.
     */
    private final class OperationContext implements app.operation.OperationContext {

        private final Context context;
        private Map<String, Object> attributes;

        private OperationContext(final Context context) {
            this.context = context;
        }

        @Override
        public void onProgress(final Task step, final long stepProgress, final long stepTotal,
                               final long stepCompletedProgress,
                               final CharSequence statusText) {
            synchronized (Operation.this) {
                // Reports from a step that is not the current one update only the rate tracker.
                // Negative values are clamped to zero.
                if (step == Operation.this.currentStep) {
                    Operation.this.stepBytes = Math.max(stepProgress, 0L);
                    Operation.this.stepTotal = Math.max(stepTotal, 0L);
                    Operation.this.stepProgress = Math.max(stepCompletedProgress, 0L);
                    Operation.this.statusText = statusText;
                }
                // The tracker is fed the running total: all completed steps plus the current
                // step's completed progress.
                if (Operation.this.speedTracker != null) {
                    Operation.this.speedTracker.record(
                            Operation.this.stepProgress + Operation.this.completedStepProgress);
                }
            }
            // Called outside the synchronized block. dispatchProgress takes the monitor itself and
            // applies the throttle.
            dispatchProgress();
        }

        @Override
        public void putValue(final String key, final Object value) {
            if (this.attributes == null) {
                this.attributes = new HashMap<>();
            }
            this.attributes.put(key, value);
        }

        @Override
        public Context getContext() {
            return this.context;
        }

        @Override
        public Object getValue(final String key) {
            if (this.attributes == null) {
                return null;
            }
            return this.attributes.get(key);
        }

        @Override
        public OperationSummary getSummary() {
            return Operation.this.definition;
        }
    }

    public final int operationId;
    private final Context context;
    private final OperationSummary definition;
    private ErrorException error;
    /**
     * Holds elapsedRealtime milliseconds of the last dispatch. Its starting value of zero makes
     * the first check compare against zero.
     */
    private long lastRateUpdate = 0;
    private OperationNotifier listener;
    private boolean wasPreparing = false;
    private RateTracker speedTracker;
    private long startTime;

    private Task currentStep;

    /**
     * Volatile because getProcessedBytes reads these without taking the monitor.
     */
    private volatile long stepProgress = 0L;
    private volatile long completedStepProgress = 0L;
    private long stepBytes = 0L;
    private long stepTotal = 0L;
    private CharSequence statusText;

    /**
     * The total size of the operation in processing units.
     */
    private long totalSize = 0L;
    /**
     * The cumulative total size of prepared steps.
     */
    private long totalBytes = 0L;
    private boolean hasSpeedData = false;
    /**
     * The cumulative total size of processed steps.
     */
    private long processedBytes = 0L;
    private long completedTotal = 0L;
    private long remainingTotal = 0L;
    private boolean hasUnits = false;
    private boolean partial = false;
    private int preparedSteps = 0;
    private OperationStatus status;
    private long completionTime = 0L;

    public Operation(final Context context, final OperationSummary definition) {
        this.operationId = IdGenerator.nextId();
        this.definition = definition;
        this.status = OperationStatus.NEW;
        this.context = context;
    }

    /**
     * Dispatches only when the preparing flag differs from the last dispatch, or when at least
     * 1000 ms have passed. For example, with the last dispatch at 5000 ms, a call at 5600 ms is
     * skipped unless preparation has just started or ended.
     */
    private synchronized void dispatchProgress() {
        if (this.listener == null) {
            return;
        }

        final boolean preparing = (getStatus() == OperationStatus.PREPARING);
        final long now = SystemClock.elapsedRealtime();
        if ((this.wasPreparing != preparing) || (now - this.lastRateUpdate >= 1000L)) {
            this.wasPreparing = preparing;
            this.lastRateUpdate = now;

            if (DebugFlags.verbose && (this.speedTracker != null)) {
                Log.d(IdGenerator.logTag, "Operation #" + this.definition.getId()
                        + ": Rate=" + (this.speedTracker.getAverage() / 1024) + "KiB/sec");
            }
            this.listener.onProgress(this.context, this, preparing,
                    getPercentComplete(), this.statusText);
        }
    }

    /**
     * Returns at once when every task reported by getTaskCount has been prepared. Because of this,
     * the call made after each processed step does work only if the task count has grown.
     */
    private void prepareSteps(final Context context, final app.operation.OperationContext operationContext) throws ErrorException {
        if (this.preparedSteps >= this.definition.getTaskCount()) {
            return;
        }
        if (!transition(OperationStatus.PREPARING)) {
            return;
        }

        // Resumes at preparedSteps, so steps prepared earlier are not rolled back again. A cancel
        // during rollback breaks out before that step is counted.
        for (int i = this.preparedSteps; i < this.definition.getTaskCount(); i++) {
            final Task step = this.definition.getTask(i);
            synchronized (this) {
                this.currentStep = step;
            }
            step.rollback(operationContext);
            synchronized (this) {
                if (isCanceled()) {
                    break;
                }

                this.preparedSteps = i + 1;
                dispatchProgress();
            }
            long t = step.getDuration();
            // A step with no positive duration still adds 1. This makes totalSize at least the
            // number of prepared steps, and it stays nonzero once any step has been prepared.
            if (t > 0L) {
                this.totalSize += t;
            } else {
                this.totalSize += 1L;
            }
            t = step.getStartTime();
            // Only positive values count. Any one of them turns on hasSpeedData, and a positive
            // end value likewise turns on hasUnits.
            if (t > 0) {
                this.totalBytes += t;
                this.hasSpeedData = true;
            }
            t = step.getEndTime();
            if (t > 0) {
                this.remainingTotal += t;
                this.hasUnits = true;
            }

            // partial becomes true if any prepared step reports isSuccessful, and it never turns
            // false again.
            this.partial |= step.isSuccessful();
        }
        if (this.hasSpeedData) {
            // The tracker is built once, from the totalBytes known at that point. Later growth in
            // totalBytes does not resize it.
            if (this.speedTracker == null) {
                this.speedTracker = new RateTracker(this.totalBytes);
            }
        }
    }

    private void processSteps(final Context context, final OperationContext operationContext) throws ErrorException {
        if (!transition(OperationStatus.PROCESSING)) {
            return;
        }

        // Processed units restart from zero, because every step is executed again from index zero.
        this.processedBytes = 0;
        if (isCanceled()) {
            return;
        }
        this.stepBytes = 0L;
        this.stepProgress = 0L;
        this.stepTotal = 0L;

        for (int i = 0; i < this.definition.getTaskCount(); i++) {
            final Task step = this.definition.getTask(i);
            synchronized (this) {
                this.currentStep = step;
            }
            step.execute(operationContext);
            synchronized (this) {
                // On cancel the loop leaves currentStep set to the step that just ran, and its
                // per-step counters stay as they were.
                if (isCanceled()) {
                    break;
                }
                this.currentStep = null;
                this.stepBytes = 0L;
                this.stepProgress = 0L;
                this.stepTotal = 0L;

                // This adds the raw duration. Unlike preparation, it does not replace a
                // non-positive value with 1.
                this.processedBytes += step.getDuration();

                long t = step.getStartTime();
                if (t >= 0) {
                    this.completedStepProgress += t;
                }

                t = step.getEndTime();
                if (t >= 0) {
                    this.completedTotal += t;
                }
            }
            dispatchProgress();
            prepareSteps(context, operationContext);
            // prepareSteps may have switched the status back to PREPARING, so it is moved to
            // PROCESSING again. A refusal means the operation reached an end state meanwhile.
            if (!transition(OperationStatus.PROCESSING)) {
                return;
            }
        }
    }

    /**
     * Any state that is not an end state may move to any other, including back to PREPARING. The
     * method returns whether the change happened.
     */
    private synchronized boolean transition(final OperationStatus newStatus) {
        switch (this.status) {
            case CANCELED:
            case COMPLETED:
            case FAILED:
                return false;
            default:
                this.status = newStatus;
        }
        return true;
    }

    /**
     * After a cancel this does nothing, so onComplete is never sent for a canceled operation.
     */
    private synchronized void complete() {
        if (transition(OperationStatus.COMPLETED)) {
            this.completionTime = System.currentTimeMillis();
            if (this.listener != null) {
                this.listener.onComplete(this.context, this);
            }
        }
    }

    private synchronized void fail() {
        if (transition(OperationStatus.FAILED)) {
            this.completionTime = System.currentTimeMillis();
            if (this.listener != null) {
                this.listener.onFailure(this.context, this);
            }
        }
    }

    public long getRemainingTotal() {
        return this.remainingTotal;
    }

    public RateTracker getSpeedTracker() {
        return this.speedTracker;
    }

    public boolean isPartial() {
        return this.partial;
    }

    public boolean hasSpeedData() {
        return this.hasSpeedData;
    }

    public boolean isCanceled() {
        return this.status == OperationStatus.CANCELED;
    }

    public boolean hasUnits() {
        return this.hasUnits;
    }

    /**
     * Blocks until every step has run. Exceptions other than ErrorException escape to the thread's
     * uncaught handler, which calls fatal.
     */
    public void run(final Context context) {
        final OperationContext operationContext = new OperationContext(context);
        try {
            this.startTime = System.currentTimeMillis();
            prepareSteps(context, operationContext);
            processSteps(context, operationContext);
            complete();
        } catch (final ErrorException ex) {
            Log.d(IdGenerator.logTag, "Operation failed.", ex);
            this.error = ex;
            fail();
        }
    }

    synchronized void setListener(final OperationNotifier listener) {
        this.listener = listener;
    }

    /**
     * Calls cancel on the running step so that a blocking execute can stop. The listener is called
     * while this object's monitor is held.
     */
    synchronized void cancel() {
        if (transition(OperationStatus.CANCELED)) {
            this.completionTime = System.currentTimeMillis();
            if (this.currentStep != null) {
                this.currentStep.cancel();
            }
            if (this.listener != null) {
                this.listener.onCancel(this.context, this);
            }
        }
    }

    /**
     * Records the throwable as the error even if the operation has already ended. fail then sends
     * nothing, because transition refuses the change.
     */
    void fatal(final Throwable throwable) {
        this.error = new ErrorException(throwable);
        Log.d(IdGenerator.logTag, "Catastrophic operation failure.", throwable);
        fail();
    }

    public long getProcessedBytes() {
        return this.completedStepProgress + this.stepProgress;
    }

    public long getProcessedCount() {
        return this.completedTotal + this.stepTotal;
    }

    public OperationSummary getDefinition() {
        return this.definition;
    }

    public long getRemainingTime() {
        final RateTracker speedTracker = this.speedTracker;
        // The tracker's remaining-time estimate, or -1 when there is no speed data.
        return speedTracker == null ? -1L : speedTracker.estimateRemaining();
    }

    public ErrorException getError() {
        return this.error;
    }

    public int getId() {
        return this.definition.getId();
    }

    public CharSequence getStatusText() {
        return this.statusText;
    }

    /**
     * Returns thousandths, not percent. While preparing, 3 of 4 tasks prepared gives 3*1000/4 =
     * 750. While processing, 200 processed plus 50 in the current step over a totalSize of 500
     * gives 250*1000/500 = 500.
     */
    public int getPercentComplete() {
        if (this.totalSize == 0L) {
            return 0;
        }

        if (this.status == OperationStatus.PREPARING) {
            if (DebugFlags.verbose) {
                Log.d(IdGenerator.logTag, "Operation #" + getId() + " (Preparing): " + this.preparedSteps);
            }
            return (this.preparedSteps * 1000)
                    / Math.max(1, this.definition.getTaskCount());
        }
        final int result = (int) (((this.processedBytes + this.stepBytes) * 1000)
                / Math.max(1, this.totalSize));
        if (DebugFlags.verbose) {
            Log.d(IdGenerator.logTag, "Operation #" + getId() + " (Processing): " + this.processedBytes
                    + " + " + this.stepBytes + " / " + this.totalSize);
        }
        return result;
    }

    public OperationStatus getStatus() {
        return this.status;
    }

    public long getCompletionTime() {
        return this.completionTime;
    }

    public long getStartTime() {
        return this.startTime;
    }

    public long getTotalBytes() {
        return this.totalBytes;
    }
}
