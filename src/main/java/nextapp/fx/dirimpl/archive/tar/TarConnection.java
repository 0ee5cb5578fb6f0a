/*
 * Holds one session connection to a tar archive: open() builds the TarArchive index once and keeps
 * it across later opens, and openEntryStream() lazily creates a single TarStreamReader that hands
 * out entry streams starting at a byte offset. close() only clears the open flag, while
 * disconnect() closes the reader's underlying stream; the archive index survives both.
 * getArchive() and openEntryStream() fail with connectionNotAvailable until open() has run.
 */
package nextapp.fx.dirimpl.archive.tar;

import archive.ArchiveEntryWrapper;
import archive.ArchiveItem;
import archive.TarArchive;

import android.content.Context;

import app.task.CancelException;

import app.error.ArchiveException;

import java.io.IOException;
import java.io.InputStream;

import nextapp.xf.connection.Connection;

class TarConnection extends Connection {

    private TarArchive archive;
    private final ArchiveItem archiveFile;
    /**
     * Shared by every stream this connection opens, so opening another entry repositions the same
     * underlying tar stream.
     */
    private TarStreamReader entryReader;
    private boolean open = false;

    TarConnection(ArchiveItem archiveFile) {
        this.archiveFile = archiveFile;
    }

    @Override
    protected void close() {
        open = false;
    }

    @Override
    protected void open() throws ArchiveException, CancelException {
        Context context = getSession().getContext();
        if (archive == null) {
            archive = new TarArchive(context, archiveFile.parent, archiveFile.entry);
        }
        open = true;
    }

    @Override
    protected void disconnect() throws ArchiveException {
        if (entryReader != null) {
            entryReader.close();
            entryReader = null;
        }
    }

    @Override
    protected String describe() {
        return String.valueOf(archiveFile);
    }

    @Override
    protected boolean isOpen() {
        return open;
    }

    TarArchive getArchive() throws ArchiveException {
        if (archive == null) {
            throw ArchiveException.connectionNotAvailable(null);
        }
        return archive;
    }

    /**
     * Returns a stream of the entry's bytes starting offset bytes in; an offset of zero or less
     * starts at the entry's beginning.
     */
    InputStream openEntryStream(ArchiveEntryWrapper archiveEntry, long offset) throws ArchiveException {
        if (archive == null) {
            throw ArchiveException.connectionNotAvailable(null);
        }
        Context context = getSession().getContext();

        if (entryReader == null) {
            entryReader = new TarStreamReader(context, archiveFile, archive);
        }

        InputStream in = entryReader.openEntry(archiveEntry.getPath().toString());

        // Skipping repeats until the offset is reached. Reaching the end of the entry first is
        // treated as an I/O failure instead of serving data from the wrong position.
        if (offset > 0) {
            try {
                long remaining = offset;
                while (remaining > 0) {
                    long skipped = in.skip(remaining);
                    // A skip of zero does not mean end of stream, so one byte is read as a probe:
                    // for offset 10, a skip of 0 followed by a read that yields a byte leaves
                    // remaining at 9 and the loop continues.
                    if (skipped <= 0) {
                        if (in.read() == -1) {
                            throw ArchiveException.readError(null, String.valueOf(archiveEntry.getPath().toString()));
                        }
                        skipped = 1;
                    }
                    remaining -= skipped;
                }
            } catch (IOException ioe) {
                throw ArchiveException.readError(ioe, String.valueOf(archiveEntry.getPath().toString()));
            }
        }

        return in;
    }
}
