/*
 * Lets a directory catalog turn a path into a string and supply a serialization prefix.
 */
package nextapp.xf.dir;

import app.error.FilePath;

public interface CatalogPathSerializationSupport extends DirectoryCatalog {

    String serializePath(FilePath path);

    String getSerializationPrefix();
}
