package app.cache.file;

import java.io.File;
import java.io.FileNotFoundException;

import app.io.FileSource;
import app.io.SeekableSource;

import cache.CacheEntry;
import cache.CacheSource;

/**
 * This is a cache entry backed by a single file. The source is stored but never read here.
 */
public class FileCacheEntry implements CacheEntry {
    private final CacheSource source;

    private final File file;

    public FileCacheEntry(CacheSource source, File file) {
        this.source = source;
        this.file = file;
    }

    @Override
    public SeekableSource openSource() throws FileNotFoundException {
        // This opens a fresh source on each call and fails if the file does not exist.
        return new FileSource(file);
    }

    @Override
    public long getLength() {
        // File.length() returns 0 for a missing file rather than throwing.
        return file.length();
    }

    public File getFile() {
        return file;
    }
}
