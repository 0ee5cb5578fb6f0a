/*
 * Keeps a database index of the files on the device's storage volumes up to date. Creating an
 * index deletes a volume's entries and walks it again through resolveEntry, which inserts each
 * entry, creates missing ancestors first and recurses into directories. Updating walks the indexed
 * items through the database. For each directory whose index state is not 3, or whose on-disk time
 * has moved more than ten seconds, it compares the listing with the indexed children by name. A
 * static UpdateState decides whether the next update covers every volume or only some directories.
 * It is fed by a local broadcast receiver with the parent directories of added, moved and removed
 * files, and getIndexState reads it to report staleness.
 */
package nextapp.fx.db.file;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.core.DebugFlags;
import app.core2.Preferences;
import app.dirlist.CatalogFactory;
import app.dirlist.DirAccessor;
import app.dirlist.FileEntry;
import app.util2.PendingIntents;
import app.mime.PathUtils;
import app.mime.StorageStats;
import app.mime.StorageVolumes;
import app.mime.VolumeInfo;
import app.error.FilePath;
import app.task.CancelException;
import app.task.TaskThread;
import error.MediaException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import nextapp.fx.db.file.FileIndexDatabase.Connection;
import nextapp.fx.db.file.FileIndexDatabase.ItemCallback;
import nextapp.xf.shell.NativeFileAccess;

public class IndexManager {

	/**
	 * Called synchronously from the indexing methods: RESET when the index is cleared, and UPDATE
	 * with a path and counts as directories are processed.
	 */
	public static interface ProgressListener {
		public enum EventType {
			UPDATE,
			RESET
		}

		public void onProgress(EventType eventType, String name, int foldersComplete, int objectsComplete);
	}

	/**
	 * Snapshot built by getStatus; lastUpdated is -1 when no volume root has an index entry.
	 */
	public class IndexStatus {

		public final int directoryCount;
		
		public final int fileCount;

		public final int pendingCount;

		public final long lastUpdated;

		private IndexStatus(int fileCount, int directoryCount, long lastUpdated, int pendingCount) {
			super();
			this.fileCount = fileCount;
			this.directoryCount = directoryCount;
			this.lastUpdated = lastUpdated;
			this.pendingCount = pendingCount;
		}

	}

	/**
	 * Static, so every IndexManager and the static receiver share one set of queued paths and one
	 * global flag. The flag starts set, so the first update in a process covers all volumes.
	 */
	private static final UpdateState updateState = new UpdateState();

