/*
 * Opens notes.txt from the folder view to record which component handles it, then reaches the same
 * file's details screen through the selection header and checks its menu. Open must target that
 * same component with the file in the ITEM extra. Open with must list the installed Notes app
 * beside the built-in viewer and hand it a readable content URI. Copy path must put the absolute
 * path on the clipboard.
 */
package nextapp.fx.ui.dircontent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import java.io.File;

import app.res.Strings;
import nextapp.fx.OpenKit;
import nextapp.fx.Screens;
import nextapp.fx.dirimpl.file.FileEntryCatalog;
import nextapp.fx.ui.details.DetailsActivity;
import nextapp.fx.ui.details.DetailsScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The details screen's menu: open and open with as from the folder view, and copy path. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w700dp-h1600dp") // wide enough for the selection header's details action
public class DetailsMenuTest {

    @Test
    public void openOpenWithAndCopyPath() throws Exception {
        Browser b = new Browser();
        File notes = OpenKit.write(new File(b.root, "notes.txt"), "some notes");
        // An installed app whose filter takes VIEW of text/plain content URIs, so open with has an
        // outside choice to offer.
        OpenKit.installApp("com.example.notes", "Notes", OpenKit.viewFilter("content", "text/plain"));
        b.start();
        b.expect("notes.txt");
        b.cell("notes.txt").performClick();
        b.idle();
        // The intent started by the plain tap is the reference that the details screen's open must
        // match.
        Intent fromFolder = shadowOf(b.activity).getNextStartedActivity();

        b.cell("notes.txt").performLongClick();
        b.idle();
        DetailsScreen.pressSelectionDetails(b.activity);
        DetailsActivity details = DetailsScreen.startFrom(b.activity);

        DetailsScreen.menu(details, "Menu item open");
        Intent opened = shadowOf(details).getNextStartedActivity();
        assertEquals(fromFolder.getComponent(), opened.getComponent());
        assertEquals(notes, ((FileEntryCatalog) opened.getParcelableExtra("nextapp.fx.intent.extra.ITEM")).getFile());

        DetailsScreen.menu(details, "Menu item open with");
        DetailsScreen.waitFor("the apps", () -> Screens.texts().contains("Notes"));
        assertTrue(Screens.texts().contains(details.getString(Strings.Oa))); // the text viewer
        Screens.click("Notes");
        Intent sent = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals("com.example.notes", sent.getComponent().getPackageName());
        // Reading through the content resolver checks that the URI sent actually serves the file's
        // text, not only that some URI was sent.
        assertEquals("some notes", OpenKit.read(details.getContentResolver().openInputStream(sent.getData())));

        DetailsScreen.menu(details, "Menu item copy path");
        ClipboardManager clipboard = (ClipboardManager) details.getSystemService(Context.CLIPBOARD_SERVICE);
        assertNotNull(clipboard.getPrimaryClip());
        assertEquals(notes.getAbsolutePath(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
