/*
 * Help tip dialog built on CheckboxDialog that shows one text resource and is keyed by a
 * preference name. showIfNotSuppressed opens nothing if the preference reports the tip as shown,
 * and it returns whether a dialog was opened. If the checkbox is ticked on dismiss, applySettings
 * passes the same key to enableHelpTip.
 */
package app.dialog;

import android.content.Context;
import android.widget.LinearLayout;

import app.core2.Preferences;
import app.ui.layout.ThemeBuilder;

public class HelpTipDialog extends CheckboxDialog {
    private final int textId;
    private final String settingKey;

    private HelpTipDialog(Context context, String settingKey, int headerId, int textId) {
        super(context, headerId);
        this.textId = textId;
        this.settingKey = settingKey;
    }

    public static boolean showIfNotSuppressed(Context context, Preferences settings, String settingKey, int headerId, int messageId) {
        if (settings.isHelpTipShown(settingKey)) {
            return false;
        }
        new HelpTipDialog(context, settingKey, headerId, messageId).show();
        return true;
    }

    @Override
    protected void applySettings(Preferences settings) {
        settings.enableHelpTip(this.settingKey);
    }

    @Override
    protected void populateContent(LinearLayout content) {
        content.addView(ui.createTextView(ThemeBuilder.TextStyle.WINDOW_TEXT, this.textId));
    }
}
