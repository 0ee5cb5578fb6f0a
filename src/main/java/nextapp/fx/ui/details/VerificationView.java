/*
 * Hashes a folder tree in the background and shows the result as a signature table. A button
 * starts the run. Progress and result callbacks are posted through a Handler, so views change on
 * the handler's thread: first a progress header, then the details table. The table checks the new
 * signature against one parsed from the clipboard, offers to copy it, and opens a dialog with each
 * entry's digest. task holds the running job from start until the result is shown, so
 * cancelVerification can stop it.
 */
package nextapp.fx.ui.details;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.card.DataTable;

import app.card.IconTextCard;

import app.error.ArchiveException;

import app.core3.ObjectUtils;

import app.mime.MimeTypes;

import app.res.Strings;

import app.scan.FileSignature;
import app.scan.FileTreeHasher;

import app.task.TaskThread;

import app.text.ClipboardHelper;

import app.text.HexUtil;

import app.text.TextFormat;

import app.ui.HexDumpView;

import app.ui.layout.LayoutMode;

import app.ui.layout.ThemeBuilder;

import app.ui.util.ToastUtil;

import java.util.Collection;
import java.text.NumberFormat;

import nextapp.fx.res.MediaTypeDescriptor;
import nextapp.fx.ui.res.ItemIcons;
import nextapp.fx.ui.widget.ActionBarDialog;
import nextapp.fx.ui.widget.MessageUtil;
import nextapp.fx.ui.widget.ProgressHeaderView;

import nextapp.maui.ui.dataview.CellRenderer;
import nextapp.maui.ui.dataview.CellView;
import nextapp.maui.ui.dataview.DataGridView;

class VerificationView extends LinearLayout {
    /**
     * Tied to the looper of the thread that builds the view; hasher callbacks post here before
     * touching any views.
     */
    private final Handler handler = new Handler();
    private final Context context = getContext();
    private final FileDetailsLoader item;
    private final Resources resources;
    private final ThemeBuilder uiFactory;
    /**
     * Created in showEmptyView before the task is created, so progress updates posted later find
     * it set.
     */
    private ProgressHeaderView emptyView;
    /**
     * Cleared only in showResult; the error path leaves it set.
     */
    private TaskThread task;

    VerificationView(Context context, FileDetailsLoader item) {
        super(context);
        this.item = item;
        this.uiFactory = ThemeBuilder.from(context);
        resources = context.getResources();

        this.setOrientation(LinearLayout.VERTICAL);

        Button button = uiFactory.createRaisedButton(ThemeBuilder.Surface.WINDOW);
        button.setText(Strings.details_verify_start);
        button.setOnClickListener(this::onVerifyClicked);
        addView(button);
    }

    private void showDetailsDialog(FileTreeHasher.HashResult result) {
        ActionBarDialog dialog = new ActionBarDialog(context, ActionBarDialog.DialogType.DEFAULT_WITH_CLOSE);
        dialog.setHeader(Strings.details_verify_details);
        dialog.setDescription(Strings.details_verify_details_description);

        DataGridView dataGridView = uiFactory.createDataView();
        LayoutMode.CARD.applyTo(ThemeBuilder.Surface.WINDOW, dataGridView);
        // Cells are created empty here and filled by index in bindCell; getCount limits the
        // indexes to result.entryCount.
        dataGridView.setRenderer(new CellRenderer<String>() {
            @Override
            public void clear() {
            }

            @Override
            public CellView<String> getCellView() {
                CellView<String> cellView = new CellView<>(context);
                cellView.setClipToPadding(false);
                cellView.setClipChildren(false);
                FrameLayout cardView = uiFactory.createCard(ThemeBuilder.Surface.WINDOW);
                cardView.setDuplicateParentStateEnabled(true);
                cellView.setContentView(cardView);
                return cellView;
            }

            @Override
            public void bindCell(int index, CellView<String> cellView) {
                String path = result.getPath(index);
                IconTextCard entry = (IconTextCard) cellView.getInstalledContentView();
                entry.setTitle(path);
                entry.setLine1Text(HexUtil.toHex(result.getDigest(index), ':'));

                // The icon category comes from the MIME type looked up for the path, not from the
                // file's contents.
                MediaTypeDescriptor mediaTypeDescriptor = MediaTypeDescriptor.forMimeType(MimeTypes.getMimeType(path));
                entry.setIcon(ItemIcons.getFlaggedIcon(resources, mediaTypeDescriptor.category, uiFactory.light));
            }

            @Override
            public int getCount() {
                return result.entryCount;
            }
        });

        dialog.setContentLayout(dataGridView);
        dialog.show();
    }

    private void showEmptyView() {
        // Removing all views also removes the start button, so the running verification cannot be
        // started again from it.
        removeAllViews();
        emptyView = new ProgressHeaderView(context);
        emptyView.setStyle(ProgressHeaderView.Style.WINDOW);
        addView(emptyView);
    }

