/*
 * Hosts the file explorer screen on top of ContentActivity, turning broadcasts, intents, activity
 * results and permission results into navigation, clipboard changes or transfers. A paste goes
 * from the clipboard controller through performPaste and startTransfer to a background conflict
 * scan, then back on handler to an optional ConflictDialog and finally OperationRegistry. Most
 * receivers live from onCreate to onDestroy, while the operation-active and USB attach receivers
 * live from onResume to onPause, guarded by receiversRegistered. initContext must run before
 * onCreate so the static catalog registry is set.
 */
package nextapp.fx.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.clipboard.Clipboard;
import app.core.DebugFlags;
import app.core.LocaleUtil;
import app.core.TempFiles;
import app.core3.StorageCompat;
import app.dirlist.CatalogFactory;
import app.dialog.LicenseDialog;
import app.mime.CacheCleaner;
import app.mime.StorageVolumes;
import app.parcel.ParcelableEntryList;
import app.error.ArchiveDescriptor;
import app.error.ArchiveException;
import app.error.FilePath;
import app.res.Strings;
import app.storage.StorageSource;
import app.task.CancelException;
import app.transfer.ConflictScan;
import app.transfer.TransferTaskFactory;
import app.ui.dialog2.ConflictDialog;
import app.ui.dialog2.UsbStorageMonitor;
import app.ui.operation.OperationDialogController;
import app.ui.util.ToastUtil;
import interaction.InteractiveTaskThread;
import node.BaseNode;
import node.CatalogBackedNode;
import node.ContainerNode;

import content.DirectorySource;

import java.util.Collection;
import java.util.Collections;

import nextapp.cat.annotation.EntryPoint;
import nextapp.fx.dirimpl.shell.ShellCatalog;
import nextapp.fx.dirimpl.storage.StorageCatalog;
import nextapp.fx.dirimpl.storage.StorageRegistry;
import nextapp.fx.media.MediaScanHelper;
import nextapp.fx.operation.OperationRegistry;
import nextapp.fx.ui.content.AbstractContentView;
import nextapp.fx.ui.content.CatalogRegistry;
import nextapp.fx.ui.content.ContentActivity;
import nextapp.fx.ui.content.ContentActivityCallbacks;
import nextapp.fx.ui.content.ContentController;
import nextapp.fx.ui.dir.TrashAction;
import nextapp.fx.ui.widget.MessageUtil;
import nextapp.xf.IdCatalog;
import nextapp.xf.operation.Operation;
import nextapp.xf.operation.OperationManager;

public class ExplorerActivity extends ContentActivity {
    /**
     * Created once in the static initializer and installed by the constructor, so every explorer
     * instance shares this same callbacks object.
     */
    private static final ContentActivityCallbacks contentCallbacks;

    /**
     * Static and set only by initContext; onCreate hands it to the content manager factory, so it
     * is still null there if initContext has not run.
     */
    private static CatalogRegistry catalogRegistry;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Shows the dialog for one operation id; onPause and onResume pause and resume it along with
     * the activity.
     */
    private final OperationDialogController operationNotifier = new OperationDialogController();

    static {
        contentCallbacks = new ContentActivityCallbacks();
    }

    public ExplorerActivity() {
        super();

        setCallbacks(contentCallbacks);
    }

    /**
     * Only calls CriticalErrorViews.showCriticalError on this activity; initializeController and
     * the REQUEST_EDIT_RESOURCE result both go through here.
     */
    private void refreshContent() {
        CriticalErrorViews.showCriticalError(this);
    }

