/*
 * Shows the entries of an archive file and lets the user extract it, either beside the source or
 * into a folder picked in a dialog. onCreate resolves the source file from the activity's item, a
 * local path or a content URI, then derives an ArchiveFormat from its MIME type, builds the action
 * bar menu and starts a low-priority ExtractorThread. That thread picks a factory from the static
 * format map and opens an EntryCatalogSource. If the source's status is OK, it posts showContent
 * so the list adapter can render one row per entry. The extract actions build a Task through the
 * same factory and launch it as a registered operation, and a local broadcast receiver finishes
 * the activity when that operation is cancelled or completes. Error reports and UI updates from
 * the background thread go through handler2.
 */
package nextapp.fx.ui.viewer;

import archive.ArchiveFiles;
import archive.ArchiveFormat;
import archive.Entry;
import archive.EntryCatalogSource;
import archive.ListedArchive;
import archive.RarArchive;
import archive.SingleStreamSource;
import archive.TarArchive;
import archive.ZipArchive;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;

import viewer.FileViewerActivity;

import app.res.ColorIds;
import app.res.Strings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import dialogs.PathPickerDialog;

import app.archive.task.ArchiveExtractTask;
import app.archive.task.ExtractionTask;

import app.mime.FileUtils;
import app.mime.MediaTypeDetector;
import app.mime.ProcFdHandle;

import app.error.ArchiveException;
import app.error.FilePath;

import items.BasicItem;
import items.ClickableItem;
import items.Section;

import app.launch.ActivityLauncher;

import app.ui.util.ViewUtil;

import node.BaseNode;
import node.ContainerNode;
import node.FileNode;
import node.Titled;

import nextapp.fx.dirimpl.file.AbstractFileEntry;
import nextapp.fx.dirimpl.file.FileEntries;
import nextapp.fx.dirimpl.file.FileEntryCatalog;
import nextapp.fx.operation.OperationRegistry;
import nextapp.fx.ui.activitysupport.TitleItem;
import nextapp.fx.ui.activitysupport.ContentActivity;
import nextapp.fx.ui.res.ActionIcons;

import nextapp.maui.ui.dataview.CellRenderer;
import nextapp.maui.ui.dataview.CellView;
import nextapp.maui.ui.dataview.DataGridView;

import app.operation.OperationSummary;
import app.operation.Task;

import app.ui.operation.OperationDialogController;

import app.task.CancelException;
import app.task.TaskThread;

