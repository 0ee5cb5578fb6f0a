/*
 * Modal warning dialog that, when given a listener, makes the user tick a confirmation checkbox
 * before accepting. Without a listener it only shows the message with one action that dismisses
 * it. With a listener, the first action records the warning as shown in Preferences and reports
 * true, or shows an error and stays open if the box is unticked. The second action and the back
 * key both cancel and report false. Instances come only from showDialog, since the constructor is
 * private.
 */
package app.dialog;

import android.content.Context;
import android.widget.CheckBox;

import app.core2.Preferences;
import app.res.Strings;
import app.ui.layout.ThemeBuilder;

import items.Section;

import nextapp.fx.ui.widget.ActionBarDialog;
import nextapp.fx.ui.widget.MessageDialog;
import nextapp.fx.ui.widget.MessageUtil;

public class DeviceLock extends MessageDialog {
    private final ResultListener callback;
    private CheckBox checkBox;

    public interface ResultListener {
        void onResult(boolean accepted);
    }

    private DeviceLock(final Context context, ResultListener callback) {
        super(context, ActionBarDialog.DialogType.DEFAULT_MODAL);
        this.callback = callback;
        setHeader(Strings.device_lock_title);
        setMessageResId(Strings.device_lock_message);
        Section menuModel;
        if (callback == null) {
            menuModel = new ActionBarDialog.SingleActionMenuModel(context) {
                @Override
                public void performAction() {
                    DeviceLock.this.dismiss();
                }
            };
        } else {
            // The checkbox exists only in this branch, which is the only branch whose action reads
            // it.
            this.checkBox = ui.createCheckBoxFromResource(ThemeBuilder.Surface.WINDOW, Strings.device_lock_confirm);
            setDescription(this.checkBox);
            menuModel = new ActionBarDialog.ConfigurableActionMenuModel(context) {
                @Override
                public void performSecondAction() {
                    DeviceLock.this.decline();
                }

                @Override
                public void performFirstAction() {
                    if (DeviceLock.this.checkBox.isChecked()) {
                        // The preference is written before the listener runs, so the listener
                        // already sees the warning recorded.
                        Preferences.getInstance(context).markRootWarningShown();
                        DeviceLock.this.callback.onResult(true);
                        DeviceLock.this.dismiss();
                        return;
                    }
                    MessageUtil.showErrorResource(DeviceLock.this.getContext(), Strings.device_lock_not_confirmed);
                }
            };
        }
        setMenuModel(menuModel);
    }

    /**
     * Reached only when a listener was supplied, from the second action or the back key. It
     * cancels the dialog before reporting false.
     */
    private void decline() {
        cancel();
        this.callback.onResult(false);
    }

    public static void showDialog(Context context, ResultListener callback) {
        new DeviceLock(context, callback).show();
    }

    @Override
    public void onBackPressed() {
        // With no listener there is no result to report, so back just cancels.
        if (this.callback == null) {
            cancel();
        } else {
            decline();
        }
    }
}
