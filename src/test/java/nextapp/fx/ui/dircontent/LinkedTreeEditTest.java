/*
 * The first test links the Drives tree, opens Photos, and edits through the nodes of the listing:
 * a new folder, a written file, a rename and two deletes. Each change is seen after a menu refresh
 * and checked against the drive's own files. The second test pastes a copied Album into Photos,
 * which already holds an Album, and confirms the conflict dialog so that the copy goes inside the
 * existing folder.
 */
package nextapp.fx.ui.dircontent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.res.Strings;
import nextapp.fx.StorageDocuments;
import node.ContainerNode;
import node.FileNode;

/**
 * Job: inside a linked tree the folder view browses, and the tree's folder (the node the view
 * shows) creates, renames and deletes through the document provider. The menus that start these
 * (new folder, rename, delete) are the file operations' own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp", shadows = StorageDocuments.Query.class)
public class LinkedTreeEditTest {

    @Test
    public void browsesCreatesRenamesAndDeletesThroughTheProvider() throws Exception {
        Drives drives = new Drives().start();
        drives.link();
        Browser b = drives.browser;
        Context context = drives.activity();
        b.cell("Photos").performClick();
        b.expect("cat.jpg");

        // The directory the view shows is the parent through which the new folder and file are
        // made.
        ContainerNode photos = b.content().getDirectory();
        photos.getContainer(context, "Album", true);
        FileNode dog = photos.getFile(context, "dog.txt");
        try (OutputStream out = dog.openOutputStream(context, 4)) {
            out.write("woof".getBytes());
        }
        // The rename goes through the listed node, not through the view's menus.
        b.cell("cat.jpg").getValue().rename(context, "kitten.jpg");
        // These changes bypass the view, so a refresh is needed before they are listed.
        b.menu("Refresh label");
        b.expect("Album", "dog.txt", "kitten.jpg");
        try (InputStream in = ((FileNode) b.cell("dog.txt").getValue()).openInputStream2(context)) {
            assertEquals("woof", new String(in.readAllBytes()));
        }
        // The renamed file keeps its 300 bytes on the drive.
        assertEquals(300, new File(drives.drive, "Photos/kitten.jpg").length());

        // Deletes the folder and the renamed file; dog.txt must survive with its content.
        b.cell("Album").getValue().delete(context, true);
        b.cell("kitten.jpg").getValue().delete(context, true);
        b.menu("Refresh label");
        b.expect("dog.txt");
        assertFalse(new File(drives.drive, "Photos/Album").exists());
        assertEquals("woof", new String(Files.readAllBytes(new File(drives.drive, "Photos/dog.txt").toPath())));

        b.back();
        b.expect("Photos", "notes.txt");
    }

    @Test
    public void aFolderPastedOntoOneOfItsNameGoesIntoIt() throws Exception {
        Drives drives = new Drives();
        Ops.write(new File(drives.drive, "Album/song.txt"), "la");
        new File(drives.drive, "Photos/Album").mkdirs();
        drives.start().link();
        Browser b = drives.browser;
        b.expect("Album", "Photos", "notes.txt");

        Ops.select(b, "Album");
        Ops.action(b, "action_copy");
        b.cell("Photos").performClick();
        b.expect("Album", "cat.jpg");
        Ops.paste(b);
        // Pasting onto the existing Album raises the conflict dialog, and the choice clicked next
        // sends the copy into that folder.
        b.waitFor("the conflict dialog", () -> b.find(b.activity.getString(Strings.c4)) != null);
        b.click(b.activity.getString(Strings.Z0));
        b.click("ACTION CONFIRM");
        Ops.run(b);
        String[] names = new File(drives.drive, "Photos").list();
        Arrays.sort(names);
        // Photos still lists only Album and cat.jpg, so no second or renamed Album was made.
        assertEquals(Arrays.asList("Album", "cat.jpg"), Arrays.asList(names));
        assertEquals("la", Ops.read(new File(drives.drive, "Photos/Album/song.txt")));
    }
}
