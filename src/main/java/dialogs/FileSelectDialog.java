/*
 * Full-screen dialog that lets the user pick an existing file from a FileListView and returns its
 * path through an ActionListener. Selecting a file reports its path and dismisses the dialog. The
 * menu holds a hidden-files toggle and Cancel. Callers configure the browser before showing the
 * dialog through setBasePath, setPath, setMediaTypes and setDisplayHidden, each of which forwards
 * to the browser.
 */
package dialogs;

import android.content.Context;
import android.content.res.Resources;

import java.util.Set;

import app.ui.layout.ThemeBuilder;

import app.error.FilePath;

import node.FileNode;

import app.res.Strings;

import nextapp.fx.ui.res.ActionIcons;
import nextapp.fx.ui.widget.ActionBarDialog;

import items.BasicItem;
import items.ClickableItem;
import items.Section;
import items.TaggedStateItem;

import listener.ActionListener;

public class FileSelectDialog extends ActionBarDialog {

    /**
     * The dialog's only content; every setter below configures it.
     */
    private final FileListView browser;
    /**
     * Null until set; selections are then still accepted but reported to no one.
     */
    private ActionListener<FilePath> selectionListener = null;

    private final TaggedStateItem hiddenItem;


    public FileSelectDialog(final Context context) {
        super(context, DialogType.DEFAULT_WITH_CLOSE);
        Resources resources = context.getResources();

        setMaximized(true);

        browser = new FileListView(context);
        browser.setContainer(ThemeBuilder.Surface.WINDOW);
        browser.setDisplayLocalBookmarks(true);
        browser.setOnFileSelectActionListener(file -> onFileSelected(file));
        setContentLayout(browser);

        Section model = new Section();

        Section options = new Section(resources.getString(Strings.options), null);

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
        options.addItem(hiddenItem);
        model.addItem(options);

        BasicItem cancelItem = new BasicItem(resources.getString(Strings.cancel), null, item -> onCancel(item));
        model.addItem(cancelItem);

        setMenuModel(model);
    }

    /**
     * Dismisses even when the file is null or no listener is set, so every file-select event
     * closes the dialog.
     */
    private void onFileSelected(FileNode file) {
        if(file != null) {
            ActionListener<FilePath> al = selectionListener;
            if (al != null) {
                al.onAction(file.getPath());
            }
        }
        dismiss();
    }

    private void onCancel(ClickableItem item) {
        cancel();
    }

    public void setBasePath(FilePath basePath) {
        browser.setBasePath(basePath);
    }

    /**
     * Sets both the browser and the menu toggle, so the menu's checked state matches what the list
     * shows.
     */
    public void setDisplayHidden(boolean displayHidden) {
        browser.setDisplayHidden(displayHidden);
        hiddenItem.setSelected(displayHidden);
    }

    /**
     * Forwarded to the browser as its filter of which media types are listed.
     */
    public void setMediaTypes(Set<String> mediaTypes) {
        browser.setDisplayMediaTypes(mediaTypes);
    }

    public void setSelectionListener(ActionListener<FilePath> selectionListener) {
        this.selectionListener = selectionListener;
    }

    public void setPath(FilePath path) {
        browser.setPath(path);
    }

    /**
     * Back walks up one directory, and closes the dialog at the top.
     */
    @Override
    public void onBackPressed() {
        if (!browser.canGoUp()) {
            super.onBackPressed();
        }
    }


}
