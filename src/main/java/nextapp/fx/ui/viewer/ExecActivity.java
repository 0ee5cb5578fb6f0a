/*
 * Runs a script or binary that the launching intent points to, after showing a short preview of it
 * and letting the user choose parameters and, on a rooted device, whether to run as root. onCreate
 * and onNewIntent start loadItemFromIntent on a background thread. It resolves the file node,
 * hashes the file and checks the hash against VerificationStore, then posts startPreviewLoad;
 * readPreview ends by posting onLoadComplete, which shows the preview or, for a verified
 * auto-execute request, goes straight to buildOutputView and startProcess. While a run is live,
 * the ShellExecutor listener stores the latest output, error text and state in fields and posts
 * view updates to the handler. The copy and save actions read those same fields, and installing a
 * shortcut stores the current hash so a later launch with the same path and parameters is trusted.
 */
package nextapp.fx.ui.viewer;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import viewer.FileViewerActivity;

import app.error.ArchiveException;

import app.bookmark.ShortcutUtils;

import listener.ActionListener;

import app.card.TableTextView;

import app.charset2.EncodingDetectingStream;

import app.core2.CountMap;
import app.core2.RootAccess;

import app.device.ShellUtils;

import dialogs.FileNameDialog;

import exec.ShellExecutor;

import interaction.InteractiveTaskThread;

import items.BasicItem;
import items.ClickableItem;
import items.ContextItem;
import items.DescribedItem;
import items.Divider;
import items.Section;
import items.SimpleTitleItem;
import items.Spacer;
import items.TaggedStateItem;

import app.ui.layout.ThemeBuilder;

import app.mime.MediaTypeDetector;

import node.FileHandle;
import node.FileNode;
import node.HandleProvider;
import node.NamedFile;
import node.Titled;

import nextapp.fx.dirimpl.file.AbstractFileEntry;
import nextapp.fx.dirimpl.file.FileEntries;
import nextapp.fx.dirimpl.file.FileEntryCatalog;
import nextapp.fx.dirimpl.shell.ShellCatalog;
import nextapp.fx.dirimpl.shell.ShellNode;
import nextapp.fx.ui.activitysupport.TitleItem;
import nextapp.fx.ui.res.ActionIcons;
import nextapp.fx.ui.res.Theme;
import nextapp.fx.ui.widget.ActionBarDialog;
import nextapp.fx.ui.widget.DialogUtil;
import nextapp.fx.ui.widget.MessageUtil;

import app.res.Strings;

import app.task.CancelException;
import app.task.TaskThread;

import app.text.ClipboardHelper;
import app.text.HexUtil;

import app.ui.util.ToastUtil;
import app.ui.util.ViewUtil;

import app.viewer.LineNumberedTextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity state is written from several threads: loaders and the checksum run on TaskThreads, the
 * executor reports from its own callbacks, and everything visible is pushed back through the
 * inherited handler. Methods that touch executor or active synchronize on the activity.
 */
@SuppressLint("RtlHardcoded")
public class ExecActivity extends FileViewerActivity {
    /**
     * Cached in onCreate before waitForStop, because loading and toolbar building read strings and
     * icons through it.
     */
    private Resources resources;

    // Backing data structures
    private boolean active = true;
    /**
     * Holds the node's title once loading succeeds. It is the path part of the VerificationStore
     * key, the data Uri of an installed shortcut, and the command path when the node gives no
     * local file handle.
     */
    private String filePath = "???";
    /**
     * Null until readPreview finishes reading a text file; binaries never set it.
     */
    private List<String> previewLines;
    /**
     * The node being previewed and run; it is read again for each checksum and for the shortcut's
     * default name.
     */
    private FileNode item;
    /**
     * Same object as item, kept only once it is a NamedFile; startProcess refuses to run while it
     * is null.
     */
    private NamedFile fileReference;
    /**
     * Set by readPreview when the detected MIME type is "x/x-elf". It selects between running the
     * file directly and sourcing it with ". ".
     */
    private boolean isBinary = false;
    /**
     * True for nodes from a ShellCatalog, so an installed shortcut asks for a ROOT_LOAD on
     * relaunch.
     */
    private boolean isShellItem;
    private String mimeType;
    /**
     * Hex digest of the whole file, or null until computeChecksum first succeeds; the shortcut
     * dialog refuses to install while it is null.
     */
    private String checksum = null;
    /**
     * Null means no parameters; ParametersDialog turns blank input into null, and
     * VerificationStore keys null the same as an empty string.
     */
    private String parameters = null;
    /**
     * Latest stdout snapshot from the executor listener, read by buildOutputText for copy and
     * save.
     */
    private CharSequence outputText;
    private CharSequence errorText;
    /**
     * Last state reported by the executor. buildOutputText prints -4 as aborted, -3 running, -2
     * initializing, -1 unknown, and any other value as the exit status.
     */
    private int exitCode;
    /**
     * Set when the intent carried extras and the file's hash did not match the stored one; the
     * preview then offers a verify action.
     */
    private boolean checksumMismatch = false;
    /**
     * Read on each getSubtitle call of the status item, so setStatus only has to store it.
     */
    private String statusMessage;
    /**
     * One executor per run. While non-null, startProcess will not start another; refreshProcess
     * and onNewIntent clear it only once the run is over.
     */
    private ShellExecutor executor;
    /**
     * Set in onDestroy; computeChecksum tests it on every read to stop reading the file.
     */
    private boolean destroyed = false;
    /**
     * Only honoured when the intent's flags come with a verified hash; onLoadComplete consumes it
     * so one intent gives at most one automatic run.
     */
    private boolean autoExecute = false;
    private boolean rootAvailable = false;
    /**
     * Defaults to true for shell nodes, can be taken from a verified intent, and is changed by the
     * run-as radio buttons before a run.
     */
    private boolean runAsRoot = false;
    private VerificationStore verificationStore;
    /**
     * Colour lookups by key ("background", "foregroundText", "foregroundIndex") for every text
     * surface built here.
     */
    private CountMap colorScheme;

    // View state
    private boolean wordWrap = false;

    /**
     * Recomputes and stores the hash on a TaskThread, because reading the whole file on the UI
     * thread would block it.
     */
    private void verifyAsync() {
        new TaskThread(ExecActivity.class, getString(Strings.threadLoad),
                ExecActivity.this::verifyItem).start();
    }

