/*
 * Runs root package operations: installing a package file and enabling or disabling a package.
 * Both methods follow the same sequence. They call ServiceManager.getWorkerThread and
 * AccessCache.ensureAccess, acquire a root shell connection, run the FileCommands operation on its
 * session, and release the connection in finally.
 */
package app.shell;

import android.content.Context;
import android.util.Log;

import app.error.ArchiveException;
import app.error.ServiceManager;
import app.device.FileCommands;
import app.device.ShellException;
import app.task.CancelException;

import nextapp.fx.dirimpl.shell.ShellCatalog;
import nextapp.fx.dirimpl.shell.ShellConnection;
import nextapp.xf.connection.SessionManager;

import access.check.AccessCache;

public class PackageInstaller {
	
	public static void installPackage(Context context, String path) throws ArchiveException, CancelException {
		ServiceManager.getWorkerThread();
		AccessCache.ensureAccess(context, 0);

		ShellConnection session = null;
		try {
			session = (ShellConnection) SessionManager.acquire(context, ShellCatalog.ROOT_LOCATION);
			FileCommands.installPackage(session.getSession2(), path);
		} catch (ShellException e) {
			Log.w("example.files", "Failed to install package: " + path);
			session.invalidate();
			throw ArchiveException.internalError(e);
		} finally {
			if (session != null) {
				SessionManager.releaseConnection(session);
			}
		}
	}
	
	public static void setPackageEnabled(Context context, String targetPackage, boolean enable) throws ArchiveException, CancelException {
		ServiceManager.getWorkerThread();
		AccessCache.ensureAccess(context, 0);

		ShellConnection session = null;
		try {
			session = (ShellConnection) SessionManager.acquire(context, ShellCatalog.ROOT_LOCATION);
			FileCommands.setPackageEnabled(session.getSession2(), targetPackage, enable);
		} catch (ShellException e) {
			// The log line records only the package and the target state, not the exception
			// itself.
			Log.w("example.files", "Failed to set package enabled state: " + targetPackage + ", new state: " + enable);
			session.invalidate();
			throw ArchiveException.internalError(e);
		} finally {
			if (session != null) {
				SessionManager.releaseConnection(session);
			}
		}
	}
}
