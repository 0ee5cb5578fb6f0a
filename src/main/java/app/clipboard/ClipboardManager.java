/*
 * Keeps one clipboard behind this object's lock and sends a broadcast after every set or consume,
 * so that listeners can call get() when they are told of a change.
 */
package app.clipboard;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Holds the clipboard of a content activity. Every change is announced with the local broadcast
 * ACTION_CLIPBOARD_UPDATE, so windows can show the new clipboard.
 */
public class ClipboardManager {

    public static final String ACTION_CLIPBOARD_UPDATE = "nextapp.fx.intent.action.ACTION_CLIPBOARD_UPDATE";

    private final Context context;
    private Clipboard<?> clipboard;

    public ClipboardManager(Context context, Clipboard<?> clipboard) {
        // Keeps the application context when there is one, so that an activity passed in is not
        // held by the manager.
        this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
        this.clipboard = clipboard;
    }

    /**
     * The current clipboard, or null when it is empty.
     */
    public synchronized Clipboard<?> get() {
        return clipboard;
    }

    /**
     * Replaces the clipboard; null empties it.
     */
    public void set(Clipboard<?> clipboard) {
        synchronized (this) {
            this.clipboard = clipboard;
        }
        // The broadcast is sent after the lock is released, and it is sent even when the same
        // clipboard or null is set again.
        notifyUpdate();
    }

    /**
     * Empties the clipboard after its items have been pasted. Nothing happens if the clipboard has
     * been replaced in the meantime.
     */
    public void consume(Clipboard<?> clipboard) {
        synchronized (this) {
            // Compared by identity: only the exact clipboard that was pasted from is emptied, so a
            // clipboard set in the meantime survives.
            if (this.clipboard != clipboard) {
                return;
            }
            this.clipboard = null;
        }
        notifyUpdate();
    }

    private void notifyUpdate() {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_CLIPBOARD_UPDATE));
    }
}
