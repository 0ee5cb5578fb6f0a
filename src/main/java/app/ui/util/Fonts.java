/*
 * Creates the app's typefaces once, when the class loads, and names them by weight and by use. The
 * role fields are the same objects as the weight fields, so changing one weight changes every role
 * set from it.
 */
package app.ui.util;

import android.graphics.Typeface;

/**
 * The typefaces of the user interface, by weight and by role.
 */
public final class Fonts {

    public static final Typeface regular = Typeface.create("sans-serif", Typeface.NORMAL);
    public static final Typeface light = Typeface.create("sans-serif-light", Typeface.NORMAL);
    public static final Typeface medium = Typeface.create("sans-serif-medium", Typeface.NORMAL);
    /**
     * Bold is the bold style of the plain sans-serif family, not a separate family name.
     */
    public static final Typeface bold = Typeface.create("sans-serif", Typeface.BOLD);
    public static final Typeface condensed = Typeface.create("sans-serif-condensed", Typeface.NORMAL);

    /** Headers and titles of windows and sections. */
    public static final Typeface header = medium;
    /** Item titles (file names, list titles). */
    public static final Typeface title = regular;
    /** Labels of values, options and legends. */
    public static final Typeface label = medium;
    /** Secondary detail lines under a title. */
    public static final Typeface detail = light;
    /** Notes and hints (shown italic by callers). */
    public static final Typeface note = light;
    /** Text on cards. */
    public static final Typeface card = regular;
    /** Numbers and measured values. */
    public static final Typeface numeric = condensed;

    private Fonts() {
    }
}
