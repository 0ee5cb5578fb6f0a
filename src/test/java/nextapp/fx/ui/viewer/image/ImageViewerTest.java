/*
 * Robolectric tests of the viewer's everyday jobs, run with native graphics on a 360x640dp xhdpi
 * screen. Each test writes small PNG or JPEG files of distinct sizes into pictures(), so the shown
 * ImageDisplay's size tells which file is on screen. It then opens the viewer through
 * ImageScreen.open and drives it with press, swipe and view clicks. Drawn output is checked by
 * rendering the display to a bitmap and sampling pixels inside drawnBounds, which dominant reduces
 * to pure red, green or blue. Actions that leave the viewer are followed into the started
 * DetailsActivity, the share target's intent, the explorer's delete confirmation with
 * OperationService, and the explorer's clipboard.
 */
package nextapp.fx.ui.viewer.image;

import static nextapp.fx.ui.viewer.image.ImageScreen.drawnBounds;
import static nextapp.fx.ui.viewer.image.ImageScreen.open;
import static nextapp.fx.ui.viewer.image.ImageScreen.pictures;
import static nextapp.fx.ui.viewer.image.ImageScreen.png;
import static nextapp.fx.ui.viewer.image.ImageScreen.press;
import static nextapp.fx.ui.viewer.image.ImageScreen.render;
import static nextapp.fx.ui.viewer.image.ImageScreen.shown;
import static nextapp.fx.ui.viewer.image.ImageScreen.startApp;
import static nextapp.fx.ui.viewer.image.ImageScreen.swipe;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import app.clipboard.Clipboard;
import app.core3.IntPair;
import app.res.Strings;
import node.NamedFile;
import nextapp.fx.operation.OperationService;
import nextapp.fx.ui.ExplorerActivity;
import nextapp.fx.ui.details.DetailsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The image viewer's jobs, on images the tests write, opened from the app as the folder view opens them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ImageViewerTest {

    @Test
    public void opensAnImageRotatedAsItsExifSays() throws Exception {
        ExplorerActivity explorer = startApp();
        File photo = ImageScreen.jpeg(new File(pictures(), "photo.jpg"), 60, 30, ExifInterface.ORIENTATION_ROTATE_90);
        ImageViewerActivity viewer = open(explorer, photo);

        ImageDisplay display = shown(viewer);
        // 60x30 tagged ROTATE_90 swaps to 30 wide, 60 tall.
        assertEquals(new IntPair(30, 60), display.getSize());
        // Turned a quarter clockwise: the red top is now on the right, the blue bottom on the left.
        Bitmap drawn = render(display);
        // Samples sit 10 px inside the left and right edges of the drawn image at its vertical
        // centre, away from edge blending; dominant absorbs JPEG colour noise.
        Rect image = drawnBounds(display);
        assertEquals(Color.BLUE, dominant(drawn.getPixel(image.left + 10, image.centerY())));
        assertEquals(Color.RED, dominant(drawn.getPixel(image.right - 10, image.centerY())));
    }

    @Test
    public void nextAndPreviousFollowTheFolderSortOrder() throws Exception {
        ExplorerActivity explorer = startApp();
        File folder = pictures();
        long now = System.currentTimeMillis();
        // Ages give the date order y (1,000,000 ms old), x (2,000,000), z (3,000,000), newest
        // first; each width differs so the shown size names the file.
        png(new File(folder, "x.png"), 30, 10).setLastModified(now - 2000000);
        png(new File(folder, "y.png"), 20, 10).setLastModified(now - 1000000);
        png(new File(folder, "z.png"), 10, 10).setLastModified(now - 3000000);
        new File(folder, "notes.txt").createNewFile();
        ImageScreen.browsePictures(explorer);
        press(explorer, Strings.SORT_DATE);
        // The list shows notes.txt first, then the images newest first; the text file is never
        // shown by the viewer, as the sizes below prove.
        ImageScreen.waitFor(() -> ImageScreen.cells().equals(Arrays.asList("notes.txt", "y.png", "x.png", "z.png")));
        ImageViewerActivity viewer = open(explorer, new File(folder, "x.png"));
        // From x (30x10), forward reaches z (10x10); back returns to x, then to y (20x10).
        swipe(viewer, true);
        assertEquals(new IntPair(10, 10), shown(viewer).getSize());
        swipe(viewer, false);
        assertEquals(new IntPair(30, 10), shown(viewer).getSize());
        swipe(viewer, false);
        assertEquals(new IntPair(20, 10), shown(viewer).getSize());
        // Before the first comes the last.
        swipe(viewer, false);
        assertEquals(new IntPair(10, 10), shown(viewer).getSize());
    }

    @Test
    public void zoomsToFitFillAndActualSizeAndRotates() throws Exception {
        ImageViewerActivity viewer = open(startApp(), png(new File(pictures(), "tall.png"), 200, 300));
        ImageDisplay display = shown(viewer);
        // The view's own size, not the screen's, since the expected rects are all measured against
        // it.
        int w = display.getWidth(), h = display.getHeight();

        Rect fit = drawnBounds(display);
        assertEquals(w, fit.width());
        // Fit is limited by width: 200x300 scaled to width w is w*3/2 tall, e.g. 1080 when w is
        // 720, with 1 px allowed for rounding.
        assertEquals(w * 3 / 2, fit.height(), 1);

        press(viewer, Strings.ACTION_ZOOM_FILL);
        // Fill makes the drawn bounds equal the whole view exactly.
        assertEquals(new Rect(0, 0, w, h), drawnBounds(display));

        press(viewer, Strings.ACTION_ZOOM_ACTUAL);
        // Actual size centres the 200x300 image: with w 720 and h 1000 this is (260, 350, 460,
        // 650).
        assertEquals(new Rect(w / 2 - 100, h / 2 - 150, w / 2 + 100, h / 2 + 150), drawnBounds(display));

        press(viewer, Strings.ACTION_ZOOM_FIT);
        // Returning to fit gives back exactly the first rect, so zoom changes leave no drift.
        assertEquals(fit, drawnBounds(display));

        press(viewer, Strings.ACTION_ROTATE_RIGHT);
        Rect turned = drawnBounds(display);
        assertEquals(w, turned.width());
        // After a clockwise turn the image is 300x200, so fit gives width w and height w*2/3; its
        // red side lands on the right, as in the EXIF test.
        assertEquals(w * 2 / 3, turned.height(), 1);
        assertEquals(Color.RED, dominant(render(display).getPixel(turned.right - 10, turned.centerY())));
    }

    @Test
    public void navigationPadZoomsOutNoFurtherThanActualSize() throws Exception {
        // commit() writes synchronously, so the preference is stored before the app starts and
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("targetEnabled", true).commit();
        ImageViewerActivity viewer = open(startApp(), png(new File(pictures(), "tall.png"), 200, 300));
        ImageDisplay display = shown(viewer);
        int w = display.getWidth(), h = display.getHeight();

        // The image fits the view at more than its actual size; zooming out stops at actual size.
        press(viewer, Strings.ACTION_TARGET);
        // The zoom-out control is found by its NavAction tag; == is enough since enum constants
        // are unique.
        View zoomOut = ImageScreen.find(v -> v.getTag() == ImageNavigationPad.NavAction.ZOOM_OUT);
        // Far more clicks than could be needed, so the check is that zooming out is clamped, not
        // how large each step is.
        for (int i = 0; i < 50; i++) {
            zoomOut.performClick();
        }
        ImageScreen.idle();
        // The same centred rect as actual size in the zoom test: 200x300 around the view's centre.
        assertEquals(new Rect(w / 2 - 100, h / 2 - 150, w / 2 + 100, h / 2 + 150), drawnBounds(display));
    }

    @Test
    public void detailsOpensTheDetailsScreenOfTheImage() throws Exception {
        ExplorerActivity explorer = startApp();
        File image = png(new File(pictures(), "a.png"), 40, 20);
        ImageViewerActivity viewer = open(explorer, image);

        press(viewer, Strings.ACTION_DETAILS);
        // The intent is only recorded by Robolectric, so the details screen is built from it by
        // hand below.
        Intent intent = shadowOf(viewer).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), intent.getComponent().getClassName());
        DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
        ImageScreen.waitFor(() -> ImageScreen.texts(details.getWindow().getDecorView()).contains(image.getAbsolutePath()));
    }

    @Test
    public void shareSendsTheImage() throws Exception {
        ComponentName target = new ComponentName("org.example.share", "org.example.share.Send");
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).addActivityIfNotPresent(target);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        shadowOf(pm).addIntentFilterForActivity(target, filter);
        ImageViewerActivity viewer = open(startApp(), png(new File(pictures(), "a.png"), 40, 20));

        press(viewer, Strings.ACTION_SHARE);
        // The target is picked as the clickable view whose texts include its class name.
        ImageScreen.find(v -> v.hasOnClickListeners() && ImageScreen.texts(v).contains(target.getClassName())).performClick();
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(target, sent.getComponent());
        assertEquals("image/png", sent.getType());
        Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        try (InputStream in = viewer.getContentResolver().openInputStream(stream)) {
            // The stream URI must read back byte for byte the file written above.
            assertArrayEquals(Files.readAllBytes(new File(pictures(), "a.png").toPath()), in.readAllBytes());
        }
    }

    @Test
    public void deleteAsksThenRemovesTheImage() throws Exception {
        ExplorerActivity explorer = startApp();
        File image = png(new File(pictures(), "a.png"), 40, 20);
        ImageViewerActivity viewer = open(explorer, image);

        press(viewer, Strings.ACTION_DELETE);
        assertTrue(viewer.isFinishing());
        // Delete closes the viewer at once and leaves the file; the explorer then asks for
        // confirmation.
        assertTrue(image.exists());
        // The folder view asks: the warning is ticked, then the deletion confirmed.
        ImageScreen.find(v -> v instanceof CheckBox).performClick();
        press(explorer, Strings.actionConfirm);
        // Robolectric does not run started services by itself, so the operation service started by
        // the confirmation is run here.
        ImageScreen.runStartedService(OperationService.class);
        ImageScreen.waitFor(() -> !image.exists());
    }

    @Test
    public void copyPutsTheShownImageOnTheClipboard() throws Exception {
        ExplorerActivity explorer = startApp();
        png(new File(pictures(), "a.png"), 40, 20);
        File next = png(new File(pictures(), "b.png"), 20, 40);
        ImageViewerActivity viewer = open(explorer, new File(pictures(), "a.png"));
        // b.png comes after a.png in the folder, so the swipe makes b the shown image.
        swipe(viewer, true);

        press(viewer, Strings.ACTION_COPY);
        Clipboard<?> clipboard = explorer.getClipboardManager().get();
        assertTrue(clipboard.copy);
        // The clipboard's copy flag is set and its first item is the shown image b, not the one
        // first opened.
        assertEquals(next.getAbsolutePath(), ((NamedFile) clipboard.items.iterator().next()).getTitle());
        // The folder view's window shows it on its clipboard, from where it is pasted.
        assertTrue(ImageScreen.texts(explorer.getWindow().getDecorView()).contains(explorer.getString(Strings.clipboardItemSingular)));
    }

    /** Red, green or blue: the strongest channel of a pixel. */
    private static int dominant(int pixel) {
        int r = Color.red(pixel), g = Color.green(pixel), b = Color.blue(pixel);
        // Ties fall through: equal channels give BLUE, and r equal to g above b gives GREEN; (200,
        // 40, 30) gives RED.
        return r > g && r > b ? Color.RED : g > b ? Color.GREEN : Color.BLUE;
    }
}
