/*
 * A settings header that stores its id and sort order and passes each populate call to the
 * Populator given at construction, so a header's preference content is supplied as a callback.
 */
package settings;

import android.preference.PreferenceGroup;

import nextapp.fx.ui.activitysupport.SettingsActivity;

public class HeaderItem implements PreferenceHeader {

    public interface Populator {
        public void populate(SettingsActivity activity, PreferenceGroup root);
    }

    private final FileSpace id;
    private final Populator populator;
    /**
     * HeaderRegistry compares these values, and lower values sort first.
     */
    private final int order;

    public HeaderItem(FileSpace id, int order, Populator populator) {
        this.order = order;
        this.id = id;
        this.populator = populator;
    }

    @Override
    public int getOrder() {
        return order;
    }

    @Override
    public void populate(SettingsActivity activity, PreferenceGroup root) {
        populator.populate(activity, root);
    }

    @Override
    public FileSpace getId() {
        return id;
    }
}
