/*
 * Searches a directory catalog by walking its tree from the requested location and testing each
 * node against the query's name, size, date and type criteria. list starts the walk, and
 * collectEntries recurses through containers and feeds each child to filterEntry. A
 * ResultCollector carries the matches and criteria through one search, and the sorted matches
 * reach the callback in one call. Paths in the visited set are listed but not descended into. An
 * optional listener hears about each directory once its subtree is done.
 */
package catalog;

import android.content.Context;
import android.util.Log;

import app.error.ArchiveException;
import app.error.FilePath;
import app.error.IdGenerator;

import node.BaseNode;
import node.ContainerNode;
import node.FileNode;

import app.task.CancelException;
import app.task.TaskThread;

import app.catalog.CatalogItem;
import app.catalog.FileListOptions;
import app.catalog.ListingCallback;
import app.catalog.ProgressCallback;

import nextapp.xf.dir.DirectoryCatalog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SearchCatalog extends AbstractCatalog {
    /**
     * Holds a copy of the options from the latest list call on any instance, since the field is
     * static.
     */
    private static FileListOptions lastQuery;
    private final DirectoryCatalog catalog;
    private final String displayName;
    private final String name;
    private ProgressCallback listener;
    /**
     * Container paths whose contents are skipped during the walk; the containers themselves can
     * still match.
     */
    private final Set<FilePath> visited;
    private boolean active = false;

    public SearchCatalog(Context context, DirectoryCatalog catalog, String name, String displayName) {
        super(context);
        this.catalog = catalog;
        this.name = name;
        this.displayName = displayName;

        visited = new HashSet<FilePath>();
    }

    private void addVisited(FilePath fp) {
        visited.add(fp);
    }

    /**
     * Builds a catalog that uses the resource string as both title and summary and does not
     * descend into acct, dev, proc or sys directly under the catalog root.
     */
    public static SearchCatalog createSystemCatalog(Context context, DirectoryCatalog catalog, int titleResourceId) {
        FilePath root = new FilePath(new Object[]{catalog});
        String title = context.getString(titleResourceId);
        SearchCatalog result = new SearchCatalog(context, catalog, title, title);
        result.addVisited(new FilePath(root, "acct"));
        result.addVisited(new FilePath(root, "dev"));
        result.addVisited(new FilePath(root, "proc"));
        result.addVisited(new FilePath(root, "sys"));
        return result;
    }

    /**
     * Per-search state: the matches found so far and the criteria they were tested with.
     */
    private class ResultCollector  {
        private final List<CatalogItem> entries;
        private final FileListOptions criteria;

        private ResultCollector(FileListOptions criteria) {
            entries = new ArrayList<CatalogItem>();
            this.criteria = criteria;
        }
    }

    /**
     * Returns an entry when the node passes every enabled test, and null at the first test it
     * fails. The name test looks for the query as a substring of the lowercased node name and is
     * skipped when the query is null or empty.
     */
    private CatalogItem filterEntry(FileListOptions criteria, BaseNode node) {
        final String lowerName = criteria.getLowerQuery();
        if (lowerName != null && lowerName.length() > 0) {
            if (!node.getName().toLowerCase().contains(lowerName)) {
                return null;
            }
        }

        // Check size criteria
        if (criteria.hasSizeRange()) {
            // With a size range set, only files qualify, and a negative bound is open: min 1000
            // and max -1 keep files of 1000 bytes or more.
            if (!(node instanceof FileNode)) return null;
            long size = ((FileNode) node).getSize();
            if (criteria.getMinSize() >= 0 && size < criteria.getMinSize()) return null;
            if (criteria.getMaxSize() >= 0 && size > criteria.getMaxSize()) return null;
        }

        // Check time criteria
        if (criteria.isRestricted()) {
            long entryTime = node.getLastModified();
            // A positive level means the last that many hours: level 24 keeps nodes modified
            // within 86,400,000 ms of now. Otherwise the minimum and maximum dates apply, with
            // Long.MIN_VALUE meaning no bound.
            if (criteria.getLevel() > 0) {
                long necessaryTime = System.currentTimeMillis() - criteria.getLevel() * 60L * 60L * 1000L;
                if (entryTime < necessaryTime) return null;
            } else {
                long necessaryTime = criteria.getMinDate();
                if (necessaryTime != Long.MIN_VALUE && entryTime < necessaryTime) return null;
                necessaryTime = criteria.getMaxDate();
                // The window ends 24 hours, 86,400,000 ms, after the maximum date, so the whole end
                // day is included.
                if (necessaryTime != Long.MIN_VALUE && entryTime > necessaryTime + 1000 * 60 * 60 * 24) {
                    return null;
                }
            }
        }

        // Check type and mime type criteria
        if (criteria.hasCriteria()) {
            // Only the first set one of target type, pattern and filter names applies. A target
            // type restricts matches to directories or to files. A pattern must prefix the MIME
            // type followed by a slash, so "image" matches "image/png" but not "imagex/png".
            // Filter names must equal the MIME type exactly, and a node with no MIME type fails
            // either MIME test.
            if (criteria.getTargetType() != null) {
                if (criteria.getTargetType() == FileListOptions.TargetType.DIRECTORY) {
                    if (!(node instanceof ContainerNode)) return null;
                }
                if (criteria.getTargetType() == FileListOptions.TargetType.FILE) {
                    if (!(node instanceof FileNode)) return null;
                }
            } else if (criteria.getPattern() != null) {
                if (!(node instanceof FileNode)) return null;
                String mimeType = ((FileNode) node).getMimeType();
                if (mimeType == null) return null;
                if (!mimeType.startsWith(criteria.getPattern() + '/')) return null;
            } else if (criteria.getFilterNames() != null) {
                if (!(node instanceof FileNode)) return null;
                String mimeType = ((FileNode) node).getMimeType();
                if (mimeType == null) return null;
                boolean match = false;
                for (String name : criteria.getFilterNames()) {
                    if (mimeType.equals(name)) {
                        match = true;
                        break;
                    }
                }
                if (!match) {
                    return null;
                }
            }
        }

        CatalogEntry result = new CatalogEntry(node);
        return result;
    }

    private void collectEntries(ResultCollector collector, ContainerNode container, int depth) throws ArchiveException, CancelException {
        // The limit is checked only on entry to each container, so the children of one directory
        // can carry the list past 501.
        if (collector.entries.size() >= 501) return; // Result limit reached.
        if (TaskThread.isCurrentCancelled()) {
            throw new CancelException();
        }

        // Depth is capped at 64 nesting levels, and anything deeper fails as a depth-limit error.
        if (depth > 64) {
            throw ArchiveException.depthLimit(null);
        }

        // Collect entries.  Recursively check collection if target is container.
        final BaseNode[] collection;
        try {
            collection = container.getChildren(context, 7);
        } catch (ArchiveException ae) {
            // An unreadable directory is skipped rather than ending the search; access denial is
            // expected and is not logged.
            if (ae.getErrorType() != ArchiveException.ErrorType.NO_ACCESS) {
                Log.w(IdGenerator.logTag, "Error retrieving results.", ae);
            }
            return;
        }

        int directories = 0;
        int files = 0;

        for (BaseNode node : collection) {
            // Subdirectories are searched before the directory itself is tested, so matches from
            // its descendants land ahead of it in the list.
            if (node instanceof ContainerNode) {
                // If the node has been marked visited, we don't recurse into it.
                if (!visited.contains(node.getPath())) {
                    collectEntries(collector, (ContainerNode) node, depth + 1);
                }
                directories++;
            } else {
                files++;
            }
            CatalogItem item = filterEntry(collector.criteria, node);
            if (item != null) {
                collector.entries.add(item);
            }
        }

        if (listener != null) {
            // Reported after the subtree is done, so deeper directories report before their
            // parents, each with counts of its direct children only.
            listener.onProgress(null, container.getPath().getLabel(context), directories, files);
        }
    }

    @Override
    public String getTitle(Context context) {
        return displayName;
    }

    @Override
    public String getSummary(Context context) {
        return name;
    }

    @Override
    public String getPath() {
        return catalog.getIconName();
    }

    @Override
    public void list(FileListOptions options, ListingCallback callback)
            throws ArchiveException, CancelException {
        lastQuery = options.copy();

        ContainerNode root = catalog.resolveNode(options.getLocation());
        ResultCollector collector = new ResultCollector(options);

        try {
            collectEntries(collector, root, 0);
        } catch (StackOverflowError e) {
            // Excessive recursion is reported as a depth-limit error.
            throw ArchiveException.depthLimit(e);
        }
        // All matches go to the callback in a single call after the whole walk, sorted by the
        // options' sort order.
        callback.onItems(filter(options, collector.entries), true);
    }

    @Override
    public void addListener(ProgressCallback listener) {
        this.listener = listener;
    }

    @Override
    public FilePath getRootLocation() {
        return new FilePath(new Object[]{catalog});
    }

    @Override
    public int getCount() {
        return 30;
    }

    @Override
    public boolean isLocal() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
