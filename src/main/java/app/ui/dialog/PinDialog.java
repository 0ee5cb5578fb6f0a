/*
 * Dialog for entering a numeric PIN, either by keyboard or by an on-screen keypad built as a menu
 * of items. Digits 1 to 9 fill three rows separated by dividers. The last row holds a
 * clear-or-cancel item, zero and submit. The clear item's title follows the field: it reads cancel
 * while the field is empty and clear once it holds text. Pressing it therefore either cancels the
 * dialog or empties the field. Submitting from the keypad, the done action or Enter sends the text
 * as a String to the Listener and dismisses.
 */
package app.ui.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import app.text.DigitsOnlyFilter;
import app.ui.layout.ThemeBuilder;
import app.ui.util.ViewUtil;
import items.BasicItem;
import items.ClickableItem;
import items.Divider;
import items.Section;
import nextapp.fx.ui.widget.ActionBarDialog;
import app.res.Strings;

public class PinDialog extends ActionBarDialog {
    private final BasicItem clearItem;
    private final EditText input;
    private boolean cancelPending = false;
    private Listener listener;

    public PinDialog(Context context) {
        super(context, DialogType.MENU);

        input = ui.createFormEditText(ThemeBuilder.Surface.WINDOW);
        // The number class with the password variation requests a masked numeric keyboard.
        // DigitsOnlyFilter also rejects any insertion that contains a non-digit, such as a paste
        // of "12a".
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input.setTransformationMethod(new PasswordTransformationMethod());
        input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        input.setGravity(Gravity.CENTER_HORIZONTAL);
        input.setFilters(new InputFilter[]{new DigitsOnlyFilter()});
        input.setLayoutParams(ViewUtil.linearLayoutParams(true, false));
        input.setOnEditorActionListener((v, actionId, event) -> onEditorAction(v, actionId, event));
        input.addTextChangedListener(new TextWatcher() {
            // Length after the previous change. It detects the empty-to-nonempty and
            // nonempty-to-empty transitions, so the title and update() change only on those and
            // not on every keystroke.
            private int previousLength = 0;

            @Override
            public void afterTextChanged(Editable s) {
                // Ignore
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Ignore
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Context context = getContext();
                // For example, typing a first digit moves 0 to 1 and retitles the item clear.
                // Deleting the last digit moves 1 to 0 and retitles it cancel. Typing a second
                // digit changes nothing.
                int newLength = PinDialog.this.input.getText().length();
                if (previousLength == 0 && newLength != 0) {
                    PinDialog.this.clearItem.setTitle(context.getString(Strings.clear));
                    update();
                } else if (newLength == 0 && previousLength != 0) {
                    PinDialog.this.clearItem.setTitle(context.getString(Strings.cancel));
                    update();
                }
                previousLength = newLength;
            }
        });

        setDescription(input);

        Resources res = context.getResources();
        // Starts titled cancel because the field starts empty; afterwards the watcher above keeps
        // the title in step with the text.
        clearItem = new BasicItem(res.getString(Strings.cancel), null, (ClickableItem clickable) -> onClear(clickable));

        Section pinModel = new Section();
        pinModel.addItem(new DigitButton(1));
        pinModel.addItem(new DigitButton(2));
        pinModel.addItem(new DigitButton(3));
        pinModel.addItem(new Divider());
        pinModel.addItem(new DigitButton(4));
        pinModel.addItem(new DigitButton(5));
        pinModel.addItem(new DigitButton(6));
        pinModel.addItem(new Divider());
        pinModel.addItem(new DigitButton(7));
        pinModel.addItem(new DigitButton(8));
        pinModel.addItem(new DigitButton(9));
        pinModel.addItem(new Divider());
        pinModel.addItem(clearItem);
        pinModel.addItem(new DigitButton(0));
        pinModel.addItem(new BasicItem(res.getString(Strings.submit), null, (ClickableItem clickable) -> onSubmit(clickable)));
        setMenuModel(pinModel);
    }

    /**
     * Submits whatever is in the field, including an empty string. The length is not checked here.
     */
    private void submit() {
        if (listener != null) {
            listener.onSubmit(input.getText().toString());
        }
        dismiss();
    }

    /**
     * Same trigger as the password dialog: done action or Enter key-down submits, and every action
     * is consumed.
     */
    private boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            submit();
        }
        return true;
    }

    /**
     * With an empty field the item acts as cancel and notifies the listener through cancel().
     * Otherwise it empties the field, and the watcher then retitles the item cancel.
     */
    private void onClear(ClickableItem item) {
        if (input.getText().length() == 0) {
            cancelPending = true;
            cancel();
        } else {
            input.setText(null);
            update();
        }
    }

    private void onSubmit(ClickableItem item) {
        submit();
    }

    /**
     * Both the keypad's cancel and a system cancel such as Back notify the listener before the
     * base class closes the dialog.
     */
    @Override
    public void cancel() {
        if (listener != null) {
            listener.onCancel();
        }
        super.cancel();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    private class DigitButton extends BasicItem {
        DigitButton(int digit) {
            // Each button appends its digit at the end of the text, whatever the cursor position.
            // The digit passes through DigitsOnlyFilter like typed input.
            super(String.valueOf(digit), null, new ClickableItem.ClickListener() {
                @Override
                public void onClick(ClickableItem item) {
                    input.append(String.valueOf(digit));
                }
            });
            setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            setIndent(25);
        }
    }

    public interface Listener {
        void onSubmit(String pin);

        void onCancel();
    }
}
