/*
 * Modal dialog that asks for a password in a masked field and hands it to a Listener. The first
 * menu action, the keyboard's done action and an Enter key press all go through submit. submit
 * passes the text as ClearableChars and dismisses the dialog. The second action goes through the
 * overridden cancel, which tells the listener first. The keyboard is shown after start through the
 * dialog's own Handler.
 */
package app.ui.dialog;

import android.content.Context;
import android.os.Handler;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import app.ui.util.KeyboardUtil;
import nextapp.fx.ui.widget.ActionBarDialog;
import app.res.Strings;
import security.ClearableChars;

public class PasswordDialog extends ActionBarDialog {
    private final Handler handler = new Handler();
    private final EditText input;
    private Listener listener;

    public PasswordDialog(Context context) {
        super(context, DialogType.DEFAULT_MODAL);

        this.setHeader(Strings.password);

        input = new EditText(context);
        // The password variation together with the transformation method keeps typed characters
        // masked on screen.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input.setTransformationMethod(new PasswordTransformationMethod());
        // Turning off extract UI stops the keyboard's full-screen editor from covering the dialog
        // in landscape.
        input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        input.setOnEditorActionListener((v, actionId, event) -> onEditorAction(v, actionId, event));
        getDefaultContentLayout().addView(input);

        setMenuModel(new ConfigurableActionMenuModel(context) {
            @Override
            public void performFirstAction() {
                PasswordDialog.this.submit();
            }

            @Override
            public void performSecondAction() {
                PasswordDialog.this.cancel();
            }
        });
    }

    private void submit() {
        if (listener != null) {
            // The listener receives the characters as ClearableChars rather than a String. With no
            // listener set, the text is discarded when the dialog is dismissed.
            listener.onSubmit(new ClearableChars(input.getText()));
        }
        dismiss();
    }

    private boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        // Submits on the soft keyboard's done action or on a hardware Enter key-down, but not on
        // the matching key-up.
        if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            submit();
        }
        // Returning true consumes every editor action, including those that do not submit.
        return true;
    }

    @Override
    public void cancel() {
        if (listener != null) {
            listener.onCancel();
        }
        // The listener is notified before the base class closes the dialog, both for the menu
        // action and for a system cancel such as Back.
        super.cancel();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onStart() {
        super.onStart();
        KeyboardUtil.showKeyboardDelayed(getContext(), input, handler);
    }

    public interface Listener {
        void onSubmit(ClearableChars password);

        void onCancel();
    }
}
