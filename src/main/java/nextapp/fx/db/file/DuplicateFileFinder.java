/*
 * Finds groups of indexed files with identical content. find() opens a database connection, forces
 * an update of every index (relaying its events to the listener's onFileEvent), reads files of
 * type 1 larger than 1024 bytes in descending size order, and splits them into runs of two or more
 * equal sizes before ending the connection. hashGroups() then gives each candidate an MD5, reusing
 * the stored label when it is non-blank and the file's current size and last-modified time still
 * match the index. Files are bucketed by MD5 plus size, and buckets holding more than one file are
 * returned. Freshly computed hashes are written back to the index afterwards on a separate
 * TaskThread.
 */
package nextapp.fx.db.file;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import app.dirlist.CatalogFactory;
import app.error.ArchiveException;
import app.error.ServiceManager;
import app.task.CancelException;
import app.task.TaskThread;
import app.text.HexUtil;
import error.MediaException;
import node.NamedFile;
import query.WhereClause;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DuplicateFileFinder {

    /**
     * onHashProgress is delivered through the one-second throttle in reportProgress, while
     * onFileEvent carries every index-update event unthrottled.
     */
    public interface ProgressListener {
        void onHashProgress(String path, int filePercent, int currentFile, int totalFiles, int duplicateGroups,
                            long duplicateSize);
        void onFileEvent(String path, int totalFiles, int currentFile);
    }

    private final Context context;
    private final FileIndexDatabase database;
    private final IndexManager indexManager;
    private final ProgressListener listener;

    /**
     * Synchronized because hashGroups fills it on the worker thread and flushPendingUpdates drains
     * it on a separately started TaskThread.
     */
    private final List<FileStoreItem> pendingUpdates = Collections.synchronizedList(new ArrayList<FileStoreItem>());

    /**
     * Holds the time of the last delivered onHashProgress call. Because it starts at 0, the first
     * call always passes the throttle.
     */
    private long lastProgressTime = 0;

    /**
     * Adapts IndexManager events to the listener and drops the event type.
     */
    private final IndexManager.ProgressListener progressListener = (eventType, indexPath, totalFiles, currentFile) ->
            relayProgress(eventType, indexPath, totalFiles, currentFile);

    public DuplicateFileFinder(Context context, ProgressListener listener) {
        this.context = context;
        this.database = new FileIndexDatabase(context);
        this.indexManager = new IndexManager(context, this.database);
        this.listener = listener;
    }

    private void relayProgress(IndexManager.ProgressListener.EventType type,
                               String path, int totalFiles, int currentFile) {
        listener.onFileEvent(path, totalFiles, currentFile);
    }

    /**
     * Passes the report on only when forced or when at least 1000 ms have passed since the last
     * delivery. For example, calls at 0 ms, 400 ms and 1100 ms after a delivery deliver only the
     * third.
     */
    private void reportProgress(String path, int position, int currentFile, int totalFiles, int duplicateGroups,
                                long duplicateSize, boolean force) {
        long time = System.currentTimeMillis();
        if (force || time - lastProgressTime >= 1000) {
            lastProgressTime = time;
            listener.onHashProgress(path, position, currentFile, totalFiles, duplicateGroups, duplicateSize);
        }
    }

    /**
     * Requires the cursor to be sorted by size, since only consecutive rows of equal size are
     * joined. Sizes 5000, 5000, 3000, 2000, 2000, 2000 give [[5000, 5000], [2000, 2000, 2000]],
     * and the lone 3000 is dropped. Cancellation is checked on every row.
     */
    private List<List<FileStoreItem>> groupBySize(Cursor cursor) throws CancelException {
        List<List<FileStoreItem>> results =
                new ArrayList<List<FileStoreItem>>();
        List<FileStoreItem> activeList = new ArrayList<FileStoreItem>();

        long activeSize = -1;
        while (cursor.moveToNext()) {
            if (TaskThread.isCurrentCancelled()) {
                throw new CancelException();
            }
            FileStoreItem item = FileIndexDatabase.ItemMapper.fromCursor(cursor);
            // On a size change, a run of two or more is kept and a fresh list is started. A
            // single-item run is discarded by clearing the list for reuse.
            if (item.size != activeSize) {
                if (activeList.size() > 1) {
                    results.add(activeList);
                    activeList = new ArrayList<FileStoreItem>();
                } else {
                    activeList.clear();
                }
                activeSize = item.size;
            }
            activeList.add(item);
        }
        // The last run never sees a size change inside the loop, so it is checked here.
        if (activeList.size() > 1) {
            results.add(activeList);
        }
        return results;
    }

    /**
     * The database work and the size grouping run while the connection is held. Hashing, the slow
     * part, runs only after the connection has been ended.
     */
    public List<DuplicateGroup> find() throws ArchiveException, CancelException {
        List<List<FileStoreItem>> sizeGroups;
        FileIndexDatabase.Connection connection;
        try {
            connection = this.database.openConnection(true);
        } catch (MediaException e) {
            throw ArchiveException.dbErrorOpen(e);
        }
        try {
            // Force an index update
            indexManager.setListener(progressListener);
            indexManager.updateAllIndices(connection);
            if (TaskThread.isCurrentCancelled()) {
                throw new CancelException();
            }

            WhereClause whereClauseContent = new WhereClause();
            whereClauseContent.addClause("type=1");
            // The 1024-byte threshold is passed as a bound argument rather than written into the
            // selection string.
            whereClauseContent.addClauseWithArg("size>?", Long.toString(1024));
            String whereClause = whereClauseContent.buildSelection();
            String[] whereArgs = whereClauseContent.getArgs();

            // The "size desc" ordering is what lets groupBySize find equal sizes as adjacent rows.
            Cursor cursor =
                    this.database.queryCursor(connection, whereClause, whereArgs, "size desc", false);
            sizeGroups = groupBySize(cursor);
            if (TaskThread.isCurrentCancelled()) {
                throw new CancelException();
            }
        } catch (MediaException e) {
            throw ArchiveException.dbErrorGeneral(e);
        } catch (OutOfMemoryError oom) {
            throw ArchiveException.outOfMemory(oom);
        } finally {
            // Runs on cancellation, database error and out-of-memory as well, so the connection is
            // always ended.
            this.database.endConnection(connection, true);
        }
        return hashGroups(sizeGroups);
    }

    private List<DuplicateGroup> hashGroups(List<List<FileStoreItem>> groups) throws ArchiveException, CancelException {
        TaskThread taskThread = ServiceManager.getWorkerThread();
        Map<DuplicateGroup.GroupKey, DuplicateGroup> groupMap;
        MessageDigest digest;
        long digestedSize;
        String md5;
        byte[] buffer = new byte[4096];
        int totalFiles = 0;
        // The total is counted up front so that each progress report can show a position out of
        // the whole set.
        for (List<FileStoreItem> list : groups) {
            totalFiles += list.size();
        }

        int duplicateGroupCount = 0;
        long duplicateSize = 0;
        groupMap =
                new LinkedHashMap<DuplicateGroup.GroupKey, DuplicateGroup>();
        int currentFile = 0;
        for (List<FileStoreItem> fileList : groups) {
            NEXT_FILE:
            for (FileStoreItem fileItem : fileList) {
                if (taskThread.isCancelled()) {
                    throw new CancelException();
                }

                NamedFile file;
                try {
                    reportProgress(fileItem.path, 0, currentFile, totalFiles, duplicateGroupCount, duplicateSize, false);
                    digest = MessageDigest.getInstance("MD5");
                    try {
                        // A file that cannot be resolved or created is logged and skipped. It
                        // joins no group and does not advance currentFile.
                        file = CatalogFactory.getFileItem(context, fileItem.path);
                        file.create(context);
                    } catch (ArchiveException archiveException) {
                        Log.d("nextapp.fx", "File query problem (" + archiveException.getErrorType() +
                                ") " + fileItem.path);
                        continue NEXT_FILE;
                    }
                    // The stored label is used as the hash unless it is blank or the file's size
                    // or last-modified time has changed since it was indexed.
                    md5 = fileItem.label;
                    if (fileItem.label == null || fileItem.label.trim().length() == 0 ||
                            file.getLastModified() != fileItem.lastModified || file.getSize() != fileItem.size) {
                        InputStream in = null;
                        try {
                            in = file.openInputStream2(context);
                            long fileLength = fileItem.size;
                            // With Long.MAX_VALUE as the divisor, the percentage for a zero-length
                            // file works out to 0 instead of failing.
                            if (fileLength == 0) {
                                // Avoid division by zero for empty files
                                fileLength = Long.MAX_VALUE;
                            }
                            digestedSize = 0;
                            long lastHashProgressReport = 0;
                            int r;
                            while ((r = in.read(buffer)) != -1) {
                                // A percentage is reported only after more than 10485760 bytes
                                // beyond the last report. For a 100 MB file, the first report
                                // comes at about 10 MB and shows 10.
                                if (digestedSize > lastHashProgressReport + 10485760) { // 10 mb
                                    int percent = (int) (100L * digestedSize / fileLength);
                                    reportProgress(fileItem.path, percent, currentFile, totalFiles, duplicateGroupCount, duplicateSize, false);
                                    lastHashProgressReport = digestedSize;
                                }
                                if (taskThread.isCancelled()) {
                                    throw new CancelException();
                                }
                                digest.update(buffer, 0, r);
                                digestedSize += r;
                            }
                        } finally {
                            if (in != null) {
                                in.close();
                            }
                        }
                        // The digest is written as hex with ':' between bytes.
                        md5 = HexUtil.toHex(digest.digest(), ':');
                        if (md5 == null) {
                            Log.d("nextapp.fx", "Null MD5: " + fileItem.path);
                            continue NEXT_FILE;
                        }
                        // The new hash, size and time are stored in the item and queued, so later
                        // runs can reuse them without rereading the file.
                        queueUpdate(fileItem, md5, file.getSize(), file.getLastModified());
                    }
                } catch (IOException e) {
                    Log.d("nextapp.fx", "Error reading file: " + fileItem.path, e);
                    continue NEXT_FILE;
                } catch (NoSuchAlgorithmException nsae) {
                    throw ArchiveException.internalError(nsae);
                }

                // The key uses fileItem.size, which queueUpdate has just replaced with the file's
                // current size whenever the file was rehashed.
                DuplicateGroup.GroupKey groupKey =
                        new DuplicateGroup.GroupKey(md5, fileItem.size);

                DuplicateGroup group = groupMap.get(groupKey);
                // The first file with a key creates its group. Each later file increments
                // duplicateGroupCount and adds its size, so three identical 2000-byte files add 2
                // and 4000.
                if (group == null) {
                    group = new DuplicateGroup(groupKey);
                    groupMap.put(groupKey, group);
                } else {
                    duplicateGroupCount++;
                    duplicateSize += file.getSize();
                }
                group.addFile(fileItem.path);
                // Only files that reach a group are counted here, so the final currentFile can be
                // lower than totalFiles.
                currentFile++;
            }
        }
        List<DuplicateGroup> resultGroups =
                new ArrayList<DuplicateGroup>();
        // The LinkedHashMap keeps first-seen order, which is descending size. Single-file groups
        // are dropped.
        for (DuplicateGroup group : groupMap.values()) {
            if (group.getFileCount() > 1) {
                resultGroups.add(group);
            }
        }
        if (pendingUpdates.size() > 0) {
            // The write-back runs on a new TaskThread with the worker's owner and name, so the
            // results are returned without waiting for the database writes.
            new TaskThread(taskThread.ownerClass, taskThread.name, () -> flushPendingUpdates()).start();
        }
        // This forced final report has a null path and always reaches the listener.
        reportProgress(null, 0, currentFile, totalFiles, duplicateGroupCount, duplicateSize, true);
        return resultGroups;
    }

    /**
     * Drains the queue from its head. On a MediaException the remaining items stay queued and the
     * error is only logged.
     */
    private void flushPendingUpdates() {
        if (pendingUpdates.size() == 0) {
            return;
        }
        FileIndexDatabase.Connection connection = null;
        try {
            connection = database.openConnection(true);
            while (pendingUpdates.size() > 0) {
                FileStoreItem updateItem = pendingUpdates.remove(0);
                database.updateItem(connection, updateItem);
            }
        } catch (MediaException me) {
            Log.d("nextapp.fx", "Database error.", me);
        } finally {
            if (connection != null) {
                database.endConnection(connection, true);
            }
        }
    }

    private void queueUpdate(FileStoreItem item, String md5, long size, long lastModified) {
        item.label = md5;
        item.size = size;
        item.lastModified = lastModified;
        pendingUpdates.add(item);
    }
}
