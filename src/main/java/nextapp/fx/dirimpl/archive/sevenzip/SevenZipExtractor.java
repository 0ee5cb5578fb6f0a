package nextapp.fx.dirimpl.archive.sevenzip;

import android.content.Context;

import archive.ArchiveFiles;
import archive.ArchiveItem;

import app.error.ArchiveException;

import org.apache.commons.compress.archivers.sevenz.SevenZFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Keeps the local archive file and closes any open reader.
 */
class SevenZipExtractor {
    private final File file;
    private SevenZFile stream;

    SevenZipExtractor(Context context, ArchiveItem archiveItem) throws ArchiveException {
        this.file = ArchiveFiles.getLocalFile(archiveItem.entry);
    }

    /**
     * The reader reference is cleared even when close fails, so a second close does nothing.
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

    InputStream openStream(String filePath) throws ArchiveException {
        // Always fails with not found for every path.
        throw ArchiveException.notFound(null, file.getName());
    }
}
