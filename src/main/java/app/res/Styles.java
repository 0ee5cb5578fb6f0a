/*
 * Copies style resource ids from the generated R class into same-named constants, each equal to
 * its R.style field, with a private constructor.
 */
package app.res;

import nextapp.fx.R;

/**
 * Style resource ids, taken from the R that aapt makes.
 */
public final class Styles {

    private Styles() {
    }

    public static final int DEFAULT_CELL_STYLE = R.style.DEFAULT_CELL_STYLE;
    /**
     * The theme ids come in dark and light pairs, each with a modal variant. Any of them is
     * applied by passing its id where a style resource is expected, such as Context.setTheme.
     */
    public static final int apptheme_dark = R.style.apptheme_dark;
    public static final int apptheme_dark_modal = R.style.apptheme_dark_modal;
    public static final int apptheme_light = R.style.apptheme_light;
    public static final int apptheme_light_modal = R.style.apptheme_light_modal;
    public static final int dialog_animation = R.style.dialog_animation;
    public static final int dialog_dark = R.style.dialog_dark;
    public static final int dialog_light = R.style.dialog_light;
    public static final int dialog_translucent = R.style.dialog_translucent;
    public static final int popup_fade = R.style.popup_fade;
    public static final int popup_slide = R.style.popup_slide;
}
