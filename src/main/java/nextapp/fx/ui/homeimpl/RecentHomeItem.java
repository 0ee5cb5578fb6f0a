/*
 * Static utility item for recent files, added to the shared utilities section when its class is
 * initialized. It carries the recent-file search catalog id both as its badge spec and as the only
 * element of its path. performAction does nothing, getActions returns null and initialize needs no
 * setup.
 */
package nextapp.fx.ui.homeimpl;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import app.error.ArchiveDescriptor;
import app.error.FilePath;

import app.core.CatalogIds;

import app.core2.Preferences;

import app.res.Strings;

import java.util.Collection;

import nextapp.fx.ui.homemodel.CatalogHomeItem;
import nextapp.fx.ui.homemodel.HomeActionHost;
import nextapp.fx.ui.homemodel.StaticHomeItem;

import ui.action.ActionType;

class RecentHomeItem implements StaticHomeItem, CatalogHomeItem {
    static {
        // Runs once, at class initialization, so the item is registered only after something loads
        // this class.
        UtilityRegistry.SECTION.register(new RecentHomeItem());
    }

    @Override
    public int getPriority() {
        // Priority 100 within the utilities section, compared with 400 for the text editor and 500
        // for system status.
        return 100;
    }

    @Override
    public void initialize(Context context) {
    }

    @Override
    public Drawable getIcon() {
        // No drawable is supplied; the icon is given only by name, through getIconName.
        return null;
    }

    @Override
    public String getTitle(Resources resources, Preferences.HomeScreenIndexDisplayMode mode) {
        return resources.getString(Strings.home_recent_title);
    }

    @Override
    public int getFlags() {
        return 4;
    }

    @Override
    public ArchiveDescriptor getBadgeSpec() {
        return CatalogIds.searchRecentFileCatalog;
    }

    @Override
    public String getKey() {
        return "Recent";
    }

    @Override
    public CharSequence getDescription(Resources resources) {
        return resources.getString(Strings.home_default_summary);
    }

    @Override
    public void performAction(Activity activity, HomeActionHost host, ActionType actionType) {
    }

    @Override
    public Collection<ActionType> getActions() {
        return null;
    }

    @Override
    public FilePath getSpec() {
        // The path holds only the recent catalog id, which is the same value getBadgeSpec returns.
        return new FilePath(new Object[]{CatalogIds.searchRecentFileCatalog});
    }

    @Override
    public String getIconName() {
        return "recently_updated";
    }
}
