/*
 * Offers static helpers that build, show and return a message dialog with a title and body text,
 * choosing either a single close action or a help action paired with a close action. Every helper
 * ends in show, which returns null instead of a dialog when the context is an Activity that is
 * finishing, so callers must expect null. The error helpers use the error title string and the
 * info helpers use the info title.
 */
package nextapp.fx.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.res.Strings;

public class MessageUtil extends MessageDialog {
    private MessageUtil(Context context) {
        super(context);
    }

    public static MessageUtil show(Context context, CharSequence title, CharSequence message, Intent helpIntent) {
        // No dialog is created for a finishing activity; the caller receives null.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return null;
        }
        MessageUtil dialog = new MessageUtil(context);
        dialog.setHeader(title);
        dialog.setMessageText(message);
        // Without a help intent the only action closes the dialog; with one, the first action
        // closes it and opens help, and the second only closes it.
        if (helpIntent == null) {
            dialog.useCloseMenu();
        } else {
            dialog.useHelpMenu(helpIntent);
        }
        dialog.show();
        return dialog;
    }

    public static MessageUtil showErrorResource(Context context, int resource) {
        // Both the title and the message are resolved from string resources here; resource ids
        // that don't exist make getString throw before any dialog is built.
        MessageUtil dialog = show(context, context.getString(Strings.errorTitle), context.getString(resource), null);
        return dialog;
    }

    public static MessageUtil showErrorResourceWithHelp(Context context, int resource, Intent helpIntent) {
        MessageUtil dialog = show(context, context.getString(Strings.errorTitle), context.getString(resource), helpIntent);
        return dialog;
    }

    public static MessageUtil showErrorText(Context context, CharSequence text) {
        MessageUtil dialog = show(context, context.getString(Strings.errorTitle), text, null);
        return dialog;
    }

    public static MessageUtil showInfoResource(Context context, int resource) {
        MessageUtil dialog = show(context, context.getString(Strings.infoTitle), context.getString(resource), null);
        return dialog;
    }

    public static MessageUtil showInfoResourceWithHelp(Context context, int resource, Intent helpIntent) {
        MessageUtil dialog = show(context, context.getString(Strings.infoTitle), context.getString(resource), helpIntent);
        return dialog;
    }

    public static MessageUtil showInfoText(Context context, CharSequence text) {
        MessageUtil dialog = show(context, context.getString(Strings.infoTitle), text, null);
        return dialog;
    }

    /**
     * Replaces the menu model chosen at construction with the two-action help menu.
     */
    private void useHelpMenu(Intent helpIntent) {
        setMenuModel(new HelpMenuModel(helpIntent));
    }

    private void useCloseMenu() {
        setMenuModel(new DismissMenuModel());
    }

    private class DismissMenuModel extends SingleActionMenuModel {
        private DismissMenuModel() {
            super(MessageUtil.this.getContext());
        }

        @Override
        public void performAction() {
            MessageUtil.this.dismiss();
        }
    }

    private class HelpMenuModel extends TwoActionMenuModel {
        private final Intent helpIntent;

        private HelpMenuModel(Intent helpIntent) {
            super(MessageUtil.this.getContext());
            this.helpIntent = helpIntent;
        }

        @Override
        public void performFirstAction() {
            MessageUtil.this.dismiss();

            if (helpIntent == null) {
                return;
            }

            // startActivity throws a RuntimeException when nothing can handle the intent; it is
            // logged here instead of propagating, because the dialog is already dismissed.
            try {
                MessageUtil.this.getContext().startActivity(helpIntent);
            } catch (RuntimeException e) {
                Log.e("nextapp.fx", "Help error", e);
            }
        }

        @Override
        public void performSecondAction() {
            MessageUtil.this.dismiss();
        }
    }
}
