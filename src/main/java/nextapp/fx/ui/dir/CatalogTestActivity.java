/*
 * Builds a test screen for one target container node taken from the launching intent. Its only
 * button starts a background task that creates a three-level directory tree under that node, with
 * every name tagged by a random numeric prefix. It then writes eight fixed-length test files into
 * the node and into three of the new directories. UI changes and error logging are posted to the
 * activity's handler so they run there rather than on the worker thread. The first time the task
 * finishes creating directories, the screen switches to an empty log view.
 */
package nextapp.fx.ui.dir;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.core2.CountMap;
import app.task.CancelException;
import app.task.TaskThread;
import app.ui.layout.ThemeBuilder;
import app.ui.util.ToastUtil;
import app.ui.util.ViewUtil;

import app.error.ArchiveException;

import app.res.Strings;

import java.io.IOException;
import java.io.OutputStream;

import items.BasicItem;
import items.ClickableItem;
import items.Section;

import node.ContainerNode;

import nextapp.fx.ui.activitysupport.ContentActivity;
import nextapp.fx.ui.activitysupport.TitleItem;
import nextapp.fx.ui.res.ActionIcons;

public class CatalogTestActivity extends ContentActivity {
    /**
     * Shared source buffer for every test file. Longer files are produced by writing it again and
     * again in chunks rather than allocating a buffer of the full length.
     */
    private static final byte[] FILL_BYTES;
    private LogView logView;

    static {
        // Repeating 'A'..'Z' pattern.
        FILL_BYTES = new byte[26000];
        // The pattern restarts every 26 bytes: index 27 gives 27 % 26 = 1, so byte 66, the same as
        // index 1. Because 26000 is a whole multiple of 26, each chunk ends on a complete cycle
        // and the next chunk continues the sequence seamlessly.
        for (int i = 0; i < FILL_BYTES.length; i++) {
            FILL_BYTES[i] = (byte) ((i % 26) + 65);
        }
    }

    /**
     * Guards showLogView so the log view is created and shown at most once after each buildUi.
     * buildUi resets it to false.
     */
    private boolean logViewShown = false;
    /**
     * Target container for everything the task creates. onCreate finishes the activity before
     * buildUi when it is null, so the other methods can dereference it.
     */
    private ContainerNode node;
    private Resources resources;

    /**
     * Writes eight files named from the prefix, with lengths 0, 1, 2, 5, 100, 10000, 262144 and
     * 1000000 bytes. An exception from any write propagates at once, so the files after it are not
     * written.
     */
    private void createTestFiles(ContainerNode node, String prefix) throws ArchiveException, CancelException {
        writeTestFile(node, "DCT_" + prefix + "_empty", FILL_BYTES, 0);
        writeTestFile(node, "DCT_" + prefix + "_a10k_1", FILL_BYTES, 1);
        writeTestFile(node, "DCT_" + prefix + "_a10k_2", FILL_BYTES, 2);
        writeTestFile(node, "DCT_" + prefix + "_a10k_5", FILL_BYTES, 5);
        writeTestFile(node, "DCT_" + prefix + "_a10k_100", FILL_BYTES, 100);
        writeTestFile(node, "DCT_" + prefix + "_a10k_10000", FILL_BYTES, 10000);
        writeTestFile(node, "DCT_" + prefix + "_a10k_262144", FILL_BYTES, 262144);
        writeTestFile(node, "DCT_" + prefix + "_a10k_1000000", FILL_BYTES, 1000000);
    }

    /**
     * The requested length is passed to openOutputStream up front. An exception from opening
     * propagates before the try block, so there is no stream to close in that case.
     */
    private void writeTestFile(ContainerNode parent, String name, byte[] buffer, int length) throws ArchiveException, CancelException {
        OutputStream out = parent.getFile(this, name).openOutputStream(this, length);
        int written = 0;
        try {
            while (written < length) {
                // Each pass writes the smaller of the buffer size and the bytes still owed. For
                // length 262144: ten passes of 26000 reach 260000, then a final pass writes 2144.
                // For length 0 the loop never runs and an empty file is closed.
                int n = Math.min(buffer.length, length - written);
                out.write(buffer, 0, n);
                written += n;
            }
        } catch (IOException ioe) {
            // The IOException is wrapped as an ArchiveException naming the file, so the task's
            // single catch handles it alongside cancellation.
            throw ArchiveException.writeError(ioe, name);
        } finally {
            try {
                // A failure to close is only logged, so it cannot replace a write error already
                // being thrown.
                out.close();
            } catch (IOException e) {
                logError(e);
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private void buildUi() {
        // Resetting the flag lets a later showLogView replace this freshly built content again.
        logViewShown = false;
        Section section = new Section();
        section.addItem(new BasicItem(null, ActionIcons.getIconAlt(resources, "action_arrow_left", lifecycle.actionBarLight), new ClickableItem.ClickListener() {
            @Override
            public void onClick(ClickableItem item) {
                finish();
            }
        }));
        section.addItem(new TitleItem(resources.getString(Strings.catalog_test_title)));
        mainView.setModel(section);

        ScrollView contentScrollView = new ScrollView(this);
        contentScrollView.setClipToPadding(false);
        setInsetView(contentScrollView);
        LinearLayout optionLayout = new LinearLayout(this);
        optionLayout.setOrientation(LinearLayout.VERTICAL);
        optionLayout.setPadding(lifecycle.baseSize, lifecycle.baseSize, lifecycle.baseSize, lifecycle.baseSize);
        contentScrollView.addView(optionLayout);

        optionLayout.addView(lifecycle.createDefaultTextView(ThemeBuilder.TextStyle.WINDOW_TEXT, "Target: " + node.getPath().getLabel(this)));

        Button tb1 = lifecycle.createRaisedButton(ThemeBuilder.Surface.ACTIVITY);
        tb1.setText("Create File Structure 1");
        tb1.setLayoutParams(ViewUtil.linearLayoutParamsTopMargin(true, lifecycle.baseSize));
        tb1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createFileStructure();
            }
        });
        optionLayout.addView(tb1);

        showView(contentScrollView);
    }

