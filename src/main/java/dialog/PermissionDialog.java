/*
 * Shows a PermissionEditorView bound to one node and lets the owner or group be replaced through
 * UidPickerDialog. On confirm it takes a snapshot of the edited values, closes, and runs
 * applyChanges on an InteractiveTaskThread. Results come back through a Handler made with the
 * dialog, so the listener and error messages run on that thread, not on the task thread.
 */
package dialog;

import android.content.Context;
import android.os.Handler;

import app.error.ArchiveException;
import app.res.Strings;
import app.task.CancelException;
import app.ui.dialog2.PermissionEditorView;
import app.ui.dialog2.UidPickerDialog;
import app.ui.operation.ResultListener;
import app.util2.ArchiveEntryName;

import interaction.InteractiveTaskThread;

import node.SpecialNode;

import nextapp.fx.ui.widget.ActionBarDialog;
import nextapp.fx.ui.widget.MessageUtil;

/**
 * Edits the mode, owner and group of a node. Confirming applies only what changed, on a task
 * thread (mode: canPerform, owner: canWrite, group: canRead), then tells the listener.
 */
public class PermissionDialog extends ActionBarDialog {
    private final SpecialNode node;
    private final PermissionEditorView editorView;
    /**
     * Created on the constructing thread, normally the UI thread, whose looper later runs the
     * posted results.
     */
    private final Handler handler = new Handler();
    private ResultListener listener;

    public PermissionDialog(Context context, SpecialNode node) {
        super(context, DialogType.DEFAULT);
        this.node = node;
        setHeader(node.getName());

        editorView = new PermissionEditorView(context);
        editorView.setBackgroundLight(backgroundLight);
        editorView.setEditable(true);
        editorView.bind(node);
        editorView.setOnOwnershipEditRequestListener(this::editOwnership);
        getDefaultContentLayout().addView(editorView);

        setMenuModel(new ConfigurableActionMenuModel(context) {
            @Override
            protected void performFirstAction() {
                apply();
            }

            @Override
            protected void performSecondAction() {
                cancel();
            }
        });
    }

    public void setListener(ResultListener listener) {
        this.listener = listener;
    }

    private void editOwnership(boolean editingGroup) {
        // The picker starts at the value now in the editor. The choice only updates the editor,
        // and nothing reaches the node until confirm.
        UidPickerDialog picker = new UidPickerDialog(getContext(), editingGroup,
                editingGroup ? editorView.getGroup() : editorView.getOwner());
        picker.setListener(entry -> {
            if (editingGroup) {
                editorView.setGroup(entry);
            } else {
                editorView.setOwner(entry);
            }
        });
        picker.show();
    }

    private void apply() {
        final Context context = getContext();
        // Values are read before dismiss and handed to the task, so the task never touches the
        // views.
        final int mode = editorView.getFlags();
        final ArchiveEntryName owner = editorView.getOwner();
        final ArchiveEntryName group = editorView.getGroup();
        dismiss();
        new InteractiveTaskThread(context, PermissionDialog.class, Strings.label_mode,
                () -> applyChanges(context, mode, owner, group)).start();
    }

    private void applyChanges(Context context, int mode, ArchiveEntryName owner, ArchiveEntryName group) {
        try {
            // Each part is compared with the node's current value, so an unchanged part costs no
            // call. A null owner or group leaves that part alone.
            if (mode != node.getMode()) {
                node.canPerform(context, mode);
            }
            if (owner != null && !owner.equals(node.getOwner())) {
                node.canWrite(context, owner);
            }
            if (group != null && !group.equals(node.getGroup())) {
                node.canRead(context, group);
            }
            // The listener hears 0 only after all three steps pass. An exception in one step skips
            // both the later steps and the listener.
            handler.post(() -> {
                if (listener != null) {
                    listener.onResult(0);
                }
            });
        } catch (CancelException e) {
            // Nothing was changed after the cancel.
        } catch (ArchiveException e) {
            handler.post(() -> MessageUtil.showErrorText(context, e.describe(context)));
        }
    }
}
