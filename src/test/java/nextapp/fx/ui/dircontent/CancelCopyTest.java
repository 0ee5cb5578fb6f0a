/*
 * Copies a file that is still being written into the Target folder and presses Close on the
 * progress dialog after the first 1000 bytes. By default no partial copy and no completed
 * operation remain; with the fileTransferErrorRetainPartial setting on, a partial copy of exactly
 * the 1000 bytes copied before Close is kept.
 */
package nextapp.fx.ui.dircontent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.preference.PreferenceManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.task.TaskThread;
import app.transfer.TransferTask;
import nextapp.xf.operation.OperationManager;

/**
 * The progress dialog's Close cancels the copy: it stops, and its partial file is removed unless
 * the setting keeps partial files.
 */
@RunWith(RobolectricTestRunner.class)
public class CancelCopyTest {

    private static File cancelHalfway(Browser b) throws Exception {
        Ops.Feed feed = Ops.feed(new File(b.root, "stream.bin"));
        Ops.copyIntoTarget(b, "stream.bin");
        File copy = new File(b.root, "Target/stream.bin");
        feed.write(1000);
        // Waits for the copy to reach 1000 bytes, so the cancel lands mid-copy.
        b.waitFor("the first bytes", () -> copy.length() == 1000);
        b.waitFor("the progress dialog", () -> b.find("CLOSE") != null);
        b.click("CLOSE");
        // The source only gets more bytes and its end after Close was pressed.
        feed.write(1000);
        feed.close();
        // The copy has stopped once no operation is running and no live task thread is owned by
        // TransferTask.
        b.waitFor("the copy to stop", () -> !OperationManager.hasRunningOperations() && Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t instanceof TaskThread && ((TaskThread) t).ownerClass == TransferTask.class));
        b.idle();
        return copy;
    }

    @Test
    public void cancelStopsTheCopyAndRemovesThePartialFileUnlessKept() throws Exception {
        Browser b = new Browser();
        new File(b.root, "Target").mkdirs();
        b.start();

        File copy = cancelHalfway(b);
        assertFalse(copy.exists());
        assertEquals(0, OperationManager.getCompletedCount());

        PreferenceManager.getDefaultSharedPreferences(b.activity).edit().putBoolean("fileTransferErrorRetainPartial", true).commit();
        // The first round's source is removed before the second round feeds a new one.
        new File(b.root, "stream.bin").delete();
        b.back();
        copy = cancelHalfway(b);
        assertEquals(1000, copy.length());
    }
}
