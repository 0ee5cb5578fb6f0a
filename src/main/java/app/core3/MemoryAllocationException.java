/*
 * Checked exception that wraps an OutOfMemoryError; building one logs the runtime's free, total
 * and maximum heap figures at debug level.
 */
package app.core3;

import android.util.Log;

public class MemoryAllocationException extends Exception {

    public MemoryAllocationException(OutOfMemoryError e) {
        super(e);
        Runtime rt = Runtime.getRuntime();
        Log.d(AppConstants.logTag, "Unable to allocate additional memory. Free=" + rt.freeMemory() + "; Total=" + rt.totalMemory() + "; Max=" + rt.maxMemory());
    }

}
