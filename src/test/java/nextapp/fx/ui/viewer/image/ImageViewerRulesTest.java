/*
 * Robolectric tests, run with native graphics on a 360x640dp xhdpi screen, for the viewer's edge
 * rules: VIEW intents with a file or a content URI, GIFs, cached thumbnails and files that will
 * not decode. Each test starts the app, writes images into pictures() through ImageScreen helpers,
 * and opens the viewer from an intent or through open(explorer, file). Results come from the shown
 * ImageDisplay's size, menu states, the latest toast, thumbnail files on disk and on-screen texts.
 */
package nextapp.fx.ui.viewer.image;

import static nextapp.fx.ui.viewer.image.ImageScreen.menuItem;
import static nextapp.fx.ui.viewer.image.ImageScreen.open;
import static nextapp.fx.ui.viewer.image.ImageScreen.pictures;
import static nextapp.fx.ui.viewer.image.ImageScreen.png;
import static nextapp.fx.ui.viewer.image.ImageScreen.shown;
import static nextapp.fx.ui.viewer.image.ImageScreen.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import app.core.ThumbnailCache;
import app.core3.IntPair;
import app.res.Strings;
import nextapp.fx.fileprovider.FileProvider;
import nextapp.fx.ui.ExplorerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * What the image viewer's jobs rest on: VIEW intents for a file and a content URI, animated GIFs, cached
 * thumbnails, and images that cannot be read.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ImageViewerRulesTest {

    @Test
    public void viewIntentForAFileOpensItAsAFolderItem() throws Exception {
        ExplorerActivity explorer = startApp();
        // A 60x30 JPEG tagged ROTATE_270 is a quarter turn, so the viewer must show it as 30 wide
        // and 60 tall.
        File photo = ImageScreen.jpeg(new File(pictures(), "photo.jpg"), 60, 30, ExifInterface.ORIENTATION_ROTATE_270);
        png(new File(pictures(), "other.png"), 10, 10);
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(photo), "image/jpeg");
        // The manifest must route this VIEW intent to the viewer, so launching the viewer directly
        // below matches what the system would pick.
        assertEquals(ImageViewerActivity.class.getName(),
                explorer.getPackageManager().resolveActivity(view, 0).activityInfo.name);

        // setup() drives the activity through create, start and resume; the test then waits for
        // the image before reading its size.
        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, view).setup().get();
        ImageScreen.waitForImage(viewer);
        assertEquals(new IntPair(30, 60), shown(viewer).getSize());
        // The file became a folder item: its folder's other image is next.
        ImageScreen.swipe(viewer, true);
        // other.png is the folder's only other image, and its 10x10 size tells it apart from the
        // turned photo.
        assertEquals(new IntPair(10, 10), shown(viewer).getSize());
    }

    @Test
    public void contentUriShowsTheImageButHasNoFileToCopy() throws Exception {
        ExplorerActivity explorer = startApp();
        File image = png(new File(pictures(), "shared.png"), 30, 20);
        // CONTENT_REQUIRED gives a content URI rather than a file URI, so the viewer gets no file
        // path to work with.
        Uri uri = FileProvider.buildUriFor(explorer, image, FileProvider.UriMode.CONTENT_REQUIRED);
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "image/png");

        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, view).setup().get();
        ImageScreen.waitForImage(viewer);
        assertEquals(new IntPair(30, 20), shown(viewer).getSize());
        // The copy action falls back to a toast here instead of filling the clipboard.
        ImageScreen.press(viewer, Strings.ACTION_COPY);
        assertEquals(viewer.getString(Strings.MESSAGE_NOTHING_TO_COPY), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void animatedGifTurnsRotationOff() throws Exception {
        ExplorerActivity explorer = startApp();
        ImageViewerActivity viewer = open(explorer, ImageScreen.gif(new File(pictures(), "anim.gif"), 8, 6));

        // Rotation items are read from the opened overflow; zoom fill stays enabled, so only
        // rotation is turned off, not the whole menu.
        ImageScreen.openOverflow();
        assertFalse(menuItem(viewer, Strings.ACTION_ROTATE_LEFT).isEnabled());
        assertFalse(menuItem(viewer, Strings.ACTION_ROTATE_RIGHT).isEnabled());
        assertTrue(menuItem(viewer, Strings.ACTION_ZOOM_FILL).isEnabled());
    }

    @Test
    public void largeImageGetsACachedThumbnailTurnedAsItsExifSays() throws Exception {
        ExplorerActivity explorer = startApp();
        File photo = ImageScreen.jpeg(new File(pictures(), "big.jpg"), 1200, 800, ExifInterface.ORIENTATION_ROTATE_90);
        ImageViewerActivity viewer = open(explorer, photo);
        // 1200x800 tagged ROTATE_90 is shown swapped, as 800x1200.
        assertEquals(new IntPair(800, 1200), shown(viewer).getSize());

        File[] thumbnails = ThumbnailCache.getCategoryDir(viewer, "Image", false).listFiles();
        // The Image category dir holds exactly one file, the thumbnail of this one photo.
        assertEquals(1, thumbnails.length);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // With inJustDecodeBounds only the header is read: no bitmap is returned, but outWidth and
        // outHeight are filled.
        bounds.inJustDecodeBounds = true;
        try (FileInputStream in = new FileInputStream(thumbnails[0])) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        // The thumbnail is stored already turned, at half the shown size: 800/2 = 400 wide, 1200/2
        // = 600 tall.
        assertEquals(400, bounds.outWidth);
        assertEquals(600, bounds.outHeight);
    }

    @Test
    public void unreadableImageShowsALoadError() throws Exception {
        ExplorerActivity explorer = startApp();
        File broken = new File(pictures(), "broken.png");
        try (FileOutputStream out = new FileOutputStream(broken)) {
            // ASCII text under a .png name, so the extension says image but the bytes cannot be
            // decoded.
            out.write("not an image".getBytes("US-ASCII"));
        }
        ImageViewerActivity viewer = ImageScreen.start(explorer, broken);

        String error = viewer.getString(Strings.ERROR_IMAGE_LOAD);
        // Passes once any visible text matches the load error string, with case ignored.
        ImageScreen.waitFor(() -> ImageScreen.texts().stream().anyMatch(error::equalsIgnoreCase));
    }
}
