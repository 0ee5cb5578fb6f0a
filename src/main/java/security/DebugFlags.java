/*
 * Holds one shared static debug switch, false until set.
 */
package security;

public class DebugFlags {
    public static boolean enabled;
}
