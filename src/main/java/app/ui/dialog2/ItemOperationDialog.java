/*
 * Abstract modal dialog that lists the items an operation will act on and offers Confirm and
 * Cancel; subclasses supply performAction, which runs on Confirm just before the dialog is
 * dismissed. When the delete-confirmation protection setting is on, Confirm starts disabled and
 * follows the state of a warning checkbox. Callers set the items with setItems, which shows them
 * sorted by name in a card list. They may then call startSizeCalculation, which scans the items on
 * a background InteractiveTaskThread and posts progress back to a ProgressMeter through the
 * handler. startSizeCalculation does nothing until setItems has been called.
 */
package app.ui.dialog2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import app.core2.ViewMode;
import app.error.ArchiveException;
import app.fileitem.DirectoryView;
import app.res.Strings;
import app.scan.TreeScanner;
import app.task.CancelException;
import app.ui.layout.ThemeBuilder;

import app.res.DrawableIds;

import interaction.InteractiveTaskThread;

import items.BasicItem;
import items.ClickableItem;
import items.Section;

import node.BaseNode;
import node.NodeSorter;

import java.util.Collection;

import nextapp.fx.ui.widget.ActionBarDialog;
import nextapp.fx.ui.widget.ProgressMeter;

public abstract class ItemOperationDialog extends ActionBarDialog {

  /**
   * Bound to the looper of the thread that constructs the dialog; scan callbacks post here so the
   * meter is updated on that thread.
   */
  protected final Handler handler = new Handler();
  private final BasicItem confirmItem;
  private final LinearLayout contentLayout;
  private final DirectoryView fileList;
  private Collection<BaseNode> items;
  private final ProgressMeter progressView;
  /**
   * Holds the single scan thread for this dialog; it is checked and assigned only inside
   * synchronized (this).
   */
  private InteractiveTaskThread sizeTask;

  protected ItemOperationDialog(Context context) {
    super(context, DialogType.DEFAULT_MODAL);
    boolean userAffirmationRequired = settings.isProtectionDeleteConfirm();

    Resources r = context.getResources();

    Section menuModel = new Section();
    confirmItem =
        new BasicItem(
            r.getString(Strings.actionConfirm),
            null,
            (item) -> onConfirm( item));
    menuModel.addItem(confirmItem);
    String cancelText = r.getString(Strings.actionCancel);
    menuModel.addItem(new BasicItem(cancelText, null, (item) -> onCancel( item)));

    if (userAffirmationRequired) {
      // Confirm stays unusable until the warning checkbox is ticked; onCheckedChange enables or
      // disables it to match the checkbox.
      confirmItem.setEnabled(false);

      // Indicate that user must confirm they have been warned.
      String warningText = r.getString(Strings.itemOperationWarning);
      CheckBox warningCheckBox = ui.createCheckBox(ThemeBuilder.Surface.WINDOW, warningText);
      Drawable icon = r.getDrawable(DrawableIds.warning);
      warningCheckBox.setCompoundDrawables(icon, null, null, null);
      warningCheckBox.setCompoundDrawablePadding(ui.halfSpacing());
      warningCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> onCheckedChange( buttonView,  isChecked));
      setDescription(warningCheckBox);
    }

    String title = r.getString(Strings.itemOperationTitle);
    setHeader(title);

    contentLayout = new LinearLayout(context);
    contentLayout.setOrientation(LinearLayout.VERTICAL);

    setContentLayout(contentLayout);

    fileList = new DirectoryView(context);
    fileList.setViewMode(ViewMode.CARD);
    fileList.setContainer(ThemeBuilder.Surface.WINDOW);
    contentLayout.addView(fileList);

    progressView = new ProgressMeter(context);
    progressView.setBackgroundLight(ui.light);

    // addContent inserts at index 0, so the progress meter sits above the file list.
    addContent(progressView);

