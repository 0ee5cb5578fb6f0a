package app.shell;

import android.content.Context;
import android.util.Log;

import app.error.ArchiveException;
import app.error.ServiceManager;
import app.device.FileCommands;
import app.device.ShellException;
import app.task.CancelException;

import nextapp.fx.dirimpl.shell.ShellCatalog;
import nextapp.fx.dirimpl.shell.ShellSession;
import nextapp.xf.connection.SessionManager;

import access.check.AccessCache;

public class PackageInstaller {
	
	public static void installPackage(Context context, String path) throws ArchiveException, CancelException {
		// The service and the access check come before any shell session is acquired.
		ServiceManager.ensureStarted();
		AccessCache.ensureAccess(context, 0);

		ShellSession session = null;
		try {
			session = (ShellSession) SessionManager.acquire(context, ShellCatalog.CATALOG);
			FileCommands.installPackage(session.getShell(), path);
		} catch (ShellException e) {
			Log.w("example.files", "Failed to install package: " + path);
			// The session is invalidated after a shell failure so it is not handed out again. The
			// finally block still releases it.
			session.invalidate();
			throw ArchiveException.wrap(e);
		} finally {
			if (session != null) {
				SessionManager.releaseConnection(session);
			}
		}
	}
	
	public static void setPackageEnabled(Context context, String targetPackage, boolean enable) throws ArchiveException, CancelException {
		ServiceManager.ensureStarted();
		AccessCache.ensureAccess(context, 0);

		ShellSession session = null;
		try {
			session = (ShellSession) SessionManager.acquire(context, ShellCatalog.CATALOG);
			FileCommands.setPackageEnabled(session.getShell(), targetPackage, enable);
		} catch (ShellException e) {
			Log.w("example.files", "Failed to set package enabled state: " + targetPackage + ", new state: " + enable);
			// Same handling as installPackage: invalidate on shell failure, then always release.
			session.invalidate();
			throw ArchiveException.wrap(e);
		} finally {
			if (session != null) {
				SessionManager.releaseConnection(session);
			}
		}
	}
}
