/*
 * Builds image files for the image viewer tests and drives the app through them. startApp empties
 * Pictures and starts ExplorerActivity. browsePictures and start click through the folder view and
 * build the viewer from the intent it starts, while the wait, swipe and render helpers read what
 * the viewer shows. Every wait runs the paused main looper in steps: settle sleeps briefly for
 * background threads, then advances looper time by 20 ms. This class's find walks each view's
 * children from last to first, unlike ViewerScreen's, which sets the order of cells and texts.
 */
package nextapp.fx.ui.viewer.image;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import app.core2.Preferences;
import app.res.Strings;
import items.ItemGroup;
import items.TitledItem;
import nextapp.fx.TestDevice;
import nextapp.fx.ui.ExplorerActivity;
import nextapp.maui.ui.dataview.CellView;
import node.BaseNode;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Writes the images the image viewer tests show, opens them from the folder view, presses
 * menu items and reads what the viewer shows.
 */
final class ImageScreen {

    private ImageScreen() {
    }

    /** A PNG whose top half is red and bottom half blue, so its turns show. */
    static File png(File file, int width, int height) throws IOException {
        return write(file, width, height, Bitmap.CompressFormat.PNG);
    }

    /** A JPEG like {@link #png} whose EXIF orientation tag is set (ExifInterface.ORIENTATION_*). */
    static File jpeg(File file, int width, int height, int orientation) throws IOException {
        // The JPEG is written first and the tag added afterwards; saveAttributes rewrites the file
        // with the tag in it.
        write(file, width, height, Bitmap.CompressFormat.JPEG);
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(orientation));
        exif.saveAttributes();
        return file;
    }

    /** An animated GIF (looping, two frames of 1/10 s) of a black and a white frame. */
    static File gif(File file, int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("GIF89a".getBytes("US-ASCII"));
        // short16 writes the width, then the height, as two bytes each, low byte first.
        short16(out, width);
        short16(out, height);
        out.write(new byte[] {(byte) 0x80, 0, 0, 0, 0, 0, (byte) 0xff, (byte) 0xff, (byte) 0xff});
        out.write(new byte[] {0x21, (byte) 0xff, 11});
        out.write("NETSCAPE2.0".getBytes("US-ASCII"));
        out.write(new byte[] {3, 1, 0, 0, 0});
        // One block per frame, and every pixel of a frame takes the frame number, 0 or 1, as its
        // value.
        for (int frame = 0; frame < 2; frame++) {
            out.write(new byte[] {0x21, (byte) 0xf9, 4, 0, 10, 0, 0, 0, 0x2c, 0, 0, 0, 0});
            short16(out, width);
            short16(out, height);
            out.write(new byte[] {0, 2});
            // LZW with 3-bit codes: each pixel a literal, a clear code before every second one so the
            // code width never grows.
            int clear = 4, end = 5, bits = 0, count = 0;
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            int pixels = width * height;
            // The loop runs one step past the last pixel to emit the end code, and every two
            // pixels cost three codes, nine bits; a 3 by 2 frame gives ten codes, 30 bits, which
            // pack into four bytes.
            for (int i = 0; i <= pixels; i++) {
                int[] codes = i == pixels ? new int[] {end} : i % 2 == 0 ? new int[] {clear, frame} : new int[] {frame};
                for (int code : codes) {
                    // Codes are packed least significant bit first. In frame 1 the first pixel
                    // gives 4 then 1, so bits is 4 | 1 << 3 = 12 with count 6; the next 1 adds 64,
                    // count reaches 9, and byte 76 goes out with one bit left.
                    bits |= code << count;
                    count += 3;
                    while (count >= 8) {
                        data.write(bits & 0xff);
                        bits >>= 8;
                        count -= 8;
                    }
                }
            }
            // Leftover bits are flushed in a final byte whose upper bits are zero.
            if (count > 0) {
                data.write(bits & 0xff);
            }
            byte[] bytes = data.toByteArray();
            // The data goes out in sub-blocks of at most 255 bytes, each preceded by its length; a
            // 600-byte stream becomes blocks of 255, 255 and 90.
            for (int i = 0; i < bytes.length; i += 255) {
                int n = Math.min(255, bytes.length - i);
                out.write(n);
                out.write(bytes, i, n);
            }
            // A zero-length block ends the frame's data.
            out.write(0);
        }
        out.write(0x3b);
        try (FileOutputStream f = new FileOutputStream(file)) {
            out.writeTo(f);
        }
        return file;
    }

    private static void short16(ByteArrayOutputStream out, int value) {
        out.write(value & 0xff);
        // Low byte first: 300 gives 0x2c, then 0x01.
        out.write(value >> 8);
    }

    private static File write(File file, int width, int height, Bitmap.CompressFormat format) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Blue fills the whole bitmap, then the clip limits the red fill to rows 0 up to height /
        // 2 - 1; an odd height such as 5 therefore gets two red rows and three blue.
        canvas.drawColor(Color.BLUE);
        canvas.clipRect(0, 0, width, height / 2);
        canvas.drawColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 100; the PNG format ignores the quality value.
            bitmap.compress(format, 100, out);
        }
        return file;
    }

    /** The folder the tests write their images to, on the device's storage. */
    static File pictures() {
        File folder = new File(TestDevice.storage(), "Pictures");
        folder.mkdirs();
        return folder;
    }

    /**
     * The app after its licence: ExplorerActivity, the host of the folder view, with an empty
     * Pictures folder (the storage outlives a test).
     */
    static ExplorerActivity startApp() {
        // Only the folder's direct entries are deleted.
        File[] left = pictures().listFiles();
        for (File file : left) {
            file.delete();
        }
        // The licence is marked accepted before the activity is built, so the activity is created
        // with it already set.
        Preferences.getInstance(RuntimeEnvironment.getApplication()).markLicenseAccepted();
        ExplorerActivity explorer = Robolectric.buildActivity(ExplorerActivity.class).setup().get();
        idle();
        return explorer;
    }

    /** Opens the phone storage from the home screen, then its Pictures folder. */
    static void browsePictures(ExplorerActivity explorer) throws InterruptedException {
        String phone = explorer.getString(Strings.LABEL_STORAGE_PHONE);
        // Waits until the phone storage label is visible in any window, matched ignoring case.
        waitFor(() -> find(v -> v instanceof TextView && phone.equalsIgnoreCase(((TextView) v).getText().toString())) != null);
        View item = find(v -> v instanceof TextView && phone.equalsIgnoreCase(((TextView) v).getText().toString()));
        // The label itself is not clickable, so the walk climbs to its first clickable ancestor.
        while (!item.isClickable()) {
            item = (View) item.getParent();
        }
        item.performClick();
        waitFor(() -> cell("Pictures") != null);
        cell("Pictures").performClick();
        // The Pictures cell disappearing shows that the folder opened; also requiring cells means
        // Pictures must hold at least one file, or waitFor throws.
        waitFor(() -> cell("Pictures") == null && !cells().isEmpty());
    }

    /** The folder view's cells, in their order on screen. */
    static List<String> cells() {
        List<String> names = new ArrayList<>();
        // The predicate never matches, so every window is walked; find goes from the last child to
        // the first, so inserting at the front restores screen order.
        find(v -> {
            if (v instanceof CellView && ((CellView<?>) v).getValue() instanceof BaseNode) {
                names.add(0, ((BaseNode) ((CellView<?>) v).getValue()).getName());
            }
            return false;
        });
        return names;
    }

    static View cell(String name) {
        // With two cells of the same name, the later child is found first.
        return find(v -> v instanceof CellView && ((CellView<?>) v).getValue() instanceof BaseNode
                && name.equals(((BaseNode) ((CellView<?>) v).getValue()).getName()));
    }

    /** Presses the file in the folder view (browsing to the Pictures folder first) and starts the viewer it asks for. */
    static ImageViewerActivity start(ExplorerActivity explorer, File file) throws Exception {
        // Browses only when the file's cell is not already visible, so a second file in the same
        // folder skips the trip.
        if (cell(file.getName()) == null) {
            browsePictures(explorer);
        }
        cell(file.getName()).performClick();
        idle();
        // The folder view only records the start request; the test builds the activity itself, of
        // whatever class the intent names.
        Intent intent = shadowOf(explorer).getNextStartedActivity();
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // The cast fails unless that class is an ImageViewerActivity.
        return (ImageViewerActivity) Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Opens the file as {@link #start} does and waits until it shows. */
    static ImageViewerActivity open(ExplorerActivity explorer, File file) throws Exception {
        ImageViewerActivity viewer = start(explorer, file);
        waitForImage(viewer);
        return viewer;
    }

    /** Waits until the viewer shows a fully loaded image. */
    static void waitForImage(ImageViewerActivity viewer) throws InterruptedException {
        // Alpha exactly 1 marks the display in front, and it must also report its bitmap as
        // loaded.
        waitFor(() -> shown(viewer) != null && shown(viewer).isBitmapLoaded() && shown(viewer).getAlpha() == 1);
    }

    /** The image display in front. */
    static ImageDisplay shown(Activity viewer) {
        // Only the viewer's window is searched, last child first, and only a fully opaque display
        // counts; the result is null while none is.
        View view = find(viewer.getWindow().getDecorView(), v -> v instanceof ImageDisplay && v.getAlpha() == 1);
        return (ImageDisplay) view;
    }

    /** The display as it is drawn. */
    static Bitmap render(View view) {
        // The view must already have a size, since createBitmap rejects a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Where the image lies on the display: its extent along the middle row and the middle column. */
    static Rect drawnBounds(View display) {
        Bitmap bitmap = render(display);
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        // Starts inverted, with left at w and right at 0, so the first opaque pixel sets both
        // ends; if nothing is drawn it stays inverted.
        Rect r = new Rect(w, h, 0, 0);
        for (int x = 0; x < w; x++) {
            // Only the middle row and middle column are sampled; on a display 100 pixels wide with
            // the image drawn from x 10 to 89, left is 10 and right is 90.
            if (Color.alpha(bitmap.getPixel(x, h / 2)) != 0) {
                r.left = Math.min(r.left, x);
                r.right = x + 1;
            }
        }
        for (int y = 0; y < h; y++) {
            if (Color.alpha(bitmap.getPixel(w / 2, y)) != 0) {
                r.top = Math.min(r.top, y);
                r.bottom = y + 1;
            }
        }
        return r;
    }

    /**
     * Drags a finger across the shown image, to the left for the next image, to the right for the
     * previous, holds it there until the image beneath shows its preview, and lifts it; again until
     * the viewer turns (it can once it has listed the folder).
     */
    static void swipe(ImageViewerActivity viewer, boolean toNext) throws InterruptedException {
        ImageDisplay display = shown(viewer);
        // Goes from 80% to 20% of the width for the next image, and the reverse for the previous
        // one.
        float from = display.getWidth() * (toNext ? 0.8f : 0.2f);
        float to = display.getWidth() * (toNext ? 0.2f : 0.8f);
        float y = display.getHeight() / 2f;
        // Up to 300 tries, repeated while the same display stays in front.
        for (int i = 0; i < 300 && shown(viewer) == display; i++) {
            // The three events share a down time and lie 10 ms apart, so they form one gesture.
            long t = SystemClock.uptimeMillis();
            display.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
            display.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, to, y, 0));
            // Any other display in the viewer's window, whatever its alpha, counts as the
            // neighbour the drag reveals.
            View beneath = find(viewer.getWindow().getDecorView(), v -> v instanceof ImageDisplay && v != display);
            if (beneath != null) {
                waitFor(() -> ((ImageDisplay) beneath).isSideLoaded());
            }
            // The finger lifts only after the neighbour reports isSideLoaded.
            display.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, to, y, 0));
            settle();
        }
        // Times out unless a different display is in front with its bitmap loaded.
        waitFor(() -> shown(viewer) != display && shown(viewer).isBitmapLoaded());
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 1000 rounds, each taking about 10 ms of real time and 20 ms of looper time.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            settle();
        }
        idle();
        // Unlike ViewerScreen.waitFor, a condition that is still false throws here.
        if (!condition.getAsBoolean()) {
            throw new AssertionError("Timed out");
        }
    }

    /** Lets background work run a little and the main looper handle what is due in the next 20 ms. */
    static void settle() throws InterruptedException {
        Thread.sleep(10);
        // idleFor moves the paused looper's clock forward, so delayed messages and animations due
        // within that span run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Plays the system: runs the service of this class that the app asks to start, once it asks. */
    static void runStartedService(Class<? extends Service> type) throws InterruptedException {
        // Robolectric records a startService call without running the service, so the test waits
        // for that record to appear.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(type.getName(), started.getComponent().getClassName());
        // The service is created and handed the intent with flags 0 and start id 1.
        Robolectric.buildService(type, started).create().startCommand(0, 1);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses the menu item with this title, in the viewer's overflow menu if it is not on screen. */
    static void press(Activity activity, int titleId) {
        View item = menuItem(activity, titleId);
        // Falls back to the overflow menu; if the item is in neither place, item stays null and
        // the click throws.
        if (item == null) {
            openOverflow();
            item = menuItem(activity, titleId);
        }
        item.performClick();
        idle();
    }

    /** The menu item with this title, in any window. */
    static View menuItem(Activity activity, int titleId) {
        String title = activity.getString(titleId);
        return find(v -> v.getTag() instanceof TitledItem && title.equals(String.valueOf(((TitledItem) v.getTag()).getTitle())));
    }

    /** Opens the overflow menu: the menu shown as an icon alone. */
    static void openOverflow() {
        // The group with no title is the overflow button; if none is visible, the click throws.
        find(v -> v.getTag() instanceof ItemGroup && ((TitledItem) v.getTag()).getTitle() == null).performClick();
        idle();
    }

    /** The texts on screen, in every window. */
    static List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            // Windows come in list order, and within each one children are visited last to first,
            // so the texts are not in layout order.
            texts.addAll(texts(root));
        }
        return texts;
    }

    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        find(view, v -> {
            // Only non-empty texts are collected, and the predicate returns false to keep the walk
            // going.
            if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
                texts.add(((TextView) v).getText().toString());
            }
            return false;
        });
        return texts;
    }

    static View find(Predicate<View> test) {
        List<View> roots = WindowManagerGlobal.getInstance().getWindowViews();
        // The last entry in the window list is taken as the top window.
        for (int i = roots.size() - 1; i >= 0; i--) {
            View found = find(roots.get(i), test);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static View find(View view, Predicate<View> test) {
        // A view that is not VISIBLE hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (test.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Last child first, so a view drawn over its siblings is found before them.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = find(group.getChildAt(i), test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
