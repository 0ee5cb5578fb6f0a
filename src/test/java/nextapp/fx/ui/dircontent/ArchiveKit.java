package nextapp.fx.ui.dircontent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.CompressorStreamFactory;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.io.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;

import nextapp.fx.operation.OperationService;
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

    /** Writes the entries as a tar, gzip-compressed when the name ends in .gz. */
    static void tar(File file, Map<String, byte[]> entries) throws IOException {
        OutputStream stream = Files.newOutputStream(file.toPath());
        if (file.getName().endsWith(".gz")) {
            stream = new GzipCompressorOutputStream(stream);
        }
        try (TarArchiveOutputStream out = new TarArchiveOutputStream(stream)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                TarArchiveEntry archiveEntry = new TarArchiveEntry(entry.getKey());
                archiveEntry.setSize(entry.getValue().length);
                out.putArchiveEntry(archiveEntry);
                out.write(entry.getValue());
                out.closeArchiveEntry();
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
