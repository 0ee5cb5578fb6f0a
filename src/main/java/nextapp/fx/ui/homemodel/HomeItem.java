/*
 * An entry shown on the home screen, with a key, flags, title, description and icon. The item
 * either names a location the host opens or carries out OPEN and its other actions itself through
 * the host.
 */
package nextapp.fx.ui.homemodel;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import app.core2.Preferences;
import app.error.FilePath;

import java.util.Collection;

import ui.action.ActionType;

/**
 * One entry of a home screen section.
 */
public interface HomeItem {

    /**
     * A ready-made icon, or null to use the icon named by getIconName.
     */
    Drawable getIcon();

    /**
     * The title for the given home screen display mode.
     */
    String getTitle(Resources resources, Preferences.HomeScreenIndexDisplayMode mode);

    /**
     * Flag 4: the item is listed on the customize screen and can be hidden. Flag 2: hiding it needs
     * no confirmation.
     */
    int getFlags();

    /**
     * Stable key; it names the item's stored visibility preference.
     */
    String getKey();

    /**
     * The line under the title in description mode. It is passed straight to the list item view.
     */
    CharSequence getDescription(Resources resources);

    /**
     * Carries out one of the item's actions, or OPEN when the item has no location to open.
     */
    void performAction(Activity activity, HomeActionHost host, ActionType action);

    /**
     * The extra actions offered on the item, or null for none.
     */
    Collection<ActionType> getActions();

    /**
     * The location the item opens, or null when opening is done by performAction(OPEN).
     */
    FilePath getSpec();

    /**
     * Used only when getIcon returns null. The home screen then loads it at three times the base
     * size.
     */
    String getIconName();
}
