/*
 * Shows a dialog where the user names a new file and picks its type. The choices are a generic
 * file, a text file, or an office document backed by an OfficeTemplate. Each type option carries
 * its extension in its view tag. Clicking one calls selectType, which rewrites the extension in
 * the name field and records the matching template. Confirming, or pressing Done or Enter, passes
 * the typed name and the selected template to the CreateCallback.
 */
package nextapp.fx.ui.dircontent;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.card.FlowLayout;
import app.card.OptionView;
import app.res.Strings;
import app.ui.layout.ThemeBuilder;
import app.ui.util.Fonts;
import app.ui.util.KeyboardUtil;
import app.ui.util.ViewUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import nextapp.fx.ui.widget.ActionBarDialog;

import office.template.OfficeTemplate;

/**
 * A dialog for initiating new file creation.
 * 
 */
class NewFileDialog extends ActionBarDialog {
    /**
     * Gets the raw text of the name field. The template is null for the generic and text types,
     * since only the office types register one.
     */
    interface CreateCallback {
        void onCreate(String name, OfficeTemplate template);
    }

    private CreateCallback listener;
    
    /**
     * Maps an extension to its template, filled only for extensions that come with a template
     * (docx, xlsx, pptx).
     */
    private final Map<String, OfficeTemplate> typeMap = new HashMap<>();
    /**
     * Every extension any option offers. setExtension strips a trailing extension only if it
     * appears here.
     */
    private final Set<String> extensions = new HashSet<>();
    
    private final NewFileDialog.FileNameEditText nameField;

    private final Handler handler = new Handler();

    /**
     * The current type's template and option view; selectType keeps exactly one option checked
     * through selectedView.
     */
    private OfficeTemplate selectedType;
    private OptionView selectedView;

    /**
     * One listener shared by every option. As a field initializer it is set before the constructor
     * body calls createTypeOption.
     */
    private final View.OnClickListener clickListener = this::onTypeClick;

    /**
     * Constructor.
     * 
     * @param context
     *            The Android context.
     */
    NewFileDialog(Context context) {
        super(context, ActionBarDialog.DialogType.DEFAULT);
        
        Resources r = context.getResources();
        
        ActionBarDialog.ConfigurableActionMenuModel menuModel = new ActionBarDialog.ConfigurableActionMenuModel(context) {
            @Override
            public void performSecondAction() {
                NewFileDialog.this.cancel();
            }

            @Override
            public void performFirstAction() {
                // Submits before dismissing, so the callback reads the name field while the dialog
                // is still intact.
                submit();
                NewFileDialog.this.dismiss();
            }
        };
        
        LinearLayout mainLayout = getDefaultContentLayout();

        setHeader(r.getString(Strings.new_file_header));
        setMenuModel(menuModel);

        nameField = new NewFileDialog.FileNameEditText(context);
        nameField.setOnEditorActionListener(this::onEditorAction);
        mainLayout.addView(nameField);

        FlowLayout fileTypeFlowLayout = new FlowLayout(context);
        fileTypeFlowLayout.setChildSpacing(ui.baseSize / 2);
        fileTypeFlowLayout.setRowSpacing(ui.baseSize);
        fileTypeFlowLayout.setLayoutParams(ViewUtil.linearLayoutParamsTopMargin(false, ui.baseSize));
        mainLayout.addView(fileTypeFlowLayout);

        // Selecting the generic type runs setExtension(null) on the still-empty field. That fills
        // in the default name and puts the cursor at its end.
        OptionView typeView = createTypeOption(Strings.new_file_type_generic, "file_generic", null, null); 
        selectType(typeView);
        fileTypeFlowLayout.addView(typeView);
            
        fileTypeFlowLayout.addView(createTypeOption(Strings.new_file_type_text, "text", "txt", null));

        LinearLayout label = ui.createLabel(ThemeBuilder.Surface.WINDOW, Strings.new_file_office_label);
        label.setLayoutParams(ViewUtil.linearLayoutParamsTopMargin(false, ui.baseSize));
        mainLayout.addView(label);

        FlowLayout mediaFlowLayout = new FlowLayout(context);
        mediaFlowLayout.setChildSpacing(ui.baseSize / 2);
        mediaFlowLayout.setRowSpacing(ui.baseSize);
        mainLayout.addView(mediaFlowLayout);

        mediaFlowLayout.addView(createTypeOption(Strings.new_file_type_document, "document", "docx", OfficeTemplate.DOCX_TEMPLATE));
        mediaFlowLayout.addView(createTypeOption(Strings.new_file_type_spreadsheet, "spreadsheet", "xlsx", OfficeTemplate.XLSX_TEMPLATE));
        mediaFlowLayout.addView(createTypeOption(Strings.new_file_type_presentation, "presentation", "pptx", OfficeTemplate.PPTX_TEMPLATE));
        
        // Runs after the default name is in place, so the user's first keystrokes replace the base
        // name and not the extension.
        nameField.selectBaseName();
    }

    private void submit() {
        if (listener != null) {
            String name = String.valueOf(nameField.getText());
            listener.onCreate(name, selectedType);
        }
    }

    private void onTypeClick(View v) {
        selectType((OptionView) v);
    }

