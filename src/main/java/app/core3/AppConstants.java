/*
 * Holds the log tag that this code passes to Android Log calls.
 */
package app.core3;

public class AppConstants {
    public static String logTag = "demo.core";
}
