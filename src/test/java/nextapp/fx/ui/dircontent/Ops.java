package nextapp.fx.ui.dircontent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import drawer.InsetDrawerLayout;
import nextapp.fx.operation.OperationService;
import nextapp.fx.ui.content.ClipboardItemView;
import nextapp.xf.operation.OperationManager;

/**
 * File operations through the folder view: selection, its actions, the clipboard panel's paste,
 * and the operation service that runs what they start.
 */
final class Ops {

    private Ops() {
    }

    static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    /** Long-presses the first item and taps the others (a tap toggles an item during selection). */
    static void select(Browser b, String... names) {
        b.cell(names[0]).performLongClick();
        b.idle();
        for (int i = 1; i < names.length; i++) {
            b.cell(names[i]).performClick();
            b.idle();
        }
    }

    /** Presses a selection action of the action bar (action_cut, action_copy, action_delete). */
    static void action(Browser b, String iconName) {
        b.button(iconName).performClick();
        b.idle();
    }

    /** Opens the window's clipboard panel and presses its paste button. */
    static void paste(Browser b) {
        b.all(ClipboardItemView.class).get(0).performClick();
        settleDrawers(b);
        b.click("Clipboard paste");
        settleDrawers(b);
    }

    /**
     * Ends the slide of a drawer that was opened or closed: a device moves it on each drawn frame,
     * which Robolectric does not draw.
     */
    static void settleDrawers(Browser b) {
        for (int i = 0; i < 10; i++) {
            b.idle();
            for (InsetDrawerLayout drawer : b.all(InsetDrawerLayout.class)) {
                drawer.computeScroll();
            }
        }
    }

    /** Starts the operation service for the operation the app asked it to run. */
    static OperationService startService(Browser b) {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(OperationService.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(OperationService.class, started).create().startCommand(0, 1).get();
    }

    /** Runs the operation the app started and waits for it to end. */
    static void run(Browser b) {
        b.waitFor("the operation to start", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        startService(b);
        b.waitFor("the operation to end", () -> !OperationManager.hasRunningOperations());
        b.idle();
    }

    /**
     * A named pipe as the source of a copy: the copy reads what the test writes, and its input
     * ends when the test closes the pipe.
     */
    static final class Feed {
        private final Thread opener;
        private OutputStream out;

        private Feed(File fifo) {
            opener = new Thread(() -> {
                try {
                    out = new FileOutputStream(fifo);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            });
            opener.start();
        }

        void write(int count) throws Exception {
            opener.join();
            out.write(new byte[count]);
            out.flush();
        }

        void close() throws Exception {
            opener.join();
            out.close();
        }
    }

    static Feed feed(File fifo) throws Exception {
        assertEquals(0, new ProcessBuilder("mkfifo", fifo.getAbsolutePath()).start().waitFor());
        return new Feed(fifo);
    }

    /** Copies the item into the folder Target (empty) and starts the operation service for it. */
    static OperationService copyIntoTarget(Browser b, String name) {
        b.waitFor("the item", () -> b.names().contains(name));
        select(b, name);
        action(b, "action_copy");
        b.cell("Target").performClick();
        b.waitFor("the empty folder", () -> b.find("Folder message empty") != null);
        paste(b);
        b.waitFor("the operation to start", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        return startService(b);
    }

    static void assertGone(File... files) {
        for (File file : files) {
            assertTrue(file + " is still there", !file.exists());
        }
    }
}
