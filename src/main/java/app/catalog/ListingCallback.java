/*
 * Receives a batch of catalog items from Catalog.list, along with a more flag.
 */
package app.catalog;

import java.util.Collection;

public interface ListingCallback {
    void onItems(Collection<CatalogItem> items, boolean more);
}
