/*
 * Stores and queries file index rows in a single SQLite table named "file", holding each entry's
 * path, parent id, type, size, modification time, index state and related columns. Every data
 * method takes a Connection obtained from openConnection and released through endConnection, so
 * the transaction boundary belongs to the caller. Reads map rows to FileStoreItem through
 * ItemMapper, and forEachByPath streams rows to a callback instead. Most operations check
 * TaskThread for cancellation before the query and again per row, and rewrap SQLiteException and
 * other RuntimeExceptions as MediaException, logging the unexpected ones.
 */
package nextapp.fx.db.file;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import app.core.DebugFlags;
import app.fs.access.PathAccessClassifier;
import app.mime.PathUtils;
import app.task.CancelException;
import app.task.TaskThread;
import error.MediaException;
import query.WhereClause;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FileIndexDatabase {
    /**
     * Single-column projection used by getIdByPath, which needs only the row id.
     */
    private static final String[] ID_PROJECTION = {"_id"};

    /**
     * Aggregate projection for countByType; a COUNT without GROUP BY yields exactly one row, read
     * at index 0.
     */
    private static final String[] COUNT_PROJECTION = { "COUNT(_id)" };

    /**
     * Only the helper is created here; no database is opened until a Connection is made.
     */
    public FileIndexDatabase(Context context) {
        dbHelper = new DatabaseHelper(context);
    }

    /**
     * Deletes rows whose ids are listed in idsClause, a comma-separated list of numbers built by
     * deleteIdsBatched. The list is spliced straight into the SQL, so it must hold only numeric
     * ids.
     */
    private void deleteIds(Connection con, CharSequence idsClause) {
        // An empty list would produce "_id IN ()", so an empty batch returns without touching the
        // database.
        if(idsClause.length() == 0) {
            // Not really anything to do, bail.
            return;
        }

        SQLiteDatabase db = con.database;
        int rows = db.delete("file", "_id IN (" + idsClause + ")",  null);
        if(DebugFlags.verbose) {
            Log.d("nextapp.fx", "IndexUpdater: removing: " + rows + " (" + idsClause + ")");
        }
    }

    /**
     * Public way to release a connection: success true commits a transactional connection, false
     * rolls it back, and the database is closed either way.
     */
    public void endConnection(Connection con, boolean success) {
        con.close(success);
    }

    /**
     * Delete the file in the database with the specified path. If isPrefix is true, the path should be a directory
     * name and all files within the path will be removed.
     *
     * @param con The connection instance
     * @param path The path which should match the path of the files to be removed.
     * @param isPrefix Indicates if the path provided is a prefix.
     */
    public void deleteByPath(Connection con, String path, boolean isPrefix) throws MediaException {
        try {
            SQLiteDatabase s = con.database;
            WhereClause where = new WhereClause();
            // With isPrefix the path goes through PathUtils.normalizeTrailingSlash and is matched
            // with LIKE, so every row under that directory goes; otherwise only a row whose path
            // equals the argument exactly is removed.
            if(isPrefix) {
                where.addLike("path", PathUtils.normalizeTrailingSlash(path, true), false, true);
            } else {
                where.addEquals("path", path);
            }
            int rows = s.delete("file", where.buildSelection(), where.getArgs());
            if(DebugFlags.verbose) {
                Log.d("nextapp.fx", "IndexUpdater: removing: " + rows);
            }
        } catch(SQLiteException e) {
            throw new MediaException(e);
        } catch(RuntimeException t) {
            Log.e("nextapp.fx", "Unexpected error during database operation.", t);
            throw new MediaException(t);
        }
    }


    /**
     * Deletes the given ids in several smaller DELETE statements rather than one, flushing
     * whenever the running count passes 20. An empty collection issues no statement.
     */
    void deleteIdsBatched(Connection con, Collection<Long> ids) throws MediaException {
        try {
            StringBuilder idsClause = new StringBuilder();
            int idCount = 0;
            for(Long id : ids) {
                if(idsClause.length() > 0) {
                    idsClause.append(',');
                }
                idsClause.append(id);

                // The count is checked before it is incremented, so the first batch holds 22 ids
                // and later ones 21; for example 50 ids are deleted as 22, 21 and 7.
                if(idCount > 20) {
                    deleteIds(con, idsClause);
                    idsClause = new StringBuilder();
                    idCount = 0;
                }
                idCount++;
            }

            // Flushes whatever is left after the loop; without this the last partial batch would
            // never be deleted.
            if(idsClause.length() > 0) {
                deleteIds(con, idsClause);
            }

        } catch(SQLiteException e) {
            throw new MediaException(e);
        } catch(RuntimeException t) {
            Log.e("nextapp.fx", "Unexpected error during database operation.", t);
            throw new MediaException(t);
        }
    }

    /**
     * Lists rows whose parent_id equals id; childrenOnly is passed as queryItems' limit flag,
     * which caps the result at 501 rows when true.
     */
    Collection<FileStoreItem> getChildren(Connection con, long id, boolean childrenOnly) throws CancelException, MediaException {
        return queryItems(con, "parent_id = ?", new String[] {Long.toString(id)}, null, childrenOnly);
    }

    /**
     * Counts rows of the given type; an indexState of 0 means no state filter, any other value
     * also requires index_state to match.
     */
    public int countByType(Connection con, int type, int indexState) throws MediaException {
        Cursor cursor = null;
        try {
            try {
                SQLiteDatabase db = con.database;
                String selection = "type=?";
                if (indexState != 0) {
                    // indexState is an int, so concatenating it cannot alter the statement's
                    // shape, unlike the type, which is bound as an argument.
                    selection += " AND index_state = " + indexState;
                }
                cursor = db.query(
                        "file",
                        COUNT_PROJECTION,
                        selection,
                        new String[]{String.valueOf(type)},
                        null,
                        null,
                        null);
                // The COUNT query always returns a row, so the 0 branch only covers an empty
                // cursor.
                if(cursor.moveToNext()) {
                    return cursor.getInt(0);
                } else {
                    return 0;
                }
            } finally {
                if(cursor != null) {
                    cursor.close();
                }
            }
        } catch (SQLiteException e) {
            throw new MediaException(e);
        } catch (RuntimeException t) {
            Log.e("nextapp.fx", "Unexpected error during database operation.", t);
            throw new MediaException(t);
        }
    }

    /**
     * Removes every row from the table but leaves the table and the schema version in place.
     */
    public void deleteAll(Connection con) throws MediaException {
        try {
            SQLiteDatabase db = con.database;
            db.delete(
                    "file",
                    null,
                    null);
        } catch (SQLiteException e) {
            throw new MediaException(e);
        } catch (RuntimeException t) {
            Log.e("nextapp.fx", "Unexpected error during database operation.", t);
            throw new MediaException(t);
        }
    }

    /**
     * Runs a caller-built WhereClause with optional sort order; results are always capped at 501
     * rows.
     */
    public Collection<FileStoreItem> queryByFilter(Connection con, WhereClause filter, String sort) throws CancelException, MediaException {
        return queryItems(con, filter.buildSelection(), filter.getArgs(), sort, true);
    }

    /**
     * Returns the row with the given id, or null when none exists.
     */
    FileStoreItem getById(Connection con, long id) throws CancelException, MediaException {
        if(TaskThread.isCurrentCancelled()) {
            throw new CancelException();
        }

        Cursor cursor = null;
        try {
            try {
                SQLiteDatabase db = con.database;
                cursor = db.query(
                        "file",
                        ItemMapper.COLUMNS,
                        "_id=?",
                        new String[]{String.valueOf(id)},
                        null,
                        null,
                        null);
                if(cursor.moveToNext()) {
                    // Cancellation is checked again after the query, so a cancel arriving during a
                    // slow query still stops before mapping.
                    if(TaskThread.isCurrentCancelled()) {
                        throw new CancelException();
                    }
                    return ItemMapper.fromCursor(cursor);
                } else {
                    return null;
                }
            } finally {
                if(cursor != null) {
                    cursor.close();
                }
            }
        } catch (SQLiteException e) {
            throw new MediaException(e);
        } catch (RuntimeException t) {
            Log.e("nextapp.fx", "Unexpected error during database operation.", t);
            throw new MediaException(t);
        }
    }

    /**
     * Looks up by exact path; if several rows share the path, only the first returned is mapped.
     * Returns null when none matches.
     */
    FileStoreItem getByPath(Connection con, String path) throws CancelException, MediaException {
        if(TaskThread.isCurrentCancelled()) {
            throw new CancelException();
        }

        Cursor cursor = null;
        try {
            try {
                SQLiteDatabase db = con.database;
                cursor = db.query(
                        "file",
                        ItemMapper.COLUMNS,
                        "path=?",
                        new String[]{path},
                        null,
                        null,
                        null);
                if(cursor.moveToNext()) {
                    if(TaskThread.isCurrentCancelled()) {
                        throw new CancelException();
                    }
                    return ItemMapper.fromCursor(cursor);
                } else {
                    return null;
                }
            } finally {
                if(cursor != null) {
                    cursor.close();
                }
            }
        } catch (SQLiteException e) {
            throw new MediaException(e);
        } catch (RuntimeException t) {
            Log.e("nextapp.fx", "Unexpected error during database operation.", t);
            throw new MediaException(t);
        }
    }


    /**
     * Collects all matching rows into a list; with limit true, queryCursor caps the query at 501
     * rows. The cursor is closed in the finally block, including when cancellation aborts the
     * loop, in which case the partial list is discarded.
     */
    Collection<FileStoreItem> queryItems(Connection con, String selection, String[] selectionArgs, String orderBy, boolean limit) throws CancelException, MediaException {
        if(TaskThread.isCurrentCancelled()) {
            throw new CancelException();
        }

        Cursor cursor = null;
        List<FileStoreItem> items = new ArrayList<>();
        try {
            try {
                cursor = queryCursor(con, selection, selectionArgs, orderBy, limit);
                while(cursor.moveToNext()) {
                    // Checked once per row so a large result can be interrupted between rows.
                    if(TaskThread.isCurrentCancelled()) {
                        throw new CancelException();
                    }
                    items.add(ItemMapper.fromCursor(cursor));
                }
                return items;
            } finally {
                if(cursor != null) {
                    cursor.close();
                }
            }
        } catch (SQLiteException e) {
            throw new MediaException(e);
        } catch (RuntimeException t) {
            Log.e("nextapp.fx", "Unexpected error during database operation.", t);
            throw new MediaException(t);
        }
    }

    /**
     * Returns an open cursor over metrics_data for rows matched by LIKE on path; the caller must
     * close it. Unlike the other queries, SQLite errors here are not wrapped into MediaException.
     */
    Cursor queryMetricsData(Connection con, String path) {
        // The path is used as passed, with no trailing-slash normalization, unlike deleteByPath
        // and forEachByPath.
        WhereClause where = new WhereClause();
        where.addLike("path", path, false, true);
        Cursor cursor = con.database.query(
                "file",
                new String[]{"metrics_data"},
                where.buildSelection(),
                where.getArgs(),
                null,
                null,
                null);
        return cursor;
    }

    /**
     * Returns an open cursor with ItemMapper's columns; the caller owns it and must close it.
     * queryItems is the in-class caller that does so.
     */
    Cursor queryCursor(Connection con, String selection, String[] selectionArgs, String orderBy, boolean limit) throws MediaException {
        try {
            String limitClause;
            if(limit) {
                // A fixed row cap of 501 when limiting, passed as SQLite's LIMIT clause.
                limitClause = Integer.toString(501);
            } else {
                limitClause = null;
            }
            SQLiteDatabase db = con.database;
            Cursor cursor = db.query(
                    "file",
                    ItemMapper.COLUMNS,
                    selection,
                    selectionArgs,
                    null,
                    null,
                    orderBy,
                    limitClause);
            return cursor;
        } catch (SQLiteException e) {
            throw new MediaException(e);
        } catch (RuntimeException t) {
            Log.e("nextapp.fx", "Unexpected error during database operation.", t);
            throw new MediaException(t);
        }
    }

    /**
     * Finds the id of a directory row, returning null when none exists. The path must be
     * non-empty, since its last character is read before any query runs.
     */
    Long getIdByPath(Connection con, String path) throws CancelException, MediaException {
        if(TaskThread.isCurrentCancelled()) {
            throw new CancelException();
        }

        // Directory paths are looked up in slash-terminated form: "/sdcard/Music" becomes
        // "/sdcard/Music/", while "/sdcard/Music/" is used unchanged.
        if(path.charAt(path.length() - 1) != '/') {
            path = path + "/";
        }

        Cursor cursor = null;
        try {
            try {
                SQLiteDatabase db = con.database;
                // The final "1" is a LIMIT, so at most one id comes back even if paths repeat.
                cursor = db.query(
                        "file",
                        ID_PROJECTION,
                        "path=?",
                        new String[]{path},
                        null,
                        null,
                        null,
                        "1");
                if(cursor.moveToNext()) {
                    if(TaskThread.isCurrentCancelled()) {
                        throw new CancelException();
                    }
                    return cursor.getLong(0);
                } else {
                    return null;
                }
            } finally {
                if(cursor != null) {
                    cursor.close();
                }
            }
        } catch (SQLiteException e) {
            throw new MediaException(e);
        } catch (RuntimeException t) {
            Log.e("nextapp.fx", "Unexpected error during database operation.", t);
            throw new MediaException(t);
        }
    }


    /**
     * Changes only index_state and refreshes ts; zero matching rows is not an error.
     */
    void updateIndexState(Connection con, long id, int state) throws MediaException {
        try {
            ContentValues values = new ContentValues();
            values.put("ts", System.currentTimeMillis());
            values.put("index_state", state);

            SQLiteDatabase db = con.database;
            db.update(
                    "file",
                    values,
                    "_id = ?",
                    new String[] { String.valueOf(id) });
        } catch (SQLiteException e) {
            throw new MediaException(e);
        } catch (RuntimeException t) {
            Log.e("nextapp.fx", "Unexpected error during database operation.", t);
            throw new MediaException(t);
        }
    }

    /**
     * Rewrites the content columns of an existing row; path, parent_id, type, kind, file, name and
     * extension keep their inserted values. An id of -1 marks an item never inserted and is
     * rejected before any database access.
     */
    void updateItem(Connection con, FileStoreItem item) throws MediaException {
        if(item.id == -1) {
            throw new MediaException("Illegal attempt to update new file store item.");
        }

        ContentValues values = new ContentValues();
        values.put("media_type", item.mimeType);
        values.put("size", item.size);
        values.put("last_modified", item.lastModified);
        // metrics_data joins type, media type, size and path with colons, using "x/x" for a null
        // media type; for type 2, no media type, size 10 and path "/a/b.txt" it is
        // "2:x/x:10:/a/b.txt".
        values.put("metrics_data", item.type + ":" + (item.mimeType == null ? "x/x" : item.mimeType) + ":" + item.size + ":" + item.path);
        values.put("md5", item.label);
        values.put("ts", System.currentTimeMillis());

        try {
            SQLiteDatabase db = con.database;
            db.update(
                    "file",
                    values,
                    "_id=?",
                    new String[] { String.valueOf(item.id) });
        } catch (SQLiteException e) {
            throw new MediaException(e);
        } catch (RuntimeException t) {
            Log.e("nextapp.fx", "Unexpected error during database operation.", t);
            throw new MediaException(t);
        }
    }

    /**
     * Inserts a new row and returns its id. SQLiteDatabase.insert reports failure by returning -1
     * rather than throwing, so callers must check the result. Items that already carry an id other
     * than -1 are rejected.
     */
    long insertItem(Connection con, FileStoreItem item) throws MediaException {
        if(item.id != -1) {
            throw new MediaException("Illegal attempt to insert existent file store item.");
        }

        // The derived columns come from the path: for "/a/song.mp3" file is the last segment, then
        // name and extension are taken from it by PathUtils.
        String fileName = PathUtils.getLastSegment(item.path);
        String name = PathUtils.stripExtension(fileName);
        String extension = PathUtils.getExtension(fileName, false);

        int kind = PathAccessClassifier.classify(item.path);

        ContentValues values = new ContentValues();
        values.put("parent_id", item.parentId);
        values.put("path", item.path);
        values.put("type", item.type);
        values.put("kind", kind);
        values.put("file", fileName);
        values.put("name", name);
        values.put("extension", extension);
        values.put("media_type", item.mimeType);
        values.put("size", item.size);
        values.put("last_modified", item.lastModified);
        values.put("metrics_data", item.type + ":" + (item.mimeType == null ? "x/x" : item.mimeType) + ":" + item.size + ":" + item.path);
        values.put("md5", item.label);
        values.put("ts", System.currentTimeMillis());
        // New rows start with index_state 3 when type is 1 and 2 otherwise; updateIndexState
        // changes it later.
        values.put("index_state", (item.type == 1) ? 3 : 2);

        try {
            SQLiteDatabase db = con.database;
            long id = db.insert(
                    "file",
                    null,
                    values);

            return id;
        } catch (SQLiteException e) {
            throw new MediaException(e);
        } catch (RuntimeException t) {
            Log.e("nextapp.fx", "Unexpected error during database operation.", t);
            throw new MediaException(t);
        }
    }

    /**
     * Open a connection to the database.
     *
     * @param transactional Indicates whether the connection is to be transactional.
     * @return An open connection.
     */
    public Connection openConnection(boolean transactional) throws MediaException {
        // Connection's constructor wraps its own runtime failures as MediaException, so these
        // catches cover SQLiteException and other errors raised elsewhere.
        try {
            return new Connection(dbHelper, transactional);
        } catch (SQLiteException e) {
            throw new MediaException(e);
        } catch (RuntimeException t) {
            Log.e("nextapp.fx", "Unexpected error during database operation.", t);
            throw new MediaException(t);
        }
    }

    /**
     * Receives one row at a time from forEachByPath, in path order, while the query cursor is
     * still open.
     */
    interface ItemCallback {
        void onEntry(long id, String path, long lastModifiedTime, int state) throws CancelException, MediaException;
    }

    /**
     * Invokes the callback for each entry of type 2 whose path lies within the specified directory, ordered by path.
     */
    void forEachByPath(Connection connection, String path, ItemCallback callback) throws CancelException, MediaException {
        // Cancellation is checked before the query and then before each callback.
        if(TaskThread.isCurrentCancelled()) {
            throw new CancelException();
        }

        // The normalized path then serves as the LIKE pattern for the directory's contents.
        path = PathUtils.normalizeTrailingSlash(path, true);

        Cursor cursor = null;
        try {
            try {
                // Only rows whose type is 2 and whose path matches the directory prefix are
                // visited; the type is bound as a string argument.
                WhereClause where = new WhereClause();
                where.addEquals("type", String.valueOf(2));
                where.addLike("path", path, false, true);

                SQLiteDatabase db = connection.database;

                cursor = db.query(
                        "file",
                        PathProjection.COLUMNS,
                        where.buildSelection(), where.getArgs(),
                        null,
                        null,
                        "path");

                while(cursor.moveToNext()) {
                    if(TaskThread.isCurrentCancelled()) {
                        throw new CancelException();
                    }
                    // Argument order follows PathProjection.COLUMNS: id, path, last_modified,
                    // index_state. A RuntimeException thrown by the callback is caught below and
                    // rewrapped as MediaException.
                    callback.onEntry(cursor.getLong(0), cursor.getString(1), cursor.getLong(2), cursor.getInt(3));
                }
            } finally {
                if(cursor != null) {
                    cursor.close();
                }
            }
        } catch(SQLiteException e) {
            throw new MediaException(e);
        } catch(RuntimeException t) {
            Log.e("nextapp.fx", "Unexpected error during database operation.", t);
            throw new MediaException(t);
        }
    }

    /**
     * Opens File.db at schema version 40 and creates the table on first use.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        private DatabaseHelper(Context context) {
            super(context, "File.db", null, 40);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("nextapp.fx", "File.db Creating file database version: 40");
            db.execSQL("CREATE TABLE file ("
                            + "_id INTEGER PRIMARY KEY, "
                            + "parent_id INTEGER, "
                            + "path TEXT, "
                            + "file TEXT, "
                            + "type INTEGER NOT NULL, "
                            + "kind INTEGER NOT NULL, "
                            + "name TEXT, "
                            + "extension TEXT, "
                            + "media_type TEXT, "
                            + "size INTEGER NOT NULL, "
                            + "last_modified INTEGER NOT NULL, "
                            + "index_state INTEGER NOT NULL, "
                            + "metrics_data TEXT, "
                            + "md5 TEXT, "
                            + "ts INTEGER NOT NULL"
                            + ");"
            );
        }

        /**
         * Any version change drops the table and recreates it, so every index row is lost and must
         * be rebuilt.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i("nextapp.fx", "File.db Upgrading file database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data.");
            db.execSQL("DROP TABLE IF EXISTS file");
            onCreate(db);
        }
    }

    /**
     * Wraps one SQLiteDatabase handle for a sequence of operations. A transactional connection
     * holds a writable database inside an open transaction until close.
     */
    public static class Connection {
        private final SQLiteDatabase database;
        final boolean transactional;
        /**
         * Shared by all connections: holds the stack trace of the most recent successful open,
         * logged when a later open fails.
         */
        private static Exception lastConnectionTrace;

        private Connection(DatabaseHelper databaseHelper, boolean transactional) throws MediaException {
            try {
                this.transactional = transactional;
                // Writable access is taken only for transactional connections; read-only callers
                // use getReadableDatabase.
                if(transactional) {
                    this.database = databaseHelper.getWritableDatabase();
                    database.beginTransaction();
                } else {
                    this.database = databaseHelper.getReadableDatabase();
                }

                // Created only after the database has opened, so it records the last successful
                // open, not failures.
                lastConnectionTrace = new Exception();

            } catch(RuntimeException t) {
                Log.w("nextapp.fx", "Error opening connection.", t);
                if(lastConnectionTrace == null) {
                    Log.w("nextapp.fx", "No previous successful connection yet on record.");
                } else {
                    Log.w("nextapp.fx", "Last successful connection.", lastConnectionTrace);
                }
                throw new MediaException("Unable to create connection.", t);
            }
        }

        /**
         * Each step has its own catch, so a failure marking or ending the transaction still lets
         * the later steps run and the database close is always attempted.
         */
        private void close(boolean success) {
            if(transactional) {
                // Without setTransactionSuccessful, endTransaction rolls back every change made on
                // this connection.
                if(success) {
                    try {
                        database.setTransactionSuccessful();
                    } catch(RuntimeException t) {
                        Log.e("nextapp.fx", "Error marking transaction successful.", t);
                    }
                }
                try {
                    database.endTransaction();
                } catch(RuntimeException t) {
                    Log.e("nextapp.fx", "Error ending transaction.", t);
                }
            }
            try {
                database.close();
            } catch(RuntimeException t) {
                Log.e("nextapp.fx", "Error closing connection.", t);
            }
        }
    }

    /**
     * Converts rows queried with COLUMNS into FileStoreItem; the numeric indices in fromCursor
     * depend on the order of this array.
     */
    static class ItemMapper {
        static final String[] COLUMNS = new String[] {
                "_id",
                "parent_id",
                "path",
                "type",
                "kind",
                "media_type",
                "size",
                "last_modified",
                "index_state",
                "md5",
                "ts"
        };

        /**
         * @param c The cursor from which to extract the item. Not null. The cursor must be positioned on a row.
         * @return The file store item at the current cursor position.
         */
        static FileStoreItem fromCursor(Cursor c) {
            // Indices match COLUMNS: 0 _id, 1 parent_id, 2 path, 3 type, 5 media_type, 6 size, 7
            // last_modified, 8 index_state, 9 md5, 10 ts; kind at 4 is not read.
            long id = c.getLong(0);
            long parentId = c.getLong(1);
            int type = c.getInt(3);
            String path = c.getString(2);
            FileStoreItem result = new FileStoreItem(id, parentId, type, path);
            result.mimeType = c.getString(5);
            result.size = c.getLong(6);
            result.lastModified = c.getLong(7);
            // The md5 column is read into label, mirroring insertItem and updateItem, which write
            // label into md5.
            result.label = c.getString(9);
            result.state = c.getInt(8);
            result.timestamp = c.getLong(10);
            return result;
        }
    }

    private static class PathProjection {
        // Column order matches the indices read in forEachByPath.
        private static final String[] COLUMNS = new String[] {
                "_id",
                "path",
                "last_modified",
                "index_state"
        };
    }

    /**
     * Shared by every Connection this instance opens; SQLiteOpenHelper manages the underlying
     * database file.
     */
    private final DatabaseHelper dbHelper;
}