    /**
     * Creates the executor and starts a run writing into the two given panes. Nothing happens when
     * the user has started leaving, when a run already exists for this view, or when no file was
     * loaded. Synchronizing on the activity keeps this check and the executor assignment atomic
     * against onBackKey, onNewIntent and refreshProcess.
     */
    private synchronized void startProcess(OutputView output, OutputView errors) {
        // active is cleared in onBackKey. This keeps a run from starting after the user has
        // begun leaving.
        if (!active) {
            return;
        }

        // A second tap on run or a second buildOutputView while an executor exists is ignored
        // rather than starting a parallel process.
        if (executor != null || fileReference == null) {
            return;
        }

        executor = new ShellExecutor(this, runAsRoot, new ShellExecutor.Listener() {
            @Override
            public void onUpdate(int state, CharSequence outputText, CharSequence errorText) {

                // Fields are written before posting, so copy and save see the newest text even if
                // the posted view update has not run yet.
                ExecActivity.this.exitCode = state;
                ExecActivity.this.outputText = outputText;
                ExecActivity.this.errorText = errorText;
                // Views may only be changed on the UI thread, so the update is posted to the
                // handler with the panes captured from buildOutputView.
                ExecActivity.this.handler.post(() -> handleUpdate(state, output, outputText, errors, errorText));
            }

            @Override
            public void onFailure(int state, IOException ioe) {
                // -5 is the state handleError treats as a failed launch; only that case is logged
                // with its exception.
                if (state == -5) {
                    Log.w("nextapp.fx", "Shell execution failure.", ioe);
                }
                ExecActivity.this.handler.post(() -> handleError(state));
            }

            // Runs on the UI thread. Aborted and exit states update the status text, running
            // leaves it alone, and any finished state rebuilds the toolbar in its idle form: stop
            // disabled, refresh enabled.
            private void handleUpdate(int state, OutputView out, CharSequence stdout, OutputView err, CharSequence stderr) {
                switch (state) {
                    case -4:
                        setStatus(getString(Strings.statusAborted));
                        break;
                    case -3:
                        // running
                        break;
                    default:
                        if (ShellExecutor.isExitStatus(state)) {
                            setStatus(getString(Strings.statusExitCode, state));
                        }
                }
                if (ShellExecutor.isFinished(state)) {
                    buildToolbar(false);
                }
                out.setText2(stdout);
                err.setText2(stderr);
            }

            // Any failure ends the run, so the toolbar returns to its idle form. Only -5 also
            // shows the exec-failed message; every other failure state reads as aborted.
            private void handleError(int state) {
                if (state == -5) {
                    setStatus(getString(Strings.statusFailed));
                    MessageUtil.showInfoResource(ExecActivity.this, Strings.messageExecFailed);
                } else {
                    setStatus(getString(Strings.statusAborted));
                }
                buildToolbar(false);
            }
        });
        // The shell run blocks until the process ends, so it lives on an InteractiveTaskThread
        // rather than the UI thread.
        new InteractiveTaskThread(this, ShellExecutor.class, getString(Strings.threadExecute)) {
            @Override
            public void runBody() {
                FileHandle fileHandle;
                // Nodes that can hand out a FileHandle are run through the handle's local file;
                // others run from filePath as it stands.
                if (!(fileReference instanceof HandleProvider)) {
                    fileHandle = null;
                } else {
                    if (!(fileReference instanceof HandleProvider)) {
                        Log.e("nextapp.fx", "FileReference error.");
                        return;
                    }
                    try {
                        // If the handle cannot be obtained the run ends here with only a log line,
                        // and no listener callback reports it.
                        fileHandle = ((HandleProvider) fileReference).getFileHandle(ExecActivity.this);
                    } catch (ArchiveException e) {
                        Log.e("nextapp.fx", "FileReference error.", e);
                        return;
                    }
                }
                try {
                    // The path is quoted by ShellUtils so spaces and shell characters stay one
                    // argument. A text script is then prefixed with ". ", so the shell sources it
                    // and no execute bit is needed; an ELF binary runs by its path alone.
                    String filePathToExec = fileHandle == null ? filePath : fileHandle.getFile().getAbsolutePath();
                    filePathToExec = ShellUtils.quote(filePathToExec);
                    if (!isBinary) {
                        filePathToExec = ". " + filePathToExec;
                    }
                    executor.execute(filePathToExec, parameters);
                } catch (CancelException e) {
                    // Nothing to do here.
                } finally {
                    // prepare is called on the handle after the run ends, whether it finished, was
                    // cancelled or threw, and its failure is only logged.
                    if (fileHandle != null) {
                        try {
                            fileHandle.prepare();
                        } catch (ArchiveException e) {
                            Log.e("nextapp.fx", "FileReference error.", e);
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * Runs loadItemFromIntent on a TaskThread; onCreate and onNewIntent call it right after
     * showProgress.
     */
    private void waitForStop() {
        new TaskThread(ExecActivity.class, resources.getString(Strings.threadLoad),
                ExecActivity.this::loadItemFromIntent).start();
    }

    /**
     * Posted by stopProcess, so the toolbar is rebuilt on the UI thread even when the stop came
     * from a worker thread.
     */
    private void refreshMenuAfterStop() {
        // Update menu
        buildToolbar(false);
    }

    /**
     * Clearing active under the lock means startProcess cannot begin a new run once back was
     * pressed. If a run is still going the key is consumed and the user is asked to confirm;
     * otherwise the base class handles back.
     */
    @Override
    public boolean onBackKey(int keyCode, KeyEvent event) {
        boolean exit;
        synchronized (this) {
            active = false;
            exit = executor == null || ShellExecutor.isFinished(executor.getState());
        }
        if (!exit) {
            confirmExit();
            return true;
        }
        return super.onBackKey(keyCode, event);
    }

    /**
     * Confirming cancels the run and finishes. Declining sets active back to true, because
     * onBackKey cleared it and runs could otherwise never start again.
     */
    private void onConfirmExit(boolean confirm) {
        if (confirm) {
            stopProcess();
            finish();
        } else {
            synchronized (this) {
                active = true;
            }
        }
    }

    private void onVerifyClick(ClickableItem clickableItem) {
        verifyAsync();
    }

    private void onPreviewClick(View v) {
        showPreviewDialog(previewLines);
    }

    /**
     * The two radio buttons are not in a RadioGroup, so each handler sets both checked states and
     * runAsRoot by hand.
     */
    private void onSelectNormal(RadioButton normalButton, RadioButton rootButton, View view) {
        runAsRoot = false;
        normalButton.setChecked(true);
        rootButton.setChecked(false);
    }

    private void onSelectRoot(RadioButton normalButton, RadioButton rootButton, View view) {
        runAsRoot = true;
        normalButton.setChecked(false);
        rootButton.setChecked(true);
    }

    /**
     * Called from onDestroy on the UI thread and from onStopClick on a TaskThread, so the toolbar
     * rebuild always goes through the handler. The executor is cancelled only if a run was ever
     * started.
     */
    private void stopProcess() {
        handler.post(ExecActivity.this::refreshMenuAfterStop);
        if (executor != null) {
            executor.cancel();
        }
    }

    /**
     * Order matters here: resources must be set before waitForStop reads strings, and
     * verificationStore and colorScheme must exist before the loader and the views use them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resources = getResources();
        // create a verifier to check if we have seen this one before.
        verificationStore = new VerificationStore(this);

        // lifecycle is the inherited theme helper; the colours it gives are used by every preview,
        // output and parameter view.
        colorScheme = lifecycle.resolveLightEditorColors();
        // check if we're rooted, to offer the run-as-root option.
        rootAvailable = RootAccess.isRooted(this);

        showProgress();
        // start a background thread to load the item from the intent.
        waitForStop();
    }

    /**
     * Cancels any live run, then sets destroyed so a hash still being computed on a worker thread
     * stops reading.
     */
    @Override
    protected void onDestroy() {
        stopProcess();
        destroyed = true;
        super.onDestroy();
    }

    /**
     * A new intent is refused while a run is live. Otherwise the activity swaps in the intent,
     * drops the finished executor so a new run can start, and reloads everything.
     */
    @Override
    protected synchronized void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (executor != null && ShellExecutor.isRunning(executor.getState())) {
            MessageUtil.showInfoResource(this, Strings.messageAlreadyRunning);
            return;
        }
        setIntent(intent);
        executor = null;
        showProgress();
        waitForStop();
    }

    private void onParametersClick(ParametersView parametersView, View view) {
        showParametersDialog(parametersView);
    }

    private void onBackClick(ClickableItem clickableItem) {
        finish();
    }

    /**
     * Builds the output panes and immediately starts the process; there is no separate start step.
     */
    private void onPlayClick(ClickableItem clickableItem) {
        showOutputView();
    }

    private void onSaveScriptClick(ClickableItem clickableItem) {
        showSaveScriptDialog();
    }

    /**
     * Runs on the UI thread after the background hash failed; the shortcut dialog is closed
     * because no hash could be stored.
     */
    private void onChecksumFailed(ActionBarDialog dialog) {
        dialog.dismiss();
        MessageUtil.showInfoResource(this, Strings.messageChecksumFailed);
    }

    /**
     * Runs on a TaskThread started by showSaveScriptDialog, refreshing the hash the shortcut will
     * store; only a failure is reported back to the UI thread.
     */
    private void onChecksumMismatch(ActionBarDialog dialog) {
        if (!computeChecksum()) {
            handler.post(() -> onChecksumFailed(dialog));
        }
    }

    /**
     * Writes the prepared bytes to the chosen node on a worker thread in chunks of at most 4096
     * bytes, checking for cancellation between chunks. For 10000 bytes the writes are 4096, 4096
     * and 1808. The expected length goes to openOutputStream up front.
     */
    private void writeOutputFile(final byte[] bytes, final FileNode node) {
        new InteractiveTaskThread(this, ExecActivity.class, resources.getString(Strings.threadWrite)) {
            @Override
            public void runBody() {
                OutputStream out = null;
                try {
                    out = node.openOutputStream(ExecActivity.this, bytes.length);
                    int offset = 0;
                    while (!isCancelled() && offset < bytes.length) {
                        int toWrite = Math.min(4096, bytes.length - offset);
                        try {
                            out.write(bytes, offset, toWrite);
                            offset += toWrite;
                        } catch (IOException e) {
                            // Write failures are rethrown as ArchiveException with the node name
                            // so the catch below can show a readable message.
                            throw ArchiveException.writeError(e, node.getName());
                        }
                    }
                } catch (CancelException e) {
                    // Nothing to do here.
                } catch (ArchiveException e) {
                    // The error dialog must be shown on the UI thread, so it is posted to the
                    // handler.
                    ExecActivity.this.handler.post(() -> reportError(e));
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            Log.w("nextapp.fx", "Failed to close output.", e);
                        }
                    }
                }
            }

            private void reportError(ArchiveException e) {
                MessageUtil.showInfoText(ExecActivity.this, e.describe(ExecActivity.this));
            }
        }.start();
    }

    /**
     * Reports the result of verifyItem: a toast when the hash was stored, a message when it could
     * not be computed.
     */
    private void showSaveResult(boolean success) {
        if (success) {
            ToastUtil.showToastResource(this, Strings.toastVerified);
        } else {
            MessageUtil.showInfoResource(this, Strings.messageChecksumFailed);
        }
    }

    /**
     * Runs on a worker thread. When hashing succeeds, the hash is stored under the current path
     * and parameters, so a later intent with the same pair counts as verified.
     */
    private void verifyItem() {
        boolean success = computeChecksum();
        if (success) {
            verificationStore.store(filePath, parameters, checksum);
        }
        handler.post(() -> showSaveResult(success));
    }

    private void showError(ArchiveException e) {
        MessageUtil.showInfoText(this, e.describe(this));
    }

    private void onDismissFinish(DialogInterface dialogInterface) {
        finish();
    }

    /**
     * The activity finishes once the user dismisses the not-executable message; if no dialog was
     * returned, nothing more happens.
     */
    private void showNotSupported() {
        Dialog dialog = MessageUtil.showInfoResource(this, Strings.messageNotExecutable);
        if (dialog != null) {
            dialog.setOnDismissListener(this::onDismissFinish);
        }
    }

    /**
     * Posted when an intent sent run flags but the file's hash did not match, so the flags were
     * ignored.
     */
    private void showFileMissing() {
        MessageUtil.showInfoResource(this, Strings.messageNotVerified);
    }

    /**
     * Runs on a worker thread. Per-load state is reset first because onNewIntent reuses this
     * instance. The node is sought in order: a shell node when ROOT_LOAD is set, then getItem,
     * then a local file through FileEntries, and it must be a NamedFile to go on.
     */
    private void loadItemFromIntent() {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        this.item = null;
        isBinary = false;
        checksumMismatch = false;

        boolean rootLoad = false;
        if (extras != null) {
            // ROOT_LOAD is set by launchScriptIntent for shell catalog items, so a shortcut
            // resolves the path through ShellNode again.
            rootLoad = extras.getBoolean("nextapp.fx.intent.extra.ROOT_LOAD");
        }
        if (rootLoad) {
            Uri uri = getUri();
            if (uri != null) {
                String path = uri.getPath();
                if (path != null) {
                    try {
                        ShellNode item = ShellNode.createNode(this, new ShellCatalog(), path);
                        if (item instanceof FileNode) {
                            this.item = (FileNode) item;
                        }
                    } catch (CancelException e) {
                        // Nothing to do here.
                    } catch (ArchiveException e) {
                        Log.w("nextapp.fx", "Failed to read file: " + filePath);
                    }
                }
            }
        }

        if (this.item == null) {
            this.item = getItem();
        }
        if (this.item == null) {
            try {
                File file = resolveLocalFile();
                if (file != null) {
                    AbstractFileEntry entry = FileEntries.getEntryForPath(this, file.getAbsolutePath());
                    // Only a FileEntryCatalog entry is used; any other entry ends the load here
                    // without posting a follow-up.
                    if (entry instanceof FileEntryCatalog) {
                        item = (FileEntryCatalog) entry;
                    } else {
                        return;
                    }
                }
            } catch (ArchiveException e) {
                Log.d("nextapp.fx", "Error retrieving file.", e);
                handler.post(() -> showError(e));
                return;
            }
        }
        // Covers both no node found and a node that is not a NamedFile.
        if (!(this.item instanceof NamedFile)) {
            handler.post(this::showNotSupported);
            return;
        }
        fileReference = (NamedFile) item;

        filePath = fileReference.getTitle();
        isShellItem = item.getCatalog() instanceof ShellCatalog;

        // Run flags are only looked at when the intent has extras. The hash of the current file
        // must match what VerificationStore holds for this path and parameters. For example, a
        // shortcut stored for path P with parameters "-v" auto-runs only while P's contents still
        // hash the same; an edited file falls back to the preview with the verify action.
        if (extras != null) {
            boolean sentParams = intent.hasExtra("nextapp.fx.intent.extra.RUN_AS_ROOT")
                    || intent.hasExtra("nextapp.fx.intent.extra.AUTO_EXECUTE");
            parameters = extras.getString("nextapp.fx.intent.extra.PARAMETERS");
            autoExecute = false;
            // Before any flags are read, shell nodes default to running as root and all others to
            // normal.
            runAsRoot = item instanceof ShellNode;
            // If hashing fails, neither branch runs: flags are ignored and checksumMismatch stays
            // false.
            if (computeChecksum()) {
                if (verificationStore.isVerified(filePath, parameters, checksum)) {
                    // This item has already been verified with the existing parameters, it is safe
                    // to use all flags directly from the activity intent.
                    if (sentParams) {
                        autoExecute = extras.getBoolean("nextapp.fx.intent.extra.AUTO_EXECUTE");
                        runAsRoot = extras.getBoolean("nextapp.fx.intent.extra.RUN_AS_ROOT");
                    }
                } else {
                    // Not verified: offer re-verification, and tell the user if flags were sent.
                    checksumMismatch = true;
                    if (sentParams) {
                        handler.post(this::showFileMissing);
                    }
                }
            }
        }
        // startPreviewLoad is synchronized and creates its thread on the UI thread, so it is
        // posted rather than called here.
        handler.post(this::startPreviewLoad);
    }

    /**
     * Runs on the UI thread. autoExecute is cleared before the output view is shown, so a later
     * return to the preview does not run again.
     */
    private void onLoadComplete() {
        if (autoExecute) {
            autoExecute = false;
            showOutputView();
        } else {
            showPreviewView();
        }
    }

    /**
     * Runs on a worker thread. The detecting stream's prefetched buffer is used both to sniff the
     * MIME type and to guess the text encoding, falling back to UTF-8 when none is found or the
     * charset is unsupported. Failures show a warning and skip onLoadComplete.
     */
    private void readPreview() {
        BufferedReader reader = null;

        try {
            // don't build text views in here.
            List<String> previewLines = new ArrayList<>();
            InputStream inputStream = item.openInputStream2(this);
            EncodingDetectingStream eds = new EncodingDetectingStream(inputStream);
            byte[] prefetch = eds.getBuffer();

            // Check if this MIME type is known to be binary:
            mimeType = MediaTypeDetector.detectFromBytes(prefetch);

            if ("x/x-elf".equals(mimeType)) {
                isBinary = true;
                // No reader is made for a binary, so the probe stream is closed here.
                eds.close();
            }

            // Limits are checked after each line is added. At most 10241 lines are kept, or enough
            // lines to pass 1048576 counted characters (each line's length plus one for its
            // newline), and a marker line is then appended.
            if (!isBinary) {
                String encoding = eds.getEncoding();
                if (encoding == null) {
                    encoding = "UTF-8";
                }
                if (!Charset.isSupported(encoding)) {
                    encoding = "UTF-8";
                }

                reader = new BufferedReader(new InputStreamReader(eds, encoding));
                String line;
                int lineCount = 0;
                int charCount = 0;
                while ((line = reader.readLine()) != null) {
                    previewLines.add(line);
                    charCount += line.length() + 1;
                    lineCount++;
                    if (lineCount > 10240) {
                        previewLines.add("--- ENTIRE FILE NOT SHOWN: EXCEEDED MAXIMUM PREVIEW LINE COUNT (10240)");
                        break;
                    } else if (charCount > 1024 * 1024) {
                        previewLines.add("--- ENTIRE FILE NOT SHOWN: EXCEEDED MAXIMUM PREVIEW CHARACTER COUNT (1048576)");
                        break;
                    }
                }
                // The field is only replaced once reading stops normally, so the preview never
                // sees a half-built list from this read.
                this.previewLines = previewLines;
            }
        } catch (IOException e) {
            // Error paths return before the final post, so onLoadComplete and the preview are not
            // shown after a failed read.
            showWarningResource(Strings.errorRead);
            return;
        } catch (Exception e) {
            // Nodes throw ArchiveException and CancelException without declaring them; a
            // cancellation shows what was read.
            if (!(e instanceof CancelException)) {
                showWarningResource(Strings.errorRead);
                return;
            }
        } catch (OutOfMemoryError oom) {
            Log.w("nextapp.fx", "Out of memory attempting to display text file.", oom);
            showWarningResource(Strings.errorOutOfMemory);
            return;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.w("nextapp.fx", "Error closing reader.", e);
                }
            }
        }
        // Reached after a normal read, a binary file or a cancellation.
        handler.post(this::onLoadComplete);
    }

    /**
     * Parameters are part of the verification key, so changing them here changes the key a later
     * verify or shortcut stores under.
     */
    private void onParametersChanged(ParametersView parametersView, String newParameters) {
        parameters = newParameters;
        parametersView.setParameters(newParameters);
    }

    private void onExitClick(ClickableItem clickableItem) {
        finish();
    }

    /**
     * A plain click on stop only shows a hint; the actual stop is wired to the item's context
     * listener.
     */
    private void onStopUnavailable(ClickableItem clickableItem) {
        ToastUtil.showToastResource(this, Strings.toastStopHint);
    }

    /**
     * stopProcess is run on a TaskThread, so cancelling the executor does not block the UI thread.
     */
    private void onStopClick(ContextItem contextItem) {
        new TaskThread(ExecActivity.class, getString(Strings.threadStop),
                ExecActivity.this::stopProcess).start();
    }

    private void onCopyOutput(ClickableItem clickableItem) {
        copyOutput(true, false);
        ToastUtil.showToastResource(this, Strings.toastCopiedOutput);
    }

    private void onSaveOutput(ClickableItem clickableItem) {
        saveOutput(true, false);
    }

    private void onCopyErrors(ClickableItem clickableItem) {
        copyOutput(false, true);
        ToastUtil.showToastResource(this, Strings.toastCopiedErrors);
    }

    private void onSaveErrors(ClickableItem clickableItem) {
        saveOutput(false, true);
    }

    private void onCopyAll(ClickableItem clickableItem) {
        copyOutput(true, true);
        ToastUtil.showToastResource(this, Strings.toastCopiedAll);
    }

    private void onSaveAll(ClickableItem clickableItem) {
        saveOutput(true, true);
    }

    private void onBookmarkClick(ClickableItem clickableItem) {
        showSaveScriptDialog();
    }

    /**
     * Flips wordWrap. OutputView.setText2 only scrolls to the last line while it is false, and
     * updateMenuState mirrors it as the item's selection.
     */
    private void onRunAsRootToggle(ClickableItem clickableItem) {
        this.wordWrap = !this.wordWrap;
    }

    private void onRefreshClick(ClickableItem clickableItem) {
        refreshProcess();
    }

    /**
     * When the overflow menu opens, the toggle item shows wordWrap only while a run is live; when
     * idle it is shown unselected.
     */
    private void updateMenuState(TaggedStateItem taggedStateItem, boolean menuEnabled, boolean activeMenu) {
        if (activeMenu) {
            taggedStateItem.setSelected(menuEnabled && wordWrap);
        }
    }

    /**
     * Hands the preview reader thread to the inherited setCopyThread; synchronized like the other
     * methods that start work.
     */
    private synchronized void startPreviewLoad() {
        setCopyThread(new InteractiveTaskThread(this, this.getClass(), Strings.threadLoad,
                ExecActivity.this::readPreview));
    }

    /**
     * Builds text for copy and save. The three fields are read once into locals, so a listener
     * update in between cannot mix two snapshots. Output only gives raw stdout, errors only raw
     * stderr, neither gives "". Both gives a report: for path /x.sh, no parameters, exit 0, stdout
     * "hi" and no stderr, the result is "Process output: /x.sh\nExit status: 0\nOutput:\nhi\n[No
     * Output]" lines as appropriate, here ending "[No Error Output]\n".
     */
    private String buildOutputText(boolean includeOutput, boolean includeErrors) {
        String output;
        CharSequence out = this.outputText;
        CharSequence err = this.errorText;
        int status = this.exitCode;

        if (includeOutput) {
            if (includeErrors) {
                StringBuilder sb = new StringBuilder();
                sb.append("Process output: ");
                sb.append(filePath);
                sb.append('\n');
                if (parameters != null) {
                    sb.append("Parameters: ");
                    sb.append(parameters);
                    sb.append('\n');
                }
                sb.append("Exit status: ");
                switch (status) {
                    case -4:
                        sb.append("Aborted\n");
                        break;
                    case -3:
                        sb.append("Running\n");
                        break;
                    case -2:
                        sb.append("Initializing\n");
                        break;
                    case -1:
                        sb.append("Unknown (Process Exited)\n");
                        break;
                    default:
                        sb.append(status);
                        sb.append('\n');
                        break;
                }

                if (out == null || out.length() == 0) {
                    sb.append("[No Output]\n");
                } else {
                    sb.append("Output:\n");
                    sb.append(out);
                    // A newline is added only when the stream did not end with one, so the next
                    // heading always starts on its own line.
                    if (sb.charAt(sb.length() - 1) != '\n') {
                        sb.append('\n');
                    }
                }
                if (err == null || err.length() == 0) {
                    sb.append("[No Error Output]\n");
                } else {
                    sb.append("Error Output:\n");
                    sb.append(err);
                    if (sb.charAt(sb.length() - 1) != '\n') {
                        sb.append('\n');
                    }
                }
                output = sb.toString();
            } else {
                output = out == null ? "" : String.valueOf(out);
            }
        } else if (includeErrors && err != null) {
            output = String.valueOf(err);
        } else {
            output = "";
        }
        return output;
    }

    /**
     * Shows the full list from readPreview, with line numbers and the editor colours, in a
     * maximized dialog; the inline preview shows only five lines.
     */
    private void showPreviewDialog(List<String> previewLines) {
        final ActionBarDialog dialog = new ActionBarDialog(this, ActionBarDialog.DialogType.DEFAULT_WITH_CLOSE);
        dialog.setMaximized(true);

        dialog.setHeader(Strings.headerPreview);

        LineNumberedTextView numberedTextView = new LineNumberedTextView(this);
        numberedTextView.setLines(previewLines);
        numberedTextView.setBackgroundColor(colorScheme.getCount("background"));
        numberedTextView.setColorScheme(colorScheme);
        numberedTextView.setFixedFont(true);
        numberedTextView.setLineNumbersEnabled(true);

        dialog.setContentLayout(numberedTextView);

        dialog.show();
    }

    /**
     * Reads the whole file in 4096-byte chunks into a digest requested under the name "SHA256" and
     * stores the hex result in checksum. Returns false and leaves checksum unchanged on any
     * failure. It does file I/O, so all callers here run on worker threads.
     */
    private boolean computeChecksum() {
        if (item == null) {
            Log.w("nextapp.fx", "Failed to create checksum, no item specified.");
            return false;
        }
        InputStream in = null;
        try {
            in = item.openInputStream2(this);
            MessageDigest digest = MessageDigest.getInstance("SHA256");
            byte[] buffer = new byte[4096];
            int readCount;
            while (!destroyed) {
                readCount = in.read(buffer);
                if (readCount != -1) {
                    digest.update(buffer, 0, readCount);
                } else {
                    break;
                }
            }
            checksum = HexUtil.toHex(digest.digest(), null);
            return true;
        } catch (IOException | NoSuchAlgorithmException e) {
            Log.w("nextapp.fx", "Failed to create checksum.", e);
        } catch (Exception e) {
            // Nodes throw ArchiveException and CancelException without declaring them; a
            // cancellation is not logged.
            if (!(e instanceof CancelException)) {
                Log.w("nextapp.fx", "Failed to create checksum.", e);
            }
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.w("nextapp.fx", "Failed to close item InputStream.", e);
                }
            }
        }
        return false;
    }

    /**
     * The dialog starts from the current parameters; confirming passes the trimmed text, or null,
     * to onParametersChanged.
     */
    private void showParametersDialog(ParametersView parametersView) {
        new ParametersDialog(parameters, param -> onParametersChanged(parametersView, param)).show();
    }

    /**
     * Stores the current hash under the current path and parameters before building the shortcut
     * intent. When the shortcut later opens this activity with the same pair, loadItemFromIntent
     * finds it verified and honours the auto-execute and run-as-root flags.
     */
    private void launchScriptIntent(String scriptName, boolean autoExecute, boolean asRoot) {
        verificationStore.store(filePath, parameters, checksum);
        Intent intent = new Intent("nextapp.fx.intent.action.EXECUTE_SCRIPT");
        intent.setDataAndType(Uri.fromFile(new File(filePath)), "application/x-sh");
        intent.putExtra("nextapp.fx.intent.extra.AUTO_EXECUTE", autoExecute);
        intent.putExtra("nextapp.fx.intent.extra.RUN_AS_ROOT", asRoot);
        intent.putExtra("nextapp.fx.intent.extra.PARAMETERS", parameters);
        // Shell catalog items need ROOT_LOAD so loadItemFromIntent resolves the path through a
        // ShellNode again.
        if (isShellItem) {
            intent.putExtra("nextapp.fx.intent.extra.ROOT_LOAD", true);
        }
        ShortcutUtils.installShortcut(this, intent, scriptName, "script_exec");
    }

    /**
     * Rebuilds the whole output toolbar model on every call. With running true, stop is enabled
     * and refresh disabled; with false, stop and the toggle are disabled and refresh is enabled.
     * buildOutputView passes true, and a finished, failed or stopped run passes false.
     */
    private void buildToolbar(boolean running) {
        // Model
        Section toolbar = new Section();
        toolbar.addItem(new BasicItem(null,
                ActionIcons.getIconAlt(resources, "action_arrow_left", lifecycle.actionBarLight), this::onExitClick));
        toolbar.addItem(createStatusItem());

        // Stop (disabled unless running)
        BasicItem stopItem = new BasicItem(resources.getString(Strings.actionStop),
                ActionIcons.getIconAlt(resources, "action_stop", lifecycle.actionBarLight), this::onStopUnavailable);
        // Stopping goes through the context listener; the plain click only shows the hint.
        stopItem.setContextListener(this::onStopClick);
        if (!running)
            stopItem.setEnabled(false);
        toolbar.addItem(stopItem);

        // Overflow
        Section overflowSection = new Section(null,
                ActionIcons.getIconAlt(resources, "action_overflow", lifecycle.actionBarLight));

        // Copy/Save
        overflowSection.addItem(new SimpleTitleItem(resources.getString(Strings.menuOutput)));
        overflowSection.addItem(new BasicItem(resources.getString(Strings.actionCopy),
                ActionIcons.getIconAlt(resources, "action_copy", lifecycle.light), this::onCopyOutput));
        overflowSection.addItem(new Spacer());
        overflowSection.addItem(new BasicItem(resources.getString(Strings.actionSave),
                ActionIcons.getIconAlt(resources, "action_save", lifecycle.light), this::onSaveOutput));

        overflowSection.addItem(new Divider());

        overflowSection.addItem(new SimpleTitleItem(resources.getString(Strings.menuErrors)));
        overflowSection.addItem(new BasicItem(resources.getString(Strings.actionCopy),
                ActionIcons.getIconAlt(resources, "action_copy", lifecycle.light), this::onCopyErrors));
        overflowSection.addItem(new Spacer());
        overflowSection.addItem(new BasicItem(resources.getString(Strings.actionSave),
                ActionIcons.getIconAlt(resources, "action_save", lifecycle.light), this::onSaveErrors));

        overflowSection.addItem(new Divider());

        overflowSection.addItem(new SimpleTitleItem(resources.getString(Strings.menuAll)));
        overflowSection.addItem(new BasicItem(resources.getString(Strings.actionCopy),
                ActionIcons.getIconAlt(resources, "action_copy", lifecycle.light), this::onCopyAll));
        overflowSection.addItem(new Spacer());
        overflowSection.addItem(new BasicItem(resources.getString(Strings.actionSave),
                ActionIcons.getIconAlt(resources, "action_save", lifecycle.light), this::onSaveAll));

        overflowSection.addItem(new Divider());

        // Action Menu
        overflowSection.addItem(new BasicItem(resources.getString(Strings.actionBookmark),
                ActionIcons.getIconAlt(resources, "action_bookmark", lifecycle.light), this::onBookmarkClick));
        TaggedStateItem runAsRootItem = new TaggedStateItem(resources.getString(Strings.actionScrollLock),
                ActionIcons.getIconAlt(resources, "action_lock", lifecycle.light), this::onRunAsRootToggle);
        // When idle the toggle is disabled; when running it starts out showing the current
        // wordWrap.
        if (running)
            runAsRootItem.setSelected(wordWrap);
        else
            runAsRootItem.setEnabled(false);
        overflowSection.addItem(runAsRootItem);
        BasicItem refresh = new BasicItem(resources.getString(Strings.actionRefresh),
                ActionIcons.getIconAlt(resources, "action_refresh", lifecycle.light), this::onRefreshClick);
        if (running)
            refresh.setEnabled(false);
        overflowSection.addItem(refresh);

        toolbar.addItem(overflowSection);

        // Update UI
        mainView.setModel(toolbar);
        // The listener captures this build's toggle item and running flag, so updateMenuState
        // always sees the toolbar currently set.
        mainView.setOnMenuActiveListener((active) -> updateMenuState(runAsRootItem, running, active));
    }

    /**
     * The answer comes back through onConfirmExit, which either stops and finishes or restores
     * active.
     */
    private void confirmExit() {
        DialogUtil.showConfirmation(this, Strings.titleConfirmExit,
                Strings.messageConfirmExit, 0, this::onConfirmExit);
    }

    /**
     * Builds two equal, weight-1 panes for stdout and stderr split by a thin divider, then starts
     * the run. showView comes before startProcess so the panes are in place before any posted
     * update writes to them. The toolbar is then rebuilt in its running form.
     */
    private void buildOutputView() {
        LinearLayout outputParent = new LinearLayout(this);
        setInsetView(outputParent);

        outputParent.setOrientation(LinearLayout.VERTICAL);

        setStatus(getString(Strings.statusRunning));

        // StdOut
        TableTextView tableTextView = lifecycle.createLabel(ThemeBuilder.Surface.WINDOW, Strings.labelOutput);
        tableTextView.setBackgroundColor(colorScheme.getCount("background"));
        tableTextView.setTextColor(colorScheme.getCount("foregroundIndex"));
        tableTextView.setTrailingText(Strings.hintOutput);
        outputParent.addView(tableTextView);

        final OutputView output = new OutputView(getString(Strings.labelOutput));
        output.setLayoutParams(ViewUtil.linearLayoutParamsWeighted(true, true, 1));
        outputParent.addView(output);

        View divider = new View(this);
        divider.setBackgroundColor(lifecycle.palette.getColor(resources, Theme.ThemeColor.actionBarBackground));
        LinearLayout.LayoutParams dividerLayoutParams = ViewUtil.linearLayoutParams(true, false);
        // The divider is one third of the theme spacing; a spacing of 24 gives a height of 8.
        dividerLayoutParams.height = lifecycle.spacing / 3;
        divider.setLayoutParams(dividerLayoutParams);
        outputParent.addView(divider);

        // StdErr
        tableTextView = lifecycle.createLabel(ThemeBuilder.Surface.WINDOW, Strings.labelErrors);
        tableTextView.setBackgroundColor(colorScheme.getCount("background"));
        tableTextView.setTextColor(colorScheme.getCount("foregroundIndex"));
        tableTextView.setTrailingText(Strings.hintErrors);
        outputParent.addView(tableTextView);

        final OutputView errors = new OutputView(getString(Strings.labelErrors));
        errors.setLayoutParams(ViewUtil.linearLayoutParamsWeighted(true, true, 1));
        outputParent.addView(errors);

        showView(outputParent);
        startProcess(output, errors);

        buildToolbar(true);
    }

    /**
     * getSubtitle reads statusMessage on each call, so the item shows whatever setStatus last
     * stored.
     */
    private DescribedItem createStatusItem() {
        return new TitleItem(resources.getString(Strings.titleStatus)) {
            @Override
            public String getSubtitle() {
                return statusMessage;
            }
        };
    }

    private void setStatus(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    /**
     * Replaces the content with the preview screen: back, status and run in the toolbar, plus
     * bookmark and, after a hash mismatch, verify in the overflow. The body shows the path, up to
     * five preview lines, the run-as choice on rooted devices and the parameters.
     */
    private void showPreviewView() {
        ThemeBuilder theme = lifecycle;
        setStatus(getString(Strings.statusReady));

        // Model
        Section toolbar = new Section();
        toolbar.addItem(new BasicItem(null,
                ActionIcons.getIconAlt(resources, "action_arrow_left", theme.actionBarLight), this::onBackClick));
        toolbar.addItem(createStatusItem());
        toolbar.addItem(new BasicItem(resources.getString(Strings.actionRun),
                ActionIcons.getIconAlt(resources, "action_play", theme.actionBarLight), this::onPlayClick));
        // Menu
        Section overflowSection = new Section(null, ActionIcons.getIconAlt(resources, "action_overflow", theme.actionBarLight));
        overflowSection.addItem(new BasicItem(resources.getString(Strings.actionBookmark),
                ActionIcons.getIconAlt(resources, "action_bookmark", theme.light), this::onSaveScriptClick));
        if (checksumMismatch) {
            overflowSection.addItem(new BasicItem(resources.getString(Strings.actionVerify),
                    ActionIcons.getIconAlt(resources, "action_lock_alert", theme.light), this::onVerifyClick));
        }

        toolbar.addItem(overflowSection);

        // Update UI
        mainView.setModel(toolbar);

        ScrollView scrollView = new ScrollView(this);
        scrollView.setClipToPadding(false);
        setInsetView(scrollView);

        LinearLayout previewIn = new LinearLayout(this);
        previewIn.setOrientation(LinearLayout.VERTICAL);
        previewIn.setPadding(theme.spacing, theme.spacing / 2, theme.spacing, theme.spacing / 2);

        TextView fi = theme.createDefaultTextView(ThemeBuilder.TextStyle.WINDOW_TEXT, filePath);
        fi.setBackground(theme.createBackground(ThemeBuilder.Surface.CONTENT, ThemeBuilder.BackgroundStyle.BLUE));
        fi.setPadding(theme.spacing, theme.spacing, theme.spacing, theme.spacing);
        fi.setTextSize(15);
        LinearLayout.LayoutParams fiLayoutParams = ViewUtil.linearLayoutParamsTopMargin(true, theme.baseSize);
        fi.setLayoutParams(fiLayoutParams);
        previewIn.addView(fi);

        LinearLayout contentLabel = theme.createLabel(ThemeBuilder.Surface.WINDOW, Strings.labelContent);
        LinearLayout.LayoutParams contentLabelLayoutParams = ViewUtil.linearLayoutParamsTopMargin(true, theme.spacing);
        contentLabel.setLayoutParams(contentLabelLayoutParams);
        previewIn.addView(contentLabel);

        final PreviewTextView pr = new PreviewTextView();
        previewIn.addView(pr);

        // A binary gets a placeholder and no click handler, since there are no preview lines to
        // open.
        if (isBinary) {
            pr.showBinary();
        } else {
            pr.showLines(previewLines);
            if (!isBinary) {
                pr.setOnClickListener(this::onPreviewClick);
            }
        }

        // The radio buttons start from runAsRoot, which loadItemFromIntent may have set from a
        // verified intent or from the node being a ShellNode.
        if (rootAvailable) {
            contentLabel = theme.createLabel(ThemeBuilder.Surface.WINDOW, Strings.labelRunAs);
            contentLabel.setLayoutParams(ViewUtil.linearLayoutParamsTopMargin(true, theme.spacing));
            previewIn.addView(contentLabel);

            final LinearLayout rootItems = new LinearLayout(this);
            previewIn.addView(rootItems);

            RadioButton normalButton = new RadioButton(this);
            normalButton.setText(Strings.optionNormal);
            normalButton.setChecked(!runAsRoot);
            rootItems.addView(normalButton);

            RadioButton rootButton = new RadioButton(this);
            rootButton.setText(Strings.optionRoot);
            rootButton.setChecked(runAsRoot);
            LinearLayout.LayoutParams rootButtonLayoutParams = ViewUtil.linearLayoutParamsMargins(
                    false, theme.baseSize, 0, 0, 0);
            rootButton.setLayoutParams(rootButtonLayoutParams);
            rootItems.addView(rootButton);

            normalButton.setOnClickListener(view -> onSelectNormal(normalButton, rootButton, view));
            rootButton.setOnClickListener(view -> onSelectRoot(normalButton, rootButton, view));
        }

        contentLabel = theme.createLabel(ThemeBuilder.Surface.WINDOW, Strings.labelParameters);
        contentLabel.setLayoutParams(ViewUtil.linearLayoutParamsTopMargin(true, theme.spacing));
        previewIn.addView(contentLabel);

        final ParametersView prm = new ParametersView();
        prm.setParameters(parameters);
        prm.setOnClickListener(view -> onParametersClick(prm, view));
        previewIn.addView(prm);

        scrollView.addView(previewIn);

        showView(scrollView);
    }

    /**
     * Asks for a shortcut name and flags, then installs a shortcut through launchScriptIntent. A
     * TaskThread recomputes the hash while the dialog is open; if that fails, the dialog is
     * dismissed. Confirming is refused while no hash exists yet.
     */
    private void showSaveScriptDialog() {
        if (!ShortcutUtils.isShortcutSupported(ExecActivity.this)) {
            MessageUtil.showInfoResource(this, Strings.messageShortcutUnsupported);
            return;
        }

        final ActionBarDialog dialog = new ActionBarDialog(ExecActivity.this, ActionBarDialog.DialogType.DEFAULT);
        dialog.setHeader(Strings.headerShortcut);

        LinearLayout dialogIn = dialog.getDefaultContentLayout();
        final EditText nameField = new EditText(ExecActivity.this);
        nameField.setText(item.getName());
        nameField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        nameField.setSingleLine(true);
        nameField.selectAll();
        nameField.setLayoutParams(ViewUtil.linearLayoutParams(true, false));

        dialogIn.addView(lifecycle.createTextView(ThemeBuilder.TextStyle.WINDOW_TEXT, Strings.promptName));
        dialogIn.addView(nameField);

        final CheckBox autoCheck = lifecycle.createCheckBoxFromResource(ThemeBuilder.Surface.WINDOW, Strings.optionAutoExecute);
        // Auto-execute starts checked, and run-as-root starts from the current choice.
        autoCheck.setChecked(true);
        dialogIn.addView(autoCheck);

        final CheckBox rootCheck = lifecycle.createCheckBoxFromResource(ThemeBuilder.Surface.WINDOW, Strings.optionRunAsRoot);
        rootCheck.setChecked(runAsRoot);
        dialogIn.addView(rootCheck);

        // Action Menu
        dialog.setMenuModel(new ActionBarDialog.ConfigurableActionMenuModel(ExecActivity.this) {
            @Override
            public void performSecondAction() {
                dialog.cancel();
            }

            @Override
            public void performFirstAction() {
                if (checksum == null) {
                    MessageUtil.showInfoResource(ExecActivity.this, Strings.messageNoChecksum);
                    return;
                }
                // The values are read before dismiss so the dialog's fields are still live.
                String scriptName = String.valueOf(nameField.getText());
                boolean autoExecute = autoCheck.isChecked();
                boolean asRoot = rootCheck.isChecked();
                dialog.dismiss();
                launchScriptIntent(scriptName, autoExecute, asRoot);
            }
        });

        dialog.show();

        new TaskThread(ExecActivity.class, getString(Strings.threadLoad), () -> onChecksumMismatch(dialog)).start();
    }

    private void copyOutput(boolean includeOutput, boolean includeErrors) {
        String str = buildOutputText(includeOutput, includeErrors);
        final ClipboardHelper helper = new ClipboardHelper(this);
        helper.setText(str);
    }

    private void showOutputView() {
        buildOutputView();
    }

    /**
     * Only acts once the run has finished. It drops the executor so the next run can create a new
     * one, then returns to the preview; while a run is live it does nothing.
     */
    private synchronized void refreshProcess() {
        if (executor != null) {
            if (!ShellExecutor.isFinished(executor.getState())) {
                return;
            }
            executor = null;
        }
        showPreviewView();
    }

    /**
     * The text is built and encoded as UTF-8 when save is chosen, so the file holds the output as
     * it stood then, not when the name is confirmed.
     */
    private void saveOutput(boolean output, boolean errors) {
        String str = buildOutputText(output, errors);
        final byte[] outBytes = str.getBytes(StandardCharsets.UTF_8);
        FileNameDialog fileNameDialog = new FileNameDialog(this);
        fileNameDialog.setListener((node) -> writeOutputFile(outBytes, node));
        fileNameDialog.show();
    }

    /**
     * Edits the parameters in a multi-line field. The first action passes the result to the
     * callback and dismisses; the second cancels without calling it.
     */
    private class ParametersDialog extends ActionBarDialog {
        private final EditText input;

        private ParametersDialog(String parameters, final ActionListener<String> callback) {
            super(ExecActivity.this, ActionBarDialog.DialogType.DEFAULT);
            // Action Menu
            setMenuModel(new ActionBarDialog.ConfigurableActionMenuModel(ExecActivity.this) {
                @Override
                public void performSecondAction() {
                    ParametersDialog.this.cancel();
                }

                @Override
                public void performFirstAction() {
                    if (callback != null) {
                        callback.onAction(ParametersDialog.this.getInputText());
                    }
                    ParametersDialog.this.dismiss();
                }
            });
            setHeader(Strings.headerParameters);

            input = new EditText(ExecActivity.this);
            if (parameters != null) {
                input.setText(parameters);
            }
            input.setGravity(Gravity.TOP | Gravity.LEFT);
            input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            input.setBackgroundColor(colorScheme.getCount("background"));
            input.setTextColor(colorScheme.getCount("foregroundText"));
            input.setMinLines(4);
            setContentLayout(input);
        }

        /**
         * Trims the input and maps blank to null: "  -a  " gives "-a", and "   " gives null, which
         * the views show as no parameters.
         */
        private String getInputText() {
            String s = String.valueOf(input.getText());
            s = s.trim();
            return s.length() == 0 ? null : s;
        }
    }

    /**
     * Shows the current parameters in monospace, or an italic placeholder when they are null;
     * between three and five lines tall.
     */
    private class ParametersView extends TextView {

        private ParametersView() {
            super(ExecActivity.this);
            this.setMinLines(3);
            this.setMaxLines(5);
            this.setBackgroundColor(colorScheme.getCount("background"));
            this.setTextColor(colorScheme.getCount("foregroundText"));
            this.setPadding(lifecycle.spacing, lifecycle.spacing / 2, lifecycle.spacing, lifecycle.spacing / 2);
            setParameters(null);
        }

        private void setParameters(String parameters) {
            if (parameters == null) {
                this.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
                this.setText(Strings.parametersNone);
            } else {
                this.setTypeface(Typeface.MONOSPACE);
                this.setText(parameters);
            }
        }
    }

    /**
     * Fixed five-line preview of the script's start; binaries get an italic placeholder instead.
     */
    private class PreviewTextView extends TextView {

        private PreviewTextView() {
            super(ExecActivity.this);
            this.setBackgroundColor(colorScheme.getCount("background"));
            this.setTextColor(colorScheme.getCount("foregroundText"));
            this.setMinLines(5);
            this.setMaxLines(5);
            this.setPadding(lifecycle.spacing, lifecycle.spacing / 2, lifecycle.spacing, lifecycle.spacing / 2);
        }

        private void showBinary() {
            this.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
            this.setText(Strings.previewBinary);
        }

        private void showLines(List<String> previewLines) {
            if (previewLines == null) {
                return;
            }
            this.setTypeface(Typeface.MONOSPACE);
            StringBuilder sb = new StringBuilder();
            int lineMax = Math.min(previewLines.size(), 5);
            for (int i = 0; i < lineMax; i += 1) {
                if (i > 0) {
                    sb.append('\n');
                }
                sb.append(previewLines.get(i));
            }
            this.setText(sb);
        }
    }

    /**
     * A frame holding a scrolling TextView for one output stream. It keeps the last text so a long
     * press can open the same text full screen; that full-screen copy is built with isTitleEnabled
     * false so it does not open further dialogs.
     */
    private class OutputView extends FrameLayout {
        private CharSequence text;
        private final TextView textView;
        private final String title;

        private OutputView(String title) {
            this(title, true);
        }

        private OutputView(String title, boolean isTitleEnabled) {
            super(ExecActivity.this);
            this.title = title;
            this.textView = new TextView(ExecActivity.this);
            this.textView.setMovementMethod(new ScrollingMovementMethod());
            this.textView.setBackgroundColor(colorScheme.getCount("background"));
            this.textView.setTextColor(colorScheme.getCount("foregroundText"));
            this.textView.setPadding(lifecycle.spacing / 2, lifecycle.spacing / 5, lifecycle.spacing / 2, lifecycle.spacing / 5);
            this.textView.setHorizontallyScrolling(true);
            if (isTitleEnabled) {
                this.textView.setOnLongClickListener((view) -> onLongPress(view));
            }
            this.addView(this.textView);
        }

        /**
         * Returns true so the long press is consumed even when there is no text yet.
         */
        private boolean onLongPress(View v) {
            if (text != null) {
                showFullScreen();
            }
            return true;
        }

        private void showFullScreen() {
            final ActionBarDialog dialog = new ActionBarDialog(ExecActivity.this, ActionBarDialog.DialogType.DEFAULT_WITH_CLOSE);
            dialog.setMaximized(true);
            dialog.setHeader(this.title);

            OutputView outputView = new OutputView(title, false);
            outputView.setText2(text);
            dialog.setContentLayout(outputView);

            dialog.show();
        }

        /**
         * Null or empty text shows an italic placeholder. Otherwise the text is shown in
         * monospace, and while wordWrap is false the view is scrolled from the last line's top:
         * with that top at 2000 and a height of 600 the scroll is 1400, and text shorter than the
         * view gives 0.
         */
        private void setText2(CharSequence text) {
            this.text = text;
            if (text == null || text.length() == 0) {
                this.textView.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
                this.textView.setText(Strings.outputNone);
            } else {
                this.textView.setTypeface(Typeface.MONOSPACE);
                this.textView.setText(text);

                // Scroll to show the last line.
                if (!ExecActivity.this.wordWrap) {
                    Rect r = new Rect();
                    int ll = this.textView.getLineCount();
                    this.textView.getLineBounds(ll - 1, r);
                    this.textView.scrollTo(0, Math.max(0, r.top - this.getHeight()));
                }
            }
        }
    }

    /**
     * Remembers, per path and parameters, the hash of a file the user accepted, in a private
     * preferences file named after the package with "_execverify" appended.
     */
    private static class VerificationStore {
        private final SharedPreferences preferences;

        private VerificationStore(Context context) {
            this.preferences = context.getSharedPreferences(context.getPackageName() + "_execverify", Context.MODE_PRIVATE);
        }

        /**
         * Null parameters become "", so null and empty share a key; path /sdcard/a.sh with "-v"
         * gives "hash///sdcard/a.sh//-v".
         */
        private static String hashKey(String filePath, String parameters) {
            return "hash//" + filePath + "//" + (parameters == null ? "" : parameters);
        }

        /**
         * commit writes synchronously; it is called from verifyItem on a worker thread and from
         * launchScriptIntent.
         */
        @SuppressLint("ApplySharedPref")
        private void store(String filePath, String parameters, String checksum) {
            SharedPreferences.Editor editor = this.preferences.edit();
            editor.putString(hashKey(filePath, parameters), checksum);
            editor.commit();
        }

        /**
         * False when nothing is stored for the key or when the given checksum is null, since
         * equals(null) is false.
         */
        private boolean isVerified(String filePath, String parameters, String checksum) {
            String storedChecksum = preferences.getString(hashKey(filePath, parameters), null);
            return storedChecksum != null && storedChecksum.equals(checksum);
        }
    }
}
