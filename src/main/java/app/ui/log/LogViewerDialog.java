/*
 * Shows recent log output in a maximized dialog with line numbers and lets the user copy it to the
 * clipboard or save it to a chosen file. The constructor builds the view and menu, then starts a
 * background task that reads the log and posts the lines to a handler for display. Copy and save
 * both use the shared logLines list, which stays null until loading finishes, so both actions do
 * nothing before then. Saving runs on an interactive task thread and posts any error back through
 * the same handler.
 */
package app.ui.log;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.util.Log;

import app.core2.CountMap;
import app.core2.ProviderRegistry;
import app.task.CancelException;
import app.task.TaskThread;
import app.text.ClipboardHelper;
import app.ui.util.ToastUtil;
import app.viewer.LineNumberedTextView;

import app.error.ArchiveException;

import dialogs.FileNameDialog;

import interaction.InteractiveTaskThread;

import items.BasicItem;
import items.ClickableItem;
import items.Section;

import app.util2.LogReader;

import app.res.Strings;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;

import node.FileNode;

import nextapp.fx.ui.widget.ActionBarDialog;
import nextapp.fx.ui.widget.MessageUtil;

public class LogViewerDialog extends ActionBarDialog {
  private final Context context;
  /**
   * Created in the constructor, so it runs posted work on the thread that built the dialog.
   */
  private final Handler handler;
  /**
   * Written by the loading thread and read by the menu actions; null until loading completes.
   */
  private List<String> logLines;
  private final LineNumberedTextView logEditor;
  private final Resources resources;

  public LogViewerDialog(Context context) {
    super(context, DialogType.DEFAULT_WITH_CLOSE);
    this.context = context;
    this.resources = context.getResources();
    this.handler = new Handler();
    setHeader(Strings.logViewerTitle);
    setMaximized(true);
    
    CountMap countMap = ui.resolveEditorColors();    

    logEditor = new LineNumberedTextView(context);
    // The color map supplies the background under the key "background" as well as the full scheme
    // for the text view.
    logEditor.setBackgroundColor(countMap.getCount("background"));
    logEditor.setColorScheme(countMap);
    logEditor.setFixedFont(true);
    logEditor.setLineNumbersEnabled(true);
    setContentLayout(logEditor);
    
    Section menuModel = new Section();
    menuModel.addItem(new BasicItem(resources.getString(Strings.logSaveTitle), null, this::onSaveSelected));
    menuModel.addItem(new BasicItem(resources.getString(Strings.selection_capture_copy), null, this::onCopySelected));
    setMenuModel(menuModel);
    
    startLoading();
  }

  private void refreshLines() {
    logEditor.setLines(logLines);
    logEditor.rebindInPlace();
  }
  
  private void copyLogs(List<String> lines) {
    if (lines == null) return;
    ClipboardHelper clipboardHelper = new ClipboardHelper(context);
    StringBuilder sb = new StringBuilder();
    for (String line : lines) {
      sb.append(line);
      sb.append('\n');
    }
    clipboardHelper.setText(sb);
    ToastUtil.showToastResource(context, Strings.clipboard_toast);
  }
  
  private void saveLogs(List<String> lines) {
    if (lines == null) return;
    FileNameDialog fnd = new FileNameDialog(context);
    // The write starts only after the user picks a destination in the file name dialog.
    fnd.setListener((node) -> writeLogFile(lines, node));
    fnd.show();
    
  }
  
  private void writeLogFile(List lines, FileNode destination) {
    new InteractiveTaskThread(getContext(), LogViewerDialog.class, resources.getString(Strings.logSaveMessage)) {
      @Override
      public void runBody() {
        BufferedWriter bw = null;
        try {
          bw = new BufferedWriter(new OutputStreamWriter(destination.openOutputStream(context, 0L)));
          int count = lines.size();
          // The cancel check runs before each line, so a cancelled save stops between lines, keeps
          // the lines already written, and still closes the writer in the finally block.
          for(int i = 0; (!isCancelled()) && i < count; i++) {
            bw.write((String) lines.get(i));
            bw.write('\n');
          }
        } catch (IOException e) {
          Log.w("nextapp.fx", "Error saving log.", e);
          // Errors are posted to the handler so the message is raised on the handler's thread
          // rather than on the task thread.
          handler.post(() -> showWriteError());
        } catch (CancelException e) {
          // Cancelled by the user: nothing to report.
        } catch (ArchiveException e) {
          handler.post(() -> showError(e));
        } finally {
          try {
            if (bw != null) {
              bw.close();
            }
          } catch (IOException e) {
            Log.w("nextapp.fx", "Failed to close output.", e);
          }
        }
      }

      private void showError(ArchiveException e) {
        MessageUtil.showErrorText(context, e.describe(context));
      }

      private void showWriteError() {
        MessageUtil.showErrorText(context, context.getString(Strings.error_write_file_message));
      }
    }.start();
  }

  private void loadLog() {
    String pregistry = ProviderRegistry.describe(context);
    // Only lines from these four log tags are read, and the provider registry description is
    // passed to the reader along with them.
    List<String> lines = LogReader.readLogcat(context, new String[] { "nextapp.maui", "nextapp.fx", "AndroidRuntime", "dalvikvm" }, 1000, pregistry);
    logLines = lines;
    // The field is set on the loading thread, while the view update is posted to the handler's
    // thread.
    handler.post(() -> refreshLines());
  }

  private void onSaveSelected(ClickableItem item) {
    saveLogs(logLines);
  }

  private void onCopySelected(ClickableItem item) {
    copyLogs(logLines);
  }
  
  private void startLoading() {
    // Loading runs on its own task thread so building the dialog does not wait for the log read.
    new TaskThread(LogViewerDialog.class, resources.getString(Strings.logLoadingMessage), () -> loadLog()).start();
  }
}
