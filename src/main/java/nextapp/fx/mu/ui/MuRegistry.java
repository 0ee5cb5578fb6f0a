/*
 * Gives this module an About entry: a static initializer, run once when the class is loaded,
 * registers an about handler with UiHooks and a settings header that adds an About preference.
 * Both routes end in showAboutDialog. That method records in Preferences that the About screen was
 * shown, then opens a MessageDialog with a dismiss item and a visit-website item. @Keep tells the
 * code shrinker to keep this class.
 */
package nextapp.fx.mu.ui;

import android.content.Context;
import android.preference.Preference;
import android.preference.PreferenceGroup;

import androidx.annotation.Keep;

import app.core2.Preferences;

import launchers.PackageInstaller;

import nextapp.fx.ui.UiHooks;
import nextapp.fx.ui.activitysupport.SettingsActivity;
import nextapp.fx.ui.fxsystem.pref.PreferenceItems;
import nextapp.fx.ui.widget.MessageDialog;

import items.BasicItem;
import items.ClickableItem;
import items.Section;

import settings.HeaderItem;
import settings.HeaderRegistry;
import settings.SettingsHeaders;

@Keep
public class MuRegistry {

    static {

        // The handler's second argument is ignored; every call opens the same dialog.
        UiHooks.setAboutHandler((context, flag) -> showAboutDialog(context));

        HeaderRegistry.register(new HeaderItem(SettingsHeaders.header, 0, (SettingsActivity c, PreferenceGroup cg) -> {
            PreferenceItems.createLabelPreference(c, cg,
                    R.string.aboutPreferenceTitle,
                    R.string.aboutPreferenceSummary,
                    R.drawable.aboutIcon,
                    (Preference p) -> {
                        // Uses the preference group's context, not the SettingsActivity argument,
                        // to build the dialog.
                        showAboutDialog(cg.getContext());
                        return true;
                    });
        }));
    }

    private static void showAboutDialog(Context context) {
        // The shown-flag is set before the dialog is built, so it is recorded even if building or
        // showing the dialog fails.
        final Preferences p = Preferences.getInstance(context);
        p.markAboutShown();

        // Anonymous subclass whose instance initializer sets the header, message and two-item menu
        // before show() runs.
        new MessageDialog(context) {
            {
                setHeader(R.string.aboutDialogHeader);
                setMessageResId(R.string.aboutDialogMessage);

                Section menu = new Section();
                menu.addItem(new BasicItem(context.getString(R.string.dismissLabel), null, (ClickableItem ci) -> onDismissItem(ci)));
                menu.addItem(new BasicItem(context.getString(R.string.visitWebsiteLabel), null, (ClickableItem ci) -> onVisitWebsite(context, ci)));

                setMenuModel(menu);
            }

            private void onDismissItem(ClickableItem ci) {
                dismiss();
            }

            private void onVisitWebsite(Context context, ClickableItem ci) {
                // Opens the package page for "nextapp.fx" through PackageInstaller instead of a
                // web address.
                PackageInstaller.viewPackage(context, "nextapp.fx");
            }
        }.show();
    }
}