	private static final BroadcastReceiver updateReceiver = new BroadcastReceiver() {

		// Queues the parent directory of a changed path, since that is the directory whose listing
		// changed and that updateDirectory rescans; a change at /x/a/b.txt queues /x/a.
		private void handlePath(Intent intent, String fieldName) {
			String path = intent.getStringExtra(fieldName);
			if (path == null) {
				return;
			}
			String parentPath = PathUtils.getParentPath(path);
			if (parentPath == null) {
				Log.e("nextapp.fx", "Invalid index intent, unable to find parent: " + intent);
				return;
			}

			FilePath parentFilePath = new FilePath(parentPath);
			updateState.addUpdatedPath(parentFilePath);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// While a global update is pending, single paths are not recorded, because the
				// full walk will cover them.
				if (updateState.isGlobalUpdateRequired()) {
					return;
				}
				String action = intent.getAction();
				if (action == null) {
					return;
				}

				switch (action) {
				case "nextapp.fx.intent.action.INDEX_ADD":
				case "nextapp.fx.intent.action.INDEX_REMOVE": {
					handlePath(intent, "nextapp.fx.intent.extra.PATH");
					break;
				}
				// A move changes two listings, so the parents of both the source and the
				// destination are queued.
				case "nextapp.fx.intent.action.INDEX_MOVE": {
					handlePath(intent, "nextapp.fx.intent.extra.PATH_FROM");
					handlePath(intent, "nextapp.fx.intent.extra.PATH");
					break;
				}
				default: {
					break;
				}
				}
			} finally {
				if (DebugFlags.verbose) {
					Log.d("nextapp.fx", "Received file update.... update state=" + updateState);
				}
			}
		}

	};

	private ProgressListener progressListener;
	private final Context context;

	private final FileIndexDatabase indexDatabase;

	private final DirAccessor fileSystem;

	/**
	 * Kept per instance and starting empty, so the first checkStorageChanged call on an instance
	 * reports a change.
	 */
	private Map<VolumeInfo, Long> storageSnapshot = Collections.emptyMap();

	public IndexManager(Context context, FileIndexDatabase indexDatabase) {
		super();
		this.context = context;
		this.fileSystem = CatalogFactory.getAccessor(context);
		this.indexDatabase = indexDatabase;
	}

	/**
	 * Rebuilds the index under one path from scratch: it removes the path's entries, then resolves
	 * the path with recursion on, creating missing ancestors and descending into children.
	 */
	private void createIndex(Connection connection, String path) throws CancelException, MediaException {

		if (DebugFlags.verbose) {
			Log.d("nextapp.fx", "Create Index: " + path);
		}

		// Delete any existing index entries under the given path.
		//
		path = PathUtils.normalizeTrailingSlash(path, true);

		indexDatabase.deleteByPath(connection, path, true);

		long timeStart = System.currentTimeMillis();

		// Recreate index for the path.
		//
		resolveEntryGuarded(connection, -2L, path, true);

		if (DebugFlags.timing) {
			long timeUpdate = System.currentTimeMillis() - timeStart;
			Log.d("nextapp.fx", "Search performance: recreated " + path + " in " + timeUpdate + "ms.");
		}

		// resolveEntry only checks for cancellation on entry, so this catches a cancel that
		// arrived after its last check and stops a partial rebuild from returning normally.
		if (TaskThread.isCurrentCancelled()) {
			throw new CancelException();
		}
	}

	/**
	 * Ancestors created here are resolved with recursion off, so each is stored alone and its
	 * children are not listed.
	 */
	private FileStoreItem getOrCreateEntry(Connection connection, String path) throws CancelException, MediaException {

		FileStoreItem fileStoreItem = findEntry(connection, path);

		if (fileStoreItem == null) {
			fileStoreItem = resolveEntryGuarded(connection, -2L, path, false);
		}

		return fileStoreItem;
	}

	/**
	 * Deep recursion through resolveEntry and getOrCreateEntry can overflow the stack; the error
	 * becomes a MediaException, so callers handle it like any other indexing failure.
	 */
	private FileStoreItem resolveEntryGuarded(Connection connection, long parentId, String path, boolean depthLimited) throws CancelException, MediaException {
		try {
			return resolveEntry(connection, parentId, path, depthLimited, 0);
		} catch (StackOverflowError soe) {
			throw new MediaException(soe);
		}
	}

	/**
	 * parentId is -2 when unknown, -1 for a path with no parent, and otherwise an indexed id.
	 * Children are only listed when depthLimited is true, the entry is a directory and depth is
	 * below 64. The item returned is re-read from the database by its new id.
	 */
	private FileStoreItem resolveEntry(Connection connection, long parentId, String path, boolean depthLimited, int depth) throws CancelException, MediaException {

		if (TaskThread.isCurrentCancelled()) {
			throw new CancelException();
		}

		// -2 means the parent id is not yet known and must be looked up.
		if (parentId == -2L) {
			// Trace: resolving /a/b/c with -2 looks up /a/b. If /a/b is absent, it is resolved
			// with -2 too, which looks up /a, and so on until a path with no parent gets -1.
			// Ancestors are therefore inserted top down before the child.
			String parentPath = PathUtils.getParentPath(path);
			if (parentPath != null) {
				FileStoreItem parentItem = getOrCreateEntry(connection, parentPath);
				parentId = parentItem.id;
			} else {
				parentId = -1L;
			}
		}

		FileEntry fileEntry = fileSystem.statEntry(context, path);
		FileStoreItem fileStoreItem = FileStoreItem.fromFileInfo(fileEntry, parentId);
		long id = indexDatabase.insertItem(connection, fileStoreItem);
		// depth counts levels below the first path resolved, so a directory 64 levels down is
		// stored but its children are not listed.
		if (depthLimited && fileEntry.directory && depth < 64) {
			FileEntry[] children = fileSystem.listEntries(context, fileEntry.path);
			if (children != null) {

				/* Directory entries in the results are used for _progress_.  If the listing came back
				 * as null, no progress is reported. */

				int directoryCount = 0;
				int fileCount = 0;
				for (FileEntry child : children) {
					resolveEntry(connection, id, child.path, depthLimited, depth + 1);
					if (child.directory) {
						directoryCount++;
					} else {
						fileCount++;
					}
				}
				if (progressListener != null) {
					progressListener.onProgress(ProgressListener.EventType.UPDATE, fileEntry.path, directoryCount, fileCount);
				}
			}
			// The directory is marked with state 3 after its children are handled, even when its
			// listing came back null.
			indexDatabase.updateIndexState(connection, id, 3);
		}

		return indexDatabase.getById(connection, id);
	}

	/**
	 * Uses the same trailing-slash form that createIndex uses before deleting, so a directory is
	 * found under one key.
	 */
	private FileStoreItem findEntry(Connection connection, String path) throws CancelException, MediaException {
		path = PathUtils.normalizeTrailingSlash(path, true);
		FileStoreItem result = indexDatabase.getByPath(connection, path);
		return result;
	}

	public static void initContext(Context context) {
		LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(context);
		broadcasts.registerReceiver(updateReceiver, PendingIntents.createIntentFilter("nextapp.fx.intent.action.INDEX_ADD", "nextapp.fx.intent.action.INDEX_MOVE", "nextapp.fx.intent.action.INDEX_REMOVE"));
	}

	/**
	 * With a null path, returns the newest time across all volume roots, or -1 if none is indexed.
	 * With a path, returns the later of its own timestamp and the newest on its ancestor chain, or
	 * -1 if the path is not indexed.
	 */
	private long getLatestTime(Connection connection, String path) throws CancelException, MediaException {
		if (path == null) {
			VolumeInfo[] volumes = StorageVolumes.getInstance(context).getVolumes();
			long latestTime = -1;
			for (VolumeInfo volume : volumes) {
				long volumeLatestTime = getLatestTime(connection, volume.path);
				if (latestTime == -1 || volumeLatestTime > latestTime) {
					latestTime = volumeLatestTime;
				}
			}
			return latestTime;
		}

		path = PathUtils.normalizeTrailingSlash(path, true);
		FileStoreItem fileStoreItem = indexDatabase.getByPath(connection, path);
		if (fileStoreItem == null) {
			return -1;
		}

		// Check the parent item.
		long currentTime = fileStoreItem.timestamp;
		
		long parentId = fileStoreItem.parentId;
		// getLatestTimeById already walks the rest of the chain, so a single call settles it: the
		// chain's time wins only if it is later than this entry's.
		while (parentId >= 0) {
			long parentTime = getLatestTimeById(connection, parentId);
			if (parentTime > currentTime) {
				return parentTime;
			} else {
				break;
			}
		}

		return currentTime;
	}

	/**
	 * Walks up the ancestors recursively and returns the newest timestamp found on the chain, or
	 * -1 if the id is missing.
	 */
	private long getLatestTimeById(Connection connection, long id) throws CancelException, MediaException {
		FileStoreItem fileStoreItem = indexDatabase.getById(connection, id);
		
		if (fileStoreItem == null) {
			return -1;
		}

		// Check the parent item.
		long currentTime = fileStoreItem.timestamp;

		long parentId = fileStoreItem.parentId;
		// Negative parent ids end the recursion; resolveEntry gives -1 to a path with no parent.
		if (parentId >= 0) {
			long parentTime = getLatestTimeById(connection, parentId);
			if (parentTime > currentTime) {
				return parentTime;
			}
		}
		
		return currentTime;
	}

	/**
	 * Carried through one updateIndex walk: skipPrefix holds a directory whose listing failed, and
	 * visitedFolders counts callbacks for the timing log.
	 */
	private class SearchState {

		private String skipPrefix;
		
		private int visitedFolders;
		
	}

	/**
	 * Called for each item the database walk yields. Progress is reported and the folder counted
	 * before the skip check, so skipped folders are still counted.
	 */
	private void visitDirectory(SearchState searchState, Connection connection, long id, String path, long lastModified, int indexState) throws CancelException, MediaException {
		if (progressListener != null) {
			progressListener.onProgress(ProgressListener.EventType.UPDATE, path, 1, 0);
		}
		searchState.visitedFolders++;
		if (searchState.skipPrefix != null) {
			// A skip only lasts while the visited paths keep starting with the failed path; the
			// first path that does not start with it clears the skip and is processed normally.
			if (path.startsWith(searchState.skipPrefix)) {
				if (DebugFlags.verbose) {
					Log.d("nextapp.fx", "Skipping: " + path);
				}
				return;
			}
			searchState.skipPrefix = null;
		}

		long lastModifiedFile = NativeFileAccess.getLastModified(context, path);
		// Rescans when the directory was never completed (state not 3) or its disk time differs
		// from the stored one by more than 10 s. For example, stored 100000 and on disk 112000
		// differ by 12000, which is over 10000, so it is rescanned; 105000 would not be.
		if (indexState != 3 || Math.abs(lastModifiedFile - lastModified) > 10 * 1000) {
			boolean accessSuccess = updateDirectory(connection, id, path, lastModified, indexState);
			
			if (!accessSuccess) {
				// Access failed: skip everything beneath this path.
				//
				searchState.skipPrefix = path;
			}
		}
	}

	/**
	 * Brings one directory's indexed children in line with its listing. It returns false only when
	 * the listing fails, in which case nothing has been written yet. New names are resolved with
	 * recursion, changed entries are rewritten and missing ones deleted, and then the directory's
	 * time and state are updated.
	 */
	private boolean updateDirectory(Connection connection, long id, String path, long lastModified, int indexState) throws CancelException, MediaException {
		boolean verbose = DebugFlags.verbose;
		if (verbose) {
			Log.d("nextapp.fx", "Search: directory content modified: id=" + id + " path=" + path + " indexState=" + indexState);
		}
		// The stat is taken before listing; its time is stored at the end if it moved by more than
		// 10 s.
		FileEntry directoryUpdated = fileSystem.statEntry(context, path);

		FileEntry[] currentEntries = fileSystem.listEntries(context, path);

		if (currentEntries == null) {
			return false;
		}

		Collection<FileStoreItem> indexedEntries = indexDatabase.getChildren(connection, id, false);

		Map<String, FileStoreItem> indexEntryMap = new HashMap<String, FileStoreItem>();
		if (verbose) {
			Log.d("nextapp.fx", "Entry count: " + indexedEntries.size());
		}
		for (FileStoreItem fileStoreItem : indexedEntries) {
			// The map is keyed by the last path segment, as is the lookup by fileEntry.getName().
			String indexedPath = PathUtils.getLastSegment(fileStoreItem.path);
			if (DebugFlags.verbose) {
				Log.d("nextapp.fx", "entry: " + indexedPath);
			}
			indexEntryMap.put(indexedPath, fileStoreItem);
		}

		for (FileEntry fileEntry : currentEntries) {
			// Removing each matched name leaves in the map only indexed names that are absent from
			// the listing, and those are deleted below.
			FileStoreItem fileStoreItem = indexEntryMap.remove(fileEntry.getName());
			// An unmatched name is new and is resolved with this directory as parent and recursion
			// on. A matched entry is rewritten when its state is not 3 or its modification time or
			// size changed.
			if (fileStoreItem == null) {
				if (DebugFlags.verbose) {
					Log.d("nextapp.fx", "Search: adding entry for: " + fileEntry.path);
				}

				// Add the new item.
				resolveEntryGuarded(connection, id, fileEntry.path, true);
			} else if (fileStoreItem.state != 3
					|| fileStoreItem.lastModified != fileEntry.lastModified || fileStoreItem.size != fileEntry.size) {
				// Update the existing entry.

				fileStoreItem.lastModified = fileEntry.lastModified;
				fileStoreItem.size = fileEntry.size;

				if (DebugFlags.verbose) {
					Log.d("nextapp.fx", "Search: updating entry for: " + fileEntry.path);
				}
				
				indexDatabase.updateItem(connection, fileStoreItem);
				// A folder whose indexing was cut short is completed here, as a walk of the whole
				// index does in visitDirectory.
				if (fileStoreItem.type == 2 && fileStoreItem.state != 3) {
					// The child's state passed here is not 3, so the child's own final step marks
					// it 3.
					updateDirectory(connection, fileStoreItem.id, fileStoreItem.path, fileStoreItem.lastModified, fileStoreItem.state);
				}
			}
		}

		// The remaining entries in indexEntryMap are no longer present in the
		// directory and should be removed
		// from the index.

		Collection<Long> removeIds = new ArrayList<Long>();
		
		for (FileStoreItem fileStoreItem : indexEntryMap.values()) {
			if (TaskThread.isCurrentCancelled()) {
				throw new CancelException();
			}

			if (DebugFlags.verbose) {
				Log.d("nextapp.fx", "Search: removing entry for: " + fileStoreItem.path);
			}
			
			// Directories are deleted by path so that their indexed contents go with them; files
			// are gathered and deleted by id in one batched call.
			if (fileStoreItem.type == 2) {
				indexDatabase.deleteByPath(connection, fileStoreItem.path, true);
			} else {
				removeIds.add(fileStoreItem.id);
			}
		}
		
		if (removeIds.size() > 0) {
			indexDatabase.deleteIdsBatched(connection, removeIds);
		}

		boolean updateIndexState = false;
		// In the targeted update, lastModified is 0, so any disk time above 10000 ms passes this
		// test and the stored time is refreshed.
		if (Math.abs(directoryUpdated.lastModified - lastModified) > 10 * 1000) {
			updateIndexState = true;
		}

		if (updateIndexState) {
			FileStoreItem fileStoreItem = indexDatabase.getById(connection, id);
			if (fileStoreItem == null) {
				throw new MediaException("Search result not found with id: " + id);
			}

			fileStoreItem.lastModified = directoryUpdated.lastModified;

			indexDatabase.updateItem(connection, fileStoreItem);
		}

		// State 3 is written when the time moved or the directory was not already complete; an
		// unchanged, complete directory writes nothing here.
		if (updateIndexState || indexState != 3) {
			if (DebugFlags.verbose) {
				Log.d("nextapp.fx", "Search: marking directory: " + id + ":" + path + " as complete.");
			}
			indexDatabase.updateIndexState(connection, id, 3);
		}

		return true;
	}

	/**
	 * Creates the full index for a path that exists on disk but has no entry. Otherwise it walks
	 * the indexed items under the path, passing each to visitDirectory with one shared
	 * SearchState.
	 */
	private void updateIndex(Connection connection, String path) throws CancelException, MediaException {

		if (DebugFlags.verbose) {
			Log.d("nextapp.fx", "Update Index: " + path);
		}

		// Check if an existing index entry for the path
		//
		if (fileSystem.exists(context, path) && findEntry(connection, path) == null) {
			// No existing index.  Do a full create.
			//
			createIndex(connection, path);
			return;
		}

		SearchState searchState = new SearchState();

		ItemCallback itemCallback = (id, callbackItemPath, callbackLastModified, indexState) -> {
			visitDirectory(searchState, connection, id, callbackItemPath, callbackLastModified, indexState);
		};
		
		long timeStart = System.currentTimeMillis();
		
		// Update the index beneath path.
		indexDatabase.forEachByPath(connection, path, itemCallback);

		if (DebugFlags.timing) {
			long timeUpdate = System.currentTimeMillis() - timeStart;
			Log.d("nextapp.fx", "Search performance: updated " + path + ", " + searchState.visitedFolders + " folder(s) in " + timeUpdate + "ms.");
		}
	}

	/**
	 * Returns true when any top-level volume's used byte count differs from the last call, or the
	 * volume was not in the last snapshot. Volumes that cannot be stat'ed are left out of the new
	 * snapshot, so one that comes back later counts as changed. Each call replaces the snapshot,
	 * so a given change is reported by one call only.
	 */
	private boolean checkStorageChanged() {
		Map<VolumeInfo, Long> newSnapshot = new HashMap<VolumeInfo, Long>();
		boolean unknown = false;

		StorageVolumes storageVolumes = StorageVolumes.getInstance(context);
		VolumeInfo[] volumes = storageVolumes.getVolumes();
		for (VolumeInfo volume : volumes) {
			if (storageVolumes.getParentVolume(volume) != null) {
				// Skip any nested storage mount points.
				continue;
			}
			StorageStats stats;
			try {
				stats = new StorageStats(volume.path);
			} catch (IOException e) {
				Log.d("nextapp.fx", "Update storage, cannot stat:" + volume, e);
				continue;
			}
			// Once a change is found, comparisons stop, but every remaining volume is still
			// recorded in the new snapshot.
			if (!unknown) {
				Long lastUsed = storageSnapshot.get(volume);
				if (lastUsed == null || stats.usedBytes != lastUsed) {
					unknown = true;
				}
			}
			newSnapshot.put(volume, stats.usedBytes);
		}
		storageSnapshot = newSnapshot;
		if (DebugFlags.verbose) {
			Log.d("nextapp.fx", "Update Storage -- CHG:" + unknown + ", SbUm" + newSnapshot);
		}
		return unknown;
	}

	/**
	 * Rebuilds each top-level volume in turn; an exception or cancel from one volume stops the
	 * ones after it.
	 */
	public void createAllIndices(Connection connection) throws CancelException, MediaException {
		StorageVolumes storageVolumes = StorageVolumes.getInstance(context);
		for (VolumeInfo volume : storageVolumes.getVolumes()) {
			if (storageVolumes.getParentVolume(volume) != null) {
				// Skip any nested storage mount points.
				if (DebugFlags.verbose) {
					Log.d("nextapp.fx", "Skipping index create of nested storage: " + volume);
				}
			} else {
				createIndex(connection, volume.path);
			}
		}
	}

	/**
	 * The verbose dump runs before counting. Directories and pending are both counted from type 2,
	 * and files from type 1.
	 */
	public IndexStatus getStatus(Connection connection) throws CancelException, MediaException {
		if (DebugFlags.verbose) {
			FileStoreDebugDump.dumpContents(indexDatabase, connection, true, null);
		}

		int directoryCount = indexDatabase.countByType(connection, 2, 0);
		int pendingCount = indexDatabase.countByType(connection, 2, 2);
		int fileCount = indexDatabase.countByType(connection, 1, 0);

		long lastUpdated = getLatestTime(connection, null);

		return new IndexStatus(fileCount, directoryCount, lastUpdated, pendingCount);
	}

	/**
	 * Returns 2 when the item count stored in preferences exceeds the limit, 1 when the index may
	 * be out of date, and 0 otherwise. The storage snapshot is refreshed first on every call,
	 * including calls that return 2, so a change seen by such a call is not reported again later.
	 */
	public int getIndexState(Connection connection, String path) throws CancelException, MediaException {
		boolean storageChanged = checkStorageChanged();

		Preferences preferences = Preferences.getInstance(context);
		int storeSizeItems = preferences.getIndexCount();
		int storeSizeLimit = preferences.getIndexLimit();
		if (storeSizeItems > storeSizeLimit) {
			return 2;
		}

		FilePath filePath = null;
		if (path != null) {
			filePath = new FilePath(path);
		}
		// True if a global update is pending. For a null path, true when any path is queued;
		// otherwise true when the path or any of its ancestors is queued.
		if (updateState.isPathUpdated(filePath)) {
			return 1;
		}

		if (storageChanged) {
			return 1;
		}

		long latestTime = getLatestTime(connection, path);
		// Age counts from the newer of the indexed time and the last global update. If that is
		// 360000 ms ago, it exceeds 300000 (5 min) and gives 1; with nothing indexed and no global
		// update, the base is 0 and the result is 1.
		latestTime = Math.max(latestTime, updateState.getLastGlobalUpdate());
		long age = System.currentTimeMillis() - latestTime;
		if (age > 5 * 60 * 1000) {
			return 1;
		}
		return 0;
	}

	/**
	 * Only sets the flag and drops queued paths; the next updateIndexIfNeeded does the work.
	 */
	public void invalidate() {
		updateState.markGlobalUpdateRequired();
	}

	/**
	 * After the rows are deleted, the global flag makes the next updateIndexIfNeeded walk every
	 * volume, and each volume root now missing from the index is recreated in full.
	 */
	public void reset(Connection connection) throws MediaException {
		Preferences preferences = Preferences.getInstance(context);
		preferences.clearIndexState();

		if (progressListener != null) {
			progressListener.onProgress(ProgressListener.EventType.RESET, null, 0, 0);
		}
		indexDatabase.deleteAll(connection);
		updateState.markGlobalUpdateRequired();
	}

	public void setListener(ProgressListener progressListener) {
		this.progressListener = progressListener;
	}

	/**
	 * The flag is cleared and queued paths dropped only after every volume finishes; a cancel or
	 * failure leaves the flag set.
	 */
	public void updateAllIndices(Connection connection) throws CancelException, MediaException {
		if (DebugFlags.verbose) {
			Log.d("nextapp.fx", "*** Update All Indices ***");
		}
		StorageVolumes storageVolumes = StorageVolumes.getInstance(context);
		for (VolumeInfo volume : storageVolumes.getVolumes()) {
			if (storageVolumes.getParentVolume(volume) != null) {
				if (DebugFlags.verbose) {
					// Skip any nested storage mount points.
					Log.d("nextapp.fx", "Skipping update of nested storage: " + volume);
				}
			} else {
				updateIndex(connection, volume.path);
			}
		}
		updateState.markGlobalUpdateComplete();
	}

	/**
	 * Updates all indices if a global update is required, otherwise updates the directories
	 * reported as changed.
	 *
	 * @param connection
	 * @throws MediaException
	 * @throws CancelException
	 */
	public void updateIndexIfNeeded(Connection connection) throws CancelException, MediaException {
		if (updateState.isGlobalUpdateRequired()) {
			updateAllIndices(connection);
			return;
		}

		if (!updateState.hasPendingUpdates()) {
			return;
		}

		Collection<FilePath> updatedPaths = updateState.drainUpdatedPaths();

		try {
			Map<String, Long> updatedIds = new HashMap<String, Long>();
			for (FilePath filePath : updatedPaths) {
				String path = filePath.toString();
				path = PathUtils.normalizeTrailingSlash(path, true);
				// Every path is looked up before any is rescanned; any path not in the index
				// switches to a full update of all volumes instead.
				Long id = indexDatabase.getIdByPath(connection, path);
				if (id == null) {
					updateAllIndices(connection);
					return;
				}
				updatedIds.put(path, id);
			}

			for (String updatedPath : updatedIds.keySet()) {
				Long id = updatedIds.get(updatedPath);
				if (id == null) {
					continue;
				}
				// A lastModified of 0 and state 2 make updateDirectory store the directory's disk
				// time and mark it 3.
				updateDirectory(connection, id, updatedPath, 0, 2);
			}
		} catch (CancelException e) {
			// A cancelled update leaves the drained paths pending, as a cancelled global update
			// leaves its flag set, so the next load updates them.
			for (FilePath filePath : updatedPaths) {
				updateState.addUpdatedPath(filePath);
			}
			throw e;
		}
	}

	/**
	 * Every method is synchronized on the one instance, so the receiver and the index methods read
	 * and change the fields under one lock.
	 */
	private static class UpdateState {

		private Set<FilePath> updatedPaths = new HashSet<FilePath>();

		private boolean globalUpdateRequired = true;

		private long lastGlobalUpdate = 0;

		private synchronized void addUpdatedPath(FilePath path) {
			if (globalUpdateRequired) {
				return;
			}
			// With six paths queued, any further call, even for a path already queued, sets the
			// global flag instead of adding.
			if (updatedPaths.size() > 5) {
				globalUpdateRequired = true;
				return;
			}
			updatedPaths.add(path);
		}

		private synchronized Collection<FilePath> drainUpdatedPaths() {
			// The old set is handed out wrapped while a fresh set takes its place, so later
			// additions go to the new set and do not change the caller's view.
			Collection<FilePath> result = Collections.unmodifiableCollection(updatedPaths);
			updatedPaths = new HashSet<FilePath>();
			return result;
		}

		private synchronized long getLastGlobalUpdate() {
			return lastGlobalUpdate;
		}

		private synchronized boolean hasPendingUpdates() {
			return globalUpdateRequired || updatedPaths.size() > 0;
		}

		private synchronized boolean isGlobalUpdateRequired() {
			return globalUpdateRequired;
		}

		private synchronized boolean isPathUpdated(FilePath query) {
			if (globalUpdateRequired) {
				return true;
			}

			if (query == null) {
				return updatedPaths.size() > 0;
			}

			// Walks from the query up through its parents and stops at an empty path; with /a
			// queued, a query for /a/b/c checks /a/b/c, then /a/b, then /a, and returns true.
			while (query != null && query.size() > 0) {
				if (updatedPaths.contains(query)) {
					return true;
				}
				query = query.getParent();
			}
			return false;
		}

		private synchronized void markGlobalUpdateComplete() {
			lastGlobalUpdate = System.currentTimeMillis();
			globalUpdateRequired = false;
			updatedPaths.clear();
		}

		private synchronized void markGlobalUpdateRequired() {
			globalUpdateRequired = true;
			updatedPaths.clear();
		}

		@Override
		public synchronized String toString() {
			StringBuilder result = new StringBuilder();
			result.append("FileStoreManager UpdateState\n");
			result.append("Global update required: ");
			result.append(globalUpdateRequired);
			result.append('\n');
			// Elapsed time and queued paths are printed only once a global update has completed.
			if (lastGlobalUpdate == 0) {
				result.append("Never globally updated.");
			} else {
				long elapsed = System.currentTimeMillis() - lastGlobalUpdate;
				result.append("Time since global update: ");
				result.append(elapsed / 1000L);
				result.append("s.\n");
				result.append("Updated paths: ");
				result.append(updatedPaths);
			}
			return result.toString();
		}

	}

}
