/*
 * Drives a copy whose source is a named pipe, so the copy keeps running until the test writes its
 * last bytes and closes the pipe. While it runs, the test checks the ongoing notification, closes
 * the progress dialog and finds the copy in the drawer's running list. After 1000 plus 500 bytes
 * and the close, it checks the full length, that the service stopped itself, and that the drawer's
 * completed list holds the copy with its description.
 */
package nextapp.fx.ui.dircontent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Dialog;
import android.content.Context;
import android.widget.ImageView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.ui.operation.OperationProgressDialog;

import nextapp.fx.Screens;
import nextapp.fx.operation.OperationService;
import nextapp.xf.operation.OperationManager;

/**
 * A copy that runs until the test lets it end: it shows in the ongoing notification, the progress
 * dialog and the drawer, and moves to the drawer's completed list when it ends.
 */
@RunWith(RobolectricTestRunner.class)
public class OperationProgressTest {

    @Test
    public void runningCopyShowsItsProgressThenMovesToTheCompletedList() throws Exception {
        Browser b = new Browser();
        Ops.Feed feed = Ops.feed(new File(b.root, "stream.bin"));
        new File(b.root, "Target").mkdirs();
        b.start();
        OperationService service = Ops.copyIntoTarget(b, "stream.bin");
        File copy = new File(b.root, "Target/stream.bin");
        feed.write(1000);
        // The copy has read the first 1000 bytes once the target reaches that length; the pipe is
        // still open, so the operation keeps running.
        b.waitFor("the first bytes", () -> copy.length() == 1000);

        NotificationManager notifications = (NotificationManager) b.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Index 0 takes the first notification posted, which the test expects to be the
        // operation's ongoing one.
        Notification ongoing = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("nextapp.fx.Operations", ongoing.getChannelId());
        assertEquals("Copy title", ongoing.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        b.waitFor("the progress dialog", () -> b.find("Copy title") != null && b.find("CLOSE") != null);
        // Its X closes the dialog and leaves the copy running.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof OperationProgressDialog);
        // The first ImageView in the dialog's decor view is taken to be its close X.
        Screens.findAll(progress.getWindow().getDecorView(), ImageView.class).get(0).performClick();
        b.idle();
        assertTrue(!progress.isShowing() && OperationManager.hasRunningOperations());
        Screens.openDrawer(b.activity);
        // With the dialog closed, the title shows in the drawer's running list.
        b.waitFor("the running operation in the drawer", () -> b.find("Copy title") != null);

        feed.write(500);
        feed.close();
        b.waitFor("the end of the copy", () -> !OperationManager.hasRunningOperations());
        // The 1000 and 500 bytes written before the close add up to 1500.
        assertEquals(1500, copy.length());
        b.idle();
        assertTrue(shadowOf(service).isStoppedBySelf());

        Screens.openDrawer(b.activity);
        b.click("Completed count 1");
        assertNotNull(b.find("Copy title"));
        // The copied item, the folder it came from and the target.
        assertNotNull(b.find("Copy description single stream.bin " + b.root.getName() + " Target"));
    }
}
