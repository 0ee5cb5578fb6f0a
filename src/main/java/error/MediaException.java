/*
 * Checked exception for media failures, carrying a message, a cause, or both.
 */
package error;

public class MediaException extends Exception {
    public MediaException(String message) {
        super(message);
    }

    public MediaException(String message, Throwable nested) {
        super(message, nested);
    }

    public MediaException(Throwable nested) {
        super(nested);
    }
}
