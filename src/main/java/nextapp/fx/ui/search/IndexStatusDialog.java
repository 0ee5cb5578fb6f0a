/*
 * Shows a catalog's statistics (file, folder and item counts and time since its last update) and
 * offers three overflow actions that run catalog operations on task threads. The constructor
 * builds the table, adds the actions and at once starts a thread that reads the statistics; the
 * result is posted through the handler, which then fills the views. Each action dismisses the
 * dialog first, and two of them ask for confirmation. The action tasks are not started here but
 * handed to the listener. Outcomes come back as a success flag to the listener, and as toasts or
 * error toasts posted through the handler.
 */
package nextapp.fx.ui.search;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.card.DataTable;
import app.catalog.CatalogCounts;
import app.catalog.ManagedCatalog;
import app.task.CancelException;
import app.text.TextFormat;
import app.ui.layout.ThemeBuilder;
import app.ui.util.ToastUtil;
import app.error.ArchiveException;
import interaction.InteractiveTaskThread;
import items.BasicItem;
import items.ClickableItem;
import items.Section;
import app.res.Strings;
import nextapp.fx.ui.res.ActionIcons;
import nextapp.fx.ui.widget.ActionBarDialog;
import nextapp.fx.ui.widget.DialogUtil;

class IndexStatusDialog extends ActionBarDialog {
    private final Context context;
    /**
     * Task threads never touch views directly; they post results, errors and completion toasts
     * here so that work runs on the thread that built the dialog.
     */
    private final Handler handler;
    private final ManagedCatalog index;
    /**
     * May be null. Every use checks it, and with no listener the action tasks are built but handed
     * nowhere.
     */
    private final ResultActionListener listener;

    private final TextView folderCountView;
    private final TextView fileCountView;
    private final TextView matchCountView;
    private final TextView elapsedTimeView;

    IndexStatusDialog(Context context, ManagedCatalog index, ResultActionListener listener) {
        super(context, ActionBarDialog.DialogType.DEFAULT);
        this.context = context;
        this.index = index;
        this.listener = listener;
        Resources resources = context.getResources();
        // The no-argument Handler binds to the calling thread's Looper, so the dialog must be
        // constructed on a thread that has one, normally the UI thread.
        handler = new Handler();

        setHeader(Strings.indexStatusTitle);

        LinearLayout mainLayout = getDefaultContentLayout();

        DataTable dataTable = ui.createAlternatingList(ThemeBuilder.Surface.WINDOW);
        mainLayout.addView(dataTable);

        dataTable.addHeader(Strings.indexStatusContentsHeader);

        fileCountView = ui.createDefaultTextView(ThemeBuilder.TextStyle.WINDOW_TEXT, null);
        folderCountView = ui.createDefaultTextView(ThemeBuilder.TextStyle.WINDOW_TEXT, null);
        matchCountView = ui.createDefaultTextView(ThemeBuilder.TextStyle.WINDOW_TEXT, null);
        elapsedTimeView = ui.createDefaultTextView(ThemeBuilder.TextStyle.WINDOW_TEXT, null);

        dataTable.addLabeledRow(Strings.fileCountLabel, fileCountView);
        dataTable.addLabeledRow(Strings.folderCountLabel, folderCountView);
        dataTable.addLabeledRow(Strings.itemCountLabel, matchCountView);
        dataTable.addHeader(Strings.indexStatusUpdateHeader);
        dataTable.addLabeledRow(Strings.lastUpdatedLabel, elapsedTimeView);

        Section actions = new Section();
        // The three actions sit inside one overflow section, which is itself the only entry in the
        // action bar contributions.
        Section overflow = new Section(null, ActionIcons.getIconAlt(resources, "action_overflow", this.ui.actionBarLight));
        actions.addItem(overflow);
        overflow.addItem(new BasicItem(resources.getString(Strings.actionClear), ActionIcons.getIconAlt(resources, "action_clear", backgroundLight), item -> onRebuildClicked(context, item)));
        overflow.addItem(new BasicItem(resources.getString(Strings.actionRefresh), ActionIcons.getIconAlt(resources, "action_refresh", backgroundLight), item -> onUpdateClicked(context, item)));
        overflow.addItem(new BasicItem(resources.getString(Strings.actionStart), ActionIcons.getIconAlt(resources, "action_play", backgroundLight), this::onClearClicked));
        setActionBarContributions(actions);

        // Loading starts during construction, before show(); the views stay empty until the posted
        // result arrives.
        startStatusLoader();
    }

    private void showIndexError(ArchiveException exception) {
        ToastUtil.showToast(getContext(), exception.describe(getContext()));
    }

    private void onStatusLoaded(CatalogCounts result) {
        updateStatusViews(result);
    }

    /**
     * Runs on the status loader thread. A cancelled load leaves the views empty without a message,
     * and an ArchiveException is logged and shown as a toast.
     */
    private void loadStatus() {
        try {
            CatalogCounts counts = index.getStatistics();
            handler.post(() -> onStatusLoaded(counts));
        } catch (CancelException c) {
            // continue
        } catch (ArchiveException cex) {
            logIndexError(cex);
        }
    }

    private void onRebuildConfirmed(boolean confirmed) {
        if (confirmed) {
            startRebuild();
        }
    }

