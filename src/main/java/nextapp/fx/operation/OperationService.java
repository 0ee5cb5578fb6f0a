/*
 * Android Service that keeps file operations running in the foreground with one ongoing progress
 * notification. startOperation sends the id, and onStartCommand takes the summary from
 * OperationRegistry and starts it through OperationManager. It also creates the foreground
 * notification once. The progress listener and the local cancel, complete and fail broadcasts call
 * refreshNotification. That method rebuilds the notification from the running operations and stops
 * the service when none remain. Failures also get a separate auto-cancelling alert keyed by
 * operation id. The static running flag is true between onCreate and onDestroy.
 */
package nextapp.fx.operation;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.error.IdGenerator;

import java.util.Collection;

import nextapp.xf.operation.Operation;
import nextapp.xf.operation.OperationManager;

import app.core2.Preferences;
import app.core2.SessionTimer;
import app.core.DebugFlags;
import app.operation.ErrorException;
import app.operation.OperationSummary;
import app.core3.ObjectUtils;

import app.util2.PendingIntents;
import app.res.DrawableIds;
import app.res.Strings;

public class OperationService extends Service {
    private static boolean running = false;

    /**
     * One id per service instance, used for startForeground, every later notify and the cancel in
     * onDestroy, so each update replaces the same notification.
     */
    private final int notificationId = IdGenerator.nextId();

    private NotificationManager notificationManager;

    private LocalBroadcastManager broadcastManager;

    private ForegroundNotification foregroundNotification;

    /**
     * Keeps the builder and its BigTextStyle so refreshNotification can change text and progress
     * on them and rebuild, instead of creating a new notification.
     */
    private class ForegroundNotification {
        private final NotificationCompat.BigTextStyle summaryStyle;
        private final NotificationCompat.Builder builder;
        private final Notification notification;

        private ForegroundNotification(CharSequence notificationTitle) {
            // A null title happens when onStartCommand found no pending summary; a generic title
            // is used then.
            if(notificationTitle == null) {
                notificationTitle = getString(Strings.operationsTitle);
            }

            Intent intent = new Intent();
            intent.setClassName(OperationService.this, "nextapp.fx.ui.ExplorerActivity");
            intent.setAction("nextapp.fx.intent.action.DISPLAY_OPERATIONS");
            // "--" is a placeholder shown until the first refreshNotification.
            summaryStyle = new NotificationCompat.BigTextStyle().bigText("--");
            NotificationManagerCompat helper = NotificationManagerCompat.from(OperationService.this);
            builder = new NotificationCompat.Builder(OperationService.this, "nextapp.fx.Operations");
            builder.setContentTitle(notificationTitle)
                    .setContentText("--")
                    .setSmallIcon(DrawableIds.operations)
                    .setContentIntent(PendingIntents.getActivityPendingIntent(OperationService.this, 0, intent, PendingIntents.immutableFlag | PendingIntent.FLAG_UPDATE_CURRENT))
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setStyle(summaryStyle)
                    .setOngoing(true)
                    .setOnlyAlertOnce(true);
            // This notification is built before setProgress, so the one given to startForeground
            // has no progress bar, while the one posted just after shows a determinate bar at 0 of
            // 1000.
            notification = builder.build();
            builder.setProgress(1000, 0, false);
            helper.notify(notificationId, builder.build());
        }
    }

    private void startForegroundNotification(CharSequence operationName) {
        // Only the first start creates the notification; later operations reuse it and only
        // refreshNotification updates it.
        if (this.foregroundNotification != null) return;
        this.foregroundNotification = new ForegroundNotification(operationName);

        // If startForeground throws, the error is logged and the service keeps running without
        // foreground status. The field stays set, so no retry happens.
        try {
            startForeground(notificationId, foregroundNotification.notification);
        } catch (RuntimeException e) {
            Log.e("nextapp.fx", "Failed to start service in foreground due to suspected internal Android bug.", e);
        }
    }

    static void startOperation(Context context, int descriptor, boolean hideDialog) {
        Intent intent = new Intent(context, OperationService.class);
        intent.putExtra("nextapp.fx.intent.extra.OPERATION_DESCRIPTOR", descriptor);
        // The extra is added only when a dialog is wanted; onStartCommand here does not read it.
        if(!hideDialog) {
            intent.putExtra("nextapp.fx.intent.extra.OPERATION_SHOW_DIALOG", true);
        }
        context.startService(intent);
    }

