/*
 * Lists files of at least 20 MiB as a search result, sorted on size with folders grouped first.
 * The nested Manager creates this view and matches a location only when its last path element
 * equals the large-file catalog id. The Manager never accepts an item object and gives no content
 * title, so the registry can only reach it through the path check.
 */
package nextapp.fx.ui.clean;

import app.catalog.FileListOptions;

import app.error.FilePath;

import app.res.Strings;

import app.core.CatalogIds;

import nextapp.fx.ui.content.AbstractContentManager;
import nextapp.fx.ui.content.AbstractContentView;
import nextapp.fx.ui.content.ContentActivity;
import nextapp.fx.ui.content.ContentRequest;
import nextapp.fx.ui.content.WindowModel;
import nextapp.fx.ui.search.SearchResultContentView;

public class LargeFileContentView extends SearchResultContentView {
    public LargeFileContentView(ContentActivity contentContext) {
        super(contentContext);
    }

    @Override
    protected FileListOptions getSearchQuery() {
        FileListOptions options = new FileListOptions();
        // 1024 * 1024 * 20 = 20,971,520 bytes, so anything smaller is left out of the listing.
        options.setMinSize(1024 * 1024 * 20);
        options.setFoldersFirst(true);
        options.setSortOrder(FileListOptions.SortOrder.SIZE);
        // Inverts the SIZE ordering chosen on the line above.
        options.setReverse(true);
        return options;
    }

    public static class Manager extends AbstractContentManager {
        @Override
        public boolean accepts(Object item) {
            // Always false, so item-based matching never selects this manager; only
            // isPathSupported below can.
            return false;
        }

        @Override
        public AbstractContentView createView(ContentActivity contentContext) {
            return new LargeFileContentView(contentContext);
        }

        @Override
        public String getContentTitle(ContentActivity contentContext, ContentRequest contentRequest, WindowModel windowModel) {
            return null;
        }

        @Override
        public String getDetail(ContentActivity contentContext, ContentRequest contentRequest) {
            return "large_files";
        }

        @Override
        public String getDisplayName(ContentActivity contentContext, Object item) {
            return contentContext.getString(Strings.titleLargeFiles);
        }

        @Override
        public String getSummary(ContentActivity contentContext, ContentRequest contentRequest) {
            return contentContext.getString(Strings.titleLargeFiles);
        }

        @Override
        public String getTitle(ContentActivity contentContext, Object item) {
            return "action_large_files";
        }

        @Override
        public boolean isPathSupported(FilePath location) {
            // Only the final element is compared, so any location ending in this catalog id
            // matches, whatever comes before it.
            return CatalogIds.cleanLargeFileCatalog.equals(location.last());
        }
    }
}
