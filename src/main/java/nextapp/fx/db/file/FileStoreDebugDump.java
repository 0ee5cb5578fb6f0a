/*
 * Builds a diagnostic dump of the file index by reading its rows in path order, logging one
 * formatted line per row and checking each row against the disk. While scanning, it lists each
 * indexed directory and each row's parent that lies on a known storage volume, then strikes
 * indexed paths from those listings. Afterward the listings hold only files on disk that are not
 * indexed, and logDirectoryStatus reports them along with the index state of their parent. The
 * instance keeps counts of duplicate, missing, non-complete and unindexed entries for the getters.
 * Output goes through a LogSink, by default the Android debug log, and dumpInBackground runs the
 * scan on a task thread and waits for it.
 */
package nextapp.fx.db.file;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import app.core3.ValueHolder;
import app.mime.PathUtils;
import app.mime.StorageVolumes;
import app.mime.VolumeInfo;
import app.task.CancelException;
import app.task.TaskThread;
import error.MediaException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FileStoreDebugDump {
    /**
     * Fallback sink used whenever a caller passes null; it sends each message to the Android debug
     * log through logToAndroid.
     */
    private static final LogSink defaultLogger = new LogSink() {
        public void write(String message) {
            logToAndroid(message);
        }
    };

    /**
     * Captured at construction, so every age in one dump is measured from the same instant rather
     * than from when each row is read.
     */
    private final long startTime = System.currentTimeMillis();

    private final Context context;
    /**
     * Listing cache keyed by absolute directory path. Each set holds absolute child paths, with
     * directories given a trailing slash, and scanDatabase removes indexed paths from these sets.
     */
    private final Map<String, Collection<String>> directoryListings = new HashMap<>();
    private LogSink logger = defaultLogger;
    private final FileIndexDatabase database;
    private final FileIndexDatabase.Connection session;

    /**
     * Both counts stay -1 until scanDatabase completes. cachedEntryCount then holds the number of
     * unindexed paths left across all listings, and nonCompleteCount the number of rows placed on
     * the non-complete list.
     */
    private int cachedEntryCount = -1;
    private int nonCompleteCount = -1;
    /**
     * Incremented each time a row's path equals one already seen in this scan, so three rows with
     * the same path count as 2.
     */
    private int duplicateCount = 0;
    private int missingCount = 0;

    private FileStoreDebugDump(Context context, FileIndexDatabase database, FileIndexDatabase.Connection session) {
        this.context = context;
        this.database = database;
        this.session = session;
    }

    /**
     * Builds one fixed-width line from the state code, the id and parent id padded to seven
     * characters (or "---    " when negative), a directory marker, "!DNE!" for a missing file, the
     * age, and the path after " | ". For example, id 42, parent 7, state 'x' and an existing
     * directory aged 12 seconds give "x id=42      pid=7       <DIR>       age= 12 | /path/".
     */
    private String formatEntry(int id, int parentId, char stateCode, boolean dir, boolean exists, int age, String line) {
        StringBuilder sb = new StringBuilder();
        sb.append(stateCode);
        sb.append(' ');

        sb.append("id=");
        if (id < 0)
            sb.append("---    ");
        else
            sb.append(padNumber(id, 7, false));

        sb.append(" pid=");
        if (parentId < 0)
            sb.append("---    ");
        else
            sb.append(padNumber(parentId, 7, false));

        sb.append(' ');

        sb.append(dir ? "<DIR>" : "     ");
        sb.append(' ');
        sb.append(exists ? "     " : "!DNE!");

        sb.append(" age=");
        sb.append(formatAge(age));

        sb.append(" | ");
        sb.append(line);

        return sb.toString();
    }

    /**
     * Reads every row by column position (0 id, 1 parent id, 2 path, 3 type, 8 state, 10
     * timestamp), so it depends on the column order the query returns. After the rows it prints
     * the non-complete list and the unindexed paths, then derives the counters. Cancellation is
     * checked once per row and surfaces as CancelException, SQLite errors are rethrown as
     * MediaException, and the cursor is closed in either case.
     */
    private void scanDatabase() throws CancelException, MediaException {
        Cursor cursor = null;
        String line;
        List<String> nonCompleteEntries = new ArrayList<>();
        try {
            cursor = database.queryCursor(session, null, null, "path", false);
            logger.write("--------------------------{");
            Set<String> pathsFound = new HashSet<String>();
            while (cursor.moveToNext()) {
                if (TaskThread.isCurrentCancelled())
                    throw new CancelException();
                int id = cursor.getInt(0);
                int parentId = cursor.getInt(1);
                // Type 2 marks a directory, the same value FileStoreItem.fromFileInfo assigns to
                // directory entries.
                boolean dir = cursor.getInt(3) == 2;
                int state = cursor.getInt(8);
                long timestamp = cursor.getLong(10);

                char stateCode = stateCode(state);
                int age = entryAge(timestamp);

                line = cursor.getString(2);
                // The duplicate check runs before the null check, so a second null path also
                // counts as a duplicate.
                if (pathsFound.contains(line))
                    duplicateCount++;
                else
                    pathsFound.add(line);

                if (line == null) {
                    logger.write("ERROR: null path, id=" + id);
                    continue;
                }

                File file = new File(line);
                boolean exists = file.exists();

                // Directories get a trailing slash so the path matches the form used in the
                // listings, and their own listing is built so indexed children can be struck from
                // it.
                if (file.isDirectory()) {
                    line = PathUtils.normalizeTrailingSlash(line, true);
                    getDirectoryListing(file);
                }

                // Entries found in the database are removed from the parent's listing,
                // leaving only files on disk that are not indexed.
                File parent = file.getParentFile();
                // A root path has no parent, and a null listing (missing, not a directory, or
                // unreadable) is skipped.
                if (parent != null) {
                    Collection<String> parentListing = getDirectoryListing(parent);
                    if (parentListing != null)
                        parentListing.remove(line);
                }

                line = formatEntry(id, parentId, stateCode, dir, exists, age, line);
                logger.write(line);

                // A row joins the non-complete list when its file is missing or its state is
                // anything other than 3.
                if (!exists || state != 3)
                    nonCompleteEntries.add(line);

                if (!exists)
                    missingCount++;
            }

            logger.write("---non-complete------------");
            for (String nonCompleteEntry : nonCompleteEntries) {
                logger.write(nonCompleteEntry);
            }
            logger.write("}--------------------------");
        } catch (SQLiteException e) {
            throw new MediaException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Runs after the cursor is closed and reports every path still left in the listings.
        logDirectoryStatus();

        // For example, a listed directory holding five files, three of them indexed, contributes
        // 2.
        cachedEntryCount = 0;
        for (Collection<String> c : directoryListings.values()) {
            cachedEntryCount += c.size();
        }
        nonCompleteCount = nonCompleteEntries.size();
    }

    /**
     * Standalone listing that needs no instance. It prints the id, parent id and path of each
     * stored item, limited to rows with index_state 2 when onlyPending is set.
     */
    public static void dumpContents(FileIndexDatabase database, FileIndexDatabase.Connection session, boolean onlyPending, LogSink logger) throws CancelException, MediaException {
        if (logger == null)
            logger = defaultLogger;
        logger.write(onlyPending ? "Search Database Contents: Index Pendings -----" : "Search Database Contents -----");

        String selection = onlyPending ? "index_state = 2" : null;

        for (FileStoreItem item : database.queryItems(session, selection, null, null, false)) {
            logger.write("-- id=" + item.id + " parentId=" + item.parentId + " path=" + item.path);
        }
    }

    // Age in seconds, capped at 1000.
    private int entryAge(long timestamp) {
        // Timestamps are in milliseconds, so a row written 12,500 ms before the dump started gives
        // 12.
        long age = (startTime - timestamp) / 1000;
        if (age > 1000)
            age = 1000;
        return (int) age;
    }

    private String formatAge(int age) {
        // 1000 is the cap from entryAge and is shown as "-^-". Smaller values are padded to three
        // characters, so 5 becomes "  5".
        return age < 1000 ? padNumber(age, 3, true) : "-^-";
    }

    /**
     * Returns the cached listing, building it on the first request. It returns null when the
     * directory is missing, is not a directory, or listFiles fails. A directory outside every
     * known volume gets an empty set, which is not put in the cache. Child directories get a
     * trailing slash so they match the indexed form written in scanDatabase.
     */
    private Collection<String> getDirectoryListing(File dir) {
        String path = dir.getAbsolutePath();
        Collection<String> result = directoryListings.get(path);
        if (result != null)
            return result;
        if (!dir.exists()) {
            logger.write("[W] Does not exist: " + path);
            return null;
        }
        if (!dir.isDirectory()) {
            logger.write("[E] Invalid addIndexedDirectory() call, not a directory: " + path);
            return null;
        }

        result = new HashSet<>();

        StorageVolumes volumes = StorageVolumes.getInstance(context);

        // Only list directories that lie on a known storage volume.
        boolean allowInclude = false;
        for (VolumeInfo v : volumes.getVolumes()) {
            // Plain string prefix test: the directory is listed when its absolute path starts with
            // any volume's path.
            if (path.startsWith(v.path)) {
                allowInclude = true;
                break;
            }
        }

        if (!allowInclude)
            return result;

        File[] files = dir.listFiles();

        if (files == null) {
            logger.write("[E] Path: " + dir.getAbsolutePath() + " list returned null.");
            return null;
        }

        for (File f : files) {
            path = f.getAbsolutePath();
            if (f.isDirectory())
                path = PathUtils.normalizeTrailingSlash(path, true);
            result.add(path);
        }
        directoryListings.put(dir.getAbsolutePath(), result);
        return result;
    }

    /**
     * State 0 gives '-', 3 gives 'x', 2 gives 'p', and any other value '!'.
     */
    private static char stateCode(int state) {
        char stateCode = '!';
        switch (state) {
            case 0:
                return '-';
            case 3:
                stateCode = 'x';
                break;
            case 2:
                stateCode = 'p';
                break;
        }
        return stateCode;
    }

    private static void logToAndroid(String message) {
        Log.d("nextapp.fx", message);
    }

    /**
     * Opens a connection and runs createDump, storing the result in the holder only when it
     * returns. Cancellation and MediaException are written to the sink instead of being thrown,
     * and the connection is ended in finally whenever it was opened.
     */
    private static void runDump(Context context, LogSink sink, ValueHolder<FileStoreDebugDump> dumpHolder) {
        FileStoreDebugDump result = null;
        FileIndexDatabase database = new FileIndexDatabase(context);
        FileIndexDatabase.Connection session = null;
        try {
            session = database.openConnection(false);
            result = FileStoreDebugDump.createDump(context, database, session, sink);
            dumpHolder.setValue(result);
        } catch (CancelException ce) {
            sink.write("Debug dump canceled.");
        } catch (MediaException e) {
            sink.write("Debug dump failure: " + e);
        } finally {
            if (session != null)
                database.endConnection(session, true);
        }
    }

    /**
     * Pads to at least length characters and never truncates. With alignLeft true the spaces come
     * first, so padNumber(42, 5, true) is "   42" and padNumber(42, 5, false) is "42   ". A number
     * longer than length is returned as it is.
     */
    private static String padNumber(int i, int length, boolean alignLeft) {
        StringBuilder sb = new StringBuilder();
        String s = String.valueOf(i);
        int padCount = length - s.length();
        if (!alignLeft)
            sb.append(s);
        while (padCount > 0) {
            sb.append(' ');
            padCount--;
        }
        if (alignLeft)
            sb.append(s);
        return sb.toString();
    }

    private void setLogger(LogSink logger) {
        this.logger = logger;
    }

    /**
     * Constructs the instance, sets the logger and scans in one call, so any returned instance has
     * its counters filled. A cancelled or failed scan propagates its exception and returns
     * nothing.
     */
    public static FileStoreDebugDump createDump(Context context, FileIndexDatabase database, FileIndexDatabase.Connection session, LogSink logger) throws CancelException, MediaException {
        FileStoreDebugDump instance = new FileStoreDebugDump(context, database, session);
        instance.setLogger(logger);
        instance.scanDatabase();
        return instance;
    }

    /**
     * Starts runDump on a new TaskThread and blocks in join, so the caller waits for the whole
     * scan. It returns whatever the holder received, which is set only when createDump returned.
     * If the join is interrupted, the interruption is logged and the holder is read at once.
     */
    public static FileStoreDebugDump dumpInBackground(final Context context, LogSink logger) {
        final ValueHolder<FileStoreDebugDump> dumpHolder = new ValueHolder<>();
        if (logger == null)
            logger = defaultLogger;
        final LogSink finalLogger = logger;
        Thread thread = new TaskThread(FileStoreDebugDump.class, "FileStore Debug Dump", () -> runDump(context, finalLogger, dumpHolder));
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            logger.write("Debug dump interrupt: " + e);
        }
        return dumpHolder.getValue();
    }

    public interface LogSink {
        void write(String message);
    }

    /**
     * Logs each unindexed path with state '?' and placeholder id, parent id and age, then appends
     * the parent's index state and age, or "[PARENT NOT IN DB]". The parent is looked up with a
     * trailing slash because indexed directory paths carry one.
     */
    private void logDirectoryStatus() throws CancelException, MediaException {
        for (Collection<String> listing : directoryListings.values()) {
            for (String path : listing) {
                File file = new File(path);
                String line = formatEntry(-1, -1, '?', file.isDirectory(), file.exists(), -1, file.getAbsolutePath());
                File parent = file.getParentFile();
                if (parent != null) {
                    FileStoreItem item = database.getByPath(session, PathUtils.normalizeTrailingSlash(parent.getAbsolutePath(), true));
                    if (item == null) {
                        line += " [PARENT NOT IN DB]";
                    } else {
                        int age = entryAge(item.timestamp);
                        line += " [PARENT STATE = " + stateCode(item.state) + " age=" + formatAge(age) + "]";
                    }
                }
                logger.write(line);
            }
        }
    }

    public int getDuplicateCount() {
        return duplicateCount;
    }

    public int getNonCompleteCount() {
        return nonCompleteCount;
    }

    public int getMissingCount() {
        return missingCount;
    }

    public int getCachedEntryCount() {
        return cachedEntryCount;
    }

}
