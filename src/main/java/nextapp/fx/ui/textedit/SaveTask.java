/*
 * Background thread for a save: it adds the file to recent items, then writes the editor's text
 * using the activity's current encoding and file metadata. A SaveListener passes progress, errors,
 * completion and cancellation back to the progress dialog and the activity.
 */
package nextapp.fx.ui.textedit;

import android.content.Context;

import interaction.InteractiveTaskThread;

import node.FileNode;

import app.recent.RecentItems;

class SaveTask extends InteractiveTaskThread {
    final FileNode file;
    final EditorActivity.ProgressDialog progressDialog;
    final EditorActivity.Callback finalCallback;
    final EditorActivity activity;

    SaveTask(EditorActivity activity, Context context, Class activityClass, int title, FileNode file, final EditorActivity.ProgressDialog progressDialog, EditorActivity.Callback finalCallback) {
        super(context, activityClass, title);

        this.activity = activity;
        this.file = file;
        this.progressDialog = progressDialog;
        this.finalCallback = finalCallback;
    }

    @Override
    public void runBody() {
        RecentItems.add(activity, file, activity.encoding);
        TextFileHelper.writeText(activity, file,
                activity.editor.getEditableText().toString(),
                activity.encoding,
                activity.fileMeta, new SaveListener(this));
    }
}
