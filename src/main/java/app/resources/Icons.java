/*
 * Holds four fixed integer resource identifiers as constants for lookup elsewhere.
 */
package app.resources;

@SuppressWarnings("unused")
public final class Icons {
    public static final int resIdFa = 2131427333;
    public static final int resIdFb = 2131427334;
    public static final int resIdFc = 2131427340;
    public static final int resIdFd = 2131427343;
}