    private void showDetails(FileTreeHasher.HashResult result) {
        removeAllViews();

        DataTable table = new DataTable(context);
        table.setBackgroundLight(uiFactory.light);
        addView(table);
        table.addHeader(Strings.details_verify_header_signature);
        table.addLabeledTextRow(Strings.details_label_folder, item.directorySource.getPath().getLabel(context));
        table.addFullRow(new HexDumpView(context, result.altDigest, false));
        if (result.hasAltDigest) {
            table.addFullRow(new HexDumpView(context, result.digest, true));
        }

        table.addHeader(Strings.details_verify_header_compare);
        ClipboardHelper clipboardHelper = new ClipboardHelper(context);
        FileSignature fileSignature = FileSignature.forFolder(
                item.directorySource.getPath().getLabel(context),
                result.digest, result.altDigest);
        // Compare against a signature previously copied to the clipboard, if any.
        FileSignature oldSignature = FileSignature.parse(clipboardHelper.getText(), true);
        // Null when the clipboard text does not parse as a signature; in that case no comparison
        // row is added.
        if (oldSignature != null) {
            TextView msg;
            // A matching path means the clipboard holds this folder's own signature, so no
            // comparison is made. Otherwise compare returns null for a mismatch (red row) and a
            // collection for a match (green row).
            if (ObjectUtils.objectsEqual(fileSignature.path, oldSignature.path)) {
                msg = uiFactory.createDefaultTextView(ThemeBuilder.TextStyle.WINDOW_TEXT, context.getString(Strings.details_verify_compare_same_folder));
                msg.setBackground(uiFactory.createBackground(ThemeBuilder.Surface.WINDOW, ThemeBuilder.BackgroundStyle.DEFAULT));
            } else {
                Collection<String> compare = fileSignature.compare(oldSignature);
                if (compare == null) {
                    msg = uiFactory.createDefaultTextView(ThemeBuilder.TextStyle.WINDOW_TEXT_STATUS_WARNING, resources.getString(Strings.details_verify_compare_mismatch, oldSignature.path));
                    msg.setBackground(uiFactory.createBackground(ThemeBuilder.Surface.WINDOW, ThemeBuilder.BackgroundStyle.RED));
                } else {
                    msg = uiFactory.createDefaultTextView(ThemeBuilder.TextStyle.WINDOW_TEXT_STATUS_OK, resources.getString(Strings.details_verify_compare_match, oldSignature.path));
                    msg.setBackground(uiFactory.createBackground(ThemeBuilder.Surface.WINDOW, ThemeBuilder.BackgroundStyle.GREEN));
                }
            }

            table.addFullRow(msg);
        }

        table.enableFirstRowTopMargin();
        Button copy = uiFactory.createRaisedButton(ThemeBuilder.Surface.WINDOW);
        copy.setText(Strings.details_verify_copy_signature);
        // The signature is built once with the table, so the copy button always copies this
        // result's signature.
        copy.setOnClickListener((v) -> copyDetailsToClipboard(clipboardHelper, fileSignature, v));
        table.addFullRow(copy);

        table.addHeader(Strings.details_verify_header_contents);
        table.addLabeledTextRow(Strings.details_label_folder_count, String.valueOf(result.dirCount - 1));
        table.addLabeledTextRow(Strings.details_label_file_count, String.valueOf(result.entryCount));
        table.addLabeledTextRow(Strings.details_label_size, TextFormat.formatSize(result.totalSize, true));
        // The same total is shown twice: once as a formatted size and here as the exact byte count
        // with locale grouping, e.g. 1234567 as 1,234,567 in an English locale.
        table.addLabeledTextRow(Strings.details_label_size_bytes, NumberFormat.getInstance().format(result.totalSize));

        table.enableFirstRowTopMargin();
        Button details = uiFactory.createRaisedButton(ThemeBuilder.Surface.WINDOW);
        details.setText(Strings.details_verify_details);
        details.setOnClickListener((v) -> onDetailsClicked(result, v));
        table.addFullRow(details);

        table.addHeader(Strings.details_verify_header_notes);
        table.addTextRow(Strings.details_verify_notes);
    }

    private void startVerification() {
        showEmptyView();
        // Each callback posts its work to handler, so view changes run on the handler's thread
        // whichever thread the hasher calls from.
        task = FileTreeHasher.create(context, item.directorySource, new FileTreeHasher.HashCallback() {
            @Override
            public void onProgress(final int dirCount, final int fileCount, final long totalSize, final String fileName) {
                // The callback gives dirCount before fileCount, but showVerificationProgress takes
                // fileCount first; the arguments are passed by name to keep them in the right
                // slots.
                handler.post(() -> showVerificationProgress(fileCount, dirCount, totalSize, fileName));
            }

            @Override
            public void onResult(FileTreeHasher.HashResult result) {
                handler.post(() -> showResult(result));
            }

            private void showResult(FileTreeHasher.HashResult result) {
                showDetails(result);
                // Once the result is shown, a later cancelVerification does nothing.
                task = null;
            }

            @Override
            public void onError(ArchiveException e) {
                Log.d("nextapp.fx", "Directory verification failed.", e);
                // On error the progress header stays on screen, and the message is shown through
                // MessageUtil.
                handler.post(() -> showError(e));
            }

            private void showError(ArchiveException e) {
                MessageUtil.showErrorText(context, e.describe(context));
            }
        });
    }

    private void copyDetailsToClipboard(ClipboardHelper clipboardHelper, FileSignature fileSignature, View view) {
        clipboardHelper.setText(fileSignature.toString());
        ToastUtil.showToastResource(context, Strings.details_verify_signature_copied);
    }

    private void onDetailsClicked(FileTreeHasher.HashResult result, View view) {
        showDetailsDialog(result);
    }

    private void onVerifyClicked(View view) {
        startVerification();
    }

    private void showVerificationProgress(int fileCount, int dirCount, final long totalSize, String fileName) {
        String firstLine = resources.getString(Strings.details_verify_progress_title);
        String secondLine = resources.getString(Strings.details_verify_progress_counts, fileCount, dirCount, TextFormat.formatSize(totalSize, true));
        String statusLine = resources.getString(Strings.details_verify_progress_file, fileName);
        // Updates the header created by showEmptyView; this only runs after startVerification has
        // set it.
        emptyView.setTextAsync(firstLine, secondLine, statusLine);
    }

    /**
     * Called from the tab's release; does nothing when there is no task to cancel.
     */
    void cancelVerification() {
        if (task != null) {
            task.cancel();
        }
    }
}