import app.text.TextFormat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ExtractorActivity extends FileViewerActivity {

    /**
     * Maps each supported ArchiveFormat to the factory that opens it for listing and builds its
     * extraction task. A format missing from the map is reported as a generic read error by
     * runBody and as an unsupported-format message by startExtraction.
     */
    private static final Map<ArchiveFormat, ExtractorFactory> extractorFactories;

    static {
        Map<ArchiveFormat, ExtractorFactory> m = new HashMap<>();

        // ZIP listing takes the Context and ignores the format, while extraction goes through
        // ArchiveExtractTask with the format passed along.
        ExtractorFactory zipFactory = new ExtractorFactory() {
            @Override
            public EntryCatalogSource<?> createExtractor(Context context, ArchiveFormat format, FileNode sourceItem) throws ArchiveException, CancelException {
                return new ZipArchive(context, sourceItem);
            }

            @Override
            public Task createOperation(Context context, ArchiveFormat format, FileNode sourceItem, ContainerNode destinationFolder) {
                return new ArchiveExtractTask(sourceItem, destinationFolder, format);
            }

        };
        m.put(ArchiveFormat.ZIP, zipFactory);

        // 7z listing is built from the source node alone; context and format are not used for it.
        ExtractorFactory sevenZipFactory = new ExtractorFactory() {
            @Override
            public EntryCatalogSource<?> createExtractor(Context context, ArchiveFormat format, FileNode sourceItem) throws ArchiveException, CancelException {
                return new ListedArchive(sourceItem);
            }

            @Override
            public Task createOperation(Context context, ArchiveFormat format, FileNode sourceItem, ContainerNode destinationFolder) {
                return new ArchiveExtractTask(sourceItem, destinationFolder, format);
            }

        };
        m.put(ArchiveFormat.SEVENZIP, sevenZipFactory);

        // One tar factory serves plain tar and its four compressed variants, so the format
        // argument is what TarArchive receives to tell them apart.
        ExtractorFactory tarFactory = new ExtractorFactory() {
            @Override
            public EntryCatalogSource<?> createExtractor(Context context, ArchiveFormat format, FileNode sourceItem) throws ArchiveException, CancelException {
                return new TarArchive(context, format, sourceItem);
            }

            @Override
            public Task createOperation(Context context, ArchiveFormat format, FileNode sourceItem, ContainerNode destinationFolder) {
                return new ArchiveExtractTask(sourceItem, destinationFolder, format);
            }

        };
        m.put(ArchiveFormat.TAR, tarFactory);
        m.put(ArchiveFormat.TAR_BZIP2, tarFactory);
        m.put(ArchiveFormat.TAR_GZIP, tarFactory);
        m.put(ArchiveFormat.TAR_LZMA, tarFactory);
        m.put(ArchiveFormat.TAR_XZ, tarFactory);

        // Bare compressed streams share one factory; its createExtractor declares no
        // CancelException, unlike the other factories.
        ExtractorFactory singleStreamFactory = new ExtractorFactory() {
            @Override
            public EntryCatalogSource<?> createExtractor(Context context, ArchiveFormat format, FileNode sourceItem) throws ArchiveException {
                return new SingleStreamSource(format, sourceItem);
            }

            @Override
            public Task createOperation(Context context, ArchiveFormat format, FileNode sourceItem, ContainerNode destinationFolder) {
                return new ArchiveExtractTask(sourceItem, destinationFolder, format);
            }

        };
        m.put(ArchiveFormat.BZIP2, singleStreamFactory);
        m.put(ArchiveFormat.GZIP, singleStreamFactory);
        m.put(ArchiveFormat.LZMA, singleStreamFactory);
        m.put(ArchiveFormat.XZ, singleStreamFactory);

        // RAR listing needs a java.io.File obtained through ArchiveFiles.getLocalFile. RAR
        // extraction uses ExtractionTask, which receives no format, instead of ArchiveExtractTask.
        ExtractorFactory rarFactory = new ExtractorFactory() {
            @Override
            public EntryCatalogSource<?> createExtractor(Context context, ArchiveFormat format, FileNode sourceItem) throws ArchiveException, CancelException {
                File sourceFile = ArchiveFiles.getLocalFile(sourceItem);
                return new RarArchive(sourceFile);
            }

            @Override
            public Task createOperation(Context context, ArchiveFormat format, FileNode sourceItem, ContainerNode destinationFolder) {
                return new ExtractionTask(sourceItem, destinationFolder);
            }

        };
        m.put(ArchiveFormat.RAR, rarFactory);

        // The map is filled once in this static block and then wrapped read-only, so the UI thread
        // and the extractor thread look up the same fixed contents.
        extractorFactories = Collections.unmodifiableMap(m);
    }

    /**
     * Kept so both menu items can be disabled once an extraction starts or a warning is shown;
     * nothing in this class enables them again.
     */
    private BasicItem extractAction;
    private BasicItem extractToAction;

    /**
     * Assigned by the extractor thread in runBody and read by the list adapter; stays null until
     * an extractor has been created.
     */
    private EntryCatalogSource<?> extractor;
    private ArchiveFormat format;
    /**
     * Created on the thread running onCreate; every post* method and the broadcast receiver use it
     * to move work back onto that thread.
     */
    private Handler handler2;
    private Resources resources;
    private FileNode sourceNode;
    /**
     * Node from the SOURCE_ITEM intent extra; when present it supplies the title and the default
     * extraction destination.
     */
    private FileNode sourceParent;
    private String mimeType;

    private final OperationDialogController operationHelper = new OperationDialogController();
    /**
     * Id of the operation launched by startExtraction; it stays -1 until then, and the broadcast
     * receiver compares incoming ids against it.
     */
    private int operationId = -1;

    private LocalBroadcastManager broadcastManager;

    /**
     * Wraps a descriptor opened from a content URI in resolveSourceNode; it is kept open for the
     * activity's lifetime and closed in onDestroy.
     */
    private ProcFdHandle descriptorFile;

    /**
     * Receives the operation cancel and complete broadcasts registered in onCreate, and finishes
     * the activity only when the id in the extras matches this activity's operation.
     */
    private final BroadcastReceiver operationReceiver = new BroadcastReceiver() {

        private void finishActivity() {
            ExtractorActivity.this.finish();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras == null) return;

            // An id missing from the extras reads as -1.
            int operationId = extras.getInt("nextapp.xf.intent.extra.OPERATION_ID", -1);
            if (ExtractorActivity.this.operationId != operationId) return;

            // The finish runs as a message posted to handler2's thread rather than inside
            // onReceive.
            handler2.post(this::finishActivity);
        }
    };

    /**
     * While extractor is null, this reports a single row whose entry is null, and ListItemView
     * fills that row with the source file's own name and size. Otherwise it reports one row per
     * entry, using extractor.getSize().
     */
    private final CellRenderer<Entry> listAdapter = new CellRenderer<Entry>() {
        @Override
        public void clear() {
        }

        @Override
        public CellView<Entry> getCellView() {
            return new ListItemView();
        }

        @Override
        public void bindCell(int position, CellView<Entry> view) {
            Entry entry = extractor == null ? null : extractor.getEntry(position);
            // Odd positions get the alternate row color: position 3 gives 3 % 2 = 1, so highlight
            // is true, while positions 0 and 2 are not highlighted.
            boolean highlight = position % 2 != 0;
            ListItemView entryView = (ListItemView) view;
            entryView.bind(entry, highlight);
        }

        @Override
        public int getCount() {
            return extractor == null ? 1 : extractor.getSize();
        }
    };

    /**
     * Launches extraction of sourceNode into destinationFolder, or into a destination derived from
     * the source when it is null. The Extract action calls it with null, and the Extract-to dialog
     * calls it with the picked folder.
     */
    private void startExtraction(ContainerNode destinationFolder) {
        if (format == null) return;

        // Both actions are disabled and the menu rebuilt before any further check, so they stay
        // disabled even when an error is posted below.
        if (extractAction != null) extractAction.setEnabled(false);
        if (extractToAction != null) extractToAction.setEnabled(false);

        mainView.rebuildItems();

        if (sourceNode == null) {
            postUnsupportedError();
            return;
        }

        ExtractorFactory factory = extractorFactories.get(format);
        if (factory == null) {
            postErrorMessage(mimeType);
            return;
        }
        String title = resources.getString(Strings.extractOperationTitle);
        OperationSummary operation = new OperationSummary(title, null, "action_extract", false);
        FilePath destinationPath;
        // With no folder given and no SOURCE_ITEM extra, the tracker path is the parent of the
        // source's path and destinationFolder stays null. With the extra, the tracker path is the
        // parent of sourceParent's path and destinationFolder becomes sourceParent.getParent().
        if (destinationFolder == null) {
            BaseNode destinationtParent = sourceParent;
            if (destinationtParent == null) {
                destinationPath = sourceNode.getPath().getParent();
            } else {
                destinationPath = destinationtParent.getPath().getParent();
                destinationFolder = sourceParent.getParent();
            }
        } else {
            destinationPath = destinationFolder.getPath();
        }
        operation.setTracker(destinationPath);
        // The factory for the current format builds the task, so RAR gets ExtractionTask and every
        // other mapped format gets ArchiveExtractTask.
        Task task = factory.createOperation(
                this,
                format,
                sourceNode,
                destinationFolder
        );
        operation.addTask(task);

        // The id is read after launchOperation and stored so operationReceiver can recognise this
        // operation's completion or cancel broadcast.
        OperationRegistry.launchOperation(this, operation, false);
        this.operationId = operation.getId();

        operationHelper.show(this, operation.getId());
    }

    /**
     * Opens a folder picker starting from sourceNode, and picking a folder calls startExtraction
     * with it; a null source posts the generic read error instead.
     */
    private void showExtractDialog() {
        if (sourceNode == null) {
            postGenericError();
        } else {
            PathPickerDialog picker = new PathPickerDialog(this, sourceNode);
            picker.setOnPickListener(this::startExtraction);
            picker.show();
        }
    }

    /*
     * Return the source as a FileNode, or null if it cannot be resolved.
     */
    private FileNode resolveSourceNode() {
        // Lookup order is the activity's item, then a local file path, then the intent's content
        // URI; the first step that yields a FileNode wins.
        FileNode sourceFileNode = getItem();
        if (sourceFileNode != null) return sourceFileNode;

        File source = resolveLocalFile();
        if (source != null) {
            try {
                AbstractFileEntry sourceItem = FileEntries.getEntryForPath(this, source.getAbsolutePath());
                if (sourceItem instanceof FileNode) {
                    FileNode fileNode = (FileNode) sourceItem;
                    return fileNode;
                }
                // A resolved path that is not a FileNode returns null here without trying
                // the content URI. Only an ArchiveException falls through to the URI step.
                return null;
            } catch (ArchiveException ex) {
                Log.e("nextapp.fx", "Error retrieving file node.", ex);
                // Fall through
            }
        }
        Uri uri = getUri();
        if (uri != null) {
            try {
                ContentResolver cr = getContentResolver();
                // The descriptor is opened read-only and its /proc path is resolved as a file
                // entry. The ProcFdHandle is stored in descriptorFile even when that path does not
                // resolve to a FileNode, and onCreate later reads it for the title.
                ParcelFileDescriptor fileDescriptor = cr.openFileDescriptor(uri, "r");
                if (fileDescriptor != null) {
                    descriptorFile = new ProcFdHandle(fileDescriptor);
                    AbstractFileEntry procFileItem = FileEntries.resolveEntry(this, descriptorFile.getProcFile().getAbsolutePath(), false);
                    if (procFileItem instanceof FileNode) {
                        return (FileNode) procFileItem;
                    }
                }
            } catch (ArchiveException ex) {
                Log.e("nextapp.fx", "Error retrieving file node.", ex);
            } catch (FileNotFoundException ex) {
                // Ignore...
            }
        }

        return null;
    }

    /**
     * Returns the SOURCE_ITEM parcelable extra, which becomes sourceParent; it is null when the
     * intent carries no such extra.
     */
    private FileNode getSourceItemExtra() {
        Intent intent = getIntent();
        return intent.getParcelableExtra("nextapp.fx.intent.extra.SOURCE_ITEM");
    }

    private void onBackAction(ClickableItem item) {
        finish();
    }

    private void onExtractAction(ClickableItem item) {
        startExtraction(null);
    }

    private void onExtractToAction(ClickableItem item) {
        showExtractDialog();
    }

    /**
     * A null MIME type is replaced by the unknown-file-type string before it is placed into the
     * unsupported-format message.
     */
    private void showErrorMessage(String mimeType) {
        if (mimeType == null) mimeType = resources.getString(Strings.unknownFileType);
        showWarningMessage(resources.getString(Strings.errorUnsupportedFormat, mimeType));
    }

    private void showGenericError() {
        showWarningResource(Strings.errorArchiveRead);
    }

    /**
     * Only NOT_POSSIBLE_ENCRYPTED gets its own message; every other status shows the generic
     * archive read error.
     */
    private void showStatusError(EntryCatalogSource.Status status) {
        int id;
        switch (status) {
            case NOT_POSSIBLE_ENCRYPTED:
                id = Strings.errorArchiveEncrypted;
                break;
            default:
                id = Strings.errorArchiveRead;
                break;
        }
        showWarningResource(id);
    }

    private void showUnsupportedError() {
        showWarningResource(Strings.errorNoArchive);
    }

    /**
     * Each post* variant queues the matching show* method on handler2, which lets the extractor
     * thread call it.
     */
    private void postErrorMessage(String mimeType) {
        handler2.post(() -> showErrorMessage(mimeType));
    }

    private void postGenericError() {
        handler2.post(this::showGenericError);
    }

    private void postStatusError(EntryCatalogSource.Status status) {
        handler2.post(() -> showStatusError(status));
    }

    private void postUnsupportedError() {
        handler2.post(this::showUnsupportedError);
    }

    /**
     * Open the downloads folder in the explorer when the archive was
     * supplied by the downloads content provider.
     *
     * @return true if an attempt to open the downloads folder was made.
     */
    private boolean openDownloadsFolder() {
        Intent intent = getIntent();
        Uri uri = intent.getData();
        if (uri == null) return false;

        String scheme = uri.getScheme();
        if (!"content".equals(scheme)) return false;

        String authority = uri.getAuthority();
        if (authority == null) return false;

        // The accepted authorities are "downloads", "com.android.providers.downloads", or any name
        // with that prefix followed by a dot, such as "com.android.providers.downloads.documents";
        // any other authority returns false.
        if (!(authority.equals("downloads") || authority.equals("com.android.providers.downloads") || authority.startsWith("com.android.providers.downloads.")))
            return false;

        File downloadsFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // A missing public Downloads directory also returns false, and onCreate then continues
        // without a source.
        if (downloadsFolder == null || !downloadsFolder.exists()) return false;

        // This activity is finished before the explorer is launched at the Downloads path, and
        // returning true makes onCreate stop early.
        finish();
        Intent openIntent = new Intent();
        openIntent.setClassName(this, "nextapp.fx.ui.ExplorerActivity");
        openIntent.setAction("nextapp.fx.intent.action.OPEN_LOCAL");
        openIntent.putExtra("nextapp.fx.intent.extra.PATH", downloadsFolder.getAbsolutePath());
        ActivityLauncher.launch(this, openIntent);

        return true;
    }

    /**
     * Replaces the progress view with a vertical layout holding a one-column data grid driven by
     * listAdapter. The local mainView here is separate from the inherited mainView that carries
     * the action menu.
     */
    private void showContent() {
        LinearLayout mainView = new LinearLayout(this);
        mainView.setOrientation(LinearLayout.VERTICAL);

        DataGridView list = lifecycle.createDataView();
        list.setColumns(1);
        setInsetView(list);
        mainView.addView(list);

        list.setRenderer(listAdapter);

        showView(mainView);
    }

    /**
     * After the base warning, this disables both extract actions and rebuilds the menu, so the
     * archive cannot be extracted from this screen once a warning is shown.
     */
    @Override
    protected void postWarning(CharSequence title, String message, ContentActivity.RetryAction retryAction) {
        super.postWarning(title, message, retryAction);
        if (extractAction != null) extractAction.setEnabled(false);
        if (extractToAction != null) extractToAction.setEnabled(false);

        mainView.rebuildItems();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The receiver is registered before the source is resolved and unregistered in onDestroy.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        IntentFilter operationFilter = new IntentFilter();
        operationFilter.addAction("nextapp.xf.intent.action.OPERATION_CANCEL");
        operationFilter.addAction("nextapp.xf.intent.action.OPERATION_COMPLETE");
        broadcastManager.registerReceiver(operationReceiver, operationFilter);

        sourceNode = resolveSourceNode();

        // When no source can be resolved, a Downloads-provider URI redirects to the explorer and
        // ends onCreate here; otherwise setup continues and runBody later reports the unsupported
        // error.
        if (sourceNode == null) {
            if (openDownloadsFolder()) return;
        }

        String title;

        // The title comes from the SOURCE_ITEM node when present. Otherwise it falls back to the
        // descriptor's canonical file name, then the source node's name, then "?".
        sourceParent = getSourceItemExtra();
        if (sourceParent == null) {
            title = null;
            if (descriptorFile != null) {
                try {
                    // A canonical name "archive.zip" fails to parse and stays the title, while
                    // "17" parses and is replaced by the generic title; an IOException leaves the
                    // title null.
                    File procFile = FileUtils.getCanonicalFileSafe(descriptorFile.getProcFile());
                    String filename = procFile.getName();
                    title = filename;

                    // A numeric file name is not descriptive, use a generic title instead.
                    Integer.parseInt(filename);
                    title = getString(Strings.genericArchiveTitle);
                } catch (NumberFormatException | IOException ex) {
                    // Ignore
                }
            }
            if (title == null) {
                if (sourceNode == null) {
                    title = "?";
                } else {
                    title = sourceNode.getName();
                }
            }
        } else {
            title = sourceParent.getName();
        }

        // handler2 and resources are set before the extractor thread starts, because runBody posts
        // through handler2 and the show* methods read resources.
        handler2 = new Handler();

        resources = getResources();

        Section actionList = new Section();

        // The action bar model is a back arrow, the title, and an overflow section holding Extract
        // and Extract to.
        actionList.addItem(new BasicItem(null, ActionIcons.getIconAlt(resources, "action_arrow_left", lifecycle.actionBarLight), this::onBackAction));

        actionList.addItem(new TitleItem(title));

        Section actionMenu = new Section(null, ActionIcons.getIconAlt(resources, "action_overflow", lifecycle.actionBarLight));
        actionList.addItem(actionMenu);

        extractAction = new BasicItem(resources.getString(Strings.actionExtract), ActionIcons.getIconAlt(resources, "action_extract", lifecycle.light), this::onExtractAction);
        actionMenu.addItem(extractAction);

        extractToAction = new BasicItem(resources.getString(Strings.actionExtractTo), ActionIcons.getIconAlt(resources, "action_extract_to", lifecycle.light), this::onExtractToAction);
        actionMenu.addItem(extractToAction);

        mainView.setModel(actionList);

        if (sourceNode != null) {
            // When the node reports no MIME type, the type is sniffed from the node's title as a
            // file path, but only if that file is readable.
            mimeType = sourceNode.getMimeType();
            if (mimeType == null) {
                if (sourceNode instanceof Titled) {
                    String sourceTitle = ((Titled) sourceNode).getTitle();
                    File f = new File(sourceTitle);
                    if (f.canRead()) {
                        mimeType = MediaTypeDetector.detectFromFile(f);
                    }
                }
            }

            // A null format is reported by runBody as an unsupported-format error naming
            // mimeType.
            format = ArchiveFormat.fromMimeType(mimeType);
        }
        // The thread is started last, after sourceNode, mimeType and format have their values, and
        // it runs at minimum priority.
        showProgress();
        extractorThread = new ExtractorThread();
        extractorThread.setPriority(Thread.MIN_PRIORITY);
        extractorThread.start();
    }

    @Override
    protected void onDestroy() {
        // Teardown unregisters the receiver, closes the operation controller, cancels the listing
        // thread and closes the content descriptor. extractorThread is null if onCreate returned
        // early through openDownloadsFolder, and descriptorFile is cleared only when close
        // succeeds.
        super.onDestroy();
        broadcastManager.unregisterReceiver(operationReceiver);
        operationHelper.close();

        // Cancelling makes runBody end through CancelException without showing content.
        if (extractorThread != null) {
            extractorThread.cancel();
        }

        if (descriptorFile != null) {
            try {
                descriptorFile.close();
                descriptorFile = null;
            } catch (IOException ex) {
                Log.e("nextapp.fx", "Error closing file descriptor.", ex);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pause and resume are forwarded to operationHelper in step with the activity.
        operationHelper.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        operationHelper.resume();
    }

    /**
     * Set in onCreate; it remains null if onCreate returned before starting the thread.
     */
    private ExtractorThread extractorThread;

    /**
     * Builds the archive listing off the UI thread, then posts either an error or showContent back
     * through handler2.
     */
    private class ExtractorThread extends TaskThread {

        private ExtractorThread() {
            super(ExtractorActivity.class, getString(Strings.extractorThreadName));
        }

        private static void showContentOnUi(ExtractorActivity activity) {
            activity.showContent();
        }

        @Override
        public void runBody() {
            // Checks run in order: missing source, null format, unmapped format, then the
            // extractor's own status. The first failure posts its message, and no content is
            // shown.
            if (sourceNode == null) {
                postUnsupportedError();
                return;
            }
            if (format == null) {
                postErrorMessage(mimeType);
                return;
            }

            try {
                ExtractorFactory extractorFactory = extractorFactories.get(format);
                if (extractorFactory == null) {
                    ExtractorActivity.this.postGenericError();
                    return;
                }
                extractor = extractorFactory.createExtractor(
                        ExtractorActivity.this,
                        format,
                        sourceNode
                );

                // When the status is not OK, extractor keeps the instance just created, but
                // showContent is never posted.
                EntryCatalogSource.Status status = extractor.getStatus();
                if (status != EntryCatalogSource.Status.OK) {
                    postStatusError(status);
                    return;
                }
            } catch (ArchiveException ex) {
                Log.w("nextapp.fx", "Decompression error.", ex);
                ExtractorActivity.this.postGenericError();
                return;
            } catch (CancelException cex) {
                return;
            }

            // Reached only after the extractor was created and reported status OK.
            handler2.post(() -> showContentOnUi(ExtractorActivity.this));
        }
    }

    /**
     * Row view with a horizontal container: the name takes the remaining width through weight 1,
     * and the size follows it.
     */
    private class ListItemView extends CellView<Entry> {
        private final LinearLayout container;
        private final TextView nameView;
        private final TextView sizeView;

        public ListItemView() {
            super(ExtractorActivity.this);

            container = new LinearLayout(ExtractorActivity.this);
            addView(container);

            nameView = new TextView(ExtractorActivity.this);
            nameView.setPadding(lifecycle.spacing, 0, lifecycle.spacing, 0);
            nameView.setLayoutParams(ViewUtil.linearLayoutParamsWeighted(true, false, 1));
            container.addView(nameView);

            sizeView = new TextView(ExtractorActivity.this);
            sizeView.setPadding(lifecycle.spacing, 0, lifecycle.spacing, 0);
            container.addView(sizeView);
        }

        public void bind(Entry entry, boolean highlight) {
            setValue(entry);

            // Translucent themes use the alt pair of row colors, and highlight picks the odd-row
            // color of whichever pair applies.
            if (lifecycle.translucent) {
                container.setBackgroundColor(resources.getColor(
                        highlight ? ColorIds.altRowOddBackground : ColorIds.altRowEvenBackground));
            } else {
                container.setBackgroundColor(resources.getColor(
                        highlight ? ColorIds.rowOddBackground : ColorIds.rowEvenBackground));
            }

            String path;
            long size;
            // A null entry is the placeholder row that listAdapter reports while extractor is
            // null, shown as the source file itself.
            if (entry == null) {
                path = sourceNode.getName();
                size = sourceNode.getSize();
            } else {
                path = entry.getPath().toString();
                size = entry.getSize();
            }
            nameView.setTextColor(lifecycle.primaryTextColor);
            nameView.setText(path);
            sizeView.setTextColor(lifecycle.secondaryTextColor);
            // Sizes of zero or less show no text; positive sizes get a leading space before the
            // formatted value.
            sizeView.setText(size > 0 ? " " + TextFormat.formatSize(size, true) : "");
        }
    }

    /**
     * Each format has its own factory. createExtractor opens a listing on the extractor thread,
     * and createOperation builds the Task that startExtraction registers; implementations may
     * ignore context or format.
     */
    private interface ExtractorFactory {
        EntryCatalogSource<?> createExtractor(Context context, ArchiveFormat format, FileNode sourceItem) throws ArchiveException, CancelException;

        Task createOperation(Context context, ArchiveFormat format, FileNode sourceItem, ContainerNode destinationFolder);
    }
}
