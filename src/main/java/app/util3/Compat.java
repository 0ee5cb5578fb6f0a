/*
 * Equality and hashing helpers that use java.util.Objects on API 19 and later, and equivalent
 * null-tolerant or Arrays code on older devices.
 */
package app.util3;

import android.os.Build;

import java.util.Arrays;
import java.util.Objects;

public class Compat {
    public static boolean equal(Object one, Object two) {
        if (Build.VERSION.SDK_INT >= 19) {
            return Objects.equals(one, two);
        }
        return (one == two) || ((one != null) && one.equals(two));
    }
    
    public static int hashAll(Object... values) {
        if (Build.VERSION.SDK_INT >= 19) {
            return Objects.hash(values);
        }
        return Arrays.hashCode(values);
    }
}
