/*
 * Releases data tied to a pool, reporting failure as ArchiveException.
 */
package nextapp.xf.connection;

import app.error.ArchiveException;

/**
 * Data held for a pool that must be released when the pool is disposed.
 */
public interface Disposable {
    void dispose() throws ArchiveException;
}
