/*
 * Static utility item that opens the text editor. It registers itself in the utilities section
 * when its class is initialized and offers no extra actions and no path.
 */
package nextapp.fx.ui.homeimpl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import app.error.FilePath;

import app.core2.Preferences;

import app.launch.ActivityLauncher;

import app.res.Strings;

import java.util.Collection;

import nextapp.fx.ui.homemodel.HomeActionHost;
import nextapp.fx.ui.homemodel.StaticHomeItem;

import ui.action.ActionType;

class TextEditHomeItem implements StaticHomeItem {
    static {
        // Runs once, at class initialization; until this class is loaded, the section does not
        // contain the item.
        UtilityRegistry.SECTION.register(new TextEditHomeItem());
    }

    @Override
    public int getPriority() {
        // Priority 400, between the recent item's 100 and system status's 500.
        return 400;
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
        return resources.getString(Strings.home_text_edit_title);
    }

    @Override
    public int getFlags() {
        return 6;
    }

    @Override
    public String getKey() {
        return "TextEdit";
    }

    @Override
    public CharSequence getDescription(Resources resources) {
        return resources.getString(Strings.home_text_edit_summary);
    }

    @Override
    public void performAction(Activity activity, HomeActionHost host, ActionType actionType) {
        if (ActionType.OPEN.equals(actionType)) {
            // Any action other than OPEN is ignored. The editor is launched by class-name string,
            // so the name must match the activity's real class.
            ActivityLauncher.launch(activity, new Intent().setClassName(activity, "nextapp.fx.ui.textedit.EditorActivity"));
        }
    }

    @Override
    public Collection<ActionType> getActions() {
        return null;
    }

    @Override
    public FilePath getSpec() {
        // Null path; this item is opened only by the activity launch above.
        return null;
    }

    @Override
    public String getIconName() {
        return "fx_textedit";
    }
}
