/*
 * Copies the res/xml resource ids a through m from the generated R class into same-named
 * constants, each equal to its R.xml field. The private constructor leaves the class as a holder
 * of constants only.
 */
package app.res;

import nextapp.fx.R;

/**
 * Preference screen XML ids (res/xml), taken from the R that aapt makes.
 */
public final class PrefResources {

    private PrefResources() {
    }

    public static final int a = R.xml.a;
    public static final int b = R.xml.b;
    public static final int c = R.xml.c;
    public static final int d = R.xml.d;
    public static final int e = R.xml.e;
    public static final int f = R.xml.f;
    public static final int g = R.xml.g;
    public static final int h = R.xml.h;
    public static final int i = R.xml.i;
    public static final int j = R.xml.j;
    public static final int k = R.xml.k;
    public static final int l = R.xml.l;
    public static final int m = R.xml.m;
}
