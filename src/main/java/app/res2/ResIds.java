/*
 * Two consecutive integer resource identifiers held as compile-time constants.
 */
package app.res2;

public final class ResIds {
    public static final int idFirst = 2131034112;
    public static final int idSecond = 2131034113;
}
