package app.cache.file;

import java.io.File;

import app.util.naming.NameIncrementer;

import cache.CacheEntry;
import cache.CacheEntryFactory;
import cache.CacheSource;

public class FileCacheEntryFactory implements CacheEntryFactory {
    private final File file;

    public FileCacheEntryFactory(File file) {
        this.file = file;
    }

    @Override
    public CacheEntry createEntry(CacheSource source, CacheEntry previousEntry) {
        // The first entry uses the configured file as is. Later entries chain off the previous
        // entry's path.
        if (null == previousEntry) {
            return new FileCacheEntry(source, file);
        } else {
            // Subsequent entry: store it under a file name derived from the previous one.
            FileCacheEntry previousFileEntry = (FileCacheEntry) previousEntry;

            // Overwrite mode may reuse the name, but segmented sources always need distinct names
            // so that segments do not clobber each other.
            boolean requireFileNameIncrementation = !source.getOptions().isOverwrite() || source.isSegmented();

            final String incrementedFileName = NameIncrementer.increment(previousFileEntry.getFile().getAbsolutePath(),
                    requireFileNameIncrementation);

            File nextStageFile = new File(incrementedFileName);
            return new FileCacheEntry(source, nextStageFile);
        }
    }
}
