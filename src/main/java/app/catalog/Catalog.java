/*
 * Contract for a browsable collection of files. list delivers CatalogItem batches to a
 * ListingCallback under the given FileListOptions and may throw ArchiveException or
 * CancelException, while filter applies the options to an existing set of items.
 */
package app.catalog;

import android.content.Context;

import app.task.CancelException;

import app.error.ArchiveException;
import app.error.FilePath;

import java.util.Collection;

public interface Catalog {
    String getTitle(Context context);

    String getSummary(Context context);

    String getPath();

    void list(FileListOptions options, ListingCallback callback) throws ArchiveException, CancelException;

    void addListener(ProgressCallback progressCallback);

    FilePath getRootLocation();

    boolean isReadOnly();

    Collection<CatalogItem> filter(FileListOptions options, Collection<CatalogItem> items);

    int getCount();

    boolean isLocal();
}
