/*
 * Contract for a settings header: a sort order, an id and a hook that fills a preference group.
 */
package settings;

import android.preference.PreferenceGroup;

import nextapp.fx.ui.activitysupport.SettingsActivity;

public interface PreferenceHeader {

    public int getOrder();

    public FileSpace getId();

    public void populate(SettingsActivity activity, PreferenceGroup root);
}
