/*
 * When the dialog's action is confirmed, it builds a title and description from the selected
 * items. It then calls release on each item through ActionRunner.executeAll on an
 * InteractiveTaskThread. A media refresh operation covering every item is launched only if all
 * releases succeed.
 */
package nextapp.fx.ui.dir;

import android.content.Context;
import android.content.res.Resources;

import app.operation.OperationSummary;
import app.scan.FilePathUtil;
import app.transfer.MediaRefreshTask;
import app.ui.dialog2.ItemOperationDialog;

import interaction.InteractiveTaskThread;

import app.res.Strings;

import node.BaseNode;

import nextapp.fx.operation.OperationRegistry;

public class TrashAction extends ItemOperationDialog {
    public TrashAction(Context context) {
        super(context);
    }

    /**
     * executeAll stops at the first failure and returns false; then no operation is launched.
     * Items released before the failure stay released, and only an ArchiveException produces an
     * error message.
     */
    private void moveToTrash(Context context, String title, String description) {
        if (!ActionRunner.executeAll(context, handler, getItems())) {
            return;
        }

        OperationSummary operationSummary = new OperationSummary(title, description, "trash", true);

        for (BaseNode node : getItems()) {
            operationSummary.addTask(new MediaRefreshTask(node));
        }
        OperationRegistry.launchOperation(context, operationSummary, false);
    }

    @Override
    protected void performAction() {
        final Context context = getContext();
        Resources r = context.getResources();
        final String title = r.getString(Strings.trash_title);
        final BaseNode node = getFirstItem();
        String description = null;
        // With no first item the description stays null and is passed on as such.
        if (node != null) {
            String parentName = FilePathUtil.getParentName(context, node);
            // Picks the singular text for exactly one item; otherwise it uses the count. For
            // example, three items give the plural text with 3 and the parent name taken from the
            // first item.
            description = getItems().size() == 1 ?
                    r.getString(Strings.trash_description_single, node.getName(), parentName) :
                    r.getString(Strings.trash_description_multiple, getItems().size(), parentName);
        }
        // Copied into a final local so the lambda can capture it, since description is reassigned
        // above.
        final String finalDescription = description;
        InteractiveTaskThread itt = new InteractiveTaskThread(context, getClass(), Strings.trash_task, () -> moveToTrash(context, title, finalDescription));
        itt.start();
    }
}
