/*
 * One-method callback; PermissionDialog passes 0 once its changes are applied.
 */
package app.ui.operation;

/**
 * Receives the result code of a finished dialog operation.
 */
public interface ResultListener {
    void onResult(int resultCode);
}
