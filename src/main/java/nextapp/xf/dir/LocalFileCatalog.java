/*
 * Adds volume information and a conversion from a catalog path to a native path string.
 */
package nextapp.xf.dir;

import app.mime.VolumeInfo;

import app.error.FilePath;

public interface LocalFileCatalog extends LocalCatalog {

    VolumeInfo getVolumeInfo();

    String getNativePath(FilePath path);
}
