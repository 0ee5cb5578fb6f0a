/*
 * Gives the same color, drawable and permission-check result on every Android API level. Colors
 * and drawables use the Context method on newer releases and the Resources method on older ones.
 * Permission checks run against this process's own pid and uid. Before Jelly Bean, the drawable
 * path uses one static TypedValue guarded by lock, so that value must never be touched outside the
 * lock.
 */
package app.compat;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Process;
import android.util.TypedValue;

public class ResourceCompat {
    /**
     * Scratch value for resolving resource references. It is created on first use and is only read
     * or written while lock is held.
     */
    private static TypedValue sharedTypedValue;
    private static final Object lock = new Object();

    /**
     * Returns the grant result the context reports for this process. A null permission is rejected
     * here instead of being passed on.
     */
    public static int checkPermission(Context context, String permission) {
        if (permission == null) {
            throw new IllegalArgumentException("permission is null");
        }
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    public static int getColorCompat(Context context, int resourceId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getColor(resourceId);
        } else {
            return context.getResources().getColor(resourceId);
        }
    }

    public static Drawable getDrawableCompat(Context context, int resourceId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // Before Jelly Bean, resolve the final resource id through a shared TypedValue first.
                synchronized (lock) {
                    if (sharedTypedValue == null) {
                        sharedTypedValue = new TypedValue();
                    }
                    // Passing true resolves reference chains, so resourceId names the final
                    // drawable rather than an alias. It is copied out before the lock is released
                    // because another thread may overwrite the shared value.
                    context.getResources().getValue(resourceId, sharedTypedValue, true);
                    resourceId = sharedTypedValue.resourceId;
                }
            }
            return context.getResources().getDrawable(resourceId);
        } else {
            return context.getDrawable(resourceId);
        }
    }
}
