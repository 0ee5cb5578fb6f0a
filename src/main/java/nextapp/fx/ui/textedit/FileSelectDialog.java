/*
 * Shows a maximized dialog with a FileListView for picking a file to open. An overflow menu
 * toggles hidden files, chooses a character set, lists recent files and clears that list. Choosing
 * a file in the list dismisses the dialog and hands the file and the current character set name to
 * the listener; a recent file carries the name stored with it instead. updateMenu rebuilds the
 * whole menu, and setCharsetText depends on it having created the character set item.
 */
package nextapp.fx.ui.textedit;

import android.content.Context;
import android.content.res.Resources;

import java.util.List;

import app.recent.RecentItems;
import app.ui.layout.ThemeBuilder;
import app.ui.util.ToastUtil;
import app.ui.util.ViewUtil;

import dialogs.FileListView;

import items.BasicItem;
import items.ClickableItem;
import items.ContextItem;
import items.Section;
import items.SimpleTitleItem;
import items.TaggedStateItem;

import app.res.Strings;

import node.BaseNode;
import node.ContainerNode;
import node.FileNode;
import node.Titled;

import nextapp.fx.ui.res.ActionIcons;
import nextapp.fx.ui.widget.ActionBarDialog;
import nextapp.fx.ui.widget.CharsetDialog;

class FileSelectDialog extends ActionBarDialog {
    /**
     * Taken from the dialog's getContext() and used for resources, toasts and recent items.
     */
    private final Context context;
    private final Resources resources;
    private final FileListView fileView;
    private FileSelectListener listener;
    private BasicItem characterAction;
    private TaggedStateItem showHiddenAction;
    /**
     * The selected character set name, passed to the listener with the chosen file.
     */
    private String charsetName;

    /**
     * The menu is built last, after the file view exists.
     */
    FileSelectDialog(Context context) {
        super(context, DialogType.DEFAULT);
        this.context = getContext();
        this.resources = this.context.getResources();

        setMaximized(true);

        setHeader(Strings.openFileTitle);
        this.fileView = new FileListView(this.context);
        fileView.setContainer(ThemeBuilder.Surface.WINDOW);
        fileView.setDisplayLocalBookmarks(true);
        fileView.setDisplayRoot(true);
        fileView.setLayoutParams(ViewUtil.linearLayoutParamsWeighted(true, true, 1));
        fileView.setOnFileSelectActionListener((fileNode) -> finishWithFile(fileNode));
        setContentLayout(fileView);

        updateMenu();
    }

    /**
     * Dismisses first, then notifies; without a listener the choice is dropped.
     */
    private void finishWithFile(FileNode fileNode) {
        dismiss();
        if(listener != null) {
            listener.onFileSelected(fileNode, charsetName);
        }
    }

    /**
     * Reads the toggle's state and reloads the list so the setting shows at once.
     */
    private void onShowHiddenToggled(ClickableItem item) {
        fileView.setDisplayHidden(showHiddenAction.isSelected());
        fileView.refresh();
    }

    /**
     * A null name clears the choice back to the default, with a matching toast.
     */
    private void onNameEntered(String text) {
        setCharsetText(text);
        if(text == null) {
            ToastUtil.showToastResource(context, Strings.charsetClearedMessage);
        } else {
            ToastUtil.showToast(context, context.getString(Strings.charsetSelectedMessage, text));
        }
    }

    private void showNameDialog(ClickableItem item) {
        // Opens with the current choice preselected; the result comes back through onNameEntered.
        CharsetDialog dialog = new CharsetDialog(context, true);
        dialog.setSelectedCharset(charsetName);
        dialog.setSelectionListener(charset -> this.onNameEntered(charset));
        dialog.show();
    }

    /**
     * Passes the character set saved with the recent entry, not the one chosen in this dialog.
     */
    private void onRecentFileSelected(FileNode fileNode, String name, ClickableItem item) {
        dismiss();
        if(listener != null) {
            listener.onFileSelected(fileNode, name);
        }
    }

    /**
     * Rebuilds the menu so the cleared entries disappear.
     */
    private void clearRecent(ContextItem item) {
        RecentItems.clear(context);
        updateMenu();
    }

    /**
     * Needs characterAction, which updateMenu creates; null shows the default label.
     */
    private void setCharsetText(String charsetName) {
        this.charsetName = charsetName;
        String text = charsetName == null
                ? context.getString(Strings.charsetDefault)
                : context.getString(Strings.charsetFormat, charsetName);
        characterAction.setTitle(text);
    }

    void setListener(FileSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Only Titled nodes count. A file opens its parent folder, a container opens itself, and any
     * other Titled node changes nothing.
     */
    public void setPath(BaseNode node) {
        if(node == null || !(node instanceof Titled)) {
            return;
        }
        if(node instanceof FileNode) {
            fileView.setPath(node.getPath().getParent());
        } else if(node instanceof ContainerNode) {
            fileView.setPath(node.getPath());
        }
    }

    /**
     * Builds a fresh action bar on each call from the current recent list. The character set label
     * is set again from charsetName, so a choice survives a rebuild.
     */
    private void updateMenu() {
        List<FileNode> recentItems = RecentItems.getRecentItems(context);

        Section actionBarMenu = new Section();

        Section overflowMenu = new Section(null, ActionIcons.getIconAlt(resources, "action_overflow", ui.actionBarLight));
        overflowMenu.setSelectedIndex(1);
        actionBarMenu.addItem(overflowMenu);
        overflowMenu.addItem(
                showHiddenAction = new TaggedStateItem(
                        resources.getString(Strings.showHidden),
                        ActionIcons.getIconAlt(resources, "action_show_hidden", backgroundLight),
                        (item) -> onShowHiddenToggled(item)));
        characterAction = new BasicItem("", ActionIcons.getIconAlt(resources, "action_character", backgroundLight), item -> showNameDialog(item));
        setCharsetText(charsetName);

        overflowMenu.addItem(characterAction);

        if(recentItems.size() > 0) {
            overflowMenu.addItem(new SimpleTitleItem(resources.getString(Strings.recentFiles)));
            // Counts the recent items added; the check below stops after six.
            int j = 0;
            for(FileNode recentItem : recentItems) {
                // Looked up for each entry and captured by that entry's click handler.
                String characterSet = RecentItems.getName(recentItem);
                if(j > 5) {
                    break;
                }
                overflowMenu.addItem(new BasicItem(recentItem.getName(), ActionIcons.getIconAlt(resources, "action_file", backgroundLight), item -> onRecentFileSelected(recentItem, characterSet, item)));
                j++;
            }

            // A plain click only shows a hint; clearing needs the item's context action.
            BasicItem item = new BasicItem(resources.getString(Strings.clearRecent), ActionIcons.getIconAlt(resources, "action_clear", backgroundLight), item1 -> ToastUtil.showToastResource(context, Strings.clearRecentHint));
            item.setContextListener((item1) -> clearRecent(item1));
            overflowMenu.addItem(item);
        }

        setActionBarContributions(actionBarMenu);

        // The primary action cancels the dialog without a choice.
        setMenuModel(new PrimaryActionMenuModel(context) {
            @Override
            public void performAction() {
                FileSelectDialog.this.cancel();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back navigates up the file list, and closes the dialog at the top.
        if (!fileView.canGoUp()) {
            super.onBackPressed();
        }
    }
}
