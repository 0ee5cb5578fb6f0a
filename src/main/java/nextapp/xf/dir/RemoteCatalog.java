/*
 * A directory catalog subtype that declares no members of its own.
 */
package nextapp.xf.dir;

public interface RemoteCatalog extends DirectoryCatalog {
}
