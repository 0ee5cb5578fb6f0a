/*
 * A filter bar with a close button, a single-line filter field and a match count, plus a warning
 * line beneath them. Each text edit is trimmed and sent to the FilterListener together with
 * countListener, and the listener reports the visible count, the total and a warning flag back
 * through it to update the count and warning views. The active flag records whether the field is
 * in use. Gaining focus or calling focusFilter sets it, and dismissInput clears it and hides the
 * keyboard. The close button only tells the listener, which decides what clearing means.
 */
package app.ui.dialog2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.fileitem.SelectionCountListener;
import app.res.Strings;
import app.ui.layout.ThemeBuilder;

import nextapp.fx.ui.content.ContentActivity;
import nextapp.fx.ui.res.ActionIcons;

import static app.ui.util.ViewUtil.linearLayoutParams;
import static app.ui.util.ViewUtil.linearLayoutParamsWeighted;

public class FilterBar extends LinearLayout {
    public interface FilterListener {
        void onFilterChanged(String filterString, SelectionCountListener listener);

        void onClear();
    }

    private final TextView countText;
    private final TextView warningText;
    private final EditText filterEdit;
    /**
     * Passed along with each filter change so the listener's results come back into updateCount.
     */
    private final SelectionCountListener countListener = (count, total, hasWarning) -> updateCount(count, total, hasWarning);
    private final InputMethodManager inputMethods;
    private FilterListener filterListener;
    /**
     * Stops focusFilter from wiping the text while the field is already being edited.
     */
    private boolean active = false;
    private final Resources resources;

    @SuppressLint("RtlHardcoded")
    public FilterBar(ContentActivity context) {
        super(context);

        resources = context.getResources();
        ThemeBuilder ui = ThemeBuilder.from(context);

        // Used to show and hide the soft keyboard for the filter field.
        inputMethods = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        setOrientation(VERTICAL);

        setBackgroundColor(ui.contentBackgroundColor());
        setElevation(ui.baseSize / 3f);

        LinearLayout topLayout = new LinearLayout(context);
        addView(topLayout);

        ImageView closeButton = new ImageView(context);
        closeButton.setBackground(ui.createHighlightDrawable(ThemeBuilder.Surface.CONTENT));
        closeButton.setPadding(ui.baseSize / 3, ui.baseSize / 3, ui.baseSize / 3, ui.baseSize / 3);
        closeButton.setImageDrawable(ActionIcons.getIconAlt(resources, "action_x", ui.contentLight));
        closeButton.setOnClickListener(v -> onClearClicked(v));
        LinearLayout.LayoutParams closeButtonLayoutParams = linearLayoutParams(false, true);
        closeButtonLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        closeButton.setLayoutParams(closeButtonLayoutParams);
        topLayout.addView(closeButton);

        filterEdit = ui.createFormEditText(ThemeBuilder.Surface.CONTENT);
        filterEdit.setOnFocusChangeListener((v, hasFocus) -> onFocusChanged(v, hasFocus));
        filterEdit.setSingleLine();
        // Stops the keyboard from switching to a full-screen editor and gives it a Done action,
        // which onEditorAction handles.
        filterEdit.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
        filterEdit.setOnEditorActionListener((v, actionId, event) -> onEditorAction(v, actionId, event));
        filterEdit.setHint(Strings.filterHint);
        filterEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (filterListener != null) {
                    // For example "  abc " becomes "abc", while an empty or all-whitespace field
                    // becomes null, meaning no filter.
                    String filterString = s == null ? null : String.valueOf(s).trim();
                    if (filterString != null && filterString.length() == 0) {
                        filterString = null;
                    }
                    filterListener.onFilterChanged(filterString, countListener);
                }
            }
        });
        // A weight of 1 lets the field take all the width left between the close button and the
        // count.
        LinearLayout.LayoutParams filterEditLayoutParams = linearLayoutParamsWeighted(true, false, 1);
        filterEditLayoutParams.setMargins(0, ui.spacing / 3, 0, ui.spacing / 3);
        filterEdit.setLayoutParams(filterEditLayoutParams);
        topLayout.addView(filterEdit);

        countText = ui.createDefaultTextView(ThemeBuilder.TextStyle.CONTENT_TEXT, null);
        // A minimum width keeps the field from shifting as the count text changes length.
        countText.setMinWidth(ui.spacing * 5);
        LinearLayout.LayoutParams countTextLayoutParams = linearLayoutParams(false, true);
        countTextLayoutParams.setMargins(ui.baseSize / 3, ui.baseSize / 3, ui.baseSize / 3, ui.baseSize / 3);
        countText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        countText.setLayoutParams(countTextLayoutParams);
        topLayout.addView(countText);

        warningText = ui.createTextView(ThemeBuilder.TextStyle.CONTENT_WARNING, Strings.filterWarningText);
        warningText.setPadding(ui.baseSize * 3, 0, ui.baseSize * 3, ui.baseSize / 3);
        // Hidden until a count report sets its warning flag.
        warningText.setVisibility(GONE);
        addView(warningText);
    }

    private void onClearClicked(View view) {
        // The listener is read once into a local before the null check and the call.
        final FilterListener listener = filterListener;
        if (listener != null) {
            listener.onClear();
        }
    }

    /**
     * Losing focus leaves active unchanged; only dismissInput clears it.
     */
    private void onFocusChanged(View v, boolean hasFocus) {
        if (hasFocus) {
            active = true;
        }
    }

    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Done, or an Enter key-down from a hardware keyboard, hides the keyboard; true is
        // returned for every action, so all editor actions are consumed here.
        if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getAction() == KeyEvent.ACTION_DOWN &&
                event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            dismissInput();
        }
        return true;
    }

    private void updateCount(final int count, final int total, final boolean hasWarning) {
        // A count of -1 or a count equal to the total hides the text, while 3 of 10 shows the
        // formatted count.
        if (count == -1 || count == total) {
            countText.setVisibility(GONE);
            countText.setText("");
        } else {
            countText.setText(resources.getString(Strings.filterCountFormat, count, total));
            countText.setVisibility(VISIBLE);
        }
        warningText.setVisibility(hasWarning ? VISIBLE : GONE);
    }

    public void hideWarning() {
        warningText.setVisibility(GONE);
    }

    public void dismissInput() {
        active = false;
        filterEdit.clearFocus();
        // Clearing the flag and the focus first keeps a later focusFilter call from being ignored.
        inputMethods.hideSoftInputFromWindow(filterEdit.getWindowToken(), 0);
    }

    public void focusFilter() {
        // While active, repeat calls keep the current text and focus.
        if (active) {
            return;
        }
        active = true;

        countText.setText(null);

        // Setting empty text fires the watcher, so the listener gets a null filter before the
        // keyboard is shown.
        filterEdit.setText("");
        filterEdit.requestFocus();
        inputMethods.showSoftInput(filterEdit, 0);
    }

    public void setOnFilterUpdateListener(final FilterListener listener) {
        this.filterListener = listener;
    }
}
