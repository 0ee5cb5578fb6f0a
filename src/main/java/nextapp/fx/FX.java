/*
 * Application class that, on creation, kills its own process if resources cannot be loaded and
 * otherwise hands start-up to the app initializer. Its prepare hooks import settings waiting to be
 * installed and, on API 26 and later, register three notification channels.
 */
package nextapp.fx;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Process;
import android.util.Log;

import app.core.AppInitializer;
import app.core2.PendingSettingsInstaller;
import app.main.BaseApplication;

import java.io.IOException;

import nextapp.fx.mu.R;

public class FX extends BaseApplication {

	@TargetApi(26)
	private void createNotificationChannel(NotificationManager notificationManager, String id, int importance, int nameRes, int descriptionRes) {
		NotificationChannel notificationChannel = new NotificationChannel(id, getString(nameRes), importance);
		notificationChannel.setDescription(getString(descriptionRes));
		notificationManager.createNotificationChannel(notificationChannel);
	}
	
	@Override
	protected void onPrepare() {
		try {
			// Returns early when nothing is ready, so the importer is only built when there are
			// settings to bring in.
			if (!PendingSettingsInstaller.isReadyToImport(this)) {
				return;
			}
			try {
				PendingSettingsInstaller pendingSettingsInstaller = new PendingSettingsInstaller(this);
				pendingSettingsInstaller.importSettings();
			} catch (IOException ioe) {
				Log.e("nextapp.fx", "Failed to import settings.", ioe);
			}
		} catch (RuntimeException re) {
			Log.e("nextapp.fx", "Failed to import settings.", re);
		}
	}

	@TargetApi(Build.VERSION_CODES.O)
	@Override
	protected void onPrepareApi26() {
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// getSystemService can return null; in that case no channel is created and only an error
		// is logged.
		if (notificationManager == null) {
			Log.e("nextapp.fx", "No notification manager available.");
		} else {
			// All three channels use low importance and differ only by id and text.
			createNotificationChannel(notificationManager, "nextapp.fx.Operations", NotificationManager.IMPORTANCE_LOW, R.string.notification_channel_operations_name, R.string.notification_channel_operations_description);
			createNotificationChannel(notificationManager, "nextapp.fx.Sharing", NotificationManager.IMPORTANCE_LOW, R.string.notification_channel_sharing_name, R.string.notification_channel_sharing_description);
			createNotificationChannel(notificationManager, "nextapp.fx.Alerts", NotificationManager.IMPORTANCE_LOW, R.string.notification_channel_alerts_name, R.string.notification_channel_alerts_description);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// This is checked after super.onCreate(); with no resources the process is killed and the
		// initializer never runs.
		if (getResources() == null) {
			// Resources unavailable: kill the process.
			int pid = Process.myPid();
			Process.killProcess(pid);
			return;
		}

		AppInitializer.initialize(this);

	}
}
