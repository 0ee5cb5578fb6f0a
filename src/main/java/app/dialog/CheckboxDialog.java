/*
 * Base for dialogs that show subclass-supplied content with a checkbox in the description area and
 * a single action that closes them. onCreate sets the header, builds the checkbox (checked unless
 * isSkipByDefault returns true), lets populateContent fill the default content layout, and then
 * installs the menu. On dismiss, the checkbox state decides whether applySettings runs, so
 * subclasses record their preference there rather than in their own action handlers.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import app.core2.Preferences;
import app.res.Strings;
import app.ui.layout.ThemeBuilder;

import nextapp.fx.ui.widget.ActionBarDialog;

public abstract class CheckboxDialog extends ActionBarDialog {
    /**
     * Assigned only in onCreate, so dismiss reads whatever state the user left it in.
     */
    private CheckBox checkBox;
    private final int headerId;
    private final ActionBarDialog.DialogType windowMode;

    // Returning true leaves the checkbox unchecked initially.
    protected boolean isSkipByDefault() {
        return false;
    }

    protected abstract void applySettings(Preferences preferences);

    protected abstract void populateContent(LinearLayout linearLayout);

    protected CheckboxDialog(Context context, int headerId) {
        this(context, headerId, DialogType.DEFAULT);
    }

    protected CheckboxDialog(Context context, int headerId, DialogType windowMode) {
        super(context, windowMode);
        this.windowMode = windowMode;
        this.headerId = headerId;
    }

    @Override
    public void dismiss() {
        // Every way of closing through dismiss, including the single action, passes through this
        // check.
        if (this.checkBox.isChecked()) {
            applySettings(this.settings);
        }
        super.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getContext();
        setHeader(this.headerId);
        this.checkBox = ui.createCheckBox(ThemeBuilder.Surface.WINDOW, null);
        // Modal dialogs get a different checkbox label than the other window types.
        this.checkBox.setText(this.windowMode == DialogType.DEFAULT_MODAL ? Strings.checkbox_suppress_modal : Strings.checkbox_suppress);
        this.checkBox.setChecked(!isSkipByDefault());
        setDescription(this.checkBox);
        LinearLayout contentLayout = getDefaultContentLayout();
        populateContent(contentLayout);

        setMenuModel(new ActionBarDialog.SingleActionMenuModel(context) {
            @Override
            public void performAction() {
                CheckboxDialog.this.dismiss();
            }
        });
    }
}
