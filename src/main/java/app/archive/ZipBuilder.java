/*
 * Writes a tree of nodes into a ZIP file through zip4j's ZipOutputStream, optionally compressed
 * and AES-encrypted. The caller constructs it on the target file, sets a progress listener, calls
 * add for each selected node and finally calls close. add walks folders recursively and writes an
 * entry whose name ends in '/' for each folder before its children. Each file is streamed through
 * a wrapper that counts bytes, spaces out progress reports and aborts on cancel. close finishes
 * the ZIP and then overwrites the password array, which is the same array the caller passed in.
 */
package app.archive;

import android.content.Context;
import android.util.Log;

import app.task.CancelException;
import app.task.TaskThread;

import archive.ArchiveFormat;

import app.error.ArchiveException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import node.BaseNode;
import node.ContainerNode;
import node.FileNode;

import net.lingala.zip4j.exception.ZipException;

import net.lingala.zip4j.io.ZipOutputStream;

import net.lingala.zip4j.model.ZipParameters;

class ZipBuilder {

    /**
     * A 64 KiB copy buffer shared by all files; addEntry is synchronized, so only one file is
     * copied at a time.
     */
    private final byte[] buffer = new byte[65536];

    private final int rootDepth;
    /**
     * Byte total for the whole archive; each file's wrapper adds to it as data is read.
     */
    private long bytesWritten = 0;
    private final Context context;
    private final boolean compress;
    private final int compressionLevel;
    private final ArchiveFormat method;
    private final char[] password;
    private final ZipOutputStream zipOut;
    private ZipProgressListener progressListener;
    private final int aesKeyBits;
    /**
     * Raised once for every node after it is handled, folders included, and sent with each
     * progress report.
     */
    private int entryIndex = 0;

    interface  ZipProgressListener {
        void onProgress(int itemCount, long bytesWritten);
    }

    ZipBuilder(Context context, File file, ArchiveFormat method, int compressionLevel, ContainerNode sourceRoot, char[] password, int aesKeyBits) throws ArchiveException {
        super();
        this.context = context;
        this.password = password;
        this.method = method;
        // Level 0 means entries are stored without compression; any other value is clamped to
        // 1..9, so 12 becomes 9 and -3 becomes 1.
        if(compressionLevel == 0) {
            this.compress = false;
            this.compressionLevel = 0;
        } else {
            this.compress = true;
            this.compressionLevel = Math.min(9, Math.max(1, compressionLevel));
        }
        this.aesKeyBits = aesKeyBits;
        rootDepth = sourceRoot.getPath().size();
        try {
            // A target that cannot be opened is reported as a write error naming the file.
            FileOutputStream fout = new FileOutputStream(file);
            zipOut = new ZipOutputStream(fout);
        } catch(FileNotFoundException e) {
            throw ArchiveException.writeError(e, file.getName());
        }
    }

