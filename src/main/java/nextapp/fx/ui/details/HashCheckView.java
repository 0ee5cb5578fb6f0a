/*
 * Computes MD5, SHA1 and, when the platform provides it, SHA256 digests of a source file on a
 * background task, then shows them as hex dumps followed by a comparison result. If exactly one
 * hash file whose name ends in .md5, .sha1 or .sha256 was selected, the task reads an expected
 * hash from it, and the view reports a match or mismatch against that file. Otherwise the view
 * compares against a signature parsed from the clipboard and offers a button to copy this file's
 * own signature. The worker thread hands its results to the view's Handler. Starting, cancelling
 * and clearing the task are synchronized on the view, so it keeps only the latest task.
 */
package nextapp.fx.ui.details;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.card.DataTable;
import app.core3.ObjectUtils;
import app.error.ArchiveException;
import app.parcel.ParcelableEntryList;
import app.res.Strings;
import app.scan.FileSignature;
import app.task.CancelException;
import app.task.TaskThread;
import app.text.ClipboardHelper;
import app.text.HexUtil;
import app.ui.HexDumpView;
import app.ui.layout.ThemeBuilder;
import app.ui.util.ToastUtil;
import app.ui.util.ViewUtil;

import interaction.InteractiveTaskThread;

import node.BaseNode;
import node.FileNode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collection;

class HashCheckView extends LinearLayout {
    /**
     * The running task is replaced by startTask and cleared by cancelTask, or by the task itself
     * through clearTask when it finishes; every access holds the view's monitor.
     */
    private HashTask task;
    private final ThemeBuilder theme;
    private final FileNode source;
    private final ParcelableEntryList selection;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the view, so results
     * posted by the worker run on that thread.
     */
    private final Handler handler;
    /**
     * hashFile, algorithm and expectedHash are set together by setComparison, and only when a hash
     * file yields a usable line; while they stay null, showHashes falls back to the clipboard
     * comparison.
     */
    private FileNode hashFile;
    private String algorithm;
    private byte[] expectedHash;

    private HashCheckView(final Context context, final FileNode source, final ParcelableEntryList selection) {
        super(context);
        this.theme = ThemeBuilder.from(context);
        this.source = source;
        this.selection = selection;
        handler = new Handler();

        setOrientation(LinearLayout.VERTICAL);
    }

    /**
     * This view has no start button and a null selection, so the caller must call startHashing,
     * and loadComparableHash returns at once with no hash-file comparison.
     */
    static HashCheckView create(final Context context, final FileNode source) {
        return new HashCheckView(context, source, null);
    }

    /**
     * Clears the slot only if it still holds the finishing task, so a cancelled task that ends
     * late does not wipe out the reference to its replacement.
     */
    private synchronized void clearTask(final HashTask task) {
        if (this.task == task) {
            this.task = null;
        }
    }

    /**
     * The button sits in a frame padded by half the theme spacing on every side.
     */
    private void addStartButton() {
        final Button button = theme.createRaisedButton(ThemeBuilder.Surface.WINDOW);
        button.setText(Strings.hash_check_start);
        button.setOnClickListener(view -> startVerify(view));

        final FrameLayout frameLayout = new FrameLayout(getContext());
        final int spacing = theme.spacing;
        frameLayout.setPadding(spacing / 2, spacing / 2, spacing / 2, spacing / 2);
        frameLayout.addView(button);

        addView(frameLayout);
    }

    static HashCheckView createWithSelection(final Context context, final FileNode source, final ParcelableEntryList selection) {
        final HashCheckView hashCheckView = new HashCheckView(context, source, selection);
        hashCheckView.addStartButton();
        return hashCheckView;
    }

    /**
     * Checks only the digest named by the hash file's extension; returns false when no comparison
     * was loaded, when that digest is null (e.g. SHA256 unavailable) or when the algorithm string
     * is unrecognised.
     */
    private boolean matches(final byte[] hashMd5, final byte[] hashSha1, final byte[] hashSha256) {
        if (algorithm == null || expectedHash == null) {
            return false;
        }

        boolean result = false;
        switch (algorithm) {
            case "MD5":
                result = hashMd5 != null && Arrays.equals(hashMd5, expectedHash);
                break;
            case "SHA1":
                result = hashSha1 != null && Arrays.equals(hashSha1, expectedHash);
                break;
            case "SHA256":
                result = hashSha256 != null && Arrays.equals(hashSha256, expectedHash);
                break;
        }

        return result;
    }

