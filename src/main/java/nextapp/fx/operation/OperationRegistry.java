/*
 * Passes OperationSummary objects to OperationService, since the service's Intent carries only an
 * int. launchOperation stores the summary under its id in a synchronized map, then starts the
 * service with that id. The service's onStartCommand calls takeOperation to remove it again. The
 * put must come before the service start so the entry exists when the service looks for it. A
 * second summary with the same id replaces a pending one.
 */
package nextapp.fx.operation;

import android.annotation.SuppressLint;
import android.content.Context;

import app.operation.OperationSummary;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class OperationRegistry {
    @SuppressLint("UseSparseArrays")
    private static final Map<Integer, OperationSummary> pendingOperations = Collections.synchronizedMap(
            new HashMap<Integer, OperationSummary>());

    /**
     * remove returns null if no entry is pending, so a given registration is handed out at most
     * once.
     */
    static OperationSummary takeOperation(int descriptor) {
        return pendingOperations.remove(descriptor);
    }

    public static void launchOperationWithoutDialog(Context context, OperationSummary summary) {
        launchOperation(context, summary, true);
    }

    public static void launchOperation(Context context, OperationSummary summary, boolean hideDialog) {
        int descriptor = summary.getId();
        // The dialog flag is the inverse of hideDialog, e.g. launchOperationWithoutDialog stores
        // false.
        summary.setDialogEnabled(!hideDialog);
        pendingOperations.put(descriptor, summary);
        OperationService.startOperation(context, descriptor, hideDialog);
    }

    public static int pendingCount() {
        return pendingOperations.size();
    }
}
