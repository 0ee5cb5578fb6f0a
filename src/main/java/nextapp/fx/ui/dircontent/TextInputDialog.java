/*
 * Shows a one-line text field and passes what is typed to an InputCallback. Submission happens
 * from the confirm action or from the keyboard's Done or Enter. The cancel action closes the
 * dialog without calling back, and the keyboard is requested shortly after the dialog starts.
 */
package nextapp.fx.ui.dircontent;

import android.content.Context;
import android.os.Handler;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import app.res.Strings;
import app.ui.util.KeyboardUtil;
import app.ui.util.ViewUtil;

import nextapp.fx.ui.widget.ActionBarDialog;

/**
 * A simple dialog for entering text.
 * 
 */
class TextInputDialog extends ActionBarDialog {
    /**
     * Receives the field's Editable content itself rather than a String copy, so it should read
     * the text right away.
     */
    interface InputCallback {
        void onSubmitted(CharSequence text);
    }
    private InputCallback callback;

    /**
     * Created with the dialog, so the delayed keyboard request in onStart runs on the dialog's
     * thread.
     */
    private final Handler handler = new Handler();
    
    private final EditText inputField;
    
    /**
     * Constructor
     * 
     * @param context
     *            The Android context.
     */
    TextInputDialog(Context context) {
        super(context, DialogType.DEFAULT);
        ActionBarDialog.ConfigurableActionMenuModel menuModel = new ActionBarDialog.ConfigurableActionMenuModel(context) {
            @Override
            public void performSecondAction() {
                TextInputDialog.this.cancel();
            }

            @Override
            public void performFirstAction() {
                // Submits before dismissing, so the callback reads the field while the dialog is
                // still intact.
                submit();
                TextInputDialog.this.dismiss();
            }
        };
        
        inputField = new EditText(context);
        inputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        inputField.setSingleLine(true);
        inputField.selectAll();
        inputField.setLayoutParams(ViewUtil.linearLayoutParams(true, false));

        // Capture the enter key in the input field (editor action) 
        // and submit dialog.  
        inputField.setOnEditorActionListener(this::onEditorAction);

        setHeader(Strings.text_input_header);
        setMenuModel(menuModel);
        setDescription(Strings.text_input_description);
        getDefaultContentLayout().addView(inputField);
    }
    
    private void submit() {
        if (callback != null) {
            callback.onSubmitted(inputField.getText());
        }
    }
    
    private boolean onEditorAction(TextView editText, int actionId, KeyEvent keyEvent) {
        // Reacts to Done or to the key-down of Enter only, so one Enter press submits once.
        // Returning true consumes every editor action, including the ones ignored here.
        if (actionId == EditorInfo.IME_ACTION_DONE ||
                (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            dismiss();
            submit();
        }
        return true;
    }
    
    /**
     * Sets the completion callback for this dialog.
     * 
     * @param callback The callback.
     */
    void setCallback(InputCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Requests the keyboard through the handler with a delay rather than right away, as the
        // dialog has only just started.
        KeyboardUtil.showKeyboardDelayed(getContext(), inputField, handler);
    }
    
    
}
