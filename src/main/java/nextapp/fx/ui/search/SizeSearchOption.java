/*
 * Size criterion for a search: it summarizes the query's size limits, clears them, and opens
 * SizeFilterDialog to edit them.
 */
package nextapp.fx.ui.search;

import android.content.Context;

import app.catalog.Catalog;
import app.catalog.FileListOptions;
import app.res.Strings;
import app.text.TextFormat;

class SizeSearchOption implements SearchCriterion {
    @Override
    public int getId() {
        return 4;
    }

    @Override
    public int getName() {
        return Strings.search_option_size;
    }

    @Override
    public String getSummary(final Context context, FileListOptions query) {
        // No range gives no summary. Otherwise only positive limits are listed, so -1 ("none") is
        // skipped. A min of 1 KB and a max of 1 MB give the min text, then "; ", then the max
        // text.
        if (!query.hasSizeRange()) return null;

        StringBuilder sb = new StringBuilder();

        if (query.getMinSize() > 0) {
            sb.append(context.getString(Strings.search_size_min_summary,
                    TextFormat.formatSize(query.getMinSize(), false)));
        }

        if (query.getMaxSize() > 0) {
            if (sb.length() > 0) {
                sb.append("; ");
            }
            sb.append(context.getString(Strings.search_size_max_summary,
                    TextFormat.formatSize(query.getMaxSize(), false)));
        }

        return sb.toString();
    }

    @Override
    public String getActionKey() {
        return "action_size";
    }

    @Override
    public void clearFilter(Context context, FileListOptions query) {
        query.resetSizes();
    }

    @Override
    public void showPicker(Context context, Catalog catalogProvider, final FileListOptions query, final FilterAppliedListener filterAppliedListener) {
        // The dialog edits this same query and calls filterAppliedListener only when its apply
        // action is chosen.
        new SizeFilterDialog(context, query, filterAppliedListener).show();
    }
}
