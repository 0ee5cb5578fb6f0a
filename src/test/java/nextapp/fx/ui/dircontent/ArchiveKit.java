package nextapp.fx.ui.dircontent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.CompressorStreamFactory;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.io.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import app.ui.action.ActionBadgeView;
import items.ItemGroup;
import items.TitledItem;
import nextapp.fx.operation.OperationService;
import nextapp.fx.ui.Picking;
import nextapp.xf.operation.Operation;
import nextapp.xf.operation.OperationManager;

/**
 * Archive tests' files: the two files and the folder they pack, and the archives read back with the libraries (a
 * folder entry as its name with a trailing slash and no bytes).
 */
final class ArchiveKit {

    static final String NOTES = "Notes, notes, notes: the same line again and again.\n";

    private ArchiveKit() {
    }

    static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    static void write(File file, byte[] bytes) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }

    /** In a folder: notes.txt (text that packs well), data.bin (bytes that do not) and the folder docs with a file. */
    static Map<String, byte[]> sources(File folder) throws IOException {
        Map<String, byte[]> entries = new TreeMap<>();
        StringBuilder notes = new StringBuilder();
        for (int i = 0; i < 200; i++) {
            notes.append(NOTES);
        }
        entries.put("notes.txt", bytes(notes.toString()));
        byte[] data = new byte[3000];
        new java.util.Random(9).nextBytes(data);
        entries.put("data.bin", data);
        entries.put("docs/", new byte[0]);
        entries.put("docs/readme.txt", bytes("Read me first.\n"));
        for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
            if (entry.getKey().endsWith("/")) {
                new File(folder, entry.getKey()).mkdirs();
            } else {
                write(new File(folder, entry.getKey()), entry.getValue());
            }
        }
        return entries;
    }

    /** The files under a folder, as the archive readers give them. */
    static Map<String, byte[]> tree(File folder) throws IOException {
        Map<String, byte[]> out = new TreeMap<>();
        tree(folder, "", out);
        return out;
    }

    private static void tree(File folder, String prefix, Map<String, byte[]> out) throws IOException {
        File[] files = folder.listFiles();
        for (File file : files == null ? new File[0] : files) {
            if (file.isDirectory()) {
                out.put(prefix + file.getName() + "/", new byte[0]);
                tree(file, prefix + file.getName() + "/", out);
            } else {
                out.put(prefix + file.getName(), Files.readAllBytes(file.toPath()));
            }
        }
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int r; (r = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, r);
        }
        return out.toByteArray();
    }

    /** Writes the entries (a name ending in a slash is a folder) as a zip. */
    static void zip(File file, Map<String, byte[]> entries) throws IOException {
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(Files.newOutputStream(file.toPath()))) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                out.putNextEntry(new java.util.zip.ZipEntry(entry.getKey()));
                out.write(entry.getValue());
                out.closeEntry();
            }
        }
    }

    static void sevenZip(File file, Map<String, byte[]> entries) throws IOException {
        try (SevenZOutputFile out = new SevenZOutputFile(file)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                SevenZArchiveEntry archiveEntry = new SevenZArchiveEntry();
                archiveEntry.setName(entry.getKey().replaceAll("/$", ""));
                archiveEntry.setDirectory(entry.getKey().endsWith("/"));
                out.putArchiveEntry(archiveEntry);
                out.write(entry.getValue());
                out.closeArchiveEntry();
            }
        }
    }

    /** A stream into the file, compressed as its name ends: .gz, .bz2 or .xz (else as it is). */
    static OutputStream compress(File file) throws Exception {
        OutputStream stream = Files.newOutputStream(file.toPath());
        String extension = file.getName().replaceAll(".*\\.", "");
        if (extension.equals("gz") || extension.equals("bz2") || extension.equals("xz")) {
            stream = new CompressorStreamFactory().createCompressorOutputStream(
                    extension.equals("gz") ? "gz" : extension.equals("bz2") ? "bzip2" : "xz", stream);
        }
        return stream;
    }

    /** Writes the entries as a tar, compressed as the name ends. */
    static void tar(File file, Map<String, byte[]> entries) throws Exception {
        try (TarArchiveOutputStream out = new TarArchiveOutputStream(compress(file))) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                TarArchiveEntry archiveEntry = new TarArchiveEntry(entry.getKey());
                archiveEntry.setSize(entry.getValue().length);
                out.putArchiveEntry(archiveEntry);
                out.write(entry.getValue());
                out.closeArchiveEntry();
            }
        }
    }

    /**
     * Writes the entries as a RAR 4 archive of stored (uncompressed) files, block by block as the RAR 4 format
     * describes it (no free library writes RAR): the marker block, the archive header, a file header per entry
     * (folders flagged as directories) followed by its bytes, and the end-of-archive block. Each header starts with
     * the low 16 bits of the CRC-32 of its bytes from the type on.
     */
    static void rar(File file, Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {0x52, 0x61, 0x72, 0x21, 0x1a, 0x07, 0x00});
        rarBlock(out, 0x73, 0, new byte[6], null);
        for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
            boolean folder = entry.getKey().endsWith("/");
            byte[] name = entry.getKey().replaceAll("/$", "").replace('/', '\\').getBytes(StandardCharsets.US_ASCII);
            byte[] data = entry.getValue();
            java.util.zip.CRC32 crc = new java.util.zip.CRC32();
            crc.update(data);
            java.nio.ByteBuffer fields = java.nio.ByteBuffer.allocate(25 + name.length).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            fields.putInt(data.length).putInt(data.length).put((byte) 2).putInt((int) crc.getValue())
                    // 2020-01-01 12:00:00 as a DOS date and time; made by RAR 2.0; method 0x30 = stored.
                    .putInt((40 << 25) | (1 << 21) | (1 << 16) | (12 << 11)).put((byte) 20).put((byte) 0x30)
                    .putShort((short) name.length).putInt(folder ? 0x10 : 0x20).put(name);
            // Flags: 0x8000 = data follows the header; 0xe0 = a directory.
            rarBlock(out, 0x74, 0x8000 | (folder ? 0xe0 : 0), fields.array(), data);
        }
        rarBlock(out, 0x7b, 0x4000, new byte[0], null);
        Files.write(file.toPath(), out.toByteArray());
    }

    private static void rarBlock(ByteArrayOutputStream out, int type, int flags, byte[] fields, byte[] data) throws IOException {
        java.nio.ByteBuffer header = java.nio.ByteBuffer.allocate(5 + fields.length).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        header.put((byte) type).putShort((short) flags).putShort((short) (7 + fields.length)).put(fields);
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(header.array());
        out.write((int) crc.getValue() & 0xff);
        out.write((int) (crc.getValue() >> 8) & 0xff);
        out.write(header.array());
        if (data != null) {
            out.write(data);
        }
    }

    /** Writes the files among the entries as a zip encrypted with AES-256 under the password (zip4j, as the app's own). */
    static void encryptedZip(File file, Map<String, byte[]> entries, String password) throws Exception {
        ZipFile zip = new ZipFile(file);
        for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
            if (!entry.getKey().endsWith("/")) {
                ZipParameters parameters = new ZipParameters();
                parameters.setFileNameInZip(entry.getKey());
                parameters.setSourceExternalStream(true);
                parameters.setEncryptFiles(true);
                parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
                parameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
                parameters.setPassword(password);
                zip.addStream(new java.io.ByteArrayInputStream(entry.getValue()), parameters);
            }
        }
    }

    /** A zip's entries (password null for a plain one) and the zip4j headers by name. */
    static Map<String, byte[]> readZip(File file, String password, Map<String, FileHeader> headers) throws Exception {
        ZipFile zip = new ZipFile(file);
        if (password != null) {
            zip.setPassword(password);
        }
        Map<String, byte[]> out = new TreeMap<>();
        for (Object o : zip.getFileHeaders()) {
            FileHeader header = (FileHeader) o;
            if (headers != null) {
                headers.put(header.getFileName(), header);
            }
            if (header.isDirectory()) {
                out.put(header.getFileName(), new byte[0]);
            } else {
                try (ZipInputStream in = zip.getInputStream(header)) {
                    out.put(header.getFileName(), read(in));
                }
            }
        }
        return out;
    }

    static Map<String, byte[]> read7z(File file) throws IOException {
        Map<String, byte[]> out = new TreeMap<>();
        try (SevenZFile sevenZ = SevenZFile.builder().setFile(file).get()) {
            for (SevenZArchiveEntry entry; (entry = sevenZ.getNextEntry()) != null; ) {
                out.put(entry.getName() + (entry.isDirectory() ? "/" : ""), entry.isDirectory() ? new byte[0] : read(sevenZ.getInputStream(entry)));
            }
        }
        return out;
    }

    /** A tar, bare or in the compressor that its name gives (gz, bz2, xz). */
    static Map<String, byte[]> readTar(File file) throws Exception {
        Map<String, byte[]> out = new TreeMap<>();
        try (TarArchiveInputStream tar = new TarArchiveInputStream(decompress(file))) {
            for (ArchiveEntry entry; (entry = tar.getNextEntry()) != null; ) {
                out.put(entry.getName(), entry.isDirectory() ? new byte[0] : read(tar));
            }
        }
        return out;
    }

    /** The stream of a file that may be gzip, bzip2 or xz compressed (as its bytes tell), else the bytes as they are. */
    static InputStream decompress(File file) throws Exception {
        InputStream in = new java.io.BufferedInputStream(Files.newInputStream(file.toPath()));
        if (file.getName().endsWith(".tar")) {
            return in;
        }
        return new CompressorStreamFactory().createCompressorInputStream(in);
    }

    /** The view of a menu item with this title in the activity's window or an open menu. */
    static View menuItem(Activity activity, String title) {
        List<View> roots = new ArrayList<>(WindowManagerGlobal.getInstance().getWindowViews());
        roots.add(0, activity.getWindow().getDecorView());
        for (View root : roots) {
            View item = Picking.find(root, View.class, v -> v.getTag() instanceof TitledItem
                    && title.equals(String.valueOf(((TitledItem) v.getTag()).getTitle())));
            if (item != null) {
                return item;
            }
        }
        return null;
    }

    /** Presses the menu item with this title, opening the activity's overflow menu first when it is not on screen. */
    static void press(Activity activity, String title) {
        if (menuItem(activity, title) == null) {
            Picking.find(activity.getWindow().getDecorView(), View.class, v -> v.getTag() instanceof ItemGroup
                    && ((TitledItem) v.getTag()).getTitle() == null).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        View item = menuItem(activity, title);
        assertNotNull("menu item " + title, item);
        item.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The selected cell's open-with badge (the one beside its details badge). */
    static View openWithBadge(Browser b) throws ReflectiveOperationException {
        Field badge = ActionBadgeView.class.getDeclaredField("openWithBadge");
        badge.setAccessible(true);
        return (View) badge.get(b.all(ActionBadgeView.class).get(0));
    }

    /**
     * Runs the operation that a screen handed to the operation service (as the service does on a device) and waits
     * until it ends; returns it.
     */
    static Operation runOperation(Browser b) {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] started = new Intent[1];
        b.waitFor("operation", () -> (started[0] = shadowOf(app).getNextStartedService()) != null);
        assertEquals(OperationService.class.getName(), started[0].getComponent().getClassName());
        Robolectric.buildService(OperationService.class, started[0]).create().startCommand(0, 1);
        int id = started[0].getIntExtra("nextapp.fx.intent.extra.OPERATION_DESCRIPTOR", -1);
        Operation[] operation = new Operation[1];
        b.waitFor("operation end", () -> (operation[0] = OperationManager.getOperationById(id)) != null
                && operation[0].getStatus().terminal);
        assertNotNull(operation[0]);
        return operation[0];
    }
}
