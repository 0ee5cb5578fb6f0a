/*
 * Keeps a static registry that starts each Operation on its own thread and files it into one of
 * four lists by status: running, canceled, completed or failed. A shared listener routes each
 * operation's completion, failure and cancel back into updateState and into a local broadcast
 * carrying the operation's id and title. Progress goes to the single registered ProgressListener.
 * A partial wake lock is held while the running list has entries and released once it is empty.
 * Every method that changes shared state is synchronized on the class.
 */
package nextapp.xf.operation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.operation.OperationNotifier;
import app.operation.OperationSummary;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OperationManager {

    private static final String TAG = OperationManager.class.getName();

    public interface ProgressListener {
        void onProgress(Operation operation, boolean preparing, int percentComplete,
                        CharSequence statusText);
    }

    /**
     * Keyed by Operation.getId, which returns the definition's id. A second operation with the
     * same id replaces the first and keeps the first one's position in the order.
     */
    private static class OperationList {

        private final Map<Integer, Operation> map = new LinkedHashMap<>();

        private void add(final Operation operation) {
            this.map.put(operation.getId(), operation);
        }

        private void clear() {
            this.map.clear();
        }

        private Operation get(final int id) {
            return this.map.get(id);
        }

        /**
         * Returns a read-only copy in reverse insertion order, newest first, so later changes to
         * the map do not show in it.
         */
        private Collection<Operation> values() {
            final List<Operation> values = new ArrayList<>(this.map.values());
            Collections.reverse(values);
            return Collections.unmodifiableCollection(values);
        }

        private void remove(final Operation operation) {
            this.map.remove(operation.getId());
        }

        private int size() {
            return this.map.size();
        }
    }

    private static final OperationList runningOperations = new OperationList();
    private static final OperationList canceledOperations = new OperationList();
    private static final OperationList completedOperations = new OperationList();
    private static final OperationList failedOperations = new OperationList();

    private static ProgressListener progressListener;

    private static PowerManager.WakeLock wakeLock;

    private static final OperationNotifier operationListener = new OperationNotifier() {

        @Override
        public void onComplete(final Context context, final Operation operation) {
            OperationManager.notifyComplete(context, operation);
        }

        @Override
        public void onProgress(final Context context, final Operation operation, final boolean preparing,
                               final int percentComplete, final CharSequence text) {
            // Read once into a local, so a listener swapped or cleared at the same moment is not
            // called after the null check.
            final ProgressListener listener = OperationManager.progressListener;
            if (listener != null) {
                listener.onProgress(operation, preparing, percentComplete, text);
            }
        }

        @Override
        public void onCancel(final Context context, final Operation operation) {
            // Re-enters cancel, which is allowed because the class monitor is reentrant. The
            // nested operation.cancel does nothing, because the operation is already in an end
            // state.
            OperationManager.cancel(context, operation);
        }

        @Override
        public void onFailure(final Context context, final Operation operation) {
            OperationManager.notifyFailed(context, operation);
        }
    };

    private OperationManager() {
    }

    /**
     * The operation is filed as running, and the wake lock is taken, before its thread starts. A
     * thread that ends quickly therefore cannot leave a stale entry.
     */
    public static synchronized Operation start(final Context context, final OperationSummary definition) {
        final Operation operation = new Operation(context, definition);
        operation.setListener(operationListener);
        updateState(context, operation);

        broadcast(context, "nextapp.xf.intent.action.OPERATION_ACTIVE", operation);

        Thread thread = new Thread(() -> runOperation(operation, context));
        // Routes any throwable that escapes run into fatal, which marks the operation failed and
        // notifies the listener.
        thread.setUncaughtExceptionHandler((t, e) -> handleUncaught(operation, t, e));
        thread.start();
        return operation;
    }

    @SuppressLint({"Wakelock", "WakelockTimeout"})
    private static synchronized void updateWakeLock(final Context context) {
        if (OperationManager.runningOperations.size() > 0) {
            if (OperationManager.wakeLock == null) {
                final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if (powerManager == null) {
                    return;
                }
                OperationManager.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, OperationManager.TAG);
            }
            if (!OperationManager.wakeLock.isHeld()) {
                OperationManager.wakeLock.acquire();
            }
        } else {
            if (OperationManager.wakeLock == null) {
                return;
            }
            if (OperationManager.wakeLock.isHeld()) {
                OperationManager.wakeLock.release();
            }
        }
    }

    /**
     * Removing the operation from all four lists before adding it back means it sits in at most
     * one list, the one matching its current status.
     */
    private static synchronized void updateState(final Context context, final Operation operation) {
        OperationManager.runningOperations.remove(operation);
        OperationManager.canceledOperations.remove(operation);
        OperationManager.completedOperations.remove(operation);
        OperationManager.failedOperations.remove(operation);

        switch (operation.getStatus()) {
            case CANCELED:
                OperationManager.canceledOperations.add(operation);
                break;
            case FAILED:
                OperationManager.failedOperations.add(operation);
                break;
            case COMPLETED:
                OperationManager.completedOperations.add(operation);
                break;
            case NEW:
            case PREPARING:
            case PROCESSING:
                OperationManager.runningOperations.add(operation);
                break;
            default:
                break;
        }

        updateWakeLock(context);
    }

    /**
     * Cancels, refiles and broadcasts one operation. The operation's listener calls back into this
     * method, as described for onCancel above.
     */
    public static synchronized void cancel(final Context context, final Operation operation) {
        cancelOperations(context, Collections.singleton(operation));
    }

    private static synchronized void cancelOperations(final Context context, final Collection<Operation> operations) {
        for (final Operation operation : operations) {
            operation.cancel();
            updateState(context, operation);
            broadcast(context, "nextapp.xf.intent.action.OPERATION_CANCEL", operation);
        }
    }

    /**
     * The generic action carries no extras. Running and canceled operations are kept.
     */
    public static synchronized void clearCompleted(final Context context) {
        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(context);
        OperationManager.completedOperations.clear();
        broadcaster.sendBroadcast(new Intent("nextapp.xf.intent.action.OPERATION_"));
    }

    public static synchronized void clearFailed(final Context context) {
        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(context);
        OperationManager.failedOperations.clear();
        broadcaster.sendBroadcast(new Intent("nextapp.xf.intent.action.OPERATION_"));
    }

    /**
     * Running operations are kept, so the wake lock state does not change.
     */
    public static synchronized void clearAll(final Context context) {
        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(context);
        OperationManager.completedOperations.clear();
        OperationManager.canceledOperations.clear();
        OperationManager.failedOperations.clear();
        broadcaster.sendBroadcast(new Intent("nextapp.xf.intent.action.OPERATION_"));
    }

    /**
     * Called from the operation's own worker thread through the listener.
     */
    private static synchronized void notifyComplete(final Context context, final Operation operation) {
        updateState(context, operation);
        broadcast(context, "nextapp.xf.intent.action.OPERATION_COMPLETE", operation);
    }

    private static synchronized void notifyFailed(final Context context, final Operation operation) {
        updateState(context, operation);
        broadcast(context, "nextapp.xf.intent.action.OPERATION_FAIL", operation);
    }

    public static synchronized Collection<Operation> getRunningOperations() {
        return OperationManager.runningOperations.values();
    }

    public static synchronized int getCompletedCount() {
        return OperationManager.completedOperations.size();
    }

    public static synchronized Collection<Operation> getCompletedOperations() {
        return OperationManager.completedOperations.values();
    }

    public static synchronized int getFailedCount() {
        return OperationManager.failedOperations.size();
    }

    public static synchronized Collection<Operation> getFailedOperations() {
        return OperationManager.failedOperations.values();
    }

    /**
     * Searches running, failed, canceled and then completed lists and returns the first match.
     * Returns null if none has the id.
     */
    public static synchronized Operation getOperationById(final int operationId) {
        Operation operation = OperationManager.runningOperations.get(operationId);
        if (operation != null) {
            return operation;
        }
        operation = OperationManager.failedOperations.get(operationId);
        if (operation != null) {
            return operation;
        }
        operation = OperationManager.canceledOperations.get(operationId);
        if (operation != null) {
            return operation;
        }
        return OperationManager.completedOperations.get(operationId);
    }

    public static Operation getOperationFromIntent(final Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return null;
        }
        // When the id extra is missing, -1 is looked up, which gives null unless some operation
        // has that id. An intent without extras returns null directly.
        int operationId = extras.getInt("nextapp.xf.intent.extra.OPERATION_ID", -1);
        return getOperationById(operationId);
    }

    public static synchronized boolean hasRunningOperations() {
        return OperationManager.runningOperations.size() > 0;
    }

    public static synchronized boolean isWakeLockHeld() {
        return wakeLock != null && wakeLock.isHeld();
    }

    private static void runOperation(final Operation operation, final Context context) {
        operation.run(context);
    }

    private static void handleUncaught(final Operation operation, final Thread thread,
                                       final Throwable throwable) {
        operation.fatal(throwable);
    }

    private static void broadcast(final Context context, final String action,
                                  final Operation operation) {
        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(context);
        Intent intent = new Intent(action);
        intent.putExtra("nextapp.xf.intent.extra.OPERATION_ID", operation.getId());
        // String.valueOf turns a null name into the text "null" instead of leaving the extra null.
        intent.putExtra("nextapp.xf.intent.extra.OPERATION_TITLE",
                String.valueOf(operation.getDefinition().getName()));
        broadcaster.sendBroadcast(intent);
    }

    public static synchronized void setProgressListener(final ProgressListener listener) {
        OperationManager.progressListener = listener;
    }
}
