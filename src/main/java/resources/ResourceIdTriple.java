/*
 * Holds three consecutive integer resource identifiers as constants.
 */
package resources;

/**
 * Resource ID constants.
 */
public final class ResourceIdTriple {
    public static final int first = 0x7f05000d;
    public static final int second = 0x7f05000e;
    public static final int third = 0x7f05000f;
}
