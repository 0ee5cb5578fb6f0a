/*
 * Builds a dialog with a header and content, then wires the first action to save and close and the
 * second to cancel.
 */
package settings;

import android.content.Context;
import android.widget.LinearLayout;

import app.core2.Preferences;

import nextapp.fx.ui.widget.ActionBarDialog;

/**
 * A dialog that shows its content and, when confirmed, writes its choices to the preferences.
 * Cancelling leaves the preferences unchanged.
 */
public abstract class SettingsDialog extends ActionBarDialog {

    public SettingsDialog(Context context, int titleRes, DialogType type) {
        super(context, type);
        setHeader(titleRes);
        // Called from this constructor, before a subclass's field initialisers and constructor
        // body run, so populateContent must not rely on the subclass's own fields.
        populateContent(getDefaultContentLayout());
        setMenuModel(new ConfigurableActionMenuModel(context) {
            @Override
            protected void performFirstAction() {
                // Saving comes first and closing only after applyPreferences returns, so an
                // exception there leaves the dialog open.
                applyPreferences(settings);
                dismiss();
            }

            @Override
            protected void performSecondAction() {
                cancel();
            }
        });
    }

    protected abstract void populateContent(LinearLayout contentLayout);

    protected abstract void applyPreferences(Preferences settings);
}
