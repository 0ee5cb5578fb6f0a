/*
 * Contract for a pager page: its title, view, scroll saving and padding.
 */
package app.pager;

import android.graphics.Rect;
import android.view.View;

public interface Page {
    CharSequence getTitle();
    View getView();

    void saveScrollPosition();

    void applyPadding(Rect padding);
}
