/*
 * Reads entry data from a tar archive by walking one sequential stream over its possibly
 * compressed bytes. openEntry() reuses the current stream when the wanted entry lies ahead of its
 * position, and reopens from the start when the entry lies behind, when the stream is exhausted,
 * or when a forward scan misses. The returned stream reads directly from that shared stream, so
 * each openEntry() call moves the position that earlier entry streams depend on; close() releases
 * the stream.
 */
package nextapp.fx.dirimpl.archive.tar;

import archive.ArchiveItem;
import archive.TarArchive;

import android.content.Context;
import android.util.Log;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import compression.LzmaInput;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorInputStream;

import app.error.ArchiveException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;

class TarStreamReader {

    private final ArchiveItem archiveFile;
    private final TarArchive archive;
    private final Context context;
    /**
     * Null until the first openEntry() and after close(); its position is compared with index
     * offsets to decide whether to reopen.
     */
    private TarArchive.PositionTrackingStream tarStream;

    TarStreamReader(Context context, ArchiveItem archiveFile, TarArchive archive) {
        this.context = context;
        this.archiveFile = archiveFile;
        this.archive = archive;
    }

    void close() throws ArchiveException {
        closeStream();
    }

    private void closeStream() throws ArchiveException {
        if (tarStream == null) {
            return;
        }
        try {
            tarStream.close();
        } catch (IOException ioe) {
            throw ArchiveException.readError(ioe, archiveFile.entry.getName());
        } finally {
            // Cleared even when close fails, so the next openEntry() opens a fresh stream.
            tarStream = null;
        }
    }

    private void openArchiveStream() throws ArchiveException {
        closeStream();
        InputStream in = new BufferedInputStream(archiveFile.entry.openInputStream2(context));
        try {
            // Compressed variants get a decompressor; any other archive type is read as plain tar
            // bytes.
            switch (archiveFile.parent) {
                case TAR_GZIP:
                    in = new GzipCompressorInputStream(in);
                    break;
                case TAR_BZIP2:
                    in = new BZip2CompressorInputStream(in);
                    break;
                case TAR_LZMA:
                    in = new LzmaInput(in);
                    break;
                case TAR_XZ:
                    in = new XZCompressorInputStream(in);
                    break;
            }
        } catch (IOException ioe) {
            // A decompressor that rejects its input leaves the buffered source open, so the source
            // is closed here before the read error is reported.
            try {
                in.close();
            } catch (IOException ioe1) {
                Log.w("nextapp.fx", "Failed to close InputStream during error handling.", ioe1);
            }
            throw ArchiveException.readError(ioe, archiveFile.entry.getName());
        }
        tarStream = new TarArchive.PositionTrackingStream(in);
    }

    /**
     * Forwards reads and skips to the shared tar stream; close() keeps InputStream's empty
     * default, so closing it leaves the tar stream open for the next entry.
     */
    private class EntryStream extends InputStream {

        private final TarArchive.PositionTrackingStream archiveStream;

        private EntryStream(TarArchive.PositionTrackingStream stream) {
            this.archiveStream = stream;
        }

        @Override
        public int available() throws IOException {
            return archiveStream.available();
        }

        @Override
        public int read() throws IOException {
            return archiveStream.read();
        }

        @Override
        public int read(byte[] buffer) throws IOException {
            return archiveStream.read(buffer);
        }

        @Override
        public int read(byte[] buffer, int offset, int count) throws IOException {
            return archiveStream.read(buffer, offset, count);
        }

        @Override
        public long skip(long count) throws IOException {
            return archiveStream.skip(count);
        }
    }

    InputStream openEntry(String path) throws ArchiveException {
        try {
            boolean initializedStream = false;
            if (tarStream == null) {
                openArchiveStream();
                initializedStream = true;
            }

            long offset = archive.getOffset(path);
            // When getOffset() returns -1 no rewind decision is made, and scanning starts from the
            // current position.
            if (offset != -1) {
                if (offset < tarStream.position) {
                    // The stream has advanced beyond where we need for this search
                    // Sequential advances won't work. We need to go back to the beginning.
                    openArchiveStream();
                    initializedStream = true;
                }
            }

            TarArchiveEntry firstEntry = tarStream.getNextEntry();
            // No next header means the stream is at its end, so it is reopened; an archive with no
            // entries at all is a read error.
            if (firstEntry == null) {
                openArchiveStream();
                firstEntry = tarStream.getNextEntry();
                if (firstEntry == null) {
                    throw ArchiveException.readError(null, archiveFile.entry.getName());
                }
                initializedStream = true;
            }

            String firstEntryName = firstEntry.getName();

            TarArchiveEntry tarEntry = firstEntry;
            // Example: with entries A, B, C, D and the stream just past B, seeking D reads C and
            // then D, and returns with the stream at D's data.
            while (tarEntry != null) {
                if (path.equals(tarEntry.getName())) {
                    return new EntryStream(tarStream);
                }
                tarEntry = tarStream.getNextEntry();
            }

            // If we were unable to locate the entry in the previous search, try a full
            // search which starts at the beginning.
            if (!initializedStream) {
                // A scan that began mid-archive never saw the entries before its start. Seeking A
                // from past B checks C and D, reopens, and finds A; seeking a missing Z sees A and
                // B, then meets C, the first name of the earlier scan, and reports the path as not
                // found.
                openArchiveStream();
                tarEntry = tarStream.getNextEntry();
                while (tarEntry != null) {
                    String currentEntryName = tarEntry.getName();
                    if (firstEntryName.equals(currentEntryName)) {
                        // This means we looped.  The entry we seek couldn't be found
                        throw ArchiveException.notFound(null, path);
                    }
                    if (path.equals(tarEntry.getName())) {
                        return new EntryStream(tarStream);
                    }
                    tarEntry = tarStream.getNextEntry();
                }
            }


            // Reached when a scan that began at the start found nothing, so no second pass is
            // needed.
            throw ArchiveException.notFound(null, archiveFile.entry.getName());
        } catch (IOException ioe) {
            throw ArchiveException.readError(ioe, archiveFile.entry.getName());
        }
    }
}
