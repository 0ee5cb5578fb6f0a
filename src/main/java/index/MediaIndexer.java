package index;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Requests index changes by broadcasting intents through LocalBroadcastManager; every request carries the
 * path, the directory flag and the media scan flag.
 */
public class MediaIndexer {
    
    public static void add(Context activityContext, String path, boolean isDirectory, boolean mediaScan) {
        Intent intent = new Intent("nextapp.fx.intent.action.INDEX_ADD");
        intent.putExtra("nextapp.fx.intent.extra.PATH", path);
        intent.putExtra("nextapp.fx.intent.extra.IS_DIRECTORY", isDirectory);
        intent.putExtra("nextapp.fx.intent.extra.MEDIA_SCAN", mediaScan);
        LocalBroadcastManager.getInstance(activityContext).sendBroadcast(intent);
    }

    /**
     * Move an item within the index.
     * 
     * @param activityContext The Android context for the activity.
     * @param fromPath Prior location of the item.
     * @param toPath New location of the item.
     * @param isDirectory Is the item a directory?
     * @param mediaScan Initiate a media database update.
     */
    public static void move(Context activityContext, String fromPath, String toPath, boolean isDirectory, boolean mediaScan) {
        Intent intent = new Intent("nextapp.fx.intent.action.INDEX_MOVE");
        // For a move, PATH holds the new location and PATH_FROM the prior one, so receivers
        // reading only PATH see the destination.
        intent.putExtra("nextapp.fx.intent.extra.PATH", toPath);
        intent.putExtra("nextapp.fx.intent.extra.PATH_FROM", fromPath);
        intent.putExtra("nextapp.fx.intent.extra.IS_DIRECTORY", isDirectory);
        intent.putExtra("nextapp.fx.intent.extra.MEDIA_SCAN", mediaScan);
        LocalBroadcastManager.getInstance(activityContext).sendBroadcast(intent);
    }

    public static void remove(Context activityContext, String path, boolean isDirectory, boolean mediaScan) {
        Intent intent = new Intent("nextapp.fx.intent.action.INDEX_REMOVE");
        intent.putExtra("nextapp.fx.intent.extra.PATH", path);
        intent.putExtra("nextapp.fx.intent.extra.IS_DIRECTORY", isDirectory);
        intent.putExtra("nextapp.fx.intent.extra.MEDIA_SCAN", mediaScan);
        LocalBroadcastManager.getInstance(activityContext).sendBroadcast(intent);
    }    
}
