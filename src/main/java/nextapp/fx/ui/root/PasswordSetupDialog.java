/*
 * Lets the user choose how root access is locked and, for the PIN or password modes, enter the
 * secret twice. A spinner selection calls setMode, which stores the mode, keeps the spinner in
 * step and replaces the content area. For PIN or password it creates new passwordField and
 * confirmField views; in mode 3 it clears passwordField. The first action validates the shown
 * fields for the current mode, or asks for confirmation in mode 3. finishSetup then dismisses the
 * dialog and passes the mode and the secret hashed by AccessControl.hashSecret to the
 * SetupCallback.
 */
package nextapp.fx.ui.root;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.text.DigitsOnlyFilter;
import app.ui.layout.ThemeBuilder;
import app.ui.util.ViewUtil;
import app.res.Strings;
import nextapp.fx.ui.widget.ActionBarDialog;
import nextapp.fx.ui.widget.DialogUtil;
import nextapp.fx.ui.widget.MessageUtil;

class PasswordSetupDialog extends ActionBarDialog {
    interface SetupCallback {
        void onSetup(int mode, String password);
    }

    /**
     * Optional; finishSetup skips the notification when none is set.
     */
    private SetupCallback callback;

    /**
     * Current lock mode; it stays at the int default 0 until setMode runs.
     */
    private int mode;
    /**
     * 10sp converted to pixels, used around the message texts.
     */
    private final int padding;

    /**
     * Holds only the mode-specific views; each show method empties it before adding its own.
     */
    private final LinearLayout contentLayout;
    private final Spinner modeSpinner;

    /**
     * showPinFields and showPasswordFields replace both fields on every call, so validation in
     * modes 1 and 2 reads the pair currently on screen; showWarningMessage sets passwordField to
     * null.
     */
    private EditText passwordField;
    private EditText confirmField;

    void setCallback(SetupCallback callback) {
        this.callback = callback;
    }

