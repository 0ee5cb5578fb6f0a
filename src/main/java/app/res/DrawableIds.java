/*
 * Copies each drawable resource id from the generated R class into a constant of the same name, so
 * other code can name drawables through this class. Every value equals its R.drawable field, and
 * no instance can be made.
 */
package app.res;

import nextapp.fx.R;

/**
 * Drawable resource ids, taken from the R that aapt makes.
 */
public final class DrawableIds {

    /**
     * Private, so the class serves only as a holder of constants.
     */
    private DrawableIds() {
    }

    /**
     * Each constant keeps the exact name of its R field, including the single-letter ones. A
     * drawable added to the resources needs a matching line here before code can reach it through
     * this class.
     */
    public static final int BACKDROP_ICON = R.drawable.BACKDROP_ICON;
    public static final int ICON = R.drawable.ICON;
    public static final int LOGO = R.drawable.LOGO;
    public static final int POPUP_BACKGROUND_DARK = R.drawable.POPUP_BACKGROUND_DARK;
    public static final int POPUP_BACKGROUND_LIGHT = R.drawable.POPUP_BACKGROUND_LIGHT;
    public static final int compassImage = R.drawable.compassImage;
    public static final int d = R.drawable.d;
    public static final int e = R.drawable.e;
    public static final int editTextBackgroundDark = R.drawable.editTextBackgroundDark;
    public static final int editTextBackgroundLight = R.drawable.editTextBackgroundLight;
    public static final int f = R.drawable.f;
    public static final int focused_overlay = R.drawable.focused_overlay;
    public static final int g = R.drawable.g;
    public static final int h = R.drawable.h;
    public static final int headerBackground = R.drawable.headerBackground;
    public static final int i = R.drawable.i;
    public static final int j = R.drawable.j;
    public static final int k = R.drawable.k;
    public static final int l = R.drawable.l;
    public static final int logoCorner = R.drawable.logoCorner;
    public static final int logoCornerBlack = R.drawable.logoCornerBlack;
    public static final int m = R.drawable.m;
    public static final int n = R.drawable.n;
    public static final int o = R.drawable.o;
    public static final int operations = R.drawable.operations;
    public static final int p = R.drawable.p;
    public static final int progressOnDark = R.drawable.progressOnDark;
    public static final int progressOnLight = R.drawable.progressOnLight;
    public static final int q = R.drawable.q;
    public static final int r = R.drawable.r;
    public static final int s = R.drawable.s;
    public static final int selected_overlay = R.drawable.selected_overlay;
    public static final int splitterGrip = R.drawable.splitterGrip;
    public static final int splitterPreview = R.drawable.splitterPreview;
    public static final int t = R.drawable.t;
    public static final int u = R.drawable.u;
    public static final int v = R.drawable.v;
    public static final int warning = R.drawable.warning;
    public static final int worldMap = R.drawable.worldMap;
}
