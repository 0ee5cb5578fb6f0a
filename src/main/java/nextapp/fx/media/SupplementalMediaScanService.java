/*
 * Runs media index updates requested by local broadcasts. initContext registers one static
 * receiver for the INDEX_ADD, INDEX_MOVE and INDEX_REMOVE actions. The receiver keeps only intents
 * flagged with the MEDIA_SCAN extra while media database sync is enabled, and it forwards the
 * action and path extras to this service. onHandleIntent dispatches on that command to a scan,
 * move or remove, and each one resolves the storage group and creates its own MediaDatabase.
 */
package nextapp.fx.media;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import app.core.DebugFlags;
import app.core2.Preferences;
import app.mime.MediaSelection;
import app.mime.StorageVolumes;
import app.task.CancelException;
import app.task.TaskThread;

import app.util2.PendingIntents;

import app.res.Strings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import nextapp.cat.annotation.EntryPoint;

import java.io.File;

public class SupplementalMediaScanService extends IntentService {

	/**
	 * One static instance is registered with LocalBroadcastManager, so its cached Preferences are
	 * shared across all broadcasts.
	 */
	private static final BroadcastReceiver scanReceiver = new BroadcastReceiver() {

		private Preferences settings;
		
		private Preferences getSettings(Context context) {
			if (settings == null) {
				synchronized (this) {
					settings = Preferences.getInstance(context);
				}
			}
			return settings;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			
			Bundle extras = intent.getExtras();
			if (extras == null) {
				return;
			}

			// Broadcasts of these actions without the MEDIA_SCAN flag set are ignored.
			if (!extras.getBoolean("nextapp.fx.intent.extra.MEDIA_SCAN")) {
				return;
			}
			
			Preferences settings = getSettings(context);
			if (!settings.isMediaDatabaseSync()) {
				return;
			}
			
			Intent serviceIntent = new Intent(context, SupplementalMediaScanService.class);
			// The broadcast's action becomes the COMMAND extra that onHandleIntent switches on.
			serviceIntent.putExtra("nextapp.fx.intent.extra.COMMAND", intent.getAction());
			serviceIntent.putExtra("nextapp.fx.intent.extra.PATH", extras.getString("nextapp.fx.intent.extra.PATH"));
			serviceIntent.putExtra("nextapp.fx.intent.extra.PATH_FROM", extras.getString("nextapp.fx.intent.extra.PATH_FROM"));
			serviceIntent.putExtra("nextapp.fx.intent.extra.IS_DIRECTORY", extras.getBoolean("nextapp.fx.intent.extra.IS_DIRECTORY"));
			
			try {
				context.startService(serviceIntent);
			} catch (IllegalStateException ise) {
				Log.w("nextapp.fx", "Failed to start media scan service.", ise);
			}
		}
	};
	
	public SupplementalMediaScanService() {
		super(SupplementalMediaScanService.class.getName());
	}

	private void scanFile(Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras == null) {
			return;
		}
		
		String path = extras.getString("nextapp.fx.intent.extra.PATH");
		if (path == null) {
			return;
		}

		File scanTarget = new File(path);

		// The setting is checked again when the work runs, so a request queued before sync was
		// turned off is dropped.
		Preferences settings = Preferences.getInstance(this);
		if (!settings.isMediaDatabaseSync()) {
			return;
		}

		MediaSelection v = StorageVolumes.getInstance(this).findStorageGroupForPath(scanTarget.getAbsolutePath());
		if (v == null) {
			return;
		}

		try {
			MediaDatabase db = MediaDatabaseFactory.create(this, v);
			db.scanFile(scanTarget);
		} catch (RuntimeException re) {
			// Debug builds rethrow so failures surface, while other builds log them and leave the
			// database as it was.
			if (DebugFlags.DEBUG) {
				throw re;
			}
			Log.e("nextapp.fx", "Media scanner failure, database not updated.", re);
		}
	}
	
	private void handleMove(Intent intent) throws CancelException {
		Bundle extras = intent.getExtras();
		if (extras == null) {
			return;
		}
		
		String path = extras.getString("nextapp.fx.intent.extra.PATH");
		String pathFrom = extras.getString("nextapp.fx.intent.extra.PATH_FROM");
		if (path == null | pathFrom == null) {
			return;
		}

		// The storage group is resolved from the destination path; MediaStoreDatabase.move checks
		// the old path against a storage group separately.
		MediaSelection v = StorageVolumes.getInstance(this).findStorageGroupForPath(path);
		if (v == null) {
			return;
		}

		MediaDatabase db = MediaDatabaseFactory.create(this, v);
		db.move(new File(pathFrom), new File(path));
	}
	
	private void handleRemove(Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras == null) {
			return;
		}
		
		String path = extras.getString("nextapp.fx.intent.extra.PATH");
		if (path == null) {
			return;
		}
		
		boolean isDirectory = extras.getBoolean("nextapp.fx.intent.extra.IS_DIRECTORY");
		
		MediaSelection v = StorageVolumes.getInstance(this).findStorageGroupForPath(path);
		if (v == null) {
			return;
		}

		File f = new File(path);

		MediaDatabase db = MediaDatabaseFactory.create(this, v);
		// Rows are removed only if the path no longer exists on disk.
		db.delete(f, isDirectory);
	}
	
	private static void registerReceiver(Context context) {
		LocalBroadcastManager receiverManager = LocalBroadcastManager.getInstance(context);
		receiverManager.registerReceiver(scanReceiver, 
				PendingIntents.createIntentFilter("nextapp.fx.intent.action.INDEX_ADD",
				"nextapp.fx.intent.action.INDEX_MOVE",
				"nextapp.fx.intent.action.INDEX_REMOVE"));
	}
	
	@EntryPoint
	public static void initContext(Context context) {
		registerReceiver(context);
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		
		final Bundle extras = intent.getExtras();
		if (extras == null) {
			return;
		}
		
		// Each handler returns early on missing extras or an unknown storage group, so a malformed
		// request does nothing instead of failing.
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try {
					String command = extras.getString("nextapp.fx.intent.extra.COMMAND");
					if (command == null) {
						Log.e("nextapp.fx", getClass().getName() + ": Invalid command (null)");
						return;
					}
					switch (command) {
						case "nextapp.fx.intent.action.INDEX_ADD": {
							scanFile(intent);
							break;
						}
						case "nextapp.fx.intent.action.INDEX_MOVE": {
							handleMove(intent);
							break;
						}
						case "nextapp.fx.intent.action.INDEX_REMOVE": {
							handleRemove(intent);
							break;
						}
						default: {
							Log.e("nextapp.fx", getClass().getName() + ": Invalid command (" + command + ")");
						}
					}
				} catch (CancelException ce) {
					// Do nothing.
				} catch (RuntimeException re) {
					if (DebugFlags.DEBUG) {
						throw re;
					}
					Log.e("nextapp.fx", "Supplemental media scanner failure, database not updated.", re);
				}
			}
		};
	
		// The work runs on a TaskThread so the cancellation checks in MediaStoreDatabase run on
		// that thread, and the join keeps requests handled one after another.
		TaskThread scanThread = new TaskThread(
				SupplementalMediaScanService.class, 
				getString(Strings.SCAN_TASK_TITLE),
				runnable);
		scanThread.start();
		try {
			// If interrupted, this returns without waiting further, while the scan thread may
			// still be running.
			scanThread.join();
		} catch (InterruptedException ie) {
			// Ignore.
		}
	}
}
