/*
 * Presents one RAR volume backed by a single file: junrar reads it through a new seekable
 * read-only channel on each request, and getFile lets the next volume's file name be derived from
 * this one.
 */
package app.cache.file;

import java.io.File;
import java.io.FileNotFoundException;

import com.github.junrar.Archive;
import com.github.junrar.io.SeekableReadOnlyByteChannel;
import com.github.junrar.io.SeekableReadOnlyFile;
import com.github.junrar.volume.Volume;

/**
 * This is a RAR volume backed by a single file, belonging to the given archive.
 */
public class FileCacheEntry implements Volume {
    private final Archive source;

    private final File file;

    public FileCacheEntry(Archive source, File file) {
        this.source = source;
        this.file = file;
    }

    @Override
    public SeekableReadOnlyByteChannel getChannel() throws FileNotFoundException {
        // Each call opens a new channel on the file; FileNotFoundException reaches the caller when
        // the file cannot be opened.
        return new SeekableReadOnlyFile(file);
    }

    @Override
    public Archive getArchive() {
        return source;
    }

    @Override
    public long getLength() {
        // File.length returns 0 for a missing file.
        return file.length();
    }

    public File getFile() {
        return file;
    }
}
