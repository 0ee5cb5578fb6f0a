/*
 * Carries a failure category from ErrorReason and the causing exception, plus optional command
 * output for the caller.
 */
package app.device;

public class ShellException extends Exception {
    public final ErrorReason reason;
    /**
     * Null unless the three-argument constructor supplies it, as installPackage does.
     */
    public final String output;

    public ShellException(ErrorReason reason, Throwable cause) {
        this(reason, cause, null);
    }

    public ShellException(ErrorReason reason, Throwable cause, String output) {
        super(cause);
        this.reason = reason;
        this.output = output;
    }

    public enum ErrorReason {
        INTERNAL_ERROR,
        UNKNOWN,
        FILE_EXISTS,
        FILE_NOT_FOUND,
        NO_SUCH_DEVICE,
        READ_ONLY,
        NOT_PERMITTED,
        INTERACTIVE_SHELL_ERROR,
        INCOMPATIBLE_BUSYBOX,
    }
}
