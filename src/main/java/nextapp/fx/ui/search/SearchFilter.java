/*
 * Immutable description of one type option in the filter UI: a label resource, an icon key, and at
 * most one of a target type, a single MIME pattern or a set of MIME types, plus an optional
 * executable flag. Each constructor fills one criterion and leaves the others null. matches
 * decides whether a query already has this option selected.
 */
package nextapp.fx.ui.search;

import app.catalog.FileListOptions;

import java.util.Collection;

class SearchFilter {
    final int labelResId;
    final FileListOptions.TargetType fileKind;
    final String key;
    final Collection<String> mimeTypes;
    final String mimeType;
    final Boolean executable;

    SearchFilter(int labelResId, String key, FileListOptions.TargetType fileKind) {
        this.labelResId = labelResId;
        this.fileKind = fileKind;
        this.key = key;
        this.mimeTypes = null;
        this.mimeType = null;
        this.executable = null;
    }

    SearchFilter(int labelResId, String key, String mimeType) {
        this.labelResId = labelResId;
        this.fileKind = null;
        this.key = key;
        this.mimeTypes = null;
        this.mimeType = mimeType;
        this.executable = null;
    }

    SearchFilter(int labelResId, String key, Collection<String> mimeTypes) {
        this(labelResId, key, mimeTypes, null);
    }

    /**
     * Null mimeTypes with a null executable gives a filter with no criteria, and such a filter
     * matches only unfiltered queries.
     */
    SearchFilter(int labelResId, String key, Collection<String> mimeTypes, Boolean executable) {
        this.labelResId = labelResId;
        this.fileKind = null;
        this.key = key;
        this.mimeTypes = mimeTypes;
        this.mimeType = null;
        this.executable = executable;
    }

    boolean matches(FileListOptions query) {
        // A non-null executable flag is checked first against query.isFoldersFirst, and any
        // mismatch returns false before the other checks run.
        if (executable != null && executable != query.isFoldersFirst()) {
            return false;
        }
        if (mimeType != null && mimeType.equals(query.getPattern())) {
            return true;
        }
        // The collections are compared by content, so an equal copy counts as well.
        if (mimeTypes != null && mimeTypes.equals(query.getFilterNames())) {
            return true;
        }
        // The checks run in the order pattern, name set, target type, and the first match returns
        // true; a filter for "image" matches a query whose pattern is "image" whatever its target
        // type.
        if (fileKind != null && fileKind == query.getTargetType()) {
            return true;
        }
        // A filter without any criteria matches only an unfiltered query.
        return mimeType == null && mimeTypes == null && fileKind == null && query.getPattern() == null && query.getFilterNames() == null && query.getTargetType() == null;
    }
}
