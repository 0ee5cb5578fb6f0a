/*
 * Builds yes/no dialogs on ActionBarDialog. Both public methods refuse to show on a finishing
 * activity and share create. create adds a confirm item and a cancel item, and ties them and the
 * cancel listener to one shared flag, so the listener hears exactly one answer.
 */
package nextapp.fx.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import app.res.Strings;

import items.BasicItem;
import items.Section;

/**
 * Yes/no confirmation dialogs. The listener is called once with true when the positive action is
 * chosen and with false when the dialog is cancelled or the negative action is chosen. A title or
 * label of 0 (or null) uses the default text.
 */
public class DialogUtil {

    public interface ConfirmListener {
        public void onConfirm(boolean confirmed);
    }

    private DialogUtil() {
    }

    /**
     * Maps an id of 0 to null, so create falls back to the default header and confirm label and no
     * message is set.
     */
    public static ActionBarDialog showConfirmation(Context context, int titleId, int messageId, int positiveLabelId,
            ConfirmListener listener) {
        // The message uses getText rather than getString, so any styling in the resource is kept.
        return showConfirmation(context, titleId == 0 ? null : context.getString(titleId),
                messageId == 0 ? null : context.getText(messageId),
                positiveLabelId == 0 ? null : context.getString(positiveLabelId), listener);
    }

    public static ActionBarDialog showConfirmation(Context context, CharSequence title, CharSequence message,
            CharSequence positiveLabel, ConfirmListener listener) {
        // Callers must allow for a null result; on a finishing activity no dialog is built and the
        // listener is never called.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return null;
        }
        ActionBarDialog dialog = create(context, title, positiveLabel, listener);
        if (message != null) {
            dialog.setDescription(message);
        }
        dialog.show();
        return dialog;
    }

    /**
     * Confirmation whose body is a caller-supplied view instead of a message.
     */
    public static ActionBarDialog showConfirmationView(Context context, CharSequence title, View content,
            CharSequence positiveLabel, ConfirmListener listener) {
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return null;
        }
        ActionBarDialog dialog = create(context, title, positiveLabel, listener);
        // The view is added to the dialog's default content layout; setDescription is not used.
        dialog.getDefaultContentLayout().addView(content);
        dialog.show();
        return dialog;
    }

    private static ActionBarDialog create(Context context, CharSequence title, CharSequence positiveLabel,
            final ConfirmListener listener) {
        final ActionBarDialog dialog = new ActionBarDialog(context, ActionBarDialog.DialogType.DEFAULT);
        // Exactly one answer is reported: the first of positive, negative or cancel.
        final boolean[] answered = new boolean[1];
        dialog.setHeader(title == null ? context.getString(Strings.defaultHeader) : title);
        Section menuModel = new Section();
        menuModel.addItem(new BasicItem(positiveLabel == null ? context.getString(Strings.actionConfirm) : positiveLabel,
                null, item -> {
                    if (!answered[0]) {
                        answered[0] = true;
                        // The listener hears true before the dialog is dismissed.
                        listener.onConfirm(true);
                    }
                    dialog.dismiss();
                }));
        // cancel, unlike dismiss, also calls the cancel listener, so this button reports false
        // through the same path as the back key.
        menuModel.addItem(new BasicItem(context.getString(Strings.actionCancel), null, item -> dialog.cancel()));
        dialog.setMenuModel(menuModel);
        dialog.setOnCancelListener(d -> {
            if (!answered[0]) {
                answered[0] = true;
                listener.onConfirm(false);
            }
        });
        return dialog;
    }
}