    private void showLogView() {
        if (logViewShown) {
            return;
        }
        logViewShown = true;
        logView = new LogView("Log");
        logView.setClipToPadding(false);
        setInsetView(logView);
        showView(logView);
    }

    /**
     * The file work runs on a TaskThread so it stays off the UI thread. Each click starts a new
     * thread with a fresh prefix, an integer from 0 to 16777214 printed in decimal, so repeated
     * runs usually produce distinct names.
     */
    private void createFileStructure() {
        Thread t = new TaskThread(CatalogTestActivity.class, resources.getString(Strings.catalog_test_task), new Runnable() {
            @Override
            public void run() {
                String prefix = Integer.toString((int) (Math.random() * 16777215));

                try {
                    // Builds the tree in parent-first order: a, b and c under the target; d, e and
                    // f under a; g, h, i and j under e. The returned handles for a, e and g are
                    // kept for writing files.
                    ContainerNode dirA = node.getContainer(CatalogTestActivity.this, "DCT_" + prefix + "_a", false);
                    node.getContainer(CatalogTestActivity.this, "DCT_" + prefix + "_b", false);
                    node.getContainer(CatalogTestActivity.this, "DCT_" + prefix + "_c", false);
                    dirA.getContainer(CatalogTestActivity.this, "DCT_" + prefix + "_d", false);
                    ContainerNode dirE = dirA.getContainer(CatalogTestActivity.this, "DCT_" + prefix + "_e", false);
                    dirA.getContainer(CatalogTestActivity.this, "DCT_" + prefix + "_f", false);
                    ContainerNode dirG = dirE.getContainer(CatalogTestActivity.this, "DCT_" + prefix + "_g", false);
                    dirE.getContainer(CatalogTestActivity.this, "DCT_" + prefix + "_h", false);
                    dirE.getContainer(CatalogTestActivity.this, "DCT_" + prefix + "_i", false);
                    dirE.getContainer(CatalogTestActivity.this, "DCT_" + prefix + "_j", false);

                    // Reached only after all ten directories are created. The status text itself
                    // is not displayed.
                    logStatus("Created directories");

                    // Files go into the target, a, e and g in that order. A failure stops the
                    // rest, but directories and files already created stay in place.
                    createTestFiles(node, prefix);
                    createTestFiles(dirA, prefix);
                    createTestFiles(dirE, prefix);
                    createTestFiles(dirG, prefix);

                } catch (CancelException | ArchiveException e) {
                    logError(e);
                }
            }
        });
        t.start();
    }

    /**
     * Called both from the worker thread and from writeTestFile's finally block. Logging is posted
     * to the handler, and the exception is captured as final for the Runnable.
     */
    private void logError(final Exception e) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Log.d("nextapp.fx", "Fail", e);
            }
        });
    }

    /**
     * Posts showLogView to the handler because it replaces views, and the caller runs on the
     * worker thread.
     */
    private void logStatus(String status) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                showLogView();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resources = getResources();
        // Without a target node there is nothing to build under, so the activity shows a toast and
        // closes before buildUi.
        node = getIntent().getParcelableExtra("nextapp.fx.intent.extra.NODE");
        if (node == null) {
            ToastUtil.showToast(this, "No target node specified.");
            finish();
            return;
        }
        buildUi();
    }


    /**
     * Full-size frame holding a single scrollable TextView styled with the lifecycle's light
     * editor colors. The title parameters are accepted but not shown.
     */
    private class LogView extends FrameLayout {
        private final TextView textView;

        private LogView(String title) {
            this(title, true);
        }

        private LogView(String title, boolean handleTranslucentNavigation) {
            super(CatalogTestActivity.this);

            // Colors are read from this map by the keys "background" and "foregroundText".
            CountMap colors = lifecycle.resolveLightEditorColors();

            textView = new TextView(CatalogTestActivity.this);
            // ScrollingMovementMethod together with setHorizontallyScrolling lets long lines
            // scroll in both directions inside the TextView instead of wrapping.
            textView.setMovementMethod(new ScrollingMovementMethod());
            textView.setBackgroundColor(colors.getCount("background"));
            textView.setTextColor(colors.getCount("foregroundText"));
            // Uses half the spacing at the sides and a fifth at top and bottom; for example,
            // spacing 20 gives 10 and 4 pixels.
            textView.setPadding(
                    lifecycle.spacing / 2,
                    lifecycle.spacing / 5,
                    lifecycle.spacing / 2,
                    lifecycle.spacing / 5
            );
            textView.setHorizontallyScrolling(true);
            addView(textView);
        }
    }
}
