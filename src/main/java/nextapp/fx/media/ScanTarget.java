/*
 * A Task that brings the media database in line with the files under one directory. performScan
 * walks the directory with MediaFileIterator and merges it against database cursors sorted by
 * path, sorting each path into added, modified or removed sets. execute then deletes the removed
 * entries and passes the added paths, then the modified ones, through a MediaScanQueue, reporting
 * progress through the OperationContext. processedCount carries the progress position across these
 * phases. The parcel holds only the directory and the two flags; the path sets and the database
 * handle are not written to it.
 */
package nextapp.fx.media;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;

import app.core.DebugFlags;
import app.mime.MediaSelection;
import app.mime.PathUtils;
import app.mime.StorageVolumes;
import app.operation.ErrorException;
import app.operation.OperationContext;
import app.operation.Task;
import query.WhereClause;
import res.R;
import app.core3.ObjectUtils;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

class ScanTarget
implements Task, Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ScanTarget> CREATOR = new Creator<ScanTarget>() {
        @Override
        public ScanTarget createFromParcel(Parcel in) {
            return new ScanTarget(in);
        }

        @Override
        public ScanTarget[] newArray(int size) {
            return new ScanTarget[size];
        }
    };

    /**
     * reconcileFile reads these columns by index: 0 is the path, 1 the modified time in seconds, 2
     * the size.
     */
    private static class MediaColumns {
        private static final String PROJECTION[] = { 
                MediaStore.MediaColumns.DATA, 
                MediaStore.MediaColumns.DATE_MODIFIED , 
                MediaStore.MediaColumns.SIZE };
    }
    
    /**
     * Absolute paths of files on disk that have no matching database row.
     */
    private final Collection<String> addedPaths = new HashSet<String>();
    private boolean canceled = false;
    private final File directory;
    private final boolean localOnly;
    private MediaDatabase mediaQuery;
    /**
     * Database paths whose stored modified time or size differs from the file on disk.
     */
    private final Collection<String> modifiedPaths = new HashSet<String>();
    /**
     * Database paths whose file no longer exists.
     */
    private final Collection<String> removedPaths = new HashSet<String>();
    /**
     * Set when the media database reports itself unavailable; in that case only paths passing
     * isIndexed are recorded as added or modified.
     */
    private boolean fullScanRequired;
    /**
     * Assigned in execute and read in cancel under this object's monitor.
     */
    private MediaScanQueue scanQueue;
    
    private void logState() {
        Log.d("fileexplorer", "--- Media Scan Operation Item State ---");
        Log.d("fileexplorer", "Adds: " + addedPaths.size() + ", Modifieds: " + modifiedPaths.size() + ", Removes: " + removedPaths.size());
        Log.d("fileexplorer", "Adds: " + addedPaths);
        Log.d("fileexplorer", "Modifieds: " + modifiedPaths);
        Log.d("fileexplorer", "Removes: " + removedPaths);
    }
    
    /**
     * Stays -1 until performScan totals the three sets.
     */
    private int itemCount = -1;
    /**
     * Counts both files and database rows visited by the merge; a progress message goes out on
     * every 5th.
     */
    private int scannedCount = 0;
    /**
     * Running position across the delete, add and modify phases; the queue's progress values are
     * added on top of it.
     */
    private int processedCount = 0;
    
    /**
     * Reads fields in the same order writeToParcel writes them: path, localOnly, canceled.
     */
    private ScanTarget(Parcel in) {
        directory = new File(ObjectUtils.requireNonNullValue(in.readString()));
        localOnly = (in.readInt() != 0);
        canceled = (in.readInt() != 0);
    }

    ScanTarget(File directory, boolean localOnly) {
        this.directory = directory;
        this.localOnly = localOnly;
    }

    @Override
    public void cancel() {
        // The flag is polled by this object's loops; forwarding to the queue also ends its
        // blocking waits in connect2 and scanAll.
        canceled = true;
        synchronized(this) {
            if (scanQueue != null) {
                scanQueue.cancel();
            }
        }
    }

    /**
     * Uses the mediaQuery set by performScan; when performScan has not run, removedPaths is empty
     * and the loop body never runs. Progress is reported before the 1st, 6th, 11th and later
     * deletes, because the check reads processedCount before it is incremented.
     */
    private void removeStaleEntries(OperationContext ctx) {
        Context appContext = ctx.getContext();
        for(String removedPath: removedPaths) {
            if (canceled) {
                break;
            }
            File f = new File(removedPath);
            mediaQuery.delete(f, false);
            if (processedCount % 5 == 0) {
                ctx.onProgress(this, processedCount, processedCount, -1, appContext.getString(R.string.media_task_delete));
            }
            processedCount++;
        }
    }
    
    @Override
    public void execute(OperationContext ctx) throws ErrorException {
        // The steps run in this order: compute the sets, delete stale rows, connect, scan the
        // added paths, then scan the modified paths.
        if (localOnly) {
            performScan(ctx);
        }

        Context appContext = ctx.getContext();
        removeStaleEntries(ctx);
        if (canceled) {
            return;
        }
        
        ctx.onProgress(this, processedCount, processedCount, -1, appContext.getString(R.string.media_task_prepare));
        
        // Once assigned, the queue can be reached by cancel, which stops connect2 from waiting
        // indefinitely.
        scanQueue = new MediaScanQueue(appContext);
        scanQueue.connect2();
        
        if (canceled) {
            return;
        }
        
        try {
            ctx.onProgress(this, processedCount, processedCount, -1, appContext.getString(R.string.media_task_scan));
            int size;
    
            size = addedPaths.size();
            // The listener receives the queue's cumulative count; for example, after 12 deletes
            // and 30 completed scans, reportAddProgress reports 42.
            scanQueue.setProgressListener(i -> reportAddProgress(ctx, appContext, i));
            scanQueue.scanAll(addedPaths);
            // Advanced by the whole set size only after scanAll returns, including when the scan
            // was canceled.
            processedCount += size;
            if (canceled) {
                return;
            }
    
            ctx.onProgress(this, processedCount, processedCount, -1, appContext.getString(R.string.media_task_index));
    
            size = modifiedPaths.size();
            scanQueue.setProgressListener(i -> reportModifyProgress(ctx, appContext, i));
            scanQueue.scanAll(modifiedPaths);
            processedCount += size;
        } finally {
            // Also runs on the early return after a cancel, so the scanner connection is released
            // on every exit from the try block.
            scanQueue.disconnect();
        }
    }

    @Override
    public long getDuration() {
        if (localOnly) {
            return -1;
        }
        return itemCount;
    }

    @Override
    public long getEndTime() {
        if (localOnly) {
            return -1;
        }
        return itemCount;
    }

    @Override
    public long getStartTime() {
        return -1;
    }

    @Override
    public boolean isSuccessful() {
        return false;
    }

    private void performScan(OperationContext ctx) throws ErrorException {
        if (DebugFlags.MEDIA_SCAN_DEBUG) {
            Log.d("fileexplorer", "MediaScan: Start.");
        }

        // The walk needs a local directory; otherwise an ErrorException ends the task before
        // anything is changed.
        if (!directory.isDirectory()) {
            throw new ErrorException("Cannot perform media scan on non-local files.");
        }

        Context appContext = ctx.getContext();
        
        MediaSelection availableMediaIndices =  StorageVolumes.getInstance(appContext).findStorageGroupForPath(directory.getAbsolutePath());
        if (availableMediaIndices == null) {
            throw new ErrorException("Failed to determine media index.");
        }

        mediaQuery = MediaDatabaseFactory.create(appContext, availableMediaIndices);
        // Recorded before the walk, so reconcileFile can filter by isIndexed when the database is
        // unavailable.
        fullScanRequired = !mediaQuery.isAvailable();
        
        String directoryPath = PathUtils.normalizeTrailingSlash(directory.getAbsolutePath(), true);
        
        WhereClause where = new WhereClause();
        where.addLike(MediaStore.Files.FileColumns.DATA, directoryPath, false, true);

        // Rows are ordered case-insensitively by path; the merge in reconcileFile depends on the
        // files and the rows being in this same order.
        Cursor[] mediaCursors = mediaQuery.query(MediaColumns.PROJECTION, where.buildSelection(), where.getArgs(), MediaColumns.PROJECTION[0] + " COLLATE NOCASE");
        if (mediaCursors == null) {
            throw new ErrorException("Unable to obtain media cursors.");
        }

        MediaFileIterator iterator;
        try {
            // Puts each cursor on its first row; an empty cursor is then after its last row and
            // reconcileFile skips it.
            for (Cursor mediaCursor: mediaCursors) {
                mediaCursor.moveToFirst();
            }

            iterator = new MediaFileIterator(directory, mediaQuery.isAvailable());
            while (iterator.hasNext()) {
                if (canceled) {
                    return;
                }
                File file = iterator.next();
                reconcileFile(ctx, file, mediaCursors);
            }
            // A final call with no file drains every cursor, so rows sorting after the last file
            // are still checked for removal.
            reconcileFile(ctx, null, mediaCursors);
        } finally {
            for (Cursor mediaCursor: mediaCursors) {
                mediaCursor.close();
            }
        }

        // In an indexable directory, hidden and .nomedia-excluded paths are dropped; otherwise all
        // adds and modifications are discarded and only the removals are kept.
        if (mediaQuery.canIndex(directory)) {
            Collection<String> excluded = iterator.getNoMediaDirectories();
            removeExcludedPaths(excluded, addedPaths);
            removeExcludedPaths(excluded, modifiedPaths);
        } else {
            if (DebugFlags.MEDIA_SCAN_DEBUG) {
                Log.d("fileexplorer", "MediaScan: invoked inside ineligible directory, canceling all adds/modifieds.");
            }
            addedPaths.clear();
            modifiedPaths.clear();
        }

        // Counts all three sets, so itemCount is the total work for the later phases.
        itemCount = addedPaths.size() + modifiedPaths.size() + removedPaths.size();

        if (DebugFlags.MEDIA_SCAN_DEBUG) {
            logState();
        }
    }
    
    /**
     * Drops any path containing "/." or starting with an excluded directory; for example,
     * "/sdcard/a/.cache/x.jpg" is removed as hidden. On cancel it stops early and leaves the
     * remaining paths in place.
     */
    private void removeExcludedPaths(Collection<String> excluded, Collection<String> c) {
        Iterator<String> i = c.iterator();
        while (i.hasNext() && !canceled) {
            String s = i.next();
            
            if (s.contains("/.")) {
                i.remove();
                if (DebugFlags.MEDIA_SCAN_DEBUG) {
                    Log.d("fileexplorer", "MediaScan: Removing path [HIDDEN]: " + s);
                }
                continue;
            }
            
            for(String excludedDir: excluded) {
                if (s.startsWith(excludedDir)) {
                    i.remove();
                    if (DebugFlags.MEDIA_SCAN_DEBUG) {
                        Log.d("fileexplorer", "MediaScan: Removing path [NOMEDIA]: " + s);
                    }
                    break;
                }
            }
        }
    }
    
    /**
     * One step of a sorted merge. For each cursor it moves past rows that sort before the file,
     * recording as removed any row whose file is missing. On a row equal to the file it compares
     * time and size and returns. On a row after the file it moves on to the next cursor. For
     * example, with file "b.jpg" and rows "a.jpg", "b.jpg", the row "a.jpg" is checked for
     * existence and passed, and "b.jpg" is matched. A non-directory file that matches no row is
     * added.
     */
    private void reconcileFile(OperationContext ctx, File f, Cursor[] c) {
        String filePath = (f == null ? null : f.getAbsolutePath());
        scannedCount++;
        
        if (scannedCount % 5 == 0) {
            reportScanProgress(ctx);
        }
        
        for (Cursor cc: c) {
            if (cc.isAfterLast()) {
                continue; // This cursor is exhausted.
            }

            while (!cc.isAfterLast()) {
                String mediaPath = cc.getString(0);
                if (f != null) {
                    // A negative result means the file sorts before this row; the row may still
                    // match a later file, so the cursor is left where it is.
                    int comparison = String.CASE_INSENSITIVE_ORDER.compare(filePath, mediaPath);
                    if (comparison == 0) {
                        if (fullScanRequired && !mediaQuery.isIndexed(filePath)) {
                            // Only paths the database indexes are reported as modified.
                            cc.moveToNext();
                            // Returning here skips the other cursors and the add step below.
                            return;
                        }
        
                        long mediaLastModified = cc.getLong(1);
                        long mediaSize = cc.getLong(2);
                        
                        // The database stores seconds and File.lastModified returns milliseconds;
                        // for example, 12345678 ms becomes 12345. Directories are never marked as
                        // modified.
                        if (!f.isDirectory() && (mediaLastModified != (f.lastModified() / 1000) || mediaSize != f.length())) {
                            if (DebugFlags.MEDIA_SCAN_DEBUG) {
                                Log.d("fileexplorer", "MediaScan: [MOD] filePath=" + filePath);
                            }
                            modifiedPaths.add(mediaPath);
                        }
                        cc.moveToNext();
                        return;
                    }
                    if (comparison < 0) {
                        break; // Advance file
                    }
                }
                
                // We advance the media DB
                if (!new File(mediaPath).exists()) {
                    // Rows whose file still exists but matched no walked file are passed without
                    // being recorded.
                    removedPaths.add(mediaPath);
                }
                
                // Each passed database row also counts toward the scan progress.
                scannedCount++;
                if (scannedCount % 5 == 0) {
                    reportScanProgress(ctx);
                }

                if (DebugFlags.MEDIA_SCAN_DEBUG) {
                    Log.d("fileexplorer", "MediaScan: [DEL] mediaPath=" + mediaPath + ", exists=" + new File(mediaPath).exists());
                }
                cc.moveToNext();
            }
        }
        
        // Reached only when no cursor held a row equal to the file.
        if (f != null && !f.isDirectory()) {
            // At this point, we have an indication that the file does not exist in the 
            // media database.
            
            if (fullScanRequired && !mediaQuery.isIndexed(filePath)) {
                // Only paths the database indexes are reported as added.
                return;
            }
            
            addedPaths.add(filePath);

            if (DebugFlags.MEDIA_SCAN_DEBUG) {
                Log.d("fileexplorer", "MediaScan: [ADD] filePath=" + filePath);
            }
        }
    }
    
    /**
     * Progress is offset by processedCount, which at this point holds the number of deletes.
     */
    private void reportAddProgress(OperationContext ctx, Context appContext, int progress) {
        ctx.onProgress(this, processedCount + progress, processedCount + progress, -1, appContext.getString(R.string.media_task_scan));
    }
    
    private void reportModifyProgress(OperationContext ctx, Context appContext, int progress) {
        ctx.onProgress(this, processedCount + progress, processedCount + progress, -1, appContext.getString(R.string.media_task_index));
    }

    /**
     * The numeric progress fields are passed as -1; the counts appear only in the message text.
     */
    private void reportScanProgress(OperationContext ctx) {
        String msg = ctx.getContext().getString(R.string.task_scan_status, scannedCount, addedPaths.size(), modifiedPaths.size(), removedPaths.size());
        ctx.onProgress(this, -1, -1, -1, msg);
    }
    
    @Override
    public void rollback(OperationContext ctx) throws ErrorException {
        if (!localOnly) {
            performScan(ctx);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int parcelableFlags) {
        // The order must match the parcel constructor.
        dest.writeString(directory.getAbsolutePath());
        dest.writeInt(localOnly ? 1 : 0);
        dest.writeInt(canceled ? 1 : 0);
    }
}