    setMenuModel(menuModel);
  }

  protected void addContent(View view) {
    // Index 0 places each new view at the top, above every view added before it, including the
    // progress meter.
    contentLayout.addView(view, 0);
  }

  /**
   * Runs on the scan thread. Cancellation ends quietly and archive errors are only logged; neither
   * case touches the meter here.
   */
  private void calculateSize(TreeScanner.ScanListener progressListener) {
    try {
      TreeScanner.scanAll(
          getContext(), items, progressListener);
    } catch (CancelException ce) {
      // Expected result for cancel.
    } catch (ArchiveException e) {
      Log.d("nextapp.fx", "Error calculating size of files to be deleted.", e);
    }
  }

  /**
   * Concrete classes must implement this method to perform the actual action.
   */
  protected abstract void performAction();

  public BaseNode getFirstItem() {
    // A null or empty item set yields null rather than an exception.
    if (items == null || items.size() == 0) return null;
    return items.iterator().next();
  }

  public Collection<BaseNode> getItems() {
    return items;
  }

  private void onCancel(ClickableItem item) {
    cancel();
  }

  private void onCheckedChange(CompoundButton buttonView, boolean isChecked) {
    confirmItem.setEnabled(isChecked);
    update();
  }

  private void onConfirm(ClickableItem item) {
    // The subclass action runs before the dialog closes.
    performAction();
    dismiss();
  }

  private void onComplete() {
    progressView.setComplete();
  }

  private void onProgress(long timeElapsed, int progress, int total, boolean intermediate) {
    // The meter takes total before progress, the reverse of this method's parameter order.
    progressView.setProgress(total, progress, timeElapsed, intermediate);
  }

  @Override
  protected void onStop() {
    super.onStop();
    fileList.clearCache();
  }

  public void setItems(Collection<BaseNode> items) {
    this.items = items;
    // The caller's collection is stored as given; only an array copy is sorted by name for
    // display.
    BaseNode[] iarray = new BaseNode[items.size()];
    items.toArray(iarray);
    NodeSorter.sort(iarray, NodeSorter.SortMode.NAME, false, true);
    fileList.setFolder(null, iarray);
  }

  public void startSizeCalculation() {
    if (items == null) return;
    final long startTime = System.currentTimeMillis();
    TreeScanner.ScanListener progressListener = new TreeScanner.ScanListener() {

      private void reportProgress(
          final long timeElapsed, int progress, int total, boolean intermediate) {
        ItemOperationDialog.this.onProgress( timeElapsed,  progress,  total,  intermediate);
      }

      private void reportComplete() {
        ItemOperationDialog.this.onComplete();
      }

      @Override
      public void onProgress(
          final long totalSize, int itemCount, int fileCount, boolean finished) {
        // Called on the scan thread, so UI updates are posted to the handler. The meter shows the
        // count of folders and files scanned and the time taken; the final call completes it.
        final long timeElapsed = System.currentTimeMillis() - startTime;
        // Folders and files are combined into one count: 3 folders and 12 files give 15.
        final int count = itemCount + fileCount;
        handler.post(() -> {
          // Until the scan finishes, total is 0 and the update is intermediate; the final call
          // passes count as total, e.g. 15 of 15, and then completes the meter.
          reportProgress(timeElapsed, count, finished ? count : 0, !finished);
          if (finished) {
            reportComplete();
          }
        });
      }

      @Override
      public void onError(TreeScanner.ScanError error) {
        // A scan error still completes the meter so it does not stay running.
        handler.post(() -> reportComplete());
      }
    };

    Runnable r = () -> calculateSize(progressListener);

    synchronized (this) {
      // A second call returns once a thread exists; checking and creating under the lock keeps two
      // concurrent calls from starting two scans.
      if (sizeTask != null) return;
      sizeTask = new InteractiveTaskThread(getContext(), getClass(), Strings.sizeCalculationTask, r);
      sizeTask.start();
    }
  }
}
