/*
 * Reads entry data from a local copy of a 7z file with a single forward-only SevenZFile reader
 * that is kept open between calls. openStream scans ahead for the requested entry and, if it is
 * not found, restarts from the top once. closeStream drops the reader, so the next request starts
 * fresh.
 */
package nextapp.fx.dirimpl.archive.sevenzip;

import android.content.Context;

import archive.ArchiveFiles;
import archive.ArchiveItem;

import app.error.ArchiveException;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import app.error.FilePath;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

class SevenZipExtractor {
    private final File file;
    /**
     * The current reader, positioned after the last entry returned; null when none is open.
     */
    private SevenZFile stream;

    SevenZipExtractor(Context context, ArchiveItem archiveItem) throws ArchiveException {
        this.file = ArchiveFiles.getLocalFile(archiveItem.entry);
    }

    /**
     * The field is cleared in finally, so a failed close still leaves no reader behind, and the
     * next use opens a new one.
     */
    private void closeStream() throws ArchiveException {
        if (this.stream == null) {
            return;
        }
        try {
            this.stream.close();
        } catch (IOException e) {
            throw ArchiveException.readError(e, file.getName());
        } finally {
            this.stream = null;
        }
    }

    void close() throws ArchiveException {
        closeStream();
    }

    /**
     * Reads forward from the current entry to the one at filePath and returns a stream over its
     * data; the reader only moves forward, so a name that lies behind starts a fresh reader. The
     * stream is valid until the next openStream or close.
     */
    InputStream openStream(String filePath) throws ArchiveException {
        try {
            // Pass 0 scans from the current position. If the target lies behind, as when the
            // reader is past entry 5 and entry 2 is wanted, the pass reaches the end, closes the
            // reader, and pass 1 rescans from the start.
            for (int pass = 0; pass < 2; pass++) {
                if (this.stream == null) {
                    this.stream = new SevenZFile(file);
                }
                final SevenZFile reader = this.stream;
                SevenZArchiveEntry entry;
                while ((entry = reader.getNextEntry()) != null) {
                    // The stored name goes through FilePath before comparing, so it matches in the
                    // same form the caller derived from the listing.
                    if (filePath.equals(new FilePath(entry.getName()).toString())) {
                        // The returned stream reads through the shared reader's current entry
                        // rather than a copy of the data.
                        return new InputStream() {
                            @Override
                            public int read() throws IOException {
                                return reader.read();
                            }

                            @Override
                            public int read(byte[] buffer, int offset, int length) throws IOException {
                                return reader.read(buffer, offset, length);
                            }
                        };
                    }
                }
                closeStream();
            }
        } catch (IOException e) {
            // Dropping the reader after an I/O error means the next call starts over with a new
            // one.
            closeStream();
            throw ArchiveException.readError(e, file.getName());
        }
        // Reached only when neither pass finds the name, so the entry is absent from the file.
        throw ArchiveException.notFound(null, filePath);
    }
}
