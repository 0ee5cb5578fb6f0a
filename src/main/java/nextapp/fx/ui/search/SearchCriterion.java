/*
 * Contract for one search facet: an id, a name resource, a summary that is null when the facet is
 * unset, an action icon key, and operations to clear the facet or open its picker.
 */
package nextapp.fx.ui.search;

import android.content.Context;

import app.catalog.Catalog;
import app.catalog.FileListOptions;

interface SearchCriterion {
    int getId();

    String getSummary(Context context, FileListOptions query);

    String getActionKey();

    void clearFilter(Context context, FileListOptions query);

    void showPicker(Context context, Catalog source, FileListOptions query, FilterAppliedListener listener);

    int getName();
}
