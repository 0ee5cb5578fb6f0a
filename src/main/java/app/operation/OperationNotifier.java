/*
 * Callbacks for an Operation's completion, failure and cancellation, and for progress given as a
 * value or an indeterminate flag with a description.
 */
package app.operation;

import android.content.Context;

import nextapp.xf.operation.Operation;

public interface OperationNotifier {
    void onComplete(Context context, Operation operation);
    void onFailure(Context context, Operation operation);
    void onProgress(Context context, Operation operation, boolean indeterminate, int progress, CharSequence progressDesc);
    void onCancel(Context context, Operation operation);
}
