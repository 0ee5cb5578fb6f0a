/*
 * A Parcelable unit of work run against an OperationContext, which can be cancelled and rolled
 * back and reports its timing and success.
 */
package app.operation;

import android.os.Parcelable;

public interface Task extends Parcelable {
    void cancel();
    void execute(final OperationContext context) throws ErrorException;
    long getStartTime();
    long getEndTime();
    long getDuration();
    boolean isSuccessful();
    void rollback(final OperationContext context) throws ErrorException;
}
