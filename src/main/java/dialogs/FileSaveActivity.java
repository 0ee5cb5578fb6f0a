/*
 * Builds a screen with a folder browser on top and, below it, a name field with a Save button,
 * plus an action bar holding a back arrow, a title and an overflow toggle for hidden files. Both
 * the Save button and the keyboard's done action go through save. save checks that a folder is
 * shown and that the name is not blank before calling performSave, which is all a subclass
 * supplies.
 */
package dialogs;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.res.Strings;
import app.ui.layout.ThemeBuilder;
import app.ui.util.ViewUtil;

import items.BasicItem;
import items.ClickableItem;
import items.Section;
import items.TaggedStateItem;
import items.TextStyledItem;

import node.ContainerNode;
import node.FileNode;

import nextapp.fx.ui.activitysupport.ContentActivity;
import nextapp.fx.ui.res.ActionIcons;
import nextapp.fx.ui.widget.MessageUtil;

/**
 * Activity base for saving incoming content: the user browses to a folder and types a file name;
 * Save hands both to performSave. Back walks up one folder and leaves the activity at the top.
 */
public abstract class FileSaveActivity extends ContentActivity {
    /**
     * Protected, so subclasses can reach the field directly.
     */
    protected EditText fileNameField;
    private FileListView browser;
    /**
     * Its selected state decides whether hidden files are listed.
     */
    private TaggedStateItem hiddenItem;

    /**
     * Called on the UI thread once a folder is shown and a non-blank name is entered.
     */
    protected abstract void performSave(String fileName, ContainerNode directory);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Resources r = getResources();

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        browser = new FileListView(this);
        browser.setContainer(ThemeBuilder.Surface.ACTIVITY);
        browser.setDisplayLocalBookmarks(true);
        // Weight 1 lets the browser take the height that the name row leaves over.
        browser.setLayoutParams(ViewUtil.linearLayoutParamsWeighted(true, true, 1));
        // Picking an existing file copies its name, so it can be overwritten or edited.
        browser.setOnFileSelectActionListener(this::onFileSelected);
        layout.addView(browser);

        LinearLayout nameRow = new LinearLayout(this);
        nameRow.setOrientation(LinearLayout.HORIZONTAL);
        nameRow.setPadding(lifecycle.spacing, lifecycle.spacing / 2, lifecycle.spacing, lifecycle.spacing / 2);
        nameRow.setLayoutParams(ViewUtil.linearLayoutParams(true, false));
        layout.addView(nameRow);

        fileNameField = lifecycle.createInputEditTextFor(ThemeBuilder.Surface.ACTIVITY);
        fileNameField.setSingleLine(true);
        fileNameField.setHint(Strings.fileNamePrompt);
        fileNameField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        fileNameField.setLayoutParams(ViewUtil.linearLayoutParamsWeighted(true, false, 1));
        fileNameField.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                save();
                return true;
            }
            // Other editor actions are left to the default handling.
            return false;
        });
        nameRow.addView(fileNameField);

        Button saveButton = lifecycle.createRaisedButton(ThemeBuilder.Surface.ACTIVITY);
        saveButton.setText(Strings.actionSave);
        saveButton.setOnClickListener(v -> save());
        nameRow.addView(saveButton);

        Section model = new Section();
        model.addItem(new BasicItem(null, ActionIcons.getIconAlt(r, "action_arrow_left", lifecycle.actionBarLight),
                item -> finish()));
        model.addItem(new TextStyledItem(r.getString(Strings.SAVE_AS)));
        Section options = new Section(null, ActionIcons.getIconAlt(r, "action_overflow", lifecycle.actionBarLight));
        hiddenItem = new TaggedStateItem(r.getString(Strings.showHidden),
                ActionIcons.getIconAlt(r, "action_show_hidden", lifecycle.light), this::onToggleHidden);
        options.addItem(hiddenItem);
        model.addItem(options);
        mainView.setModel(model);

        setInsetView(layout);
        showView(layout);
        // Runs after the views are set up, so the browser starts at its top level each time the
        // activity is created.
        browser.resetToRoot();
    }

    private void onFileSelected(FileNode file) {
        // A null selection leaves the typed name as it is.
        if (file != null) {
            fileNameField.setText(file.getName());
        }
    }

    private void onToggleHidden(ClickableItem item) {
        // The browser is given the new setting, then refresh reloads the list so that the setting
        // takes effect.
        browser.setDisplayHidden(hiddenItem.isSelected());
        browser.refresh();
    }

    private void save() {
        ContainerNode directory = browser.getCollection();
        if (directory == null) {
            MessageUtil.showErrorResource(this, Strings.noFolderSelected);
            return;
        }
        String fileName = fileNameField.getText().toString();
        // A blank name is ignored without a message. A name with spaces around it is passed
        // untrimmed, e.g. " a.txt " stays as typed.
        if (fileName.trim().length() == 0) {
            return;
        }
        performSave(fileName, directory);
    }

    @Override
    public boolean onBackKey(int keyCode, KeyEvent event) {
        // The superclass gets the key first, then the browser's step up. Only at the top does back
        // finish the activity, and true is always returned, so the key never falls through.
        if (super.onBackKey(keyCode, event) || browser.canGoUp()) {
            return true;
        }
        finish();
        return true;
    }
}
