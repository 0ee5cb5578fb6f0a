/*
 * Exposes the package-private phone index search provider as a plain Catalog, creating a new
 * instance on each call.
 */
package app.search;

import android.content.Context;

import app.catalog.Catalog;

public class SearchProviderFactory {
    public static Catalog createProvider(Context context) {
        return new PhoneSearchProvider(context);
    }
}