    /**
     * The dialog is gone before the user answers. The confirmation callback still works because
     * onRebuildConfirmed only uses this object's fields, not its views.
     */
    private void onRebuildClicked(Context context, ClickableItem item) {
        dismiss();
        DialogUtil.showConfirmation(context, Strings.rebuildConfirmTitle, Strings.rebuildConfirmMessage,
                0, this::onRebuildConfirmed);
    }

    private void onUpdateConfirmed(boolean confirmed) {
        if (confirmed) {
            startUpdate();
        }
    }

    private void onUpdateClicked(Context context, ClickableItem item) {
        dismiss();
        DialogUtil.showConfirmation(context, Strings.updateConfirmTitle, Strings.updateConfirmMessage,
                0, this::onUpdateConfirmed);
    }

    /**
     * This action skips confirmation and hands its task on straight away.
     */
    private void onClearClicked(ClickableItem item) {
        dismiss();
        startClear();
    }

    private void startStatusLoader() {
        // Unlike the action tasks, the status loader is started here rather than passed to the
        // listener.
        new InteractiveTaskThread(this.context, getClass(), Strings.indexTaskTitle, this::loadStatus).start();
    }

    /**
     * Does not start the thread; whether and when it runs is up to the listener.
     */
    private void executeTask(InteractiveTaskThread task) {
        if (this.listener != null) {
            this.listener.onItemChosen(task);
        }
    }

    /**
     * Called from finally blocks on the worker thread without going through the handler, so the
     * listener hears the result on that thread.
     */
    private void notifyListener(boolean b) {
        if (this.listener != null) {
            this.listener.onSelectionChanged(b);
        }
    }

    /**
     * Runs on the handler's thread, posted from loadStatus.
     */
    private void updateStatusViews(CatalogCounts result) {
        folderCountView.setText(String.valueOf(result.folderCount));
        // The index reports its file count in itemCount, its pending count in fileCount and its
        // last update time in totalSize.
        fileCountView.setText(String.valueOf(result.itemCount));
        matchCountView.setText(String.valueOf(result.fileCount));

        long now = System.currentTimeMillis();
        long lastUpdateTime = result.totalSize;
        // A timestamp of zero or one later than now shows the "never" text. For example, an update
        // 90,000 ms ago gives secondsOld 90, formatted into timeAgoFormat.
        if (lastUpdateTime > 0 && lastUpdateTime < now) {
            // Dividing by 1000 before the int cast keeps the value in range for ages up to about
            // 68 years.
            int secondsOld = (int) ((System.currentTimeMillis() - lastUpdateTime) / 1000);
            elapsedTimeView.setText(getContext().getString(Strings.timeAgoFormat, TextFormat.formatDuration(secondsOld, false)));
        } else {
            elapsedTimeView.setText(Strings.timeNever);
        }
    }

    /**
     * The lock is this dialog instance and is held only while the task is built and handed on, not
     * while it runs.
     */
    private synchronized void startUpdate() {
        executeTask(new InteractiveTaskThread(this.context, getClass(), Strings.indexUpdateTaskTitle, this::updateIndex));
    }

    private synchronized void startRebuild() {
        executeTask(new InteractiveTaskThread(this.context, getClass(), Strings.indexTaskTitle, this::rebuildIndex));
    }

    private synchronized void startClear() {
        executeTask(new InteractiveTaskThread(this.context, getClass(), Strings.indexUpdateTaskTitle, this::clearIndex));
    }

    /**
     * Runs on worker threads: logging happens here, while the toast is posted to the handler's
     * thread.
     */
    private void logIndexError(ArchiveException cex) {
        Log.w("nextapp.fx", "Index error.", cex);
        handler.post(() -> showIndexError(cex));
    }

    /**
     * success is set only when refresh() returns normally. A cancellation therefore reports false
     * with no toast, and the listener is told the outcome in every case.
     */
    private void updateIndex() {
        boolean success = false;
        try {
            index.refresh();
            success = true;
        } catch (CancelException c) {
            // continue
        } catch (ArchiveException cex) {
            logIndexError(cex);
        } finally {
            notifyListener(success);

            if (success) {
                handler.post(this::showUpdateDone);
            }
        }
    }

    private void showUpdateDone() {
        ToastUtil.showToastResource(context, Strings.indexUpdateComplete);
    }

    private void showRebuildDone() {
        ToastUtil.showToastResource(context, Strings.indexRebuildComplete);
    }

    /**
     * Calls unload() on the catalog. The listener gets the success flag, and the completion toast
     * is posted from the finally block.
     */
    private void rebuildIndex() {
        boolean success = false;
        try {
            index.unload();
            success = true;
        } catch (ArchiveException cex) {
            logIndexError(cex);
        } finally {
            notifyListener(success);
            handler.post(this::showRebuildDone);
        }
    }

    private void showClearDone() {
        ToastUtil.showToastResource(context, Strings.indexClearComplete);
    }

    /**
     * Calls load() on the catalog. As in updateIndex, the completion toast appears only when the
     * call returned normally.
     */
    private void clearIndex() {
        boolean success = false;
        try {
            index.load();
            success = true;
        } catch (CancelException c) {
            // continue
        } catch (ArchiveException cex) {
            logIndexError(cex);
        } finally {
            notifyListener(success);

            if (success) {
                handler.post(this::showClearDone);
            }
        }
    }

}