    /**
     * The helper keeps one panel and the last clipboard; setItem pushes into the panel only
     * once createView has built it, and createView seeds a new panel from clipboardEntry so
     * nothing set earlier is lost.
     */
    private final ContentController.ControllerFactory clipboardHandlerFactory = new ContentController.ControllerFactory() {

        @Override
        public ContentController createController() {
            return new ContentController() {
                private ClipboardPanel panel;
                private Clipboard<?> clipboardEntry;

                // Clears the shared clipboard manager; the clipboardEntry held by this controller,
                // and shown in its panel, is left as it was.
                @Override
                public void reset() {
                    getClipboardManager().set(null);
                }

                @Override
                public void setItem(Clipboard<?> parcelableEntryList) {
                    clipboardEntry = parcelableEntryList;
                    ClipboardPanel panel = this.panel;
                    if (panel != null) {
                        panel.setClipboard(parcelableEntryList);
                    }
                }

                @Override
                public boolean handleAction(AbstractContentView dropTarget) {
                    // Nothing has been set through setItem, so there is nothing to paste and
                    // false is returned without calling performPaste.
                    if (clipboardEntry == null) {
                        return false;
                    }
                    return performPaste(clipboardEntry, dropTarget);
                }

                // Synchronized so concurrent calls cannot build two panels; every later call
                // returns the first panel with its original listener and callbacks.
                @Override
                public synchronized ClipboardPanel createView(final Context context, final PanelCallback callbacks) {
                    if (panel == null) {
                        panel = new ClipboardPanel(context);
                        panel.setClipboard(clipboardEntry);
                        panel.setPasteSupported(true);
                        panel.setOnOperationListener(new ClipboardPanel.OperationListener() {
                            @Override
                            public void onConfirm() {
                                callbacks.dismiss();
                            }

                            // Shows an info message when nothing was set, and an error only when
                            // the host cannot be dismissed; otherwise the cancel does nothing.
                            @Override
                            public void onCancel() {
                                if (clipboardEntry == null) {
                                    MessageUtil.showInfoResource(context, Strings._ClipboardEmpty);
                                    return;
                                }
                                if (!callbacks.canDismiss()) {
                                    MessageUtil.showErrorResource(context, Strings._ClipboardPasteUnsupported);
                                }
                            }
                        });
                    }

                    return panel;
                }
            };
        }
    };

    /**
     * Returns true only when the clipboard is a ParcelableEntryList, the view is a DirectorySource with
     * a non-null directory, and that target accepts the entries. Any other case returns false and
     * starts no transfer.
     */
    private boolean performPaste(Clipboard<?> clipboard, AbstractContentView selection) {
        if (!(clipboard instanceof ParcelableEntryList)) {
            return false;
        }
        ParcelableEntryList parcelableEntryList = (ParcelableEntryList) clipboard;

        if (!(selection instanceof DirectorySource)) {
            return false;
        }

        DirectorySource dropTarget = (DirectorySource)selection;
        ContainerNode toDirectory = dropTarget.getDirectory();
        if (toDirectory == null) {
            return false;
        }
        if (dropTarget.accepts(parcelableEntryList)) {
            startTransfer(parcelableEntryList, toDirectory, dropTarget.isMove());
            return true;
        }
        return false;
    }