    private synchronized void addEntry(BaseNode node) throws ArchiveException, CancelException, IOException {
        ZipEntryInfo zipEntryInfo = new ZipEntryInfo(node);
        ZipParameters zipParameters = new ZipParameters();
        zipParameters.setFileNameInZip(zipEntryInfo.name);
        if(node instanceof ContainerNode) {
            // Folder entries carry no data, so they use method 0 whatever the level is.
            zipParameters.setCompressionMethod(0);
            // Entries are written from streams, not files; the trailing slash marks a directory.
            zipParameters.setSourceExternalStream(true);

            try {
                this.zipOut.putNextEntry(null, zipParameters);
                this.zipOut.closeEntry();
            } catch(ZipException zwe) {
                Log.w("nextapp.fx", "Error adding zip directory.", zwe);
                throw ArchiveException.writeError(zwe, zipEntryInfo.name);
            }

            ContainerNode containerNode = (ContainerNode)node;
            // Children are handled by recursion; nesting that is too deep surfaces as
            // StackOverflowError, which add turns into an archive error.
            for(BaseNode child: containerNode.getChildren(context, 3)) {
                addEntry(child);
            }
        } else if(node instanceof FileNode) {
            // When compressing, files use method 8 with the clamped level; at level 0 they use
            // method 0.
            if(this.compress) {
                zipParameters.setCompressionMethod(8);
                zipParameters.setCompressionLevel(compressionLevel);
            } else {
                zipParameters.setCompressionMethod(0);
            }

            // Encryption is set only on file entries and never on folder entries.
            if(this.method == ArchiveFormat.ZIP_AES) {
                zipParameters.setEncryptFiles(true);
                zipParameters.setEncryptionMethod(99);
                // Exactly 128 selects strength 1, and any other bit count, such as 192 or 256,
                // selects strength 3.
                if(this.aesKeyBits != 128) {
                    zipParameters.setAesKeyStrength(3);
                } else {
                    zipParameters.setAesKeyStrength(1);
                }

                zipParameters.setPassword(password);
            }

            zipParameters.setSourceExternalStream(true);

            FileNode fileNode = (FileNode)node;
            fileNode.create(context);
            InputStream in = fileNode.openInputStream2(context);
            InputStream wrappedIn = new FilterInputStream(in) {

                // Starts at 0 for every file while bytesWritten spans the whole archive, so the
                // first read of a later file reports as soon as the total exceeds 65536.
                long lastReported = 0L;

                private void reportRead(int read) {
                    if(read > 0)
                        bytesWritten += read;

                    // Reports only after more than 65536 new bytes; from a lastReported of 0, a
                    // total of 70000 reports, and the next report needs more than 135536.
                    if(bytesWritten > (lastReported + 65536L)) {
                        if(progressListener != null) {
                            lastReported = bytesWritten; // Only update this if we really report.
                            progressListener.onProgress(entryIndex, bytesWritten);
                        }
                    }
                }

                @Override
                public int read() throws IOException {
                    if(TaskThread.isCurrentCancelled()) {
                        // A cancel surfaces as IOException rather than CancelException, so callers
                        // treat it as an I/O failure.
                        throw new IOException("Task cancel.");
                    }

                    int b = in.read();
                    if(b != -1) {
                        reportRead(1);
                    }
                    return b;
                }

                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    if(TaskThread.isCurrentCancelled()) {
                        throw new IOException("Task cancel.");
                    }
                    // super.read delegates to the wrapped stream; an end-of-stream -1 adds nothing
                    // to the total.
                    int read = super.read(b, off, len);
                    reportRead(read);
                    return read;
                }
            };
            try {
                this.zipOut.putNextEntry(null, zipParameters);

                for (;;) {
                    // FilterInputStream.read(byte[]) routes to the three-argument override, so
                    // every chunk passes the cancel check and the counter.
                    int r = wrappedIn.read(buffer);
                    if (r == -1) {
                        break;
                    }
                    this.zipOut.write(buffer, 0, r);
                }
                this.zipOut.closeEntry();
            } catch(ZipException zwe) {
                Log.w("nextapp.fx", "Error adding zip file.", zwe);
                throw ArchiveException.writeError(zwe, zipEntryInfo.name);
            } finally {
                // Closing the wrapper also closes the file's own input stream, on success and on
                // failure.
                wrappedIn.close();
            }
        }
        // Also reached for nodes of any other type, which add no entry.
        entryIndex++;
    }

    synchronized void add(BaseNode node) throws ArchiveException, CancelException, IOException {
        try {
            addEntry(node);
        } catch(StackOverflowError e) {
            // Nesting too deep is reported as an archive error.

            throw ArchiveException.depthLimit(e);
        }

    }

    void close() throws IOException {
        try {
            // A ZipException from finish is rethrown as IOException so that callers only handle
            // one exception type.
            this.zipOut.finish();
        } catch(ZipException wzie) {
            throw new IOException(wzie);
        }
        this.zipOut.close();

        // Zero password bytes when complete.
        if(password != null) {
            // This clears the caller's own array, so the ZipJob that passed it holds zeros
            // afterwards.
            for(int i = 0; i < password.length; i++) {
                password[i] = (char)0;
            }
        }
    }

    void setProgressListener(ZipProgressListener psu) {
        this.progressListener = psu;
    }

    /**
     * Works out the in-archive name, size and time of one node relative to the source root.
     */
    private class ZipEntryInfo {
        private final boolean directory;
        private final String name;
        private final long size;
        private final long time;

        private ZipEntryInfo(BaseNode node) {
            String basePath = node.getPath().subpath(rootDepth).toString();
            time = node.getLastModified();
            if(node instanceof ContainerNode) {
                directory = true;
                // The trailing slash marks a folder entry in the ZIP name, for example a folder
                // path "docs" becomes "docs/".
                name = (basePath + '/');
                size = 0;
            } else {
                directory = false;
                name = basePath;
                if(node instanceof FileNode) {
                    FileNode fileNode = (FileNode)node;
                    // Nodes that are neither folders nor files get size 0.
                    size = fileNode.getSize();
                } else {
                    size = 0;
                }
            }
        }

        public long a() {
            return time;
        }

        public long b() {
            return size;
        }

        public boolean c() {
            return false;
        }

        public boolean d() {
            return true;
        }

        public boolean e() {
            return true;
        }

        public String f() {
            return name;
        }

        public boolean isDirectory() {
            return directory;
        }

    }
}
