/*
 * Contract for a prioritized step that fills a DataTable for a host.
 */
package task.loader;

import android.content.Context;

import app.card.DataTable;

public interface Loader {
    int getPriority();

    void load(Context context, LoaderHost host, DataTable dataTable);
}
