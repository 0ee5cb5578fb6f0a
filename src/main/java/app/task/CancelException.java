/*
 * Checked and carries no message or cause, so catch sites rely on its type alone.
 */
package app.task;

/**
 * Thrown when a task is stopped because the user or the task thread cancelled it.
 */
public class CancelException extends Exception {

    public CancelException() {
        super();
    }
}
