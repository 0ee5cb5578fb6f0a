/*
 * Static home entry for the clean tool, registered in UtilityRegistry.SECTION at class
 * initialization with priority 200. It is a catalog item: getSpec wraps the same cleanHomeCatalog
 * descriptor that getBadgeSpec returns in a one-element FilePath. performAction does nothing and
 * getActions returns null, so any handling of this entry must come from its spec.
 */
package nextapp.fx.ui.homeimpl;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import app.core.CatalogIds;
import app.core2.Preferences;

import app.error.ArchiveDescriptor;
import app.error.FilePath;

import app.res.Strings;

import java.util.Collection;

import nextapp.fx.ui.homemodel.CatalogHomeItem;
import nextapp.fx.ui.homemodel.HomeActionHost;
import nextapp.fx.ui.homemodel.StaticHomeItem;

import ui.action.ActionType;

class CleanHomeItem implements StaticHomeItem, CatalogHomeItem {
    static {
        UtilityRegistry.SECTION.register(new CleanHomeItem());
    }

    @Override
    public int getPriority() {
        return 200;
    }

    @Override
    public void initialize(Context context) {
    }

    @Override
    public Drawable getIcon() {
        return null;
    }

    @Override
    public String getTitle(Resources resources, Preferences.HomeScreenIndexDisplayMode mode) {
        return resources.getString(Strings.homeItemCleanTitle);
    }

    @Override
    public int getFlags() {
        // Flag 4 lists this item on the customize screen, and since 4 & 2 = 0, hiding it asks for
        // confirmation there.
        return 4;
    }

    @Override
    public ArchiveDescriptor getBadgeSpec() {
        return CatalogIds.cleanHomeCatalog;
    }

    @Override
    public String getKey() {
        return "Clean";
    }

    @Override
    public CharSequence getDescription(Resources resources) {
        return resources.getString(Strings.homeItemCleanDescription);
    }

    @Override
    public void performAction(Activity activity, HomeActionHost host, ActionType action) {
    }

    @Override
    public Collection<ActionType> getActions() {
        return null;
    }

    @Override
    public FilePath getSpec() {
        // A one-element path holding only the clean catalog descriptor.
        return new FilePath(new Object[] {
                CatalogIds.cleanHomeCatalog
        });
    }

    @Override
    public String getIconName() {
        return "cleaning_tools";
    }

}
