/*
 * Keeps the Android media store in step with file operations for one storage selection, through
 * the ContentResolver and the selection's content URI. Scans are requested per file by a media
 * scanner broadcast, and only for files canIndex accepts. Deletes remove a path's row, plus the
 * rows below it for directories, only once the file is gone and while a PathLocks lock is held.
 * move locks the old path, then rewrites directory rows in place or deletes and rescans a file;
 * destinations that cannot be indexed are dropped from the index instead.
 */
package nextapp.fx.media;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import app.core.DebugFlags;
import app.mime.MediaSelection;
import app.mime.PathLocks;
import app.mime.PathUtils;
import app.mime.StorageVolumes;
import app.task.CancelException;
import app.task.TaskThread;

import app.media2.MediaEntry;

import query.WhereClause;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class MediaStoreDatabase implements MediaDatabase {

	/**
	 * updateDataPaths reads the id at index 0 and the path at index 1, so this column order must
	 * stay.
	 */
	private static final String[] ID_DATA_PROJECTION = {"_id", "_data"};

	private final Context context;
	private final ContentResolver resolver;
	private final MediaSelection volume;
	/**
	 * Every query, delete and update here targets this URI; only applyBatch uses the "media"
	 * authority instead.
	 */
	private final Uri filesUri;

	MediaStoreDatabase(Context context, MediaSelection v) {
		this.context = context;
		this.volume = v;
		resolver = context.getContentResolver();
		filesUri = v.getContentUri();
	}

	@Override
	public boolean isAvailable() {
		return true;
	}

	@Override
	public Cursor[] query(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// A null cursor yields null rather than an empty array, so callers must check for null
		// before iterating.
		Cursor cursor = resolver.query(filesUri, projection, selection, selectionArgs, sortOrder);
		if (cursor == null) {
			return null;
		}
		return new Cursor[]{cursor};
	}

	@Override
	public void scanFile(File target) {
		// Directories are never broadcast; scanRecursive walks them and calls this method for each
		// file.
		if(target.isDirectory()) {
			return;
		}
		
		if(!isScannable(target)) {
			return;
		}

		context.sendBroadcast(new Intent(
				Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
				Uri.fromFile(target)));
	}

	public boolean isScannable(File volumePath) {
		return canIndex(volumePath);
	}

	@Override
	public void delete(File target, boolean isDirectory) {
		long t1 = System.currentTimeMillis();
		int count = deleteFromDatabase(target, isDirectory, true);
		if (DebugFlags.DEBUG) {
			Log.d("nextapp.fx", "Deleted " + count + " items from media database.");
			long t2 = System.currentTimeMillis();
			Log.d("nextapp.fx", "Remove media time: " + (t2 - t1) + "ms");
		}
	}
	
	/**
	 * Rescans every file below the folder. Depth is capped at 64 levels to bound recursion.
	 */
	private void scanRecursive(File file, int depth) {
		// Called with 0 on the top folder: a folder at depth 63 is still listed, but its
		// subfolders are called with 64 and return at once.
		if (depth + 1 > 64) {
			// Incredibly deep filesystem.  We're done.
			return;
		}
		File[] files = file.listFiles();
		if (files == null) {
			return;
		}
		for (File f: files) {
			if (f.isDirectory()) {
				scanRecursive(f, depth + 1);
			} else {
				scanFile(f);
			}
		}
	}
	
	private int deleteFromDatabase(File target, boolean isDirectory, boolean tryLock) {
		String targetPath = target.getAbsolutePath();
		targetPath = PathUtils.normalizeTrailingSlash(targetPath, false);
		
		// Acquire a lock for the deletion path.
		// If we can't lock, return early.
		if (tryLock) {
			try {
				PathLocks.lock(targetPath);
			} catch (PathLocks.PathLockException ple) {
				Log.d("nextapp.fx",
						"Canceling media removal due to file creation lock on target file: " + targetPath);
				return 0;
			}
		}
		
		try {
			// Rows are only removed once the file no longer exists; a path that still exists keeps
			// its rows and the count is 0.
			if (target.exists()) {
				return 0;
			}
			
			int result = 0;
			if (isDirectory) {
				
				// Delete descendant paths.
				WhereClause descendantClause = new WhereClause();
				// For directories, descendants are removed by prefix match first; the directory's
				// own row is then removed by exact match, and the result is the sum of both
				// deletes.
				descendantClause.addLike("_data", PathUtils.normalizeTrailingSlash(targetPath, true), false, true);
				result = resolver.delete(filesUri, descendantClause.buildSelection(), descendantClause.getArgs());
			}
			WhereClause pathClause = new WhereClause();
			pathClause.addEquals("_data", targetPath);
			result += resolver.delete(filesUri, pathClause.buildSelection(), pathClause.getArgs());

			return result;
		} finally {
			if (tryLock) {
				PathLocks.unlock(targetPath);
			}
		}
	}
	
	@Override
	public void move(File from, File to) throws CancelException {

		// The move must already be finished on disk before this runs, because nothing happens when
		// the destination is absent; the type is read from the destination.
		if (!to.exists()) {
			return;
		}

		boolean isDirectory = to.isDirectory();

		String oldPath = PathUtils.normalizeTrailingSlash(from.getAbsolutePath(), isDirectory);

		// The result serves only as a check that the old path lies in a known storage group;
		// queries still use this instance's own selection.
		MediaSelection v = StorageVolumes.getInstance(context).findStorageGroupForPath(oldPath);
		if (v == null) {
			return;
		}

		try {
			// This lock is held for the whole update, which is why moveDirectory and moveFile call
			// deleteFromDatabase with tryLock false.
			PathLocks.lock(oldPath);
		} catch (PathLocks.PathLockException ple) {
			Log.d("nextapp.fx",
					"Canceling media move due to file creation lock on target file: " + oldPath);
			return;
		}

		try {
			if (isDirectory) {
				moveDirectory(from, to);
			} else {
				moveFile(from, to);
			}
		} finally {
			PathLocks.unlock(oldPath);
		}
	}

	private void updateDataPaths(ContentResolver resolver, Uri uri, String selection, String[] selectionArgs, String oldPath, String newPath)
			throws CancelException {

		// Updates are grouped into batches of at most 100; for example, 250 matching rows become
		// batches of 100, 100 and 50.
		List<List<ContentProviderOperation.Builder>> batches = new ArrayList<List<ContentProviderOperation.Builder>>();
		
		List<ContentProviderOperation.Builder> builders = null;
		Cursor subentryCursor = resolver.query(uri, ID_DATA_PROJECTION, selection, selectionArgs, null);
		if (subentryCursor == null) {
			Log.w("nextapp.fx", "Failed to perform media database update for move operation: no cursor.");
			return;
		}
		try {
			while (subentryCursor.moveToNext()) {
				// Cancellation is checked for every row and again before every batch; a cancel
				// between batches leaves the earlier batches applied.
				if (TaskThread.isCurrentCancelled()) {
					throw new CancelException();
				}
				if (builders == null || builders.size() >= 100) {
					builders = new ArrayList<ContentProviderOperation.Builder>();
					batches.add(builders);
				}
				long id = subentryCursor.getLong(0);
				String data = subentryCursor.getString(1);
				String newData = data.replace(oldPath, newPath);

				builders.add(ContentProviderOperation.newUpdate(uri)
						.withSelection("_id=?", new String[]{String.valueOf(id)})
						.withValue("_data", newData));
				
				if (DebugFlags.DEBUG) {
					Log.d("nextapp.fx", "Updated " + id + ", old path: " + data + ", newPath: " + newData);
				}
			}
		} finally {
			subentryCursor.close();
		}
		
		try {
			for (List<ContentProviderOperation.Builder> builder : batches) {
				if (TaskThread.isCurrentCancelled()) {
					throw new CancelException();
				}
				ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
				for (ContentProviderOperation.Builder build : builder) {
					ops.add(build.build());
				}
				// A failing batch lands in the catches below, which end the loop, so later batches
				// are skipped and only a warning is logged.
				resolver.applyBatch("media", ops);
			}
		} catch (RemoteException re) {
			Log.w("nextapp.fx", "Failed to perform media database update for move operation.", re);
		} catch (OperationApplicationException oae) {
			Log.w("nextapp.fx", "Failed to perform media database update for move operation.", oae);
		}
	}
	
	private void moveDirectory(File oldDir, File newDir) throws CancelException {
		if (!canIndex(newDir)) {
			// We moved the directory somewhere we can't index.  Remove it from the index.
			deleteFromDatabase(oldDir, true, false);
			return;
		}

		// The row is still stored under the old path; reusing its id keeps the directory's
		// existing row.
		MediaEntry existingEntry = MediaEntry.queryByPath(resolver, volume, oldDir.getAbsolutePath());
		if (existingEntry == null) {
			// We don't have indexed contents for the old location
			// Scan the new contents.
			scanRecursive(newDir, 0);
			return;
		}

		// We're going to update the corresponding media entry.

		MediaEntry newParent = MediaEntry.queryByPath(resolver, volume, newDir.getParent());
		// Without a row for the new parent, no parent id can be set, so the old rows are dropped
		// and the new tree is rescanned file by file.
		if (newParent == null) {
			// We don't have a parent entry for the new location.
			deleteFromDatabase(oldDir, true, false);
			scanRecursive(newDir, 0);
			return;
		}

		String newPath = PathUtils.normalizeTrailingSlash(newDir.getAbsolutePath(), false);

		ContentValues values = new ContentValues();
		values.put("_data", newPath);
		values.put("parent", Long.valueOf(newParent.id));

		WhereClause wc1 = new WhereClause();
		wc1.addClauseWithArg("_id = ?", String.valueOf(existingEntry.id));
		// Only the directory row gets a new parent id; descendant rows keep their parent ids,
		// which point at rows that moved with them, and only their paths change below.
		resolver.update(filesUri, values, wc1.buildSelection(), wc1.getArgs());

		// Update all descendant _data references to reflect the new location.

		String oldPrefix = PathUtils.normalizeTrailingSlash(oldDir.getAbsolutePath(), true);
		String newPrefix = PathUtils.normalizeTrailingSlash(newDir.getAbsolutePath(), true);
		
		WhereClause wc2 = new WhereClause();
		wc2.addLike("_data", oldPrefix, false, true);
		String selection2 = wc2.buildSelection();
		String[] args2 = wc2.getArgs();
		
		updateDataPaths(resolver, filesUri, selection2, args2, oldPrefix, newPrefix);
	}

	private void moveFile(File oldFile, File newFile) {
		if (!canIndex(newFile)) {
			// We moved the file somewhere we can't index.  Remove it from the index.
			deleteFromDatabase(oldFile, false, false);
			return;
		}

		MediaEntry existingEntry = MediaEntry.queryByPath(resolver, volume, oldFile.getAbsolutePath());
		if (existingEntry == null) {
			// We don't have indexed contents for the old location
			// Scan the new contents.
			scanFile(newFile);
			return;
		}

		// An indexed file is not renamed in place: its old row is removed and the new path is
		// scanned as a new file.
		deleteFromDatabase(oldFile, false, false);
		scanFile(newFile);
	}

	@Override
	public boolean canIndex(File file) {
		// A file is judged by its parent folder, so a file's own leading dot does not stop it from
		// being indexed.
		if (!file.isDirectory()) {
			file = file.getParentFile();
		}
		// Don't index any files under a hidden or .nomedia directory.
		while (file != null) {
			String name = file.getName();
			// The root has an empty name, so this check keeps charAt from failing when the walk
			// reaches it.
			if (name.length() > 0) {
				if(name.charAt(0) == '.') {
					return false;
				}
			}
			File nm = new File(file, ".nomedia");
			if (nm.exists()) {
				return false;
			}
			file = file.getParentFile();
		}
		// For example, '/sdcard/Music/a.mp3' reaches true only if no folder up to the root
		// contains .nomedia, while a path through '.cache' stops there with false.
		return true;
	}

	@Override
	public boolean isIndexed(String path) {
		return true;
	}

}
