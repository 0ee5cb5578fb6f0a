/*
 * Starts activities from a Context and, when a start fails, logs a warning and (unless suppressed)
 * shows a toast or error dialog, returning whether the start succeeded. launch and startForResult
 * share the failure handling of launchWithFlags. The FLAG_ bits are OR-ed together into its flags
 * argument.
 */
package app.launch;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.res.Strings;
import app.ui.util.ToastUtil;

import nextapp.fx.ui.widget.MessageUtil;

/**
 * Allows safe activity launching with optional error dialog / short toast.
 */
@SuppressWarnings("Convert2Diamond")
public final class ActivityLauncher {
    /** Suppresses any error message */
    public static final int FLAG_QUIET = 0x02;

    /** If errors occur, will use a modal dialog rather than a short toast */
    public static final int FLAG_DIALOG_ON_ERROR = 0x01;

    /** Launches the activity without a transition animation */
    public static final int FLAG_NO_TRANSITION_ANIMATION = 0x04;

    /**
     * Same as launchWithFlags with no flags, so failures are logged and shown as a short toast.
     */
    public static boolean launch(Context context, Intent intent) {
        return launchWithFlags(context, intent, 0);
    }

    /**
     * Starts for a result when the context is an Activity, otherwise launches plainly; failures
     * show the same toasts as launch.
     */
    public static boolean startForResult(Context context, Intent intent, int requestCode) {
        // A non-Activity context cannot receive a result, so the request code is dropped and the
        // intent is started plainly.
        if (!(context instanceof Activity)) {
            return launch(context, intent);
        }
        try {
            ((Activity) context).startActivityForResult(intent, requestCode);
            return true;
        }
        catch (ActivityNotFoundException ex) {
            Log.w("nextapp.fx", "Failed to launch activity: " + intent, ex);
            ToastUtil.showToastResource(context, Strings.ERROR_LAUNCH_FAILED);
        }
        catch (SecurityException ex) {
            Log.w("nextapp.fx", "Failed to launch activity (security): " + intent, ex);
            ToastUtil.showToastResource(context, Strings.ERROR_LAUNCH_SECURITY);
        }
        catch (RuntimeException ex) {
            // Reached for any other runtime failure; the two specific catches above must stay
            // first because both exceptions are RuntimeException subclasses.
            Log.w("nextapp.fx", "Failed to launch activity (runtime): " + intent, ex);
            ToastUtil.showToastResource(context, Strings.ERROR_LAUNCH_FAILED);
        }
        return false;
    }

    public static boolean launchWithFlags(Context context, Intent intent, int flags) {
        try {
            // Zero enter and exit animation resources make the transition show no animation.
            if ((flags & FLAG_NO_TRANSITION_ANIMATION) != 0) {
                context.startActivity(intent, ActivityOptions.makeCustomAnimation(context, 0, 0).toBundle());
            }
            else {
                context.startActivity(intent);
            }
            // Returns true only when startActivity returns without throwing; every failure path
            // falls through to false.
            return true;
        }
        catch (ActivityNotFoundException ex) {
            Log.w("nextapp.fx", "Failed to launch activity: " + intent, ex);
            // FLAG_QUIET is checked before FLAG_DIALOG_ON_ERROR, so flags 0x03 show nothing at
            // all.
            if ((flags & FLAG_QUIET) == 0) {
                // The dialog option applies only to a missing activity; security and other runtime
                // failures always use a toast when not quiet.
                if ((flags & FLAG_DIALOG_ON_ERROR) == 0) {
                    ToastUtil.showToastResource(context, Strings.ERROR_LAUNCH_FAILED);
                }
                else {
                    MessageUtil.showErrorResource(context, Strings.ERROR_LAUNCH_FAILED);
                }
            }
        }
        catch (SecurityException ex) {
            Log.w("nextapp.fx", "Failed to launch activity (security): " + intent, ex);
            if ((flags & FLAG_QUIET) == 0) {
                ToastUtil.showToastResource(context, Strings.ERROR_LAUNCH_SECURITY);
            }
        }
        catch (RuntimeException ex) {
            Log.w("nextapp.fx", "Failed to launch activity (runtime): " + intent, ex);
            if ((flags & FLAG_QUIET) == 0) {
                ToastUtil.showToastResource(context, Strings.ERROR_LAUNCH_FAILED);
            }
        }
        return false;
    }
}
