/*
 * Creates a home-screen shortcut that opens one file. The dialog offers a name field prefilled
 * with the file name and a two-entry chooser: open with the default handler, or open with an app
 * picked through OpenWithDialog. selectedApp holds that choice, and setSelectedApp keeps both
 * chooser entries in step with it. On confirm, openFile builds a view intent for the file and
 * hands it to ShortcutUtils with the typed name; the other action cancels. Callers go through
 * showFor, which checks shortcut support before building the dialog.
 */
package app.bookmark;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.text.InputType;
import android.widget.EditText;

import java.io.File;

import app.ui.dialog2.OpenWithDialog;
import app.popup.PopupMenuFactory;
import app.res.Strings;
import app.ui.util.ViewUtil;

import nextapp.fx.dirimpl.file.FileEntryCatalog;
import nextapp.fx.res.MediaTypeDescriptor;
import nextapp.fx.ui.res.ActionIcons;
import nextapp.fx.ui.widget.ActionBarDialog;
import nextapp.fx.ui.widget.MessageUtil;

import items.ClickableItem;
import items.PopupMenuView;
import items.Section;
import items.TaggedStateItem;

public class FileActionDialog extends ActionBarDialog {
    private final FileEntryCatalog file;

    private final Resources resources;
    private final EditText nameEditor;

    private final PopupMenuView chooser;
    private OpenWithDialog.SelectionResult selectedApp;
    private final TaggedStateItem openAction;
    private final TaggedStateItem openWithAction;

    /**
     * Private, so every dialog is created through showFor after the support check.
     */
    private FileActionDialog(Context context, FileEntryCatalog file) {
        super(context, DialogType.DEFAULT);
        this.resources = context.getResources();
        this.file = file;
        setHeader(Strings.bookmark_file_shortcut_title);

        nameEditor = new EditText(context);
        nameEditor.setSingleLine(true);
        nameEditor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        nameEditor.setLayoutParams(ViewUtil.linearLayoutParams(true, false));
        nameEditor.setText(file.getName());

        addLabeledView(Strings.label_name, nameEditor);

        PopupMenuFactory menuFactory = new PopupMenuFactory(context, ui);
        chooser = menuFactory.createMenu(PopupMenuFactory.PopupStyle.MENU_DIALOG, getDefaultContentLayout());
        Section model = new Section();
        model.setSelectedIndex(1);

        openAction = new TaggedStateItem(resources.getString(Strings.bookmark_action_open), ActionIcons.getIcon(resources, "action_open", backgroundLight), (ClickableItem clickableItem) -> {
            onOpenAction(clickableItem);
        });
        model.addItem(openAction);
        // Title and icon are left null here and are filled in by the setSelectedApp call at the
        // end of the constructor.
        openWithAction = new TaggedStateItem(null, null, (ClickableItem clickableItem) -> {
            chooseApp(context, clickableItem);
        });
        model.addItem(openWithAction);

        chooser.setModel(model);

        addLabeledView(Strings.bookmark_action_label, chooser);

        setMenuModel(new ActionBarDialog.ConfigurableActionMenuModel(context) {
            @Override
            public void performSecondAction() {
                FileActionDialog.this.cancel();
            }

            @Override
            public void performFirstAction() {
                FileActionDialog.this.openFile();
                FileActionDialog.this.dismiss();
            }
        });
        // Must run after both items and the chooser exist. Passing null selects the plain open
        // entry and gives the open-with entry its generic title and icon.
        setSelectedApp(null);
    }

    /**
     * Uses a file URI. With an app chosen, the intent targets that activity explicitly; otherwise
     * it stays implicit and is resolved when launched. The MIME type is attached only when known,
     * and the shortcut is tagged with the media category looked up from it.
     */
    private void openFile() {
        Context context = getContext();
        File targetFile = file.getFile();
        String mimeType = file.getMimeType();
        Uri imageUri = Uri.fromFile(targetFile);

        MediaTypeDescriptor mediaTypeDescriptor = MediaTypeDescriptor.forMimeType(mimeType);
        String category = mediaTypeDescriptor.category;

        Intent intent = new Intent(Intent.ACTION_VIEW);

        if (selectedApp != null) {
            intent.setClassName(selectedApp.packageName, selectedApp.activityName);
        }

        if (mimeType == null) {
            intent.setData(imageUri);
        } else {
            intent.setDataAndType(imageUri, mimeType);
        }

        ShortcutUtils.installShortcut(context, intent, String.valueOf(nameEditor.getText()), category);
    }

    /**
     * Picking the plain open entry just clears any chosen app.
     */
    private void onOpenAction(ClickableItem clickableItem) {
        setSelectedApp(null);
    }

    private void chooseApp(Context context, ClickableItem clickableItem) {
        // The chooser's result comes back through setSelectedApp.
        OpenWithDialog.showChooser(context, file, this::setSelectedApp);
    }

    public static void showFor(Context context, FileEntryCatalog file) {
        if (ShortcutUtils.isShortcutSupported(context)) {
            new FileActionDialog(context, file).show();
        } else {
            MessageUtil.showErrorResource(context, Strings.error_shortcut_not_supported);
        }
    }

    /**
     * Keeps exactly one of the two entries selected, then rebuilds the chooser so the new titles,
     * icons and selection show.
     */
    private void setSelectedApp(OpenWithDialog.SelectionResult selectionResult) {
        selectedApp = selectionResult;
        if (selectedApp == null) {
            openAction.setSelected(true);
            openWithAction.setSelected(false);
            openWithAction.setTitle(resources.getString(Strings.bookmark_action_open_with));
            openWithAction.setIcon(ActionIcons.getIcon(resources, "action_open_with", backgroundLight));
        } else {
            Drawable icon = selectionResult.icon;
            if (icon != null) {
                // An icon whose intrinsic width differs from 48sp is wrapped so that it reports a
                // 48sp square and is laid out at that fixed size. An app with no icon leaves the
                // entry without one.
                final int size = ViewUtil.spToPx(getContext(), 48);
                if (icon.getIntrinsicWidth() != size) {
                    icon = new LayerDrawable(new Drawable[] {icon}) {
                        @Override
                        public int getIntrinsicHeight() {
                            return size;
                        }

                        @Override
                        public int getIntrinsicWidth() {
                            return size;
                        }
                    };
                }
            }

            openAction.setSelected(false);
            openWithAction.setSelected(true);
            openWithAction.setTitle(selectionResult.label);
            openWithAction.setIcon(icon);
        }
        chooser.rebuildItems();
    }
}
