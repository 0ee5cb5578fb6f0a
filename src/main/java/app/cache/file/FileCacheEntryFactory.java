package app.cache.file;

import java.io.File;

import app.util.naming.NameIncrementer;

import com.github.junrar.Archive;
import com.github.junrar.volume.Volume;
import com.github.junrar.volume.VolumeManager;

/**
 * Hands a RAR archive its volumes: the given file first, then the files named after it.
 */
public class FileCacheEntryFactory implements VolumeManager {
    private final File file;

    public FileCacheEntryFactory(File file) {
        this.file = file;
    }

    @Override
    public Volume nextVolume(Archive source, Volume previousEntry) {
        // The first entry uses the configured file as is. Later entries chain off the previous
        // entry's path.
        if (null == previousEntry) {
            return new FileCacheEntry(source, file);
        } else {
            // Subsequent entry: store it under a file name derived from the previous one.
            FileCacheEntry previousFileEntry = (FileCacheEntry) previousEntry;

            // Archives without the new volume numbering, and old-format archives, use the old
            // naming scheme (name.rar, name.r00, name.r01, ...).
            boolean requireFileNameIncrementation = !source.getMainHeader().isNewNumbering() || source.isOldFormat();

            final String incrementedFileName = NameIncrementer.increment(previousFileEntry.getFile().getAbsolutePath(),
                    requireFileNameIncrementation);

            File nextStageFile = new File(incrementedFileName);
            return new FileCacheEntry(source, nextStageFile);
        }
    }
}
