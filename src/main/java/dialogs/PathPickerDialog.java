/*
 * A folder picker set up for choosing an extraction destination. It lists only folders and shows
 * an extract confirm button. It starts at the parent of the given node when that node is a file on
 * a user local volume. A picked path is resolved to a catalog item: a container goes to the pick
 * listener, while anything else or a resolution error shows an invalid-destination message.
 */
package dialogs;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import app.dirlist.CatalogFactory;
import app.error.ArchiveException;
import app.error.FilePath;
import app.res.Strings;

import node.FileNode;
import node.NamedContainer;
import node.NamedFile;
import node.Titled;

import nextapp.fx.ui.res.ActionIcons;
import nextapp.fx.ui.widget.MessageUtil;
import nextapp.xf.dir.LocalFileCatalog;

public class PathPickerDialog extends FolderPickerBase {

    private OnPickListener listener;

    public PathPickerDialog(final Context context, FileNode currentNode) {
        super(context);
        Resources res = context.getResources();

        // Only a file on a local catalog whose volume is a user volume sets the start path; any
        // other node leaves the picker's default start.
        if(currentNode instanceof NamedFile && currentNode.getCatalog() instanceof LocalFileCatalog) {
            LocalFileCatalog catalog = (LocalFileCatalog) currentNode.getCatalog();
            if(catalog.getVolumeInfo().type.isUser) {
                setPath(currentNode.getPath().getParent());
            }
        }

        setDisplayFiles(false);
        setSelectionOptions(true, true);
        setHeader(Strings.extract_destination_title);
        setConfirmButton(res.getString(Strings.action_extract), ActionIcons.getIconAlt(res, "action_extract", backgroundLight));

        setOnSelectListener(path -> showPicked(context, path));
    }

    /**
     * A null pick is ignored without showing an error.
     */
    private void showPicked(Context context, FilePath path) {
        if(path == null) {
            return;
        }
        boolean notify = false;
        try {
            Titled titled = CatalogFactory.resolveCatalogItem(context, path);
            if(titled instanceof NamedContainer) {
                NamedContainer namedContainer = (NamedContainer) titled;
                // Set before the listener check, so a valid container with no listener attached
                // still shows no error.
                notify = true;
                if(listener != null) {
                    listener.onPicked(namedContainer);
                }
            }
        } catch(ArchiveException e) {
            // An archive error is only logged, then falls through to the invalid-destination
            // message because notify is still false.
            Log.d("nextapp.fx", "Unexpected error.", e);
        }
        if(!notify) {
            MessageUtil.showErrorResource(context, Strings.error_invalid_destination);
        }
    }

    public void setOnPickListener(OnPickListener listener) {
        this.listener = listener;
    }

    public interface OnPickListener {

        public void onPicked(NamedContainer destinationContainer);
    }
}
