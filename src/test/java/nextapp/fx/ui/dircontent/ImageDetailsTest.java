/*
 * Writes a 40 by 30 pixel JPEG with ImageIO, sets its EXIF orientation to rotate 90 through
 * ExifInterface, then selects the file in the folder view and opens its details. The image tab
 * must show the stored width and height and the orientation's label.
 */
package nextapp.fx.ui.dircontent;

import static org.junit.Assert.assertEquals;

import androidx.exifinterface.media.ExifInterface;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import nextapp.fx.Screens;
import nextapp.fx.ui.details.DetailsActivity;
import nextapp.fx.ui.details.DetailsScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Details of a JPEG from the folder view's selection: the image tab shows its size and its EXIF orientation. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w700dp-h1600dp") // wide enough for the selection header's details action
public class ImageDetailsTest {

    @Test
    public void aJpegShowsItsDimensionsAndOrientation() throws Exception {
        Browser b = new Browser();
        File photo = new File(b.root, "photo.jpg");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(ExifInterface.ORIENTATION_ROTATE_90));
        // saveAttributes rewrites the file in place, so the tag is on disk before the Browser
        // starts and lists the file.
        exif.saveAttributes();
        b.start();
        b.expect("photo.jpg");

        b.cell("photo.jpg").performLongClick();
        b.idle();
        DetailsScreen.pressSelectionDetails(b.activity);
        DetailsActivity details = DetailsScreen.startFrom(b.activity);
        Screens.click("TITLE"); // the image tab
        // Width stays 40 and height stays 30, because the values are the pixel size as stored, not
        // turned by the rotate tag.
        assertEquals("40px", DetailsScreen.value(details, "IMAGE WIDTH"));
        assertEquals("30px", DetailsScreen.value(details, "IMAGE HEIGHT"));
        assertEquals("Orientation rotate 90", DetailsScreen.value(details, "ORIENTATION"));
    }
}