    public static boolean isRunning() {
        return running;
    }

    private void showFailureNotification(Operation operation) {
        ErrorException error = operation.getError();

        String errorText;
        // An operation that failed without an ErrorException gets the generic unknown-error text.
        if(error == null) {
            errorText = getString(Strings.unknownError);
        } else {
            errorText = error.describe(this);
        }

        // Without a NotificationManager the failure is only logged, with the error attached when
        // there is one.
        if(notificationManager == null) {
            Log.e("nextapp.fx", "Operation failed, no notification manager available: " + errorText, error);
            return;
        }

        Intent intent = new Intent();
        intent.setClassName(this, "nextapp.fx.ui.ExplorerActivity");
        intent.setAction("nextapp.fx.intent.action.DISPLAY_OPERATIONS");

        PendingIntent pendingIntent =
                PendingIntents.getActivityPendingIntent(this, 0, intent, PendingIntents.immutableFlag);

        Notification notification = new NotificationCompat.Builder(this, "nextapp.fx.Alerts")
                .setContentTitle(operation.getDefinition().getTitle())
                .setContentText(errorText)
                .setSubText(getString(Strings.operationFailed))
                .setSmallIcon(android.R.drawable.stat_notify_error)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent).build();
        // Keyed by the operation's id, so each failed operation posts its own alert.
        notificationManager.notify(operation.operationId, notification);
    }

    /**
     * The throttle state lives in this one listener, so it is shared by all operations, not kept
     * per operation. An update from one operation can suppress another's for three seconds.
     */
    private final OperationManager.ProgressListener operationListener = new OperationManager.ProgressListener() {
        private long lastUpdate = 0;
        private int lastProgress;
        private CharSequence lastMessage;

        @Override
        public void onProgress(Operation operation, boolean eventSignificant, int progress, CharSequence message) {
            // The session timer is started on every callback, before any throttling.
            SessionTimer.start(OperationService.this);
            long now = SystemClock.elapsedRealtime();

            // Limit updates to one every 3 seconds, and skip those that change neither the progress step nor the message.
            if(now < lastUpdate + 3000L) {
                return;
            }

            // Progress is on a 0 to 1000 scale, so dividing by 10 compares whole percents. For
            // example, 455 then 459 both give 45 and are skipped if the message is unchanged,
            // while 455 then 461 give 45 and 46 and refresh. eventSignificant is not consulted.
            if((lastProgress / 10 == progress / 10) && ObjectUtils.objectsEqual(message, lastMessage)) {
                return;
            }

            lastUpdate = now;
            lastProgress = progress;
            lastMessage = message;

            if(DebugFlags.debug) {
                Log.d("nextapp.fx", "Operation Notification Update: " + operation.getId() + " -- " + now + ", " + progress
                        + ", " + message);
            }
            refreshNotification();
        }
    };

    /**
     * Registered for cancel, complete and fail. Only fail posts an alert, but all three refresh
     * the notification, which can stop the service.
     */
    private final BroadcastReceiver failureReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if("nextapp.xf.intent.action.OPERATION_FAIL".equals(intent.getAction())) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    // getInt yields 0 when the extra is absent, and the lookup then depends on
                    // whether an operation has id 0.
                    int operationId = bundle.getInt("nextapp.xf.intent.extra.OPERATION_ID");
                    Operation operation = OperationManager.getOperationById(operationId);
                    if (operation != null) {
                        showFailureNotification(operation);
                    }
                }
            }
            refreshNotification();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set here and cleared in onDestroy; isRunning reports it to other code.
        running = true;

        // The broadcast manager must be assigned here because onDestroy uses it to unregister the
        // receiver.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        OperationManager.setProgressListener(operationListener);

        IntentFilter failureFilter = new IntentFilter();
        failureFilter.addAction("nextapp.xf.intent.action.OPERATION_CANCEL");
        failureFilter.addAction("nextapp.xf.intent.action.OPERATION_COMPLETE");
        failureFilter.addAction("nextapp.xf.intent.action.OPERATION_FAIL");
        broadcastManager.registerReceiver(failureReceiver, failureFilter);
    }

    @Override
    public void onDestroy() {
        running = false;

        broadcastManager.unregisterReceiver(failureReceiver);

        if(notificationManager != null) {
            // Removes the foreground progress notification; failure alerts use other ids and stay.
            notificationManager.cancel(notificationId);
        }

        super.onDestroy();
    }

    private void refreshNotification() {
        Collection<Operation> operations = OperationManager.getRunningOperations();
        int operationCount = operations.size();
        // With nothing running the service stops itself, so completion and cancel broadcasts end
        // the service once the last operation finishes.
        if(operationCount == 0) {
            stopSelf();
            return;
        }

        CharSequence notificationTitle;
        CharSequence notificationText;
        int foregroundProgress;
        if(operationCount == 1) {
            Operation operation = operations.iterator().next();
            notificationTitle = operation.getDefinition().getTitle();
            notificationText = OperationSummaries.describeOperation(this, operation);
            // A preparing operation gives -1, which later selects an indeterminate bar.
            foregroundProgress = (operation.getStatus() == Operation.OperationStatus.PREPARING ?
                    -1 : operation.getPercentComplete());
        }
        else {
            notificationTitle = getString(Strings.multipleOperations);
            notificationText = getString(Strings.multipleOperationsCount, operations.size());
            // prepCount counts preparing operations until the first non-preparing one, then stays
            // -1. The bar is indeterminate only when every operation is preparing. Otherwise it
            // shows the average over all operations, preparing ones included. For example, 400 and
            // 600 average to 500, shown as "50%".
            int prepCount = 0;
            int totalProgress = 0;
            for(Operation operation : operations) {
                if(prepCount != -1) {
                    if (operation.getStatus() == Operation.OperationStatus.PREPARING) {
                        prepCount++;
                    } else {
                        prepCount = -1;
                    }
                }
                totalProgress += operation.getPercentComplete();
            }
            foregroundProgress = prepCount == -1 ?
                    totalProgress / operations.size() : -1;
        }
        // A refresh that arrives before onStartCommand has created the notification posts nothing.
        if(foregroundNotification != null) {
            String progressDescription;
            if(foregroundProgress == -1) {
                foregroundNotification.builder.setProgress(1000, 0, true);
                progressDescription = "--";
            } else {
                foregroundNotification.builder.setProgress(1000, foregroundProgress, false);
                // Converts the 0 to 1000 value to a percent and clamps it, e.g. 1005 becomes
                // "100%".
                progressDescription = Math.min(100, Math.max(0, foregroundProgress / 10)) + "%";
            }
            foregroundNotification.builder.setContentText(progressDescription);
            foregroundNotification.builder.setContentTitle(notificationTitle);
            StringBuilder textBuilder = new StringBuilder();
            textBuilder.append(progressDescription);
            if(notificationText != null) {
                textBuilder.append(", ");
                textBuilder.append(notificationText);
            }
            // bigText changes the style already attached to the builder, so the rebuild below
            // picks up the new text.
            foregroundNotification.summaryStyle.bigText(textBuilder);
            if(notificationManager != null) {
                notificationManager.notify(notificationId, foregroundNotification.builder.build());
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Update debug flags.
        Preferences pref = Preferences.getInstance(this);
        DebugFlags.apply(pref.isDeveloperOptions());

        // A null intent, as Android can pass when restarting a sticky service, is treated like
        // missing extras.
        Bundle extras = intent == null ? null : intent.getExtras();
        if(extras == null) {
            Log.e("nextapp.fx", "Attempt to start service with no extras.  Intent: " + intent);
            stopSelf();
            return START_STICKY;
        }

        int descriptor = extras.getInt("nextapp.fx.intent.extra.OPERATION_DESCRIPTOR");
        // Null if nothing was registered for this id or it was already taken; then no operation is
        // started.
        OperationSummary summary = OperationRegistry.takeOperation(descriptor);

        CharSequence operationName = null;
        if(summary != null) {
            OperationManager.start(this, summary);
            operationName = summary.getTitle();
        }

        // Runs even when no summary was found, using the generic title, before the check below may
        // stop the service.
        startForegroundNotification(operationName);

        // Stops the service at once if the summary was missing and no other operation is running.
        if(!OperationManager.hasRunningOperations()) {
            stopSelf();
        }

        return START_STICKY;
    }
}
