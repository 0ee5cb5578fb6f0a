/*
 * Provides a single-line text entry dialog that delivers the entered text to the subclass through
 * onConfirm. The menu's first action and the keyboard's done or enter key each call onConfirm and
 * then dismiss; the second action cancels without calling it. The keyboard is requested each time
 * the dialog starts.
 */
package nextapp.fx.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import app.res.Strings;

import app.ui.util.KeyboardUtil;
import app.ui.util.ViewUtil;

public abstract class TextInputDialog extends ActionBarDialog {
    protected final Handler handler = new Handler();
    private final EditText textField;

    public TextInputDialog(Context context) {
        super(context, DialogType.DEFAULT);

        Resources r = context.getResources();

        // These actions run only after construction has finished, so textField is already assigned
        // when they read it.
        ConfigurableActionMenuModel menuModel = new ConfigurableActionMenuModel(context) {
            @Override
            public void performSecondAction() {
                TextInputDialog.this.cancel();
            }

            @Override
            public void performFirstAction() {
                TextInputDialog.this.onConfirm(textField.getText());
                TextInputDialog.this.dismiss();
            }
        };

        textField = new EditText(context);
        textField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        textField.setSingleLine(true);
        textField.setLayoutParams(ViewUtil.linearLayoutParams(true, false));
        textField.setOnEditorActionListener((v, actionId, event) -> onEditorAction(v, actionId, event));

        setHeader(r.getString(Strings.defaultHeader));
        setMenuModel(menuModel);

        getDefaultContentLayout().addView(textField);
    }

    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            onConfirm(textField.getText());
            dismiss();
        }
        // Returns true for every editor action, so other actions and keys that reach this listener
        // are consumed as well.
        return true;
    }

    protected abstract void onConfirm(CharSequence query);

    /**
     * A null text empties the field and selects all of it.
     */
    public void setInitialText(String text, boolean fileNameOnly) {
        textField.setText(text == null ? "" : text);
        if (text == null || !fileNameOnly) {
            textField.selectAll();
        } else {
            // Select the name part only, leaving the extension unselected.
            int index = text.lastIndexOf(".");
            // For "report.tar.gz" the last dot is at index 10, so "report.tar" is selected; a name
            // with no dot is selected in full, and ".profile" selects nothing.
            textField.setSelection(0, index == -1 ? text.length() : index);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so the keyboard is requested again each time the dialog is shown,
        // using this dialog's handler.
        KeyboardUtil.showKeyboardDelayed(getContext(), textField, handler);
    }
}
