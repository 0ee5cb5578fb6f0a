/*
 * Gives EntryCatalog the two values it needs from an archive entry: its path and its size.
 */
package archive;

import app.error.FilePath;

public interface Entry {
    FilePath getPath();
    long getSize();
}
