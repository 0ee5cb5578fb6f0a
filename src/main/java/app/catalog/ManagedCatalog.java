/*
 * Extends Catalog with calls to load, refresh, invalidate and unload its contents, plus a
 * statistics query returning CatalogCounts; all but invalidate may throw ArchiveException.
 */
package app.catalog;

import app.task.CancelException;

import app.error.ArchiveException;

public interface ManagedCatalog extends Catalog {
    void refresh() throws ArchiveException, CancelException;

    void invalidate();

    void load() throws ArchiveException, CancelException;

    void unload() throws ArchiveException;

    CatalogCounts getStatistics() throws ArchiveException, CancelException;
}
