/*
 * Supplies a catalog for a context and reports whether it comes from the search manager or a local
 * index.
 */
package app.catalog;

import android.content.Context;

public interface IndexProvider {
    Catalog getCatalog(Context context);

    IndexType getIndexType();

    enum IndexType {
        SEARCH_MANAGER, LOCAL_INDEX
    }
}
