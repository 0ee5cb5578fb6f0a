/*
 * Full-screen dialog where the user browses to a folder and types a file name, then receives the
 * resulting FileNode through OnFileSelectedListener. A FileListView fills the body. Tapping a file
 * copies its name into the header text field. OK, the keyboard Done key or Enter start confirm.
 * Confirmation runs on an InteractiveTaskThread, which resolves the name in the current folder and
 * then posts to the UI thread through the Handler to decide whether to ask about overwriting. Only
 * finishWithFile dismisses the dialog and calls the listener. The overflow menu offers folder
 * creation, a hidden-files toggle and anything subclasses add through addActionBarItems.
 */
package dialogs;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.layout.ThemeBuilder;
import app.ui.util.ViewUtil;

import app.error.ArchiveException;
import app.error.FilePath;

import node.BaseNode;
import node.ContainerNode;
import node.FileNode;
import node.Titled;

import app.scan.FilePathUtil;

import app.task.CancelException;

import interaction.InteractiveTaskThread;

import app.res.Strings;

import widgets.FolderNameDialog;

import nextapp.fx.ui.res.ActionIcons;
import nextapp.fx.ui.widget.ActionBarDialog;
import nextapp.fx.ui.widget.DialogUtil;
import nextapp.fx.ui.widget.MessageUtil;

import items.BasicItem;
import items.ClickableItem;
import items.Section;
import items.TaggedStateItem;
import items.ViewItem;

public class FileNameDialog extends ActionBarDialog {
    private final FileListView browser;
    /**
     * May stay null; finishWithFile then only dismisses the dialog.
     */
    private FileNameDialog.OnFileSelectedListener listener;
    /**
     * Assigned inside the header item's initializer block during construction, so it is non-null
     * once the action bar has been built.
     */
    private EditText nameField;

    private final TaggedStateItem hiddenItem;
    protected final Context context;
    protected final Resources resources;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the dialog;
     * worker-thread steps post their UI work through it.
     */
    private final Handler handler;

    public FileNameDialog(final Context context) {
        super(context, DialogType.DEFAULT_WITH_CLOSE);

        this.context = context;
        this.handler = new Handler();
        this.resources = context.getResources();

        setMaximized(true);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        setContentLayout(layout);

        Section actionBar = new Section();
        // Header view holding the prompt label and the name field; the field takes the remaining
        // width through weight 1.
        ViewItem textItem = new ViewItem() {
            private final LinearLayout textView;

            {
                LinearLayout.LayoutParams p;

                textView = new LinearLayout(context);
                TextView tv = ui.createTextView(ThemeBuilder.TextStyle.ACTION_BAR_HEADER_PROMPT, Strings.fileNamePrompt);
                p = ViewUtil.linearLayoutParams(false, false);
                p.leftMargin = ui.baseSize;
                p.rightMargin = ui.baseSize;
                tv.setLayoutParams(p);
                textView.addView(tv);

                nameField = ui.createInputEditTextFor(ThemeBuilder.Surface.WINDOW_HEADER);
                nameField.setLayoutParams(ViewUtil.linearLayoutParamsWeighted(true, false, 1));
                nameField.setOnEditorActionListener(
                        (textView, actionId, event) -> onEditorAction(textView, actionId, event)
                );
                textView.addView(nameField);
            }

            private boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // The soft keyboard's Done action, or the key-down of a hardware Enter, starts
                // confirm; the Enter key-up is not matched, so one press confirms once.
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    confirm();
                }
                // Returning true for every action id marks it consumed, so the editor's default
                // handling never runs, even for unrelated actions.
                return true;
            }


            @Override
            public boolean isVisible() {
                return true;
            }

            @Override
            public View getView() {
                return textView;
            }

            @Override
            public boolean isDismissable() {
                return true;
            }

