package archive;

import fs.FilePath;

/**
 * A catalog entry with its path and size.
 */
public interface Entry {
    FilePath getPath();
    long getSize();
}
