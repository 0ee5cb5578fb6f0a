/*
 * Copies the plural resource ids from the generated R class into same-named constants. Such ids
 * are the kind passed to Resources.getQuantityString, which picks the form by count.
 */
package app.res;

import nextapp.fx.R;

/**
 * Plural resource ids, taken from the R that aapt makes.
 */
public final class Plurals {

    private Plurals() {
    }

    public static final int FILES = R.plurals.FILES;
    public static final int c = R.plurals.c;
    public static final int child_count = R.plurals.child_count;
    public static final int group_item_count = R.plurals.group_item_count;
    public static final int max_child_count = R.plurals.max_child_count;
}