    /**
     * Swaps the start button for a progress spinner before launching the task; showHashes or
     * showError removes the spinner later through removeAllViews.
     */
    private void startVerify(final View view) {
        removeAllViews();
        final ProgressBar progressBar = new ProgressBar(getContext());
        progressBar.setLayoutParams(ViewUtil.linearLayoutParams(false, false));
        addView(progressBar);
        startHashing();
    }

    /**
     * After copying, redraws the panel so the comparison section is rebuilt from the new clipboard
     * contents.
     */
    private void onCopyClicked(final ClipboardHelper clipboardHelper, final FileSignature fileSignature, final Context context, final byte[] hashMd5, final byte[] hashSha1, final byte[] hashSha256, final View v) {
        clipboardHelper.setText(fileSignature.toString());
        ToastUtil.showToastResource(context, Strings.hash_check_copied);
        showHashes(hashMd5, hashSha1, hashSha256);
    }

    private void showError() {
        removeAllViews();
        final TextView textView = new TextView(getContext());
        textView.setText(Strings.hash_check_error);
        addView(textView);
    }

    private void onDigestsReady(final byte[] hashMd5, final byte[] hashSha1, final byte[] hashSha256) {
        showHashes(hashMd5, hashSha1, hashSha256);
    }

    /**
     * Runs on the worker thread: it logs there, then posts the view change so it runs on the
     * thread that created the view.
     */
    private void onHashError(final Exception e) {
        Log.w("nextapp.fx", "Error generating hash.", e);
        handler.post(() -> showError());
    }

    /**
     * Called from the worker; the arrays are handed over to the handler thread for display.
     */
    private void postDigests(final byte[] hashMd5, final byte[] hashSha1, final byte[] hashSha256) {
        handler.post(() -> onDigestsReady(hashMd5, hashSha1, hashSha256));
    }

    private void setComparison(final FileNode hashFile, final String algorithm, final byte[] expectedHash) {
        this.hashFile = hashFile;
        this.algorithm = algorithm;
        this.expectedHash = expectedHash;
    }

    /**
     * Cancels any previous task before storing and starting the new one, so at most one hashing
     * task is tracked.
     */
    private synchronized void startTask(final HashTask task) {
        cancelTask();
        this.task = task;
        task.start();
    }

