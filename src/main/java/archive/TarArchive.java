/*
 * Scans a tar stream once from start to end, either plain or wrapped in gzip, bzip2, lzma or xz
 * decompression. Each entry is added to the inherited catalog, and a position in the uncompressed
 * tar data is recorded for each entry name. PositionTrackingStream supplies the position by
 * counting the bytes that pass through its read and skip overrides. The stream is closed before
 * the constructor returns, so later lookups through getOffset use only the frozen offsets map.
 */
package archive;

import android.content.Context;
import android.util.Log;

import app.task.CancelException;
import app.task.TaskThread;
import app.error.ArchiveException;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import node.FileNode;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.compressors.lzma.LZMACompressorInputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorInputStream;

public class TarArchive extends ArchiveEntryCatalog {
    /**
     * Maps each entry name to the position recorded for it; the map is read-only after
     * construction.
     */
    final Map<String, Long> offsets;

    public TarArchive(Context context, ArchiveFormat format, FileNode fileNode) throws ArchiveException, CancelException {
        // Built locally and wrapped read-only only after the scan finishes.
        Map<String, Long> offsets = new HashMap<>();

        InputStream in = null;
        InputStream fin = null;
        try {
            // A 16384-byte buffer sits under any decompressor, so each small read by the decoder
            // does not go to the node's stream.
            fin = new BufferedInputStream(fileNode.openInputStream2(context), 16384);
            // The first entry is recorded at position 0, the start of the tar data.
            long lastPosition = 0;
            switch(format) {
                case TAR:
                    PositionTrackingStream ts = new PositionTrackingStream(fin);
                    in = ts;
                    while(true) {
                        ArchiveEntry e = ts.getNextEntry();
                        if(e == null) {
                            break;
                        }

                        // A later entry with the same name replaces the earlier offset, while
                        // addEntry is still called for both.
                        offsets.put(e.getName(), lastPosition);
                        addEntry(e);

                        // Checked after the entry is recorded, so cancellation can stop the scan
                        // between entries; the finally block still closes the streams.
                        if(TaskThread.isCurrentCancelled()) {
                            throw new CancelException();
                        }

                        // After getNextEntry() the position sits just past the header, so adding the entry
                        // size gives where the next header starts. Example: a header ending at 512
                        // with size 100 gives 612. Any padding before the next header is not
                        // included.
                        lastPosition = ts.position + e.getSize();
                    }
                    break;
                case TAR_GZIP:
                    // Same loop as the plain case; positions count bytes of the decompressed tar
                    // data, not of the gzip file.
                    GzipCompressorInputStream gzipInputStream = new GzipCompressorInputStream(fin);
                    ts = new PositionTrackingStream(gzipInputStream);
                    in = ts;
                    while(true) {
                        ArchiveEntry e = ts.getNextEntry();
                        if(e == null) {
                            break;
                        }

                        offsets.put(e.getName(), lastPosition);
                        addEntry(e);

                        if(TaskThread.isCurrentCancelled()) {
                            throw new CancelException();
                        }

                        lastPosition = ts.position + e.getSize();
                    }
                    break;
                case TAR_BZIP2:
                    // Same loop again, with bzip2 decompression between the buffer and the tar
                    // reader.
                    BZip2CompressorInputStream bzip2InputStream = new BZip2CompressorInputStream(fin);
                    ts = new PositionTrackingStream(bzip2InputStream);
                    in = ts;
                    while(true) {
                        ArchiveEntry e = ts.getNextEntry();
                        if(e == null) {
                            break;
                        }

                        offsets.put(e.getName(), lastPosition);
                        addEntry(e);

                        if(TaskThread.isCurrentCancelled()) {
                            throw new CancelException();
                        }

                        lastPosition = ts.position + e.getSize();
                    }
                    break;
                case TAR_LZMA:
                    // Same loop again, with LZMA decompression.
                    LZMACompressorInputStream lzmaInput = new LZMACompressorInputStream(fin);
                    ts = new PositionTrackingStream(lzmaInput);
                    in = ts;
                    while(true) {
                        ArchiveEntry e = ts.getNextEntry();
                        if(e == null) {
                            break;
                        }

                        offsets.put(e.getName(), lastPosition);
                        addEntry(e);

                        if(TaskThread.isCurrentCancelled()) {
                            throw new CancelException();
                        }

                        lastPosition = ts.position + e.getSize();
                    }
                    break;
                case TAR_XZ:
                    // Same loop again, with XZ decompression.
                    XZCompressorInputStream xzInputStream = new XZCompressorInputStream(fin);
                    ts = new PositionTrackingStream(xzInputStream);
                    in = ts;
                    while(true) {
                        ArchiveEntry e = ts.getNextEntry();
                        if(e == null) {
                            break;
                        }

                        offsets.put(e.getName(), lastPosition);
                        addEntry(e);

                        if(TaskThread.isCurrentCancelled()) {
                            throw new CancelException();
                        }

                        lastPosition = ts.position + e.getSize();
                    }
                    break;
                default:
                    // Any non-tar format is refused before anything is read; in stays null, so the
                    // finally block closes fin.
                    throw ArchiveException.notImplemented(null);
            }

        } catch(IOException e) {
            // Read and decompression failures are reported as a read error naming the node.
            throw ArchiveException.readError(e, fileNode.getName());
        } finally {
            // Closing the outer tar stream also closes the streams it wraps, down to fin. fin is
            // closed directly only when no tar stream was built, for example when a decompressor
            // constructor fails. Close failures are logged, not thrown, so a finished listing
            // still succeeds.
            if(in != null) {
                try {
                    in.close();
                } catch(IOException e) {
                    Log.w("nextapp.fx", "Error closing input.", e);
                }
            } else if(fin != null) {
                try {
                    fin.close();
                } catch(IOException e) {
                    Log.w("nextapp.fx", "Error closing input.", e);
                }
            }
        }

        this.offsets = Collections.unmodifiableMap(offsets);
    }

