/*
 * Collects a number through a dialog with an on-screen keypad and hands the parsed value to a
 * listener when the user confirms. Digit items insert at the caret. The delete item works like
 * backspace on click and clears the field on activation. The go item, the editor's done action and
 * the Enter key all lead to submit. The field's input filters, set in the constructor and replaced
 * by setMaxValue, govern every edit the keypad makes, and submit reads the listener set by
 * setListener.
 */
package nextapp.fx.ui.viewer;

import android.content.Context;
import android.content.res.Resources;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.popup.PopupMenuFactory;

import app.res.Strings;

import app.text.DigitsOnlyFilter;

import app.ui.util.ViewUtil;

import items.ActivatableItem;
import items.BasicItem;
import items.ClickableItem;
import items.PopupMenuView;
import items.Section;

import nextapp.fx.ui.widget.ActionBarDialog;

public class NumberEntryDialog extends ActionBarDialog {
    private final EditText editor;
    /**
     * Kept as a field so setMaxValue can rebuild the filter array with a length limit and still
     * include this digit filter.
     */
    private final InputFilter inputFilter = new DigitsOnlyFilter();
    private NumberListener listener;

    /**
     * Shared by all ten keypad items; the digit inserted is the tapped item's title, so the item
     * text is the only link between a button and its digit.
     */
    private final ClickableItem.ClickListener digitListener = new ClickableItem.ClickListener() {
        @Override
        public void onClick(ClickableItem clickableItem) {
            CharSequence text = ((BasicItem) clickableItem).getTitle();
            Editable editable = editor.getEditableText();
            // Start and end are ordered with min/max because a selection dragged backwards reports
            // its start after its end. Example: caret at 2 in "123", tapping 5 gives "1253"; with
            // "23" selected, tapping 5 gives "15".
            int si = Math.min(editor.getSelectionStart(), editor.getSelectionEnd());
            int se = Math.max(editor.getSelectionStart(), editor.getSelectionEnd());
            if (si == se) {
                editable.insert(si, text);
            } else {
                editable.replace(si, se, text);
            }
        }
    };

    public NumberEntryDialog(Context context) {
        super(context, DialogType.DEFAULT_WITH_CLOSE);
        Resources r = context.getResources();

        setHeader(r.getString(Strings.go_to_line_title));

        this.editor = new EditText(context);
        // TYPE_NULL gives the field no text input type, so digits come from the keypad items
        // rather than ordinary typing.
        editor.setInputType(InputType.TYPE_NULL);
        editor.setSingleLine(true);
        // Only the digit filter at first; setMaxValue adds a length limit.
        editor.setFilters(new InputFilter[]{inputFilter});
        editor.setLayoutParams(ViewUtil.linearLayoutParams(true, false));
        editor.setOnEditorActionListener((TextView v, int actionId, KeyEvent event) -> onEditorAction(v, actionId, event));

        setDescription(editor);

        LinearLayout contentLayout = new LinearLayout(context);

        Section model = new Section();
        model.setSelectedIndex(3);

        // Added in phone-keypad order: 7-8-9, 4-5-6, 1-2-3, then 0.
        model.addItem(createDigitItem(7));
        model.addItem(createDigitItem(8));
        model.addItem(createDigitItem(9));
        model.addItem(createDigitItem(4));
        model.addItem(createDigitItem(5));
        model.addItem(createDigitItem(6));
        model.addItem(createDigitItem(1));
        model.addItem(createDigitItem(2));
        model.addItem(createDigitItem(3));
        model.addItem(createDigitItem(0));

        PopupMenuFactory popupMenuFactory = new PopupMenuFactory(context, ui);
        PopupMenuView popupMenuView = popupMenuFactory.createMenu(PopupMenuFactory.PopupStyle.MENU_DIALOG, contentLayout);
        popupMenuView.setLayoutParams(ViewUtil.linearLayoutParams(true, false));
        popupMenuView.setModel(model);

        contentLayout.addView(popupMenuView);

        setContentLayout(contentLayout);

        Section menuModel = new Section();
        menuModel.addItem(new BasicItem(r.getString(Strings.action_go), null, (cl) -> onOkAction(cl)));
        BasicItem clearItem = new BasicItem(r.getString(Strings.action_delete), null, (cl) -> onDeleteAction(cl));
        // The delete item has two behaviours: a click removes one character or the selection
        // through onDeleteAction, while its activation listener empties the field through
        // onClearAction.
        clearItem.setActivationListener((cl) -> onClearAction(cl));
        menuModel.addItem(clearItem);

        setMenuModel(menuModel);
    }

    private BasicItem createDigitItem(int digit) {
        BasicItem item = new BasicItem(Integer.toString(digit), null, digitListener);
        return item;
    }

    /**
     * Dismisses first so the dialog closes whether or not the text parses; empty text or a value
     * beyond int range throws NumberFormatException and no listener call happens.
     */
    private void submit() {
        dismiss();
        try {
            int number = Integer.parseInt(editor.getText().toString());
            if (listener != null) {
                listener.onNumberEntered(number);
            }
        } catch (NumberFormatException nfe) {
            // Ignore.
        }
    }

    /**
     * Always returns true, consuming every editor action; only IME done or an Enter key-down
     * submits, so the key-up that follows does nothing.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE
                || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            submit();
        }
        return true;
    }

    private void onOkAction(ClickableItem clickableItem) {
        submit();
    }

    private void onDeleteAction(ClickableItem clickableItem) {
        Editable editable = editor.getEditableText();
        int si = Math.min(editor.getSelectionStart(), editor.getSelectionEnd());
        int se = Math.max(editor.getSelectionStart(), editor.getSelectionEnd());

        // With no selection this acts like backspace: "123" with the caret at 2 becomes "13". At
        // position 0 it deletes the first character instead, so "123" becomes "23", and an empty
        // field is left alone.
        if (si == se) {
            if (si > 0) {
                editable.delete(si - 1, si);
            } else if (editor.length() > 0) {
                editable.delete(0, 1);
            }
            return;
        }
        editable.delete(si, se);
    }

    private void onClearAction(ActivatableItem clickableItem) {
        editor.setText("");
    }

    /**
     * Limits length to the digit count of value, e.g. 51200 allows 5 characters. The new array
     * replaces the constructor's filters, so the digit filter is listed again.
     */
    public void setMaxValue(int value) {
        int digits = String.valueOf(value).length();
        editor.setFilters(new InputFilter[]{new InputFilter.LengthFilter(digits), inputFilter});
    }

    public void setListener(NumberListener listener) {
        this.listener = listener;
    }

    public interface NumberListener {
        public void onNumberEntered(int number);
    }
}