    /**
     * Any explorer-update broadcast rebuilds the controller, which also ends in refreshContent.
     */
    private final BroadcastReceiver explorerUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            initializeController();
        }
    };

    private final BroadcastReceiver deleteRequestReceiver = new BroadcastReceiver() {
        // Sends the single node through the same TrashAction flow as a multi-item delete, starting
        // the size calculation before the dialog is shown.
        private void deleteNode(BaseNode node) {
            TrashAction trashAction = new TrashAction(ExplorerActivity.this);

            trashAction.setItems(Collections.singleton(node));
            trashAction.startSizeCalculation();
            trashAction.show();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without a node is ignored; otherwise the node is posted to the main thread.
            final BaseNode baseNode = (BaseNode) intent.getParcelableExtra("nextapp.fx.intent.extra.NODE");
            if (baseNode == null) {
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    deleteNode(baseNode);
                }
            });
        }
    };

    private final BroadcastReceiver clipboardSetReceiver = new BroadcastReceiver() {
        // Replaces whatever the clipboard held with a one-node ParcelableEntryList carrying the
        // copy flag, then toasts Copied or Cut to match.
        private void setClipboardNode(BaseNode node, boolean copy) {
            getClipboardManager().set(new ParcelableEntryList(Collections.singleton(node), copy));
            ToastUtil.showToastResource(ExplorerActivity.this, copy ? Strings._Copied : Strings._Cut);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final BaseNode baseNode = (BaseNode) intent.getParcelableExtra("nextapp.fx.intent.extra.NODE");
            // copy is true only when the action extra is exactly "copy"; a missing or different
            // value makes the node a cut.
            final boolean copy = "copy".equals(intent.getStringExtra("nextapp.fx.intent.extra.CLIPBOARD_ACTION"));
            if (baseNode == null) {
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    setClipboardNode(baseNode, copy);
                }
            });
        }
    };


    /**
     * A USB-state broadcast of any content suspends the open windows; the intent itself is never
     * read.
     */
    private final BroadcastReceiver usbStateReceiver = new BroadcastReceiver() {

        private void handleRefresh() {
            suspendWindows();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    handleRefresh();
                }
            });
        }
    };

    private final BroadcastReceiver mediaMountReceiver = new BroadcastReceiver() {

        private void handleRefresh() {
            suspendWindows();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The storage volume list is rebuilt right in onReceive, so it is already updated when
            // the posted suspendWindows runs.
            StorageVolumes.initialize(context);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    handleRefresh();
                }
            });
        }
    };

    private final BroadcastReceiver operationCompleteReceiver = new BroadcastReceiver() {

        private void handleOperationComplete(Intent intent, Context context) {
            // Cancel, complete and fail broadcasts all go to handleIntent first; only a complete
            // adds a toast, only while resumed and with a non-null title, giving the completion
            // text, a space, then the title, e.g. "... Copy".
            handleIntent(intent);

            if ("nextapp.xf.intent.action.OPERATION_COMPLETE".equals(intent.getAction())) {
                if (isResumed()) {
                    String operationTitle = intent.getStringExtra("nextapp.xf.intent.extra.OPERATION_TITLE");
                    if (operationTitle != null) {
                        ToastUtil.showToast(context, context.getString(Strings._OperationComplete) + " " + operationTitle);
                    }
                }
            }
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Posting defers the isResumed check and the toast to when the runnable runs, not when
            // the broadcast arrives.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    handleOperationComplete(intent, context);
                }
            });
        }
    };

    private final BroadcastReceiver operationActiveReceiver = new BroadcastReceiver() {

        private void showOperationDialog(Operation operation) {
            operationNotifier.show(ExplorerActivity.this, operation.getId());
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final Operation operation;

            Bundle extras = intent.getExtras();
            if (extras == null) {
                return;
            }

            // A broadcast that asks for the dialog outright opens it even when the operation's
            // definition does not enable the dialog.
            boolean forceDisplay = extras.getBoolean("nextapp.fx.intent.extra.OPERATION_SHOW_DIALOG", false);

            // -1 is the default for a missing id extra, so such broadcasts, like ids that
            // OperationManager no longer knows, are dropped.
            int operationId = extras.getInt("nextapp.xf.intent.extra.OPERATION_ID", -1);
            if (operationId == -1) {
                return;
            }

            operation = OperationManager.getOperationById(operationId);
            if (operation == null) {
                return;
            }

            if (!forceDisplay && !operation.getDefinition().isDialogEnabled()) {
                return;
            }

            handler.post(new Runnable() {
                @Override
                public void run() {
                    showOperationDialog(operation);
                }
            });
        }
    };

    /**
     * Registered only between onResume and onPause on Lollipop or later; each USB attach or detach
     * intent goes straight to UsbStorageMonitor.
     */
    private final BroadcastReceiver usbAttachReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbStorageMonitor.onUsbIntent(context, intent);
        }
    };

    /**
     * With fileFlag a shell path is built straight from the URI path. Otherwise the path is
     * resolved through CatalogFactory: a container opens as itself, and a catalog-backed item
     * opens as a path made from its parent path and its catalog entry, e.g. an item at /a/b opens
     * under /a with b's entry. Other nodes, a null catalog entry or a null URI path open nothing,
     * and an ArchiveException is only logged.
     */
    private void openUri(Uri uri, boolean fileFlag) {
        FilePath newPath = null;
        try {
            String pathInfo = uri.getPath();
            if (pathInfo == null) {
                Log.w("nextapp.fx", "Error opening folder, null path: " + uri);
                return;
            }
            if (fileFlag) {
                newPath = ShellCatalog.createPath(pathInfo);
            } else {
                BaseNode node = CatalogFactory.resolveItem(this, pathInfo);
                if (node instanceof ContainerNode) {
                    newPath = node.getPath();
                } else if (node instanceof CatalogBackedNode) {
                    CatalogBackedNode catalogBackedNode = (CatalogBackedNode) node;
                    ArchiveDescriptor catalogEntry = catalogBackedNode.getCatalogEntry(this);
                    if (catalogEntry != null) {
                        newPath = new FilePath(node.getPath().getParent(), new Object[]{catalogEntry});
                    }
                }
            }
            if (newPath != null) {
                navigateToItem(newPath, 1);
            }
        } catch (ArchiveException e) {
            Log.w("nextapp.fx", "Error opening folder.", e);
        }
    }

    /**
     * The storage catalog is the root of the new path, made from the tree URI and the storage source it names.
     */
    @TargetApi(21)
    private void openStorageUri(Uri uri) {
        StorageCatalog storageCatalog = StorageRegistry.createCatalog(this, uri, StorageSource.fromUri(uri));
        FilePath path = new FilePath(new Object[]{storageCatalog});
        navigateToItem(path, 1);
    }


    /**
     * Request code for the storage permission prompt; onRequestPermissionsResult matches on it.
     */
    private static final int REQUEST_ID_WRITE_STORAGE = 1020;


    /**
     * Returns true only when the platform needs write access and it is currently denied, after
     * asking for it; the caller must then stop and wait for onRequestPermissionsResult. When
     * access is not required or already granted it returns false without prompting.
     */
    private boolean requestStoragePermission() {
        if (!StorageCompat.features.isWriteExternalStorageAccessRequired) {
            return false;
        }
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck == PackageManager.PERMISSION_DENIED) {
            String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
            ActivityCompat.requestPermissions(this, permissions, REQUEST_ID_WRITE_STORAGE);
            return true;
        }
        return false;
    }


    /**
     * The conflict scan runs on an InteractiveTaskThread, which calls executeTransfer off the main
     * thread. flags starts as 8 for a move and 0 otherwise; a conflict resolution later ORs more
     * bits into it.
     */
    private void startTransfer(final ParcelableEntryList parcelableEntryList, final ContainerNode toDirectory, boolean move) {
        final Collection<BaseNode> nodes = parcelableEntryList.items;
        final int flags = move ? 8 : 0;
        InteractiveTaskThread taskThread = new InteractiveTaskThread(this, getClass(),
                Strings._InteractiveStatusScanningMediaVolume,
                new Runnable() {
                    @Override
                    public void run() {
                        executeTransfer(toDirectory, parcelableEntryList, nodes, flags);
                    }
                });
        taskThread.start();
    }

    /**
     * Transfers what the clipboard manager holds when this runs, not the list startTransfer was
     * given, using that clipboard's own copy flag. The clipboard is consumed only after
     * launchOperation returns; if creating the transfer throws ArchiveException the clipboard is
     * kept and the error is only logged. An empty or non-list clipboard does nothing.
     */
    private void performTransfer(ContainerNode toDirectory, int flags) {
        ParcelableEntryList clipboard = getClipboard();
        if (clipboard == null) {
            return;
        }

        try {
            OperationRegistry.launchOperation(this, TransferTaskFactory.createTransfer(this, clipboard.items, toDirectory, MediaScanHelper.mediaScanListener, clipboard.copy, flags), false);
            getClipboardManager().consume(clipboard);
        } catch (ArchiveException e) {
            Log.e("nextapp.fx", "Error performing transfer.", e);
        }
    }

    /**
     * Returns null for an empty clipboard or one holding anything other than a
     * ParcelableEntryList.
     */
    private ParcelableEntryList getClipboard() {
        Clipboard<?> clipboard = getClipboardManager().get();
        if (clipboard instanceof ParcelableEntryList) {
            return (ParcelableEntryList)clipboard;
        }
        return null;
    }



    /**
     * Runs when the license dialog closes: an accepted license runs the startup checks again
     * through onInitialResume, anything else finishes the activity.
     */
    private void onStorageDialogDismissed(DialogInterface dialogInterface) {
        boolean accepted = settings.isLicenseAccepted();
        if (accepted) {
            onInitialResume();
        } else {
            finish();
        }
    }

    /**
     * Each resolution adds one bit: OVERWRITE 2, SKIP 4, RENAME 1, so a move renamed on conflict
     * gives 8 | 1 = 9. Any other resolution returns without starting a transfer.
     */
    private void applyConflictResolution(ContainerNode toFolder, int flags, ConflictDialog.Resolution resolution) {
        switch (resolution) {
            case OVERWRITE:
                flags |= 2;
                break;
            case SKIP:
                flags |= 4;
                break;
            case RENAME:
                flags |= 1;
                break;
            default:
                return;
        }
        performTransfer(toFolder, flags);
    }

    /**
     * Only a scan that found conflicts asks the user; a clean scan goes straight to
     * performTransfer with the flags unchanged.
     */
    private void handleTransferPrompt(ConflictScan conflictScan, ContainerNode toFolder, int flags) {
        if (conflictScan.conflicting) {
            ConflictDialog.ResolutionListener dialogCallback = new ConflictDialog.ResolutionListener() {
                @Override
                public void onResolution(ConflictDialog.Resolution resolution) {
                   applyConflictResolution(toFolder, flags, resolution);
                }
            };

            ConflictDialog.show3(this, conflictScan, dialogCallback);
        } else {
            performTransfer(toFolder, flags);
        }
    }


    private void showError(ArchiveException e) {
        MessageUtil.showErrorText(this, e.describe(this));
    }

    /**
     * Runs on the task thread: the target folder is released, and for a move each source node too,
     * before the ConflictScan is built. The prompt and any error message are posted to handler,
     * and a CancelException ends the task silently.
     */
    private void executeTransfer(ContainerNode toFolder, ParcelableEntryList parcelableEntryList, Collection<BaseNode> nodes, int flags) {
        try {
            toFolder.release(this);
            if (!parcelableEntryList.copy) {
                for (BaseNode node : nodes) {
                    node.release(this);
                }
            }
            final ConflictScan conflictScan = new ConflictScan(this, nodes, toFolder, parcelableEntryList.copy);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    handleTransferPrompt(conflictScan, toFolder, flags);
                }
            });
        } catch (CancelException e) {
            // Ignore.
        } catch (final ArchiveException e) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showError(e);
                }
            });
        }
    }

    protected void displayOperations() {
        showOperationList();
    }

    /**
     * Reopens the dialog for an operation id returned in a preferences result.
     */
    private void completeOperation(int operationId) {
        operationNotifier.show(this, operationId);
    }

    /**
     * The catalog string becomes an IdCatalog that is the only element of the new path.
     */
    public void displayCatalog(String catalog) {
        IdCatalog idCatalog = new IdCatalog(catalog);
        FilePath catalogPath = new FilePath(new Object[]{idCatalog});
        navigateToItem(catalogPath, 1);
    }

    /**
     * Opens the FilePath stored under the PATH extra; a missing bundle or path does nothing.
     */
    private void openPathFromIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }
        FilePath path = (FilePath) extras.get("nextapp.fx.intent.extra.PATH");
        if (path == null) {
            return;
        }

        navigateToItem(path, 1);
    }

    /**
     * Resolves a local directory path to its node and opens that node's path; on ArchiveException
     * it is logged and nothing opens.
     */
    private void openLocalPath(String path) {
        try {
            BaseNode localNode = CatalogFactory.getDirectoryItem(this, path);
            FilePath filePath = localNode.getPath();
            navigateToItem(filePath, 1);
        } catch (ArchiveException e) {
            Log.w("nextapp.fx", "Error opening local path: " + path, e);
        }
    }

    /**
     * Unlike openLocalPath, this builds a shell path directly without resolving a node, so no
     * ArchiveException can arise.
     */
    private void openRootPath(String defaultPath) {
        FilePath path = ShellCatalog.createPath(defaultPath);
        navigateToItem(path, 1);
    }

    /**
     * Must run before any onCreate: it sets the static catalog registry that every explorer
     * instance passes to its content manager factory.
     */
    @EntryPoint
    public static void initContext(Context context) {
        catalogRegistry = new CatalogRegistry(context);
    }

    /**
     * Permission results with this code, or the location code below, are only rebroadcast locally
     * for other components to act on.
     */
    private static final int REQUEST_BLUETOOTH_ACCESS_GRANTED = 1022;

    private static final int REQUEST_LOCATION_ACCESS_GRANTED = 1021;

    @Override
    protected void initializeController() {
        super.initializeController();
        refreshContent();
    }

    /**
     * Startup checks run in order: license, then storage permission, then the tutorial hook. A
     * pending permission request, a finished tutorial or a missing result handler ends the method
     * here, so a result is dispatched only with the license accepted, storage granted and the
     * tutorial unfinished.
     */
    @Override
    protected void onInitialResume() {
        final boolean accepted = settings.isLicenseAccepted();
        if (accepted) {
            if (requestStoragePermission()) {
                return;
            }
            if (settings.isTutorialComplete() || !UiHooks.hasResultHandler()) {
                return;
            }
            UiHooks.dispatchResult(this, true);
        } else {
            // Without an accepted license, the dialog's dismissal decides between continuing and
            // finishing.
            LicenseDialog dialog = new LicenseDialog(this);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    onStorageDialogDismissed(dialogInterface);
                }
            });
            dialog.show();
        }
    }

    @Override
    protected ContentController.ControllerFactory createNavigationHelper() {
        return clipboardHandlerFactory;
    }


    private static final int REQUEST_EDIT_RESOURCE = 1010;

    @Override
    protected boolean isWindowingEnabled() {
        return UiHooks.hasIntentProvider();
    }

    /**
     * Request codes not listed here are ignored.
     */
    @Override
    protected void onActivityResultUnhandled(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        // 1005 is the request code used by onActiveContentChanged when it starts the preferences
        // activity.
        case 1005:
            // Result codes returned by the preferences activity.
            switch (resultCode) {
            // 2 reloads, 3 opens a FilePath extra, 4 resolves a URI through the catalog, 5 opens a
            // URI as a shell path, 8 recreates the content and 9 shows an operation's dialog; any
            // other code does nothing.
            case 2:
                reload();
                break;
            case 3:
                if (data != null) {
                    openPathFromIntent(data);
                }
                break;
            case 4: {
                if (data == null) {
                    return;
                }
                Uri uri = data.getData();
                if (uri == null) {
                    return;
                }
                openUri(uri, false);
                break;
            }
            case 5:
                if (data == null || data.getData() == null) {
                    return;
                }
                openUri(data.getData(), true);
                break;
            case 8:
                recreateContent();
                break;
            case 9:
                if (data == null) {
                    return;
                }
                // -1 means the extra was absent, and then no dialog is shown.
                final int operationId = data.getIntExtra("nextapp.xf.intent.extra.OPERATION_ID", -1);
                if (operationId != -1) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            completeOperation(operationId);
                        }
                    });
                }
                break;
            }
            break;
        // The returned tree URI opens as a storage catalog; a result without data or URI is
        // ignored.
        case 1006:
            if (data != null) {
                Uri uri = data.getData();
                if (uri != null) {
                    openStorageUri(uri);
                }
            }
            break;
        case 1008:
            // Only result code 7 closes the windows; other results for this request are ignored.
            if (resultCode == 7) {
                closeAllWindows();
            }
            break;
        case REQUEST_EDIT_RESOURCE:
            // Closes all windows and then calls refreshContent whatever the result code.
            closeAllWindows();
            refreshContent();
            break;
        }
    }

    @Override
    protected void onContentCreate() {
        UiHooks.openHelp(this);
    }


    @Override
    protected void onActiveContentChanged() {
        // Every change of active content starts the preferences activity with request code 1005,
        // whose results are handled in onActivityResultUnhandled.
        Intent intent = new Intent();
        intent.setClassName(this, "nextapp.fx.ui.fxsystem.MainPrefActivity");
        startActivityForResult(intent, 1005);
    }

    @Override
    protected boolean dispatchIntent(Intent intent) {
        // The base class gets the first chance; only intents it leaves unhandled reach the actions
        // below.
        if(super.dispatchIntent(intent)) {
            return true;
        }

        String action = intent.getAction();
        Bundle extras = intent.getExtras();

        if (action == null) {
            return false;
        }

        switch (action) {
        case "nextapp.fx.intent.action.DISPLAY_OPERATIONS":
            displayOperations();
            return true;

        // The four known actions return true even when their extras are missing, so they count as
        // handled; unknown actions and a null action return false.
        case "nextapp.fx.intent.action.OPEN_LOCAL":
            if (extras == null) {
                return true;
            }
            String localPath = (String) extras.get("nextapp.fx.intent.extra.PATH");
            if (localPath != null) {
                openLocalPath(localPath);
            }
            return true;

        case "nextapp.fx.intent.action.OPEN_ROOT":
            if (extras == null) {
                return true;
            }
            String defaultPath = (String) extras.get("nextapp.fx.intent.extra.PATH");
            if (defaultPath != null) {
                openRootPath(defaultPath);
            }
            return true;

        case "nextapp.fx.intent.action.DISPLAY_CATALOG":
            // The NAME extra wins; only without it is the path of the intent's data URI used, e.g.
            // a URI with path "/x" displays catalog "/x".
            String catalog = null;
            if (extras != null) {
                catalog = (String) extras.get("nextapp.fx.intent.extra.NAME");
            }
            if (catalog == null) {
                Uri catalogUri = intent.getData();
                if (catalogUri != null) {
                    String opCatalog = catalogUri.getPath();
                    if (opCatalog != null) {
                        displayCatalog(opCatalog);
                    }
                }
            } else {
                displayCatalog(catalog);
            }
            return true;
        }

        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Uses the static registry set by initContext.
        getContentManagerFactory().setConfig(catalogRegistry);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        IntentFilter mediaFilter = new IntentFilter();
        mediaFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        mediaFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // Media broadcasts carry a file URI, and an IntentFilter with no data scheme does not
        // match intents that carry data, so the file scheme is needed.
        mediaFilter.addDataScheme("file");
        registerReceiver(mediaMountReceiver, mediaFilter);

        // These local receivers, like the media receiver above, stay registered until onDestroy.
        localBroadcastManager.registerReceiver(explorerUpdateReceiver, new IntentFilter("nextapp.fx.intent.action.ACTION_EXPLORER_UPDATE"));
        localBroadcastManager.registerReceiver(clipboardSetReceiver, new IntentFilter("nextapp.fx.intent.action.ACTION_CLIPBOARD_SET"));
        localBroadcastManager.registerReceiver(deleteRequestReceiver, new IntentFilter("nextapp.fx.intent.action.ACTION_DELETE_REQUEST"));

        IntentFilter filter = new IntentFilter();
        filter.addAction("nextapp.xf.intent.action.OPERATION_CANCEL");
        filter.addAction("nextapp.xf.intent.action.OPERATION_COMPLETE");
        filter.addAction("nextapp.xf.intent.action.OPERATION_FAIL");
        localBroadcastManager.registerReceiver(operationCompleteReceiver, filter);

        IntentFilter usbIntentFilter = new IntentFilter("nextapp.fx.intent.action.USB_DEVICE_STATE");
        localBroadcastManager.registerReceiver(usbStateReceiver, usbIntentFilter);

        if (DebugFlags.enabled) {
            String logMessage = "ExplorerActivity.onCreate";
            DebugFlags.log(DebugFlags.category, logMessage);
        }

        // Below Lollipop an info message is shown, and onResume never registers the USB attach
        // receiver.
        if (!StorageCompat.lollipopOrLater) {
            MessageUtil.showInfoResource(this, Strings._VersionCheckMessage);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters the six receivers onCreate registered; the operation-active and USB attach
        // receivers are removed in onPause instead.
        localBroadcastManager.unregisterReceiver(explorerUpdateReceiver);
        localBroadcastManager.unregisterReceiver(usbStateReceiver);
        localBroadcastManager.unregisterReceiver(clipboardSetReceiver);
        localBroadcastManager.unregisterReceiver(deleteRequestReceiver);
        localBroadcastManager.unregisterReceiver(operationCompleteReceiver);
        unregisterReceiver(mediaMountReceiver);

        // Cached data and temporary files are cleared when the activity is destroyed.
        CacheCleaner.clearCache(this);
        TempFiles.clearTemp(this);

        super.onDestroy();
    }

    /**
     * True between onResume and onPause; it keeps the resume-time receivers from being registered
     * twice or unregistered when absent.
     */
    private boolean receiversRegistered = false;

    @Override
    protected void onPause() {
        if (receiversRegistered) {
            // Uses the same Lollipop check as onResume so the USB receiver is removed only if it
            // was added.
            if (StorageCompat.lollipopOrLater) {
                unregisterReceiver(usbAttachReceiver);
            }
            localBroadcastManager.unregisterReceiver(operationActiveReceiver);
            receiversRegistered = false;
        }

        operationNotifier.pause();

        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
        case REQUEST_ID_WRITE_STORAGE:
            // Only WRITE_EXTERNAL_STORAGE entries are examined; the labeled break moves past other
            // permissions to the next index. A grant runs onInitialResume again, and a denial
            // shows a warning whose completion asks once more.
            for (int i = 0; i < permissions.length; ++i) {
                PERMISSION_LOOP:
                {
                    if (!Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[i])) {
                        break PERMISSION_LOOP;
                    }
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        onInitialResume();
                    } else {
                        CriticalErrorViews.showWarning(this, new CriticalErrorViews.Callback() {
                            @Override
                            public void onComplete() {
                                requestStoragePermission();
                            }
                        });
                    }
                }
            }
            return;

        case REQUEST_BLUETOOTH_ACCESS_GRANTED: {
            Intent bluetoothAccessIntent = new Intent("nextapp.fx.intent.action.ACTION_BLUETOOTH_ACCESS_GRANTED");
            localBroadcastManager.sendBroadcast(bluetoothAccessIntent);
            return;
        }

        case REQUEST_LOCATION_ACCESS_GRANTED: {
            Intent locationAccessIntent = new Intent("nextapp.fx.intent.action.ACTION_LOCATION_ACCESS_GRANTED");
            localBroadcastManager.sendBroadcast(locationAccessIntent);
            return;
        }

        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registers the operation-active receiver, and on Lollipop or later the USB attach
        // receiver, once per resume cycle.
        if (!receiversRegistered) {
            IntentFilter filter;

            filter = new IntentFilter();
            filter.addAction("nextapp.xf.intent.action.OPERATION_ACTIVE");
            localBroadcastManager.registerReceiver(operationActiveReceiver, filter);

            if(StorageCompat.lollipopOrLater) {
                filter = new IntentFilter();
                filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
                filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
                registerReceiver(usbAttachReceiver, filter);
                // Trees linked before, and drives attached while paused, come in as the storage catalogs.
                UsbStorageMonitor.refreshMassStorageAsync(this, false);
            }

            receiversRegistered = true;
        }

        operationNotifier.resume();
        onContentChangedRefresh();

        if (DebugFlags.enabled) {
            String str1 = "ExplorerActivity.onResume";
            DebugFlags.log(DebugFlags.category, str1);
        }
    }

    @Override
    protected void notifyCallbacksRefresh() {
        // After the base refresh, the locale is reapplied to the resources, forced to the default
        // language when that setting is on.
        super.notifyCallbacksRefresh();
        Resources resources = getResources();
        LocaleUtil.applyLocale(resources, settings.isLanguageForceDefault());
    }
}
