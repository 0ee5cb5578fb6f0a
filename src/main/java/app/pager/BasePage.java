/*
 * Holds the Context and ScrollListener shared by Page implementations; subclasses supply the view
 * and the Page methods.
 */
package app.pager;

import android.content.Context;

@SuppressWarnings("Convert2Diamond")
public abstract class BasePage implements Page {
    protected final Context context;
    protected final ScrollListener listener;

    protected BasePage(Context context, ScrollListener listener) {
        this.context = context;
        this.listener = listener;
    }
}