            @Override
            public boolean isPressed() {
                return false;
            }
        };
        actionBar.addItem(textItem);

        // Untitled overflow section shown by its icon; its items are added below and by
        // subclasses.
        Section optionsItem = new Section(
                null,
                ActionIcons.getIconAlt(resources, "action_overflow", ui.actionBarLight)
        );
        actionBar.addItem(optionsItem);

        ClickableItem createFolderItem = new BasicItem(
                resources.getString(Strings.newFolder),
                ActionIcons.getIconAlt(resources, "action_folder_new", backgroundLight),
                new ClickableItem.ClickListener() {
                    @Override
                    public void onClick(ClickableItem item) {
                        // Needs a current folder; without one an error is shown and no name is
                        // asked for.
                        if (browser.getCollection() == null) {
                            MessageUtil.showErrorResource(context, Strings.noFolderSelected);
                            return;
                        }

                        FolderNameDialog d = new FolderNameDialog(FileNameDialog.this.context);
                        d.setOnNameEntered(name -> {
                            createFolder(name);
                        });
                        d.show();
                    }
                }
        );
        optionsItem.addItem(createFolderItem);

        // On click the item's current selected state is pushed to the browser and the list is
        // reloaded; setSelection also sets this state so the menu matches the browser.
        hiddenItem = new TaggedStateItem(
                resources.getString(Strings.showHidden),
                ActionIcons.getIconAlt(resources, "action_show_hidden", backgroundLight),
                new ClickableItem.ClickListener() {
                    @Override
                    public void onClick(ClickableItem item) {
                        browser.setDisplayHidden(hiddenItem.isSelected());
                        browser.refresh();
                    }
                }
        );
        optionsItem.addItem(hiddenItem);

        // Runs inside this constructor, before browser is assigned and before any subclass field
        // initializers, so overrides cannot rely on either.
        addActionBarItems(optionsItem);

        setActionBarModel(actionBar);

        // Created after the menus; their click handlers read it only when clicked, by which time
        // it is set.
        browser = new FileListView(context);
        browser.setContainer(ThemeBuilder.Surface.WINDOW);
        browser.setDisplayLocalBookmarks(true);
        browser.setDisplayRoot(true);
        browser.setLayoutParams(ViewUtil.linearLayoutParamsWeighted(true, true, 1));
        browser.setOnFileSelectActionListener(file -> onFileSelected(file));
        browser.setOnPathChangeActionListener(path -> onPathChanged(path));
        layout.addView(browser);

        Section menuItem = new Section();
        menuItem.addItem(new BasicItem(resources.getString(Strings.ok), null, item -> onConfirmClick(item)));
        menuItem.addItem(new BasicItem(resources.getString(Strings.cancel), null, item -> onCancelClick(item)));
        setMenuModel(menuItem);

        update();
    }

    private void onConfirmClick(ClickableItem item) {
        confirm();
    }

    private void onCancelClick(ClickableItem item) {
        cancel();
    }

    /**
     * Result of the overwrite prompt: a no answer leaves the dialog open so the user can pick
     * another name.
     */
    private void onOverwriteDecision(FileNode file, boolean overwrite) {
        if (!overwrite) {
            return;
        }
        finishWithFile(file);
    }

    /**
     * The flag comes from checkOverwrite on the worker thread. When it is set, the user must
     * confirm before the dialog finishes; otherwise the file is returned at once.
     */
    private void confirmOverwrite(boolean overwrite, final FileNode file) {
        if (overwrite) {
            DialogUtil.showConfirmation(
                    context,
                    context.getString(Strings.overwriteTitle),
                    context.getString(Strings.overwriteMessage, file.getName()),
                    null,
                    result -> onOverwriteDecision(file, result)
            );
        } else {
            finishWithFile(file);
        }
    }

    /**
     * Runs on the worker thread because the FilePathUtil check can throw the checked archive and
     * cancel exceptions; the prompt itself must run on the UI thread, hence the post.
     */
    private void checkOverwrite(final FileNode file) throws ArchiveException, CancelException {
        final boolean overwrite = FilePathUtil.isTopLevel(context, file);
        handler.post(() -> confirmOverwrite(overwrite, file));
    }

    /**
     * Dismisses before notifying, so the listener runs with the dialog already closed.
     */
    private void finishWithFile(FileNode file) {
        dismiss();
        if (listener != null) {
            listener.onFileSelected(file);
        }
    }

    /**
     * Folder creation runs off the UI thread; doCreateFolder reports back through the Handler.
     */
    private void createFolder(final CharSequence name) {
        InteractiveTaskThread t = new InteractiveTaskThread(
                context,
                getClass(),
                Strings.createFolderTask,
                () -> doCreateFolder(name)
        );
        t.start();
    }

    /**
     * Shared entry point for OK, Done and Enter; doConfirm runs on the task thread.
     */
    private void confirm() {
        InteractiveTaskThread t = new InteractiveTaskThread(
                context,
                getClass(),
                Strings.checkFileTask,
                () -> doConfirm()
        );
        t.start();
    }

    private void showCreateFolderError(ArchiveException e) {
        MessageUtil.showErrorText(context, e.describe(context));
    }

    /**
     * Uses whatever folder the browser shows when the task runs. On success the list is reloaded
     * on the UI thread. A cancel is dropped silently, and an ArchiveException is shown as an error
     * message.
     */
    private void doCreateFolder(final CharSequence name) {
        ContainerNode me = browser.getCollection();
        if (me == null) {
            return;
        }

        try {
            me.getContainer(context, name, false);
            handler.post(() -> browser.refresh());
        } catch (CancelException e) {
            // Ignore.
        } catch (ArchiveException e) {
            handler.post(() -> showCreateFolderError(e));
        }
    }

    private void showSelectionError(ArchiveException e) {
        MessageUtil.showErrorText(context, e.describe(context));
    }

    /**
     * When there is no current folder or the name is blank, getSelectedFile returns null and
     * confirm ends without a message, leaving the dialog open.
     */
    private void doConfirm() {
        try {
            FileNode file = getSelectedFile();
            if (file == null) {
                return;
            }

            checkOverwrite(file);

        } catch (CancelException e) {
            // Ignore.
        } catch (ArchiveException e) {
            handler.post(() -> showSelectionError(e));
        }
    }

    /**
     * Selecting a file only fills in its name; the user still has to confirm.
     */
    private void onFileSelected(FileNode file) {
        if (file == null) {
            return;
        }
        nameField.setText(file.getName());
    }

    private void onPathChanged(FilePath path) {
        update();
    }

    /**
     * Lets subclasses add items to the overflow menu.
     *
     * @param optionsItem
     */
    protected void addActionBarItems(Section optionsItem) {
    }

    /**
     * A null path leaves the browser where it is; the name field is set in either case.
     */
    public void setInitialValue(FilePath initialPath, String initialValue) {
        if (initialPath != null) {
            browser.setPath(initialPath);
        }
        nameField.setText(initialValue);
    }

    public void setListener(FileNameDialog.OnFileSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Only Titled nodes are used; a hidden node turns hidden-file display on so it stays
     * visible in the list.
     */
    public void setSelection(BaseNode node) {
        if (node == null) {
            return;
        }
        if (!(node instanceof Titled)) {
            return;
        }

        if (node.isHidden()) {
            browser.setDisplayHidden(true);
            hiddenItem.setSelected(true);
        }

        // A file selects its parent folder and fills in its name; a container becomes the current
        // folder and the name field is left untouched.
        if (node instanceof FileNode) {
            browser.setPath(node.getPath().getParent());
            nameField.setText(node.getName());
        } else if (node instanceof ContainerNode) {
            browser.setPath(node.getPath());
        }

        update();
    }

    @Override
    public void onBackPressed() {
        // Back walks up one directory, and closes the dialog at the top.
        if (!browser.canGoUp()) {
            super.onBackPressed();
        }
    }

    @Override
    public void show() {
        // Copies the current window attributes and forces full width and height; they are applied
        // after super.show so the full-screen size is the last setting made.
        WindowManager.LayoutParams p = new WindowManager.LayoutParams();
        Window w = getWindow();
        if (w != null) {
            p.copyFrom(w.getAttributes());
        }
        p.width = WindowManager.LayoutParams.MATCH_PARENT;
        p.height = WindowManager.LayoutParams.MATCH_PARENT;

        super.show();

        getWindow().setAttributes(p);
    }

    /**
     * Returns null rather than throwing when no folder is open or the name is blank after
     * trimming. For example, "  " gives null, while " a.txt" passes the check and reaches getFile
     * untrimmed, exactly as typed.
     */
    public FileNode getSelectedFile() throws ArchiveException, CancelException {
        ContainerNode me = browser.getCollection();
        if (me == null) {
            return null;
        }

        if (nameField.getText() == null || nameField.getText().toString().trim().length() == 0) {
            return null;
        }

        return me.getFile(context, nameField.getText());
    }

    /**
     * Called on the UI thread with the chosen file, after the dialog has been dismissed.
     */
    public interface OnFileSelectedListener {
        void onFileSelected(FileNode file);
    }
}
