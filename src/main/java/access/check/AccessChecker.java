/*
 * Abstract hook that AccessCache looks up by its key and asks to approve an operation.
 */
package access.check;

import app.task.AccessCheckerBase;
import app.task.CancelException;

public abstract class AccessChecker extends AccessCheckerBase {
    public static final String ACCESS_CHECKER_KEY = "w2.b";

    public abstract boolean check(int flags) throws CancelException;
}