    /**
     * Lets owners stop the work; the cancelled task still runs its finally block, where clearTask
     * finds a different or null task and leaves the slot alone.
     */
    synchronized void cancelTask() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    /**
     * Digest sections appear in the order SHA256, SHA1, MD5, each only when its array is non-null.
     * The comparison section then uses the selected hash file if loadComparableHash set one, and
     * the clipboard otherwise.
     */
    void showHashes(final byte[] hashMd5, final byte[] hashSha1, final byte[] hashSha256) {
        removeAllViews();
        final Context context = getContext();
        final DataTable dataTable = new DataTable(context);
        dataTable.setBackgroundLight(theme.light);
        addView(dataTable);

        if (hashSha256 != null) {
            dataTable.addHeader(Strings.hash_check_header_sha256);
            final HexDumpView hexDumpView = new HexDumpView(context, hashSha256, false);
            dataTable.addFullRow(hexDumpView);
        }

        if (hashSha1 != null) {
            dataTable.addHeader(Strings.hash_check_header_sha1);
            final HexDumpView hexDumpView = new HexDumpView(context, hashSha1, false);
            dataTable.addFullRow(hexDumpView);
        }

        if (hashMd5 != null) {
            dataTable.addHeader(Strings.hash_check_header_md5);
            final HexDumpView hexDumpView = new HexDumpView(context, hashMd5, false);
            dataTable.addFullRow(hexDumpView);
        }

        dataTable.addHeader(Strings.hash_check_header_compare);
        final ClipboardHelper clipboardHelper = new ClipboardHelper(context);
        // This signature, built from the source's display label and all three digests, is what the
        // copy button puts on the clipboard and what clipboard text is compared against.
        final FileSignature fileSignature = FileSignature.forFile(source.getPath().getLabel(context), hashMd5, hashSha1, hashSha256);
        if (hashFile != null) {
            // Compare against the hash file selected alongside the source.
            final boolean match = matches(hashMd5, hashSha1, hashSha256);
            final TextView textView;
            if (match) {
                textView = theme.createDefaultTextView(ThemeBuilder.TextStyle.WINDOW_TEXT_STATUS_OK, context.getString(Strings.hash_check_match_source, hashFile.getPath().getLabel(context)));
                textView.setBackground(theme.createBackground(ThemeBuilder.Surface.WINDOW, ThemeBuilder.BackgroundStyle.GREEN));
            } else {
                textView = theme.createDefaultTextView(ThemeBuilder.TextStyle.WINDOW_TEXT_STATUS_WARNING, context.getString(Strings.hash_check_mismatch_source, hashFile.getPath().getLabel(context)));
                textView.setBackground(theme.createBackground(ThemeBuilder.Surface.WINDOW, ThemeBuilder.BackgroundStyle.RED));
            }
            dataTable.addFullRow(textView);
        } else {
            // Compare against a signature previously copied to the clipboard.
            final FileSignature comparisonFileSignature = FileSignature.parse(clipboardHelper.getText(), false);
            // When the clipboard text does not parse as a signature, no verdict row is added; only
            // the copy button and its description follow.
            if (comparisonFileSignature != null) {
                final TextView textView;
                // Equal paths mean the clipboard holds a signature of this same file, so a neutral
                // note replaces a match verdict.
                if (ObjectUtils.objectsEqual(fileSignature.path, comparisonFileSignature.path)) {
                    textView = theme.createDefaultTextView(ThemeBuilder.TextStyle.WINDOW_TEXT, context.getString(Strings.hash_check_same_file));
                    textView.setBackground(theme.createBackground(ThemeBuilder.Surface.WINDOW, ThemeBuilder.BackgroundStyle.DEFAULT));
                } else {
                    final Collection<String> matchedAlgorithms = fileSignature.compare(comparisonFileSignature);
                    final String comparisonPath = comparisonFileSignature.path;
                    // compare returning null is treated as a mismatch; otherwise the collection
                    // names the algorithms that agreed.
                    if (matchedAlgorithms == null) {
                        final String text;
                        if (comparisonPath == null) {
                            text = context.getString(Strings.hash_check_mismatch);
                        } else {
                            text = context.getString(Strings.hash_check_mismatch_source, comparisonPath);
                        }
                        textView = theme.createDefaultTextView(ThemeBuilder.TextStyle.WINDOW_TEXT_STATUS_WARNING, text);
                        textView.setBackground(theme.createBackground(ThemeBuilder.Surface.WINDOW, ThemeBuilder.BackgroundStyle.RED));
                    } else {
                        final String text;
                        // Without a path in the clipboard signature, the message lists the matched
                        // algorithms joined by ", ", e.g. "MD5, SHA1".
                        if (comparisonPath == null) {
                            final StringBuilder sb = new StringBuilder();
                            for (final String algorithm : matchedAlgorithms) {
                                if (sb.length() > 0) {
                                    sb.append(", ");
                                }
                                sb.append(algorithm);
                            }
                            text = context.getString(Strings.hash_check_match_algorithms, sb);
                        } else {
                            text = context.getString(Strings.hash_check_match_source, comparisonPath);
                        }
                        textView = theme.createDefaultTextView(ThemeBuilder.TextStyle.WINDOW_TEXT_STATUS_OK, text);
                        textView.setBackground(theme.createBackground(ThemeBuilder.Surface.WINDOW, ThemeBuilder.BackgroundStyle.GREEN));
                    }
                }
                dataTable.addFullRow(textView);
            }
            dataTable.enableFirstRowTopMargin();
            final Button button = theme.createRaisedButton(ThemeBuilder.Surface.WINDOW);
            button.setText(Strings.hash_check_copy);
            button.setOnClickListener(view -> onCopyClicked(clipboardHelper, fileSignature, context, hashMd5, hashSha1, hashSha256, view));
            dataTable.addFullRow(button);
            dataTable.addTextRow(Strings.hash_check_copy_description);
        }
    }

    /**
     * Can be called directly on a view from create(); any running task is cancelled and replaced.
     */
    void startHashing() {
        final HashTask task = new HashTask();
        startTask(task);
    }

    /**
     * Runs on its own thread as an inner class, so it reads the view's source and selection and
     * reports back through the view's methods.
     */
    class HashTask extends InteractiveTaskThread {
        HashTask() {
            super(HashCheckView.this.getContext(), HashTask.class, Strings.hash_check_task);
        }

