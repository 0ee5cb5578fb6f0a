package nextapp.xf.dir;

import app.mime.VolumeInfo;

import core.FilePath;

/**
 * A local catalog whose paths map to native filesystem paths.
 */
public interface LocalFileCatalog extends LocalCatalog {

    VolumeInfo getVolumeInfo();

    String getNativePath(FilePath path);
}
