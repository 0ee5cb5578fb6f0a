/*
 * Sets a system default sound after confirmation. showDefaultDialog first checks the
 * write-settings permission, then picks the confirmation text, success message and RingtoneManager
 * type for the chosen sound type and asks the user. Only on confirmation does applyRingtone write
 * the default and report success or a permission error.
 */
package app.ringtone;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;

import app.core3.StorageCompat;
import app.launch.ActivityLauncher;
import app.ui.util.ToastUtil;

import app.res.Strings;

import media.MediaType;

import nextapp.fx.ui.widget.DialogUtil;

public class RingtoneHelper {

    /**
     * ok is the user's answer; a SecurityException from the system write becomes a toast instead
     * of a crash.
     */
    private static void applyRingtone(Context context, int type, final Uri uri, final int titleRes, boolean ok) {
        if (!ok) {
            return;
        }

        try {
            RingtoneManager.setActualDefaultRingtoneUri(context, type, uri);
            ToastUtil.showToastResource(context, titleRes);
        } catch (SecurityException e) {
            ToastUtil.showToastResource(context, Strings.ringtonePermissionError);
        }
    }

    private static void openWriteSettings(Context context, boolean ok) {
        if (ok) {
            Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            ActivityLauncher.launchWithFlags(context, i, ActivityLauncher.FLAG_DIALOG_ON_ERROR);
        }
    }

    public static void showDefaultDialog(Context context, MediaType type, final Uri uri, String name) {
        // Without permission a prompt has already been shown, so nothing is set, and the user must
        // choose again after granting it.
        if (!ensureWriteSettings(context)) {
            return;
        }

        String message;
        final int title;
        final int typeRingtoneManager;

        switch (type) {
            case RINGTONE:
                message = context.getString(Strings.confirmSetRingtone, name);
                title = Strings.ringtoneSet;
                typeRingtoneManager = RingtoneManager.TYPE_RINGTONE;
                break;
            case NOTIFICATION:
                message = context.getString(Strings.confirmSetNotification, name);
                title = Strings.notificationSet;
                typeRingtoneManager = RingtoneManager.TYPE_NOTIFICATION;
                break;
            case ALARM:
                message = context.getString(Strings.confirmSetAlarm, name);
                title = Strings.alarmSet;
                typeRingtoneManager = RingtoneManager.TYPE_ALARM;
                break;
            // Other media types set nothing and show no dialog.
            default:
                return;
        }

        DialogUtil.showConfirmation(context, null, message, null, (ok) -> applyRingtone(context, typeRingtoneManager, uri, title, ok));
    }

    /**
     * Settings.System.canWrite exists from API 23, and callers reach it only after the SDK check.
     */
    @TargetApi(23)
    private static boolean canWriteSettings(Context context) {
        return Settings.System.canWrite(context);
    }

    /**
     * Returns true when the app may write system settings, which is always the case below API 23;
     * otherwise it shows a prompt that can open the system screen for granting it and returns
     * false.
     */
    public static boolean ensureWriteSettings(Context context) {
        if (StorageCompat.sdkInt < 23) {
            return true;
        }

        if (canWriteSettings(context)) {
            return true;
        }

        // Ask the user to grant the write-settings permission.
        DialogUtil.showConfirmation(context, Strings.writeSettingsTitle, Strings.writeSettingsMessage, 0,
                (ok) -> openWriteSettings(context, ok));

        return false;
    }
}
