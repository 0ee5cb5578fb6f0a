/*
 * Serves a searchable catalog of the device's files from a local index database. list turns
 * FileListOptions into a WhereClause and an ORDER BY string, queries the index and reports results
 * through the callback. When the index manager reports the index as not current, list sends the
 * existing rows as non-final results first. It then reopens a writable connection, updates the
 * index (resetting it first on state 2) and sends the refreshed rows. refresh, load and unload
 * each open a writable connection for a full rebuild, an update or a reset, and end it in finally.
 * Index progress events are forwarded to the single registered ProgressCallback.
 */
package app.search;

import android.content.Context;
import android.util.Log;

import app.catalog.CatalogCounts;
import app.catalog.CatalogItem;
import app.catalog.FileListOptions;
import app.catalog.FileListOptions.SortOrder;
import app.catalog.ListingCallback;
import app.catalog.ManagedCatalog;
import app.catalog.ProgressCallback;

import app.core.DebugFlags;

import app.dirlist.CatalogFactory;
import app.dirlist.DirAccessor;

import app.mime.PathUtils;

import app.task.CancelException;
import app.task.TaskThread;

import app.error.ArchiveException;
import app.error.FilePath;
import app.error.ServiceManager;

import error.MediaException;

import nextapp.fx.db.file.FileIndexDatabase;
import nextapp.fx.db.file.FileStoreDebugDump;
import nextapp.fx.db.file.FileStoreItem;
import nextapp.fx.db.file.IndexManager;

import nextapp.xf.dir.LocalFileCatalog;

import query.WhereClause;

