/*
 * Gives 7z nodes a session-scoped view of one archive: a listing used for browsing, and an
 * extractor for reading entry data. The listing is built on the first open() and kept across
 * close() and reopen. The extractor is created on the first stream request and kept until
 * disconnect(). Because one extractor serves the connection, opening a new entry stream moves the
 * reader away from any earlier one.
 */
package nextapp.fx.dirimpl.archive.sevenzip;

import android.content.Context;

import app.task.CancelException;

import archive.ArchiveEntryWrapper;
import archive.ArchiveItem;
import archive.ListedArchive;

import app.error.ArchiveException;

import nextapp.xf.connection.Connection;

import java.io.IOException;
import java.io.InputStream;

public class SevenZipConnection extends Connection {

    /**
     * Built once by open() and reused afterwards; close() does not clear it.
     */
    private ListedArchive archive;
    private final ArchiveItem source;
    private boolean open = false;
    /**
     * Lazily created by openEntryStream and closed only in disconnect(), so its reader position
     * carries over between reads.
     */
    private SevenZipExtractor extractor;

    SevenZipConnection(ArchiveItem source) {
        this.source = source;
    }

    @Override
    protected void open() throws ArchiveException, CancelException {
        if (archive == null) {
            archive = new ListedArchive(source.entry);
        }
        this.open = true;
    }

    @Override
    protected void close() {
        // Only the flag changes; the listing and extractor stay ready for the next open().
        this.open = false;
    }

    @Override
    protected void disconnect() throws ArchiveException {
        if (extractor != null) {
            extractor.close();
            extractor = null;
        }
    }

    @Override
    protected String describe() {
        return String.valueOf(source);
    }

    @Override
    protected boolean isOpen() {
        return open;
    }

    ListedArchive getArchive() throws ArchiveException {
        if (archive == null) {
            throw ArchiveException.internalError(null);
        }
        return archive;
    }

    /**
     * Opens the entry's data through the extractor and then discards bytes up to start, so a start
     * of 0 returns the stream at the first byte.
     */
    InputStream openEntryStream(final ArchiveEntryWrapper entry, long start) throws ArchiveException {
        Context context = getSession().getContext();

        if (extractor == null) {
            extractor = new SevenZipExtractor(context, source);
        }

        InputStream in = this.extractor.openStream(entry.getPath().toString());
        if (start > 0) {
            try {
                // Skipping repeats until start is reached; reaching the end of the entry first is
                // treated as an I/O error, so the stream never starts before the requested position.
                long remaining = start;
                while (remaining > 0) {
                    long skipped = in.skip(remaining);
                    // With start 10, a skip of 4 leaves 6; if the next skip returns 0, one byte is
                    // read to tell a stall from the end, leaving 5.
                    if (skipped <= 0) {
                        if (in.read() == -1) {
                            throw ArchiveException.readError(null, String.valueOf(entry.getPath().last()));
                        }
                        skipped = 1;
                    }
                    remaining -= skipped;
                }
            } catch (IOException ex) {
                throw ArchiveException.readError(ex, String.valueOf(entry.getPath().last()));
            }
        }
        return in;
    }
}
