/*
 * Reloads the mount table through a root shell session. refreshMounts acquires a connection for
 * ShellCatalog.ROOT_LOCATION, hands its session to MountTable.loadMounts, and always releases the
 * connection. The class lock keeps refreshes from overlapping. refreshMountsBlocking runs the
 * quiet variant on a worker thread and waits for it.
 */
package app.shell;

import android.content.Context;
import android.util.Log;

import app.error.ArchiveException;
import app.device.MountTable;
import app.res.Strings;
import app.task.CancelException;
import app.task.TaskThread;

import nextapp.fx.dirimpl.shell.ShellCatalog;
import nextapp.fx.dirimpl.shell.ShellConnection;
import nextapp.xf.connection.SessionManager;

public class MountsRefresher {
	/**
	 * Cancellation is ignored and ArchiveException is only logged, so callers of the blocking
	 * variant never learn whether the refresh succeeded.
	 */
	private static void refreshMountsQuietly(Context context) {
		try {
			refreshMounts(context);
		} catch (CancelException ce) {
			// Cancelled: nothing to refresh.
		} catch (ArchiveException e) {
			Log.w("example.files", "Failed to refresh /proc/mounts (root).", e);
		}
	}

	public synchronized static void refreshMounts(Context context)
			throws ArchiveException, CancelException {

		ShellConnection session = null;
		try {
			session = (ShellConnection) SessionManager.acquire(context,
					ShellCatalog.ROOT_LOCATION);
			MountTable.loadMounts(session.getSession2());
		} finally {
			if (session != null) {
				SessionManager.releaseConnection(session);
			}
		}
	}
	
	public static void refreshMountsBlocking(Context context) {
		String threadName = context.getString(Strings.MOUNTS_THREAD_NAME);
		Thread thread = new TaskThread(MountTable.class, threadName, () -> {
			MountsRefresher.refreshMountsQuietly(context);
		});
		
		thread.start();
		try {
			thread.join();
		} catch (InterruptedException ie) {
			// On interrupt, the caller stops waiting while the worker thread keeps running the
			// refresh.
			return;
		}
	}
}
