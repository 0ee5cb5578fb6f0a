/*
 * Holds the ids of the app's custom theme attributes as constants equal to their R.attr fields;
 * the class cannot be instantiated.
 */
package app.res;

import nextapp.fx.R;

/**
 * Attribute resource ids, taken from the R that aapt makes.
 */
public final class Attrs {

    private Attrs() {
    }

    public static final int dataGridViewStyle = R.attr.dataGridViewStyle;
    public static final int dataViewStyle = R.attr.dataViewStyle;
    public static final int drawerStyle = R.attr.drawerStyle;
}
