/*
 * Summarizes the kind filter of a query as text. A set target type takes priority and yields
 * folder or file; otherwise an exact pattern of text, image, audio or video maps to its type
 * label, and any other pattern yields null. Clearing calls clearCriteria, and the picker is a
 * TypeFilterDialog.
 */
package nextapp.fx.ui.search;

import android.content.Context;

import app.catalog.Catalog;
import app.catalog.FileListOptions;
import app.res.Strings;

class KindCriterion implements SearchCriterion {
    @Override
    public int getId() {
        return 8;
    }

    @Override
    public int getName() {
        return Strings.SORT_KIND;
    }

    @Override
    public String getSummary(Context context, FileListOptions query) {
        String pattern = query.getPattern();

        // Without criteria the summary is null, even when a pattern is present.
        if (!query.hasCriteria()) return null;

        int resId;
        if (query.getTargetType() != null) {
            resId = query.getTargetType() == FileListOptions.TargetType.DIRECTORY ? Strings.TYPE_FOLDER : Strings.TYPE_FILE;
            return context.getString(resId);
        }

        // Matching is exact and case-sensitive; "image" maps to TYPE_IMAGE, but "Image" returns
        // null.
        if (pattern != null) {
            switch (pattern) {
                case "text":
                    resId = Strings.TYPE_TEXT;
                    break;
                case "image":
                    resId = Strings.TYPE_IMAGE;
                    break;
                case "audio":
                    resId = Strings.TYPE_AUDIO;
                    break;
                case "video":
                    resId = Strings.TYPE_VIDEO;
                    break;
                default:
                    return null;
            }
        } else if (query.getPageSize() != 0) {
            resId = query.getPageSize();
        } else {
            return null;
        }

        return context.getString(resId);
    }

    @Override
    public String getActionKey() {
        return "action_kind";
    }

    @Override
    public void clearFilter(Context context, FileListOptions query) {
        query.clearCriteria();
    }

    @Override
    public void showPicker(Context context, Catalog source, FileListOptions query, FilterAppliedListener listener) {
        TypeFilterDialog dialog = new TypeFilterDialog(context, query, listener);
        dialog.show();
    }
}
