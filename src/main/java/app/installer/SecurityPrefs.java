/*
 * Records, in a static field, the time of the most recent recordNow call.
 */
package app.installer;

public class SecurityPrefs {

    private static transient long lastUpdate = 0L;
    
    public static void recordNow() {
        lastUpdate = System.currentTimeMillis();
    }
}