        /**
         * Returns without setting a comparison unless the selection holds exactly one FileNode
         * with a recognised extension. It reads up to 25 lines and keeps the last one whose
         * leading hex run has the right length for the algorithm: 32, 40 or 64 characters.
         */
        private void loadComparableHash() throws ArchiveException, CancelException {
            if (selection == null) {
                return;
            }

            if (selection.items.size() != 1) {
                return;
            }

            final BaseNode next = selection.items.iterator().next();
            if (!(next instanceof FileNode)) {
                return;
            }

            final FileNode hashFile = (FileNode) next;
            // The extension test ignores case, so a name ending in ".Sha256" maps to SHA256.
            final String hashFileNameUpper = next.getName().toUpperCase();
            final String algorithm;
            if (hashFileNameUpper.endsWith(".MD5")) {
                algorithm = "MD5";
            } else if (hashFileNameUpper.endsWith(".SHA1")) {
                algorithm = "SHA1";
            } else if (hashFileNameUpper.endsWith(".SHA256")) {
                algorithm = "SHA256";
            } else {
                return;
            }

            final InputStream in = hashFile.openInputStream2(HashCheckView.this.getContext());
            final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));
            String hashLine = null;
            try {
                String line;
                int count = 0;
                // Each qualifying line overwrites hashLine, so among the first 25 lines the last
                // valid one wins.
                while ((line = bufferedReader.readLine()) != null && count < 25) {
                    // On cancellation it returns with no comparison set; the finally block still
                    // closes the reader.
                    if (TaskThread.isCurrentCancelled()) {
                        return;
                    }
                    line = line.trim();
                    // Keep only the leading run of hex digits (drops any trailing file name).
                    final int length = line.length();
                    // A line of 32 hex digits followed by two spaces and a file name keeps only
                    // the 32 digits; a line that starts with a non-hex character becomes empty and
                    // is rejected by the length checks below.
                    for (int i = 0; i < length; i++) {
                        final char c = line.charAt(i);
                        if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F'))) {
                            line = line.substring(0, i);
                            break;
                        }
                    }
                    switch (algorithm) {
                        case "MD5":
                            if (line.length() == 32) {
                                hashLine = line;
                            }
                            break;
                        case "SHA1":
                            if (line.length() == 40) {
                                hashLine = line;
                            }
                            break;
                        case "SHA256":
                            if (line.length() == 64) {
                                hashLine = line;
                            }
                            break;
                    }
                    ++count;
                }
            } catch (final IOException e) {
                Log.d("nextapp.fx", "Error reading comparable hash file.", e);
            } finally {
                try {
                    bufferedReader.close();
                } catch (final IOException e) {
                    Log.d("nextapp.fx", "Error reading comparable hash file.", e);
                }
            }
            // With no qualifying line the comparison stays unset, so showHashes uses the clipboard
            // instead.
            if (hashLine == null) {
                return;
            }

            // Hex text becomes raw bytes for the Arrays.equals check in matches; 64 hex characters
            // give 32 bytes.
            final byte[] expectedHash = HexUtil.fromHex(hashLine);
            setComparison(hashFile, algorithm, expectedHash);
        }

        /**
         * Loads the comparison first, then streams the source once through every digest in
         * 4096-byte blocks. CancelException is swallowed, while I/O, archive or missing-algorithm
         * errors show the error text. The finally block closes the stream and releases the task
         * slot.
         */
        @Override
        protected void runBody() {
            byte[] hashSha256 = null;
            InputStream in = null;
            try {
                loadComparableHash();

                // Unlike SHA256, these two have no fallback; a NoSuchAlgorithmException here ends
                // in onHashError.
                final MessageDigest messageDigestMd5 = MessageDigest.getInstance("MD5");
                final MessageDigest messageDigestSha1 = MessageDigest.getInstance("SHA1");
                MessageDigest messageDigestSha256;
                try {
                    messageDigestSha256 = MessageDigest.getInstance("SHA256");
                } catch (final NoSuchAlgorithmException e) {
                    // SHA-256 is optional; skip it when unavailable.
                    messageDigestSha256 = null;
                }

                in = source.openInputStream2(HashCheckView.this.getContext());
                final byte[] buf = new byte[4096];
                int read;
                // Cancellation is checked before every block read, so a large file stops within
                // one block of the request.
                while (!isCancelled() && (read = in.read(buf)) != -1) {
                    messageDigestMd5.update(buf, 0, read);
                    messageDigestSha1.update(buf, 0, read);
                    if (messageDigestSha256 != null) {
                        messageDigestSha256.update(buf, 0, read);
                    }
                }

                // A cancelled run posts nothing, so the spinner stays until something else
                // replaces the content.
                if (isCancelled()) {
                    return;
                }
                final byte[] hashMd5 = messageDigestMd5.digest();
                final byte[] hashSha1 = messageDigestSha1.digest();
                if (messageDigestSha256 != null) {
                    hashSha256 = messageDigestSha256.digest();
                }
                postDigests(hashMd5, hashSha1, hashSha256);
            } catch (final CancelException e) {
                // Cancelled by the user: nothing to report.
            } catch (final IOException | ArchiveException | NoSuchAlgorithmException e) {
                onHashError(e);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (final IOException e) {
                        Log.w("nextapp.fx", "Failed to close item InputStream.", e);
                    }
                }
                // Releasing in finally frees the slot after success, error and cancellation alike.
                clearTask(this);
            }
        }
    }
}
