/*
 * Opens binary files in BinaryViewerActivity and reads the hex view's rows through ViewerScreen,
 * where each row's cells are the offset, the hex bytes and the characters. One test checks the
 * first row and the go-to dialog, one checks the font size and colour menus, and one checks the
 * error for a missing file. open writes the bytes to data.bin in the test storage and returns only
 * after the view holds rows.
 */
package nextapp.fx.ui.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.TypedValue;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import app.core2.Preferences;
import app.dirlist.CatalogFactory;
import app.res.Strings;
import app.viewer.HexViewer;
import nextapp.fx.TestDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The hex viewer, started as the "open with" dialog starts it: by class name, with the item as an
 * extra.
 */
@RunWith(RobolectricTestRunner.class)
public class HexViewerTest {

    @Test
    public void showsOffsetsHexAndCharactersAndGoesToAnOffset() throws Exception {
        // 4096 bytes, so offset 0x800 lies in the middle of the file; the greeting is followed by
        // a 0x01 byte and then zeros, neither of which is printable.
        byte[] data = new byte[4096];
        byte[] hello = "Hello, hex!".getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(hello, 0, data, 0, hello.length);
        data[hello.length] = 0x01;
        Activity viewer = open(data);

        List<String> first = ViewerScreen.rows(hexView(viewer)).get(0);
        // The second row's offset, read as hex, is the row width: a second row starting at "0010"
        // means 16 bytes per row.
        int bytesPerRow = Integer.parseInt(ViewerScreen.rows(hexView(viewer)).get(1).get(0), 16);
        assertEquals("0000", first.get(0));
        assertTrue(first.get(1), first.get(1).trim().startsWith("48 65 6c 6c 6f 2c 20 68 65 78 21 01 00"));
        // The 0x01 byte and the first 0x00 byte both show as dots in the character column.
        assertTrue(first.get(2), first.get(2).trim().startsWith("Hello, hex!.."));

        ViewerScreen.openOverflow();
        ViewerScreen.press(viewer.getString(Strings.menuGoTo));
        // The typed digits are taken as hex, as the check on 0x800 (2048) below requires.
        for (String key : new String[] {"8", "0", "0"}) {
            ViewerScreen.press(key);
        }
        ViewerScreen.press(viewer.getString(Strings.actionGo));
        List<List<String>> rows = ViewerScreen.rows(hexView(viewer));
        boolean shown = false;
        for (List<String> row : rows) {
            int offset = Integer.parseInt(row.get(0), 16);
            // A row covers offsets from its start up to, but not including, start plus
            // bytesPerRow; with 16 bytes per row, the row "0800" is the one holding 0x800.
            shown |= offset <= 0x800 && 0x800 < offset + bytesPerRow;
        }
        // The first row must no longer be "0000", so the view has scrolled rather than merely
        // containing the target already.
        assertTrue(rows.toString(), shown && !"0000".equals(rows.get(0).get(0)));
    }

    @Test
    public void fontSizeAndColourSchemeChangeFromTheMenu() throws Exception {
        Activity viewer = open("Hello".getBytes(StandardCharsets.US_ASCII));
        ViewerScreen.openOverflow();
        ViewerScreen.press(viewer.getString(Strings.menuFontSize));
        ((SeekBar) ViewerScreen.find(v -> v instanceof SeekBar)).setProgress(20 - 6);
        ViewerScreen.press(viewer.getString(Strings.actionConfirm));
        ViewerScreen.openOverflow();
        ViewerScreen.press(viewer.getString(Strings.menuColors));
        ViewerScreen.press(viewer.getString(Strings.colorSchemeFirst));
        ViewerScreen.idle();

        TextView hex = (TextView) ViewerScreen.find(v -> v instanceof TextView && ((TextView) v).getText().toString().contains("48 65"));
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, hex.getResources().getDisplayMetrics()),
                hex.getTextSize(), 0.01f);
        assertEquals(Preferences.SCHEME_ORANGE_ON_BLACK.getCount("foregroundHex"), hex.getCurrentTextColor());
    }

    @Test
    public void unreadableFileShowsAReadError() throws Exception {
        Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), BinaryViewerActivity.class.getName())
                .setData(Uri.fromFile(new File(TestDevice.storage(), "missing.bin")));
        Activity viewer = ViewerScreen.start(BinaryViewerActivity.class, intent);
        String error = viewer.getString(Strings.errorReadingFile);
        // ViewerScreen.waitFor gives up quietly after about 10 s, so the assertion after it is
        // what fails the test.
        ViewerScreen.waitFor(() -> ViewerScreen.texts().contains(error));
        assertTrue(ViewerScreen.texts().toString(), ViewerScreen.texts().contains(error));
    }

    private static Activity open(byte[] data) throws Exception {
        File file = new File(TestDevice.storage(), "data.bin");
        Files.write(file.toPath(), data);
        Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), BinaryViewerActivity.class.getName())
                .putExtra("OPENED_FROM_DETAILS", false)
                .putExtra("nextapp.fx.intent.extra.ITEM", CatalogFactory.getFileItem(RuntimeEnvironment.getApplication(), file.getPath()));
        Activity viewer = ViewerScreen.start(BinaryViewerActivity.class, intent);
        // Waiting for child rows, not just for the view, means the background load has filled it;
        // hexView is null until the view is visible.
        ViewerScreen.waitFor(() -> hexView(viewer) != null && hexView(viewer).getChildCount() > 0);
        return viewer;
    }

    private static HexViewer hexView(Activity viewer) {
        // Searches only the viewer's own window, not dialogs above it, and returns null while no
        // visible HexViewer exists.
        return (HexViewer) ViewerScreen.find(viewer.getWindow().getDecorView(), v -> v instanceof HexViewer);
    }
}