    PasswordSetupDialog(Context context) {
        super(context, DialogType.DEFAULT_MODAL);
        this.padding = ViewUtil.spToPx(context, 10);


        setHeader(Strings.setupHeader);
        LinearLayout layout = getDefaultContentLayout();

        TextView tv = ui.createTextView(ThemeBuilder.TextStyle.WINDOW_PROMPT, Strings.setupPrompt);
        layout.addView(tv);

        modeSpinner = new Spinner(context);
        String[] modeOptions = {
                context.getString(Strings.modeOptionNone),
                context.getString(Strings.modeOptionPin),
                context.getString(Strings.modeOptionPassword),
                context.getString(Strings.modeOptionPattern)
        };

        ArrayAdapter<String> adapter = new ArrayAdapter<>(context,
                android.R.layout.simple_spinner_item, modeOptions);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        modeSpinner.setAdapter(adapter);
        layout.addView(modeSpinner);

        // Spinner positions map to lock modes 3, 1, 2 and 0.
        modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position,
                    long id) {
                // The setMode call comes back to selectSpinnerPosition, which leaves the spinner
                // alone because it already shows this position.
                switch (position) {
                    case 0:
                        setMode(3);
                        break;

                    case 1:
                        setMode(1);
                        break;

                    case 2:
                        setMode(2);
                        break;

                    case 3:
                        setMode(0);
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // No operation.
            }
        });

        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(contentLayout);

        // Fills the content with PIN fields before any mode is set, so mode is still 0 here and
        // the first action does nothing until setMode runs.
        showPinFields();

        setMenuModel(new ConfigurableActionMenuModel(context) {
            @Override
            public void performSecondAction() {
                cancel();
            }

            @Override
            public void performFirstAction() {
                // Modes 1 and 2 finish only when validation passes, and validation shows its own
                // error otherwise. Mode 3 asks for confirmation first because it passes no secret.
                switch (mode) {
                    case 2:
                        if (isValidPassword()) {
                            finishSetup();
                        }
                        break;

                    case 1:
                        if (isValidPin()) {
                            finishSetup();
                        }
                        break;

                    case 3:
                        confirmNoLock();
                        break;

                    case 0:
                        break;
                }
            }
        });
    }

    /**
     * Mode 0 and any other unlisted mode end up here: the dialog shows no input fields, and
     * performFirstAction does nothing for these modes.
     */
    private void showUnsupportedMessage() {
        contentLayout.removeAllViews();
        TextView tv = ui.createTextView(ThemeBuilder.TextStyle.WINDOW_ERROR, Strings.setupErrorMessage);
        tv.setPadding(padding, padding, padding, padding);
        contentLayout.addView(tv);
    }

    private void showPasswordFields() {
        Context context = getContext();
        contentLayout.removeAllViews();

        contentLayout.addView(ui.createTextView(ThemeBuilder.TextStyle.WINDOW_PROMPT,
                Strings.passwordPrompt));

        passwordField = new EditText(context);
        // Text input with the password variation and masking; the confirm field below is built the
        // same way, so the two can be compared as plain strings.
        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordField.setTransformationMethod(new PasswordTransformationMethod());
        passwordField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        contentLayout.addView(passwordField);

        contentLayout.addView(ui.createTextView(ThemeBuilder.TextStyle.WINDOW_PROMPT,
                Strings.confirmPasswordPrompt));

        confirmField = new EditText(context);
        confirmField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        confirmField.setTransformationMethod(new PasswordTransformationMethod());
        confirmField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        contentLayout.addView(confirmField);
    }

    private void showPinFields() {
        Context context = getContext();
        contentLayout.removeAllViews();

        contentLayout.addView(ui.createTextView(ThemeBuilder.TextStyle.WINDOW_PROMPT,
                Strings.pinPrompt));

        passwordField = new EditText(context);
        passwordField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Number keyboard plus a digits filter on both PIN fields; isValidPin itself checks only
        // length and equality.
        passwordField.setFilters(new InputFilter[]{new DigitsOnlyFilter()});
        passwordField.setTransformationMethod(new PasswordTransformationMethod());
        passwordField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        contentLayout.addView(passwordField);

        contentLayout.addView(ui.createTextView(ThemeBuilder.TextStyle.WINDOW_PROMPT,
                Strings.confirmPinPrompt));
        confirmField = new EditText(context);
        confirmField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        confirmField.setFilters(new InputFilter[]{new DigitsOnlyFilter()});
        confirmField.setTransformationMethod(new PasswordTransformationMethod());
        confirmField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        contentLayout.addView(confirmField);
    }

    private void showWarningMessage() {
        contentLayout.removeAllViews();
        // No lock keeps no secret, so getPassword gives null instead of a hash of removed fields.
        passwordField = null;
        TextView tv = ui.createTextView(ThemeBuilder.TextStyle.WINDOW_WARNING, Strings.warningMessage);
        tv.setPadding(padding, padding, padding, padding);
        contentLayout.addView(tv);
    }

    private void confirmNoLock() {
        DialogUtil.showConfirmation(getContext(),
                Strings.confirmTitle,
                Strings.confirmMessage,
                Strings.confirmButton,
                confirm -> onConfirmResult(confirm));
    }

    private void finishSetup() {
        // Dismissing first does not clear the field references, so getPassword can still read
        // passwordField afterwards.
        dismiss();
        if (callback != null) {
            callback.onSetup(mode, getPassword());
        }
    }

    private String getPassword() {
        if (passwordField == null) {
            return null;
        }
        // Hashes with a fresh salt each time, so the callback receives the kept form rather than
        // the typed text.
        return AccessControl.hashSecret(passwordField.getText().toString());
    }

    private void onConfirmResult(boolean confirm) {
        // Declining leaves the dialog open with mode 3 still selected.
        if (confirm) {
            finishSetup();
        }
    }

    private boolean isValidPassword() {
        if (passwordField == null) {
            return false;
        }
        String passwordValue = passwordField.getText().toString();
        String confirmValue = confirmField.getText().toString();

        int messageStringId;
        // Checks run in order and only the first failure is reported. ' secret1' fails on its
        // leading space before length is checked. 'abc12' is too short at 5 of 6 characters.
        // 'abcdef' against 'abcdeg' fails as a mismatch. Inner spaces pass.
        if (!passwordValue.equals(passwordValue.trim())) {
            messageStringId = Strings.passwordHasSpaces;
        } else if (passwordValue.length() < 6) {
            messageStringId = Strings.passwordTooShort;
        } else if (!passwordValue.equals(confirmValue)) {
            messageStringId = Strings.passwordMismatch;
        } else {
            return true;
        }

        MessageUtil.showErrorResource(getContext(), messageStringId);
        return false;
    }

    private boolean isValidPin() {
        if (passwordField == null) {
            return false;
        }
        String passwordValue = passwordField.getText().toString();
        String confirmValue = confirmField.getText().toString();

        int messageStringId;
        // PINs need at least 4 characters and no trimming is done: '123' is too short, while
        // '1234' against '1235' is a mismatch.
        if (passwordValue.length() < 4) {
            messageStringId = Strings.pinTooShort;
        } else if (!passwordValue.equals(confirmValue)) {
            messageStringId = Strings.pinMismatch;
        } else {
            return true;
        }

        MessageUtil.showErrorResource(getContext(), messageStringId);

        return false;
    }

    private void selectSpinnerPosition(int position) {
        // Moves the spinner only when its position differs, so a setMode call made from the
        // selection listener does not select again.
        if (modeSpinner.getSelectedItemPosition() != position) {
            modeSpinner.setSelection(position);
        }
    }

    /**
     * Callable from outside the dialog; it maps modes back to spinner positions: mode 3 to 0, 1 to
     * 1, 2 to 2, and any other mode to 3.
     */
    public void setMode(int mode) {
        this.mode = mode;
        switch (mode) {
            case 2:
                selectSpinnerPosition(2);
                showPasswordFields();
                break;

            case 1:
                selectSpinnerPosition(1);
                showPinFields();
                break;

            case 3:
                selectSpinnerPosition(0);
                showWarningMessage();
                break;

            default:
                selectSpinnerPosition(3);
                showUnsupportedMessage();
                break;
        }
    }
}