    /**
     * Returns the recorded position, or -1 for a name never seen; the name must match exactly as
     * stored in the archive.
     */
    public long getOffset(String name) {
        Long l = this.offsets.get(name);
        return l == null ? -1L : l;
    }

    /**
     * Extends the tar reader so that its own read and skip calls can be counted. position is
     * public so the constructor can read it directly after each entry.
     */
    public static class PositionTrackingStream extends TarArchiveInputStream {
        public long position = 0;
        public long markedPosition = 0;

        public PositionTrackingStream(InputStream inputStream) {
            super(inputStream);
        }

        @Override
        public void mark(int readLimit) {
            // Saves the count so that reset can roll it back to the marked point.
            markedPosition = position;
            super.mark(readLimit);
        }

        @Override
        public int read() throws IOException {
            int i = super.read();
            // End of stream (-1) leaves the count unchanged.
            if(i != -1) {
                position++;
            }
            return i;
        }

        @Override
        public int read(byte[] b) throws IOException {
            int i = super.read(b);
            // Only positive counts are added, so an end of stream (-1) or a zero-length read
            // leaves position as it is.
            if(i > 0) {
                position += i;
            }
            return i;
        }

        @Override
        public int read(byte[] b, int offset, int length) throws IOException {
            int i = super.read(b, offset, length);
            if(i > 0) {
                position += i;
            }
            return i;
        }

        @Override
        public synchronized void reset() {
            super.reset();
            // Restored only after super.reset() succeeds, so a reset that throws leaves the count
            // unchanged.
            position = markedPosition;
        }

        @Override
        public long skip(long n) throws IOException {
            long l = super.skip(n);
            // Uses the number of bytes actually skipped, which may be fewer than n.
            if(l > 0) {
                position += l;
            }
            return l;
        }
    }
}
