/*
 * A single-line text prompt. The first action button, or Done/Enter on the keyboard, passes the
 * field's current text to the ResultListener and dismisses the dialog; the second action cancels
 * without a result. When the dialog starts, the keyboard is shown after a delay.
 */
package app.ui.dialog2;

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

public class TextInputDialog extends nextapp.fx.ui.widget.ActionBarDialog {
    public interface ResultListener {
        void onResult(CharSequence text);
    }

    private final EditText input;
    private ResultListener listener;
    private final Handler handler = new Handler();

    public TextInputDialog(Context context) {
        super(context, nextapp.fx.ui.widget.ActionBarDialog.DialogType.DEFAULT);

        nextapp.fx.ui.widget.ActionBarDialog.ConfigurableActionMenuModel model = new nextapp.fx.ui.widget.ActionBarDialog.ConfigurableActionMenuModel(context) {
            @Override
            public void performSecondAction() {
                TextInputDialog.this.cancel();
            }

            @Override
            public void performFirstAction() {
                deliverResult();
                TextInputDialog.this.dismiss();
            }
        };

        input = new EditText(context);
        // Filled from a string resource and fully selected, so typing replaces it.
        input.setText(Strings.text_input_dialog_initial_contents);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setSingleLine(true);
        input.selectAll();
        input.setLayoutParams(ViewUtil.linearLayoutParams(true, false));

        input.setOnEditorActionListener((v, actionId, event) -> onEditorAction(v, actionId, event));

        setHeader(Strings.text_input_dialog_title);
        setMenuModel(model);
        getDefaultContentLayout().addView(input);
    }

    /**
     * Reads the text at the moment of delivery; with no listener set, nothing is delivered.
     */
    private void deliverResult() {
        if (listener != null) {
            CharSequence s = input.getText();
            listener.onResult(s);
        }
    }

    /**
     * Responds to IME Done or an Enter key press. Returning true consumes every editor action,
     * including ones this method ignores.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE
                || (event != null &&
                    event.getAction() == KeyEvent.ACTION_DOWN &&
                    event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            dismiss();
            deliverResult();
        }
        return true;
    }

    public void setResultListener(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onStart() {
        super.onStart();
        KeyboardUtil.showKeyboardDelayed(getContext(), input, handler);
    }
}
