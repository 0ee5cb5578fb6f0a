/*
 * Guards for commands that need a selection. Each check returns whether the collection's size fits
 * and otherwise shows the error message itself, so callers only need to stop on false.
 */
package app.selection;

import android.content.Context;

import app.res.Strings;

import java.util.Collection;

import nextapp.fx.ui.UiHooks;
import nextapp.fx.ui.widget.MessageUtil;

public class SelectionChecks {
    /**
     * An empty selection shows the noSelection error with a help link to the selection topic.
     */
    public static boolean hasSelection(Context context, Collection c) {
        if (c.size() > 0) return true;
        MessageUtil.showErrorResourceWithHelp(context, Strings.noSelection, UiHooks.createIntent(context, Strings.selectionHelp, "selection"));
        return false;
    }

    /**
     * For example, size 0 shows the error with help, 1 returns true, and 2 or more shows
     * singleSelectionRequired without a help link.
     */
    public static boolean hasSingleSelection(Context context, Collection c) {
        int count = c.size();
        switch (count) {
            case 0:
                MessageUtil.showErrorResourceWithHelp(context, Strings.noSelection, UiHooks.createIntent(context, Strings.selectionHelp, "selection"));
                return false;
            case 1:
                return true;
            default:
                MessageUtil.showErrorResource(context, Strings.singleSelectionRequired);
                return false;
        }
    }
}
