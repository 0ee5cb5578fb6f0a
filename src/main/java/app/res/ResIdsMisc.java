/*
 * Holds two fixed integer constants, PRIMARY_ID and SECONDARY_ID, for shared use.
 */
package app.res;

public final class ResIdsMisc {
    public static final int PRIMARY_ID = 2130903057;

    public static final int SECONDARY_ID = 2130903097;
}
