/*
 * Shows an icon chooser for a folder and saves the choice in the directory option store. The
 * chooser opens on the stored custom icon, or else on the mapped default icon, or else on
 * "folder". Choosing the default clears the stored override instead of saving it, and the callback
 * is told the chosen name in either case.
 */
package nextapp.fx.ui.details;

import android.content.Context;

import app.core3.ObjectUtils;

import app.icons.DefaultFolderNames;
import app.icons.FolderIconMapper;

import node.ContainerNode;

import nextapp.fx.dir.optionstore.DirectoryOptionStore;
import nextapp.fx.ui.widget.IconChooserDialog;

class FolderNameDialog {
    static void showFolderNameDialog(
            Context context,
            final ContainerNode source,
            final NameCallback callback) {
        String customName = DirectoryOptionStore.getIcon(source);
        String folderName = FolderIconMapper.iconFor(source);
        // Without a mapped icon the default is "folder", and applyFolderName compares against this
        // same value.
        final String defaultName = folderName == null ? "folder" : folderName;
        final String initialValue = customName == null ? defaultName : customName;
        IconChooserDialog d = new IconChooserDialog(context, new DefaultFolderNames());
        d.setSelectedKey(initialValue);
        d.setCallback((name) -> applyFolderName(defaultName, source, callback, name));
        d.show();
    }

    private static void applyFolderName(
            String defaultName,
            ContainerNode source,
            NameCallback callback,
            String name) {
        // Choosing the default stores null, so the folder goes on following its mapped icon if
        // that mapping changes.
        if (ObjectUtils.objectsEqual(name, defaultName)) {
            DirectoryOptionStore.setIcon(source, null);
        } else {
            DirectoryOptionStore.setIcon(source, name);
        }
        // Called after the store is updated, for both the default and a custom name.
        callback.onNameSelected(name);
    }

    interface NameCallback {
        void onNameSelected(String name);
    }
}