import app.res.Strings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class PhoneSearchProvider implements ManagedCatalog {
    private final Context context;
    private final FileIndexDatabase database;
    private final IndexManager indexManager;
    /**
     * Only one callback is kept: addListener replaces any earlier one, and onIndexUpdate reads it
     * for each index manager event.
     */
    private ProgressCallback listener;
    private final DirAccessor fileHelper;
    /**
     * Fallback ordering is type, then name, then path. It is used for KIND and for any sort order
     * missing from the map.
     */
    private static final String[] defaultColumns = { "type", "name", "path" };

    /**
     * Each sort order maps to its columns in priority order; only the first column takes DESC when
     * the order is reversed.
     */
    private static final Map<SortOrder, String[]> columnsByKind;

    /**
     * This field is static, so it holds the copy from the most recent list call across all
     * instances.
     */
    private static FileListOptions currentQuery;

    static {
        Map<SortOrder, String[]> m = new HashMap<>();
        m.put(SortOrder.DATE, new String[]{ "last_modified", "name", "path" });
        m.put(SortOrder.NAME, new String[]{ "name", "path" });
        m.put(SortOrder.LOCATION, new String[]{ "path" });
        m.put(SortOrder.SIZE, new String[]{ "size", "name", "path" });
        m.put(SortOrder.KIND, defaultColumns);
        columnsByKind = Collections.unmodifiableMap(m);
    }

    PhoneSearchProvider(Context context) {
        this.context = context;
        this.fileHelper = CatalogFactory.getAccessor(context);
        this.database = new FileIndexDatabase(context);
        this.indexManager = new IndexManager(context, database);
        // Index progress events are routed to onIndexUpdate, which drops them until a listener is
        // registered.
        indexManager.setListener((eventType, path, currentItem, totalItems) -> onIndexUpdate(context, eventType, path, currentItem, totalItems));
    }

    /**
     * Rows whose path cannot be resolved throw in the IndexedFile constructor and are left out, so
     * the result can be smaller than the input; the remaining rows keep their order.
     */
    private Collection<CatalogItem> wrapFiles(Collection<FileStoreItem> dbFileList) {
        List<CatalogItem> catalogFileList = new ArrayList<>(dbFileList.size());

        for(FileStoreItem dbItem : dbFileList) {
            try {
                IndexedFile file = new IndexedFile(context, fileHelper, dbItem);
                catalogFileList.add(file);
            } catch (ArchiveException e) {
                // Ignore
            }
        }
        return catalogFileList;
    }

    /**
     * For example, SIZE reversed gives "size DESC, name, path", and NAME not reversed gives "name,
     * path". The first column is detected by the builder still being empty, so every later column
     * gets a separator.
     */
    private String buildOrderClause(FileListOptions options) {
        StringBuilder r = new StringBuilder();
        String[] columns = columnsByKind.get(options.getSortOrder());
        if(columns == null) {
            columns = defaultColumns;
        }
        for(String column : columns) {
            boolean first = (r.length() == 0);
            if(!first) {
                r.append(", ");
            }
            r.append(column);
            if(first && options.isReverse()) {
                r.append(" DESC");
            }
        }
        return r.toString();
    }

    /**
     * Only RESET and UPDATE events produce progress and other event types return early; the title
     * string is looked up from resources on each event.
     */
    private void onIndexUpdate(Context context, IndexManager.ProgressListener.EventType eventType, String path, int currentItem, int totalItems) {
        if(listener == null) {
            return;
        }
        int titleId;
        switch(eventType) {
            case RESET: titleId = Strings.indexResetTitle; break;
            case UPDATE: titleId = Strings.indexUpdateTitle; break;
            default: return;
        }
        String title = context.getString(titleId);
        listener.onProgress(title, path, currentItem, totalItems);
    }

    @Override
    public void addListener(ProgressCallback progressCallback) {
        this.listener = progressCallback;
    }

    @Override
    public FilePath getRootLocation() {
        // No root location is given, since results come from the whole index rather than one
        // directory.
        return null;
    }

    @Override
    public String getSummary(Context context) {
        return context.getString(Strings.phoneSummary);
    }

    @Override
    public String getTitle(Context context) {
        return null;
    }

    @Override
    public void invalidate() {
        indexManager.invalidate();
    }

    @Override
    public boolean isLocal() {
        return false;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    @Override
    public void list(FileListOptions options, ListingCallback callback) {
        try {
            currentQuery = options.copy();

            // The worker thread is captured up front so that cancellation can be checked before
            // the final callback.
            TaskThread task = ServiceManager.getWorkerThread();

            FileIndexDatabase.Connection c = null;
            try {
                // The flag is false here and true wherever the index is written; a failure to open
                // becomes an ArchiveException database-open error.
                c = database.openConnection(false);
            } catch(MediaException me) {
                throw ArchiveException.dbErrorOpen(me);
            }

            try {
                if(DebugFlags.DEBUG) {
                    FileStoreDebugDump.dumpContents(database, c, true, null);
                }

                WhereClause where = new WhereClause();
                // Query text that is blank or only whitespace adds no name filter.
                if(options.getQuery() != null && options.getQuery().trim().length() > 0) {
                    where.addLike("file", options.getQuery(), true, true);
                }

                String searchPath = null;

                FilePath location = options.getLocation();
                // Only a location containing a LocalFileCatalog narrows the search. Its native
                // path gets a normalized trailing slash and is matched against the path column.
                // The same searchPath is later passed to getIndexState, so staleness is checked
                // for that subtree.
                if (location != null) {
                    LocalFileCatalog localFileCatalog = location.findLastOfType(LocalFileCatalog.class);
                    if (localFileCatalog != null) {
                        searchPath = localFileCatalog.getNativePath(location);
                        searchPath = PathUtils.normalizeTrailingSlash(searchPath, true);
                        where.addLike("path", searchPath, false, true);
                    }
                }

                if(options.isRestricted()) {
                    // A positive level means modified within that many hours; for example, level
                    // 24 gives now minus 86,400,000 ms. Otherwise the explicit min and max dates
                    // apply, with Long.MIN_VALUE meaning unset.
                    if(options.getLevel() > 0) {
                        long time = System.currentTimeMillis() - (3600000L * ((long)options.getLevel()));
                        where.addClauseWithArg("last_modified>?", Long.toString(time));
                    } else {
                        if(options.getMinDate() != Long.MIN_VALUE) {
                            where.addClauseWithArg("last_modified>=?", Long.toString(options.getMinDate()));
                        }
                        // The max date gets one day (86,400,000 ms) added and is compared with a
                        // strict less-than, so the whole day starting at the max timestamp is
                        // included.
                        if(options.getMaxDate() != Long.MIN_VALUE) {
                            where.addClauseWithArg("last_modified<?", Long.toString(options.getMaxDate() + 86400000));
                        }
                    }
                }

                // Negative bounds are skipped. Both comparisons are strict, so a min of 100
                // excludes a size of exactly 100. Any size range also limits results to type 1
                // (non-directory) rows.
                if(options.hasSizeRange()) {
                    if(options.getMinSize() >= 0) {
                        where.addClauseWithArg("size>?", Long.toString(options.getMinSize()));
                    }
                    if(options.getMaxSize() >= 0) {
                        where.addClauseWithArg("size<?", Long.toString(options.getMaxSize()));
                    }

                    where.addClauseWithArg("type=?", String.valueOf(1));
                }

                // USER, SYSTEM and HIDDEN map to kind 1, 2 and 3; any other visibility adds no
                // clause.
                if(options.getVisibility() != null) {
                    switch(options.getVisibility()) {
                        case USER: where.addClause("kind=1"); break;
                        case SYSTEM: where.addClause("kind=2"); break;
                        case HIDDEN: where.addClause("kind=3"); break;
                    }
                }

                // Only one criterion applies, checked in this order: target type, then the media
                // type pattern (pattern "image" becomes "image/%"), then the explicit list of
                // media type names.
                if(options.hasCriteria()) {
                    if(options.getTargetType() != null) {
                        String clause;
                        if(options.getTargetType() == FileListOptions.TargetType.DIRECTORY) {
                            clause = "type=2";
                        } else {
                            clause = "type=1";
                        }
                        where.addClause(clause);
                    } else if(options.getPattern() != null) {
                        where.addClauseWithArg("media_type LIKE ?", options.getPattern() + "/%");
                    } else if(options.getFilterNames() != null) {
                        // This builds a quoted, comma-separated list, so names a and b give "a",
                        // "b"; String.valueOf turns a null entry into the text null.
                        StringBuilder in = new StringBuilder();
                        for(String filterName : options.getFilterNames()) {
                            if(in.length() > 0) {
                                in.append(", ");
                            }
                            // Double embedded quotes so a name cannot break out of the quoted value.
                            in.append('"').append(String.valueOf(filterName).replace("\"", "\"\"")).append('"');
                        }
                        String clause = "media_type IN (" + in + ")";
                        where.addClause(clause);
                    }
                }

                // With folders-first off, paths containing a segment that starts with a dot are
                // excluded, as are paths under the Android data, media and obb folders.
                if(!options.isFoldersFirst()) {
                    where.addClauseWithArg("path NOT LIKE ?", "%/" + ".%");
                    where.addClauseWithArg("path NOT LIKE ?", "%/Android/data/%");
                    where.addClauseWithArg("path NOT LIKE ?", "%/Android/media/%");
                    where.addClauseWithArg("path NOT LIKE ?", "%/Android/obb/%");
                }

                String orderClause = buildOrderClause(options);

                // The index state for the searched subtree (null for the whole index) decides
                // whether an update runs before the final answer.
                int state = indexManager.getIndexState(c, searchPath);
                Collection<FileStoreItem> dbFileList;
                Collection<CatalogItem> fileList;

                // State 0: index is current; otherwise it is updated (state 2: after a full reset).
                switch(state) {
                    case 0: {
                        if(DebugFlags.DEBUG) Log.d("nextapp.fx", "Database reasonably up-to-date, skipping reindex.");
                        dbFileList = database.queryByFilter(c, where, orderClause);
                        fileList = wrapFiles(dbFileList);
                        break;
                    }
                    // For any state other than 0, the current rows are sent as non-final results,
                    // and the query runs again after the index update.
                    default: {
                        if(DebugFlags.DEBUG) Log.d("nextapp.fx", "Providing initial results.");
                        dbFileList = database.queryByFilter(c, where, orderClause);
                        fileList = wrapFiles(dbFileList);
                        callback.onItems(fileList, false);
                        if(DebugFlags.DEBUG) Log.d("nextapp.fx", "Updating index.");
                        // The read connection moves to a local and c is cleared before it is
                        // ended, so if ending or reopening throws, the finally block does not end
                        // it a second time.
                        FileIndexDatabase.Connection readConnection = c;
                        c = null;
                        database.endConnection(readConnection, true);
                        // If this reopen throws, c stays null and the finally block has nothing to
                        // end.
                        c = database.openConnection(true);
                        if(state == 2) {
                            indexManager.reset(c);
                        }
                        indexManager.updateAllIndices(c);
                        if(DebugFlags.DEBUG) Log.d("nextapp.fx", "Providing final results.");
                        dbFileList = database.queryByFilter(c, where, orderClause);
                        fileList = wrapFiles(dbFileList);
                        break;
                    }
                }

                // A cancelled worker task gets no final callback, though the connection is still
                // ended in finally.
                if(task.isCancelled()) {
                    return;
                }

                callback.onItems(fileList, true);
            } catch(MediaException me) {
                // Query and index failures become general database ArchiveExceptions.
                throw ArchiveException.dbErrorGeneral(me);
            } finally {
                if(c != null) {
                    database.endConnection(c, true);
                }
            }
        } catch(Throwable t) {
            // Errors and runtime exceptions pass through unwrapped too; the returned value is
            // never used because sneakyThrow always throws.
            throw sneakyThrow(t);
        }
    }

    @Override
    public void refresh() throws ArchiveException, CancelException {
        try {
            // A full rebuild runs on a writable connection, and the connection is ended even when
            // indexing throws or is cancelled.
            FileIndexDatabase.Connection c = database.openConnection(true);
            try {
                indexManager.createAllIndices(c);
            } finally {
                database.endConnection(c, true);
            }
        } catch(MediaException me) {
            throw ArchiveException.dbErrorGeneral(me);
        }
    }

    @Override
    public void load() throws ArchiveException, CancelException {
        try {
            FileIndexDatabase.Connection c = database.openConnection(true);
            try {
                // This is the same update step that list runs for an index that is not current.
                indexManager.updateAllIndices(c);
            } finally {
                database.endConnection(c, true);
            }
        } catch(MediaException me) {
            throw ArchiveException.dbErrorGeneral(me);
        }
    }

    @Override
    public Collection<CatalogItem> filter(FileListOptions options, Collection<CatalogItem> fileList) {
        // The list is returned unchanged, because all filtering happens in the database query
        // built by list.
        return fileList;
    }

    @Override
    public int getCount() {
        return 8222;
    }

    @Override
    public void unload() throws ArchiveException {
        try {
            FileIndexDatabase.Connection c = database.openConnection(true);
            try {
                // Resets the index on a writable connection and ends the connection even if the
                // reset throws.
                indexManager.reset(c);
            } finally {
                database.endConnection(c, true);
            }
        } catch(MediaException me) {
            throw ArchiveException.dbErrorGeneral(me);
        }
    }

    @Override
    public CatalogCounts getStatistics() throws ArchiveException, CancelException {
        IndexManager.IndexStatus status;
        try {
            // Reading the status uses the non-writable connection (flag false).
            FileIndexDatabase.Connection c = database.openConnection(false);
            try {
                status = indexManager.getStatus(c);
            } finally {
                database.endConnection(c, true);
            }
        } catch(MediaException me) {
            throw ArchiveException.dbErrorGeneral(me);
        }

        CatalogCounts statistics = new CatalogCounts();
        statistics.itemCount = status.fileCount;
        statistics.folderCount = status.directoryCount;
        statistics.totalSize = status.lastUpdated;
        statistics.fileCount = status.pendingCount;

        return statistics;
    }

    @Override
    public String getPath() {
        return "phone";
    }

    // Rethrows checked exceptions from a method whose interface declares none.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the throwable leaves unchanged and the compiler
        // asks for no throws clause.
        throw (T) thrown;
    }
}