    /**
     * Acts on the Done action or on the key-down of Enter only, so the matching key-up does not
     * submit a second time. It returns true for every action, so the field consumes them all.
     */
    private boolean onEditorAction(TextView editText, int actionId, KeyEvent keyEvent) {
        if (actionId == EditorInfo.IME_ACTION_DONE ||
                (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            dismiss();
            submit();
        }
        return true;
    }    
    
    private OptionView createTypeOption(int labelResourceId, String iconName, String extension, OfficeTemplate template) {
        Resources r = getContext().getResources();

        if (extension != null) {
            // The extension is recorded even when there is no template, so "txt" can later be
            // stripped although it has no typeMap entry.
            extensions.add(extension);
            
            if (template != null) {
                typeMap.put(extension, template);
            }
        }
        
        OptionView optionView = ui.createOptionItemWithIcon(ThemeBuilder.Surface.WINDOW, r.getString(labelResourceId), iconName);
        optionView.setLabelTypeface(Fonts.label, Typeface.NORMAL);
        optionView.setOptionSize(3 * ui.baseSize);
        // The tag carries the extension, or null for the generic type; selectType reads it back
        // from here.
        optionView.setTag(extension);
        optionView.setOnClickListener(clickListener);
        return optionView;
    }
    
    /**
     * Unchecks the previous option first. A null argument leaves nothing selected and the name and
     * type unchanged.
     */
    private void selectType(OptionView typeView) {
        if (selectedView != null) {
            selectedView.setChecked(false);
            selectedView = null;
        }

        if (typeView == null) {
            return;
        }

        String extension = (String) typeView.getTag();

        nameField.setExtension(extension);
        
        // A null tag means the generic type and gives no template; "txt" also yields null, because
        // typeMap has no entry for it.
        selectedType = extension == null ? null : typeMap.get(extension);

        selectedView = typeView;
        selectedView.setChecked(true);
    }
    
    /**
     * Sets the callback for this dialog.
     * 
     * @param callback The completion callback.
     */
    void setCallback(CreateCallback callback) {
        this.listener = callback;
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        KeyboardUtil.showKeyboardDelayed(getContext(), nameField, handler);
    }

    /**
     * A single-line name editor that knows how to swap a trailing extension while keeping the
     * user's selection where it can.
     */
    private class FileNameEditText extends EditText {
        /**
         * Holds the default file name string from resources. setExtension substitutes it when the
         * text is blank.
         */
        private final String extension;
        
        /**
         * Constructor
         * 
         * @param context  Android context.
         */
        public FileNameEditText(Context context) {
            super(context);
            extension = context.getString(Strings.new_file_default_name);

            setSingleLine(true);
            setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            setLayoutParams(ViewUtil.linearLayoutParams(true, false));
            
        }
        
        /**
         * Selects base name for this text view, up to last dot or full name if
         * no dot present yet.
         */
        private void selectBaseName() {
            String text = String.valueOf(getText());
            if (text.trim().length() == 0) {
                // Do nothing
                return;
            }
            
            int dotIndex = text.lastIndexOf('.');
            if (dotIndex == -1) {
                selectAll();
            } else {
                setSelection(0, dotIndex);
            }
        }

        /**
         * Sets or removes the extension of this name.
         * 
         * @param extension
         *            The new extension or null if the extension is to be removed.
         */
        private void setExtension(String extension) {
            // Example: "report.txt" with "report" selected (0..6) and docx chosen. dotIndex is 6
            // and the selection ends at 6, so it is preserved. The text becomes "report.docx" and
            // the selection 0..6 is restored.
            String text = String.valueOf(getText());
            int dotIndex = text.lastIndexOf('.');
            int selectionStart = getSelectionStart();
            int selectionEnd = getSelectionEnd();
            // The selection can be reported backwards (anchor after cursor), so start and end are
            // swapped before any comparison.
            if (selectionStart > selectionEnd) {
                int i = selectionEnd;
                selectionEnd = selectionStart;
                selectionStart = i;
            }
            // Keeps the selection only if it exists and does not reach past the dot into the
            // extension that is about to be replaced.
            boolean preserveSelection = selectionStart >= 0 && selectionEnd >= 0 && (dotIndex == -1 || selectionEnd <= dotIndex);
            
            if (text.trim().length() == 0) {
                text = this.extension;
                preserveSelection = false;
            }
            
            if (extension == null) {
                // Remove extension case
                if (dotIndex != -1) {
                    String textExtension = text.substring(dotIndex + 1);
                    // Removes only a known extension. For example, "notes.md" stays unchanged when
                    // switching to the generic type, because "md" is not in extensions.
                    if (extensions.contains(textExtension)) {
                        text = text.substring(0, dotIndex);
                    }
                }
            } else {
                if (dotIndex == -1) {
                    text = text + '.' + extension;
                } else {
                    text = text.substring(0, dotIndex) + '.' + extension;
                }
            }
            setText(text);
            if (preserveSelection) {
                int textLength = text.length();
                // Checks the old offsets against the new length, since stripping an extension can
                // shorten the text below the saved selection.
                if (selectionStart >= 0 && selectionStart <= textLength &&
                        selectionEnd >= 0 && selectionEnd <= textLength) {
                    setSelection(selectionStart, selectionEnd);
                }
            } else {
                // When an existing extension was replaced, the cursor goes just before the dot;
                // otherwise it goes to the end of the text.
                if (extension != null && dotIndex != -1) {
                    setSelection(dotIndex);
                } else {
                    setSelection(text.length());
                }
            }
        }    
    }
}
