/*
 * An Android service that owns a single MediaHttpServer and exposes it to static callers through a
 * weak reference to the running instance. getStreamUri starts the service, polls up to 5 seconds
 * for onCreate to publish the server, then registers the source and returns its URL. A background
 * thread prunes idle sources every minute and stops the service once nothing is active. A
 * screen-off broadcast schedules a stop after 15 seconds, and screen-on cancels it. onDestroy
 * stops the server, interrupts the thread and clears the static reference.
 */
package nextapp.fx.media.server;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;

import app.core.DebugFlags;
import app.media.source.ContentSource;

public class MediaService
extends Service {

    /**
     * Set in onCreate only after the server is created and cleared in onDestroy; readers copy it
     * to a local before use.
     */
    private static WeakReference<MediaService> instanceRef;

    private static MediaHttpServer getServer() {
        WeakReference<MediaService> sInstanceRef = instanceRef;
        MediaService service = sInstanceRef == null ? null : sInstanceRef.get();
        return service == null ? null : service.server;
    }

    public static Uri getStreamUri(Context context, ContentSource source) {
        if (DebugFlags.MEDIA_SERVER_DEBUG) {
            Log.d("fileexplorer", "Starting media server for source: " + source);
        }

        launch(context);
        long expiry = System.currentTimeMillis() + 5000; // 5 seconds
        MediaHttpServer server = null;
        // Polls every 100 ms until onCreate has published the server or the 5-second deadline
        // passes.
        while ((server = getServer()) == null) {
            if (System.currentTimeMillis() >= expiry) {
                break;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Log.d("fileexplorer", "Failed to start media server service, interrupted.", e);
                return null;
            }
        }
        if (server == null) {
            Log.d("fileexplorer", "Failed to start media server in reasonable time.");
            return null;
        }

        // Registering replaces any source already being served.
        server.registerSource(source);
        return server.getUriForSource(source);
    }

    public static int getSourceCount() {
        MediaHttpServer server = getServer();
        if (server == null) {
            return 0;
        }
        return server.getSourceCount();
    }

    public static boolean isRunning() {
        WeakReference<MediaService> sInstanceRef = instanceRef;
        return (sInstanceRef == null ? null : sInstanceRef.get()) != null;
    }

    private Handler handler;

    /**
     * Each event first cancels any pending shutdown, so after several screen-offs only the last
     * one's 15-second delay applies.
     */
    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {

        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            handler.removeCallbacks(pruneTask);
            if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                Log.d("fileexplorer", "Media server: Screen on, media server shutdown canceled.");
            } else {
                Log.d("fileexplorer", "Media server: Screen off, shutting down media server in " + MILLISECONDS_TO_KILL_SERVER + "ms.");
                handler.postDelayed(pruneTask, MILLISECONDS_TO_KILL_SERVER);
            }
        }

    };

    private static final long MILLISECONDS_TO_KILL_SERVER = 15 * DateUtils.SECOND_IN_MILLIS;

    /**
     * Runs on the handler created in onCreate, so the stop happens on that thread.
     */
    private final Runnable pruneTask = () -> shutdownIfIdle();
    private MediaHttpServer server;

    /**
     * Created with each service instance and started once, in onCreate.
     */
    private final Thread pruneThread = new Thread(() -> pruneLoop());

    public MediaService() {
    }

    private void shutdownIfIdle() {
        Log.d("fileexplorer", "Media server: shutting down due to screen being off for more than " + MILLISECONDS_TO_KILL_SERVER + "ms.");
        stopSelf();
    }

    /**
     * Captures the server once. The loop ends when stop clears the server's running flag or when
     * onDestroy interrupts the sleep. stopServer goes through Android, whose onDestroy is what
     * actually stops the server.
     */
    private void pruneLoop() {
        MediaHttpServer server = this.server;
        if (server == null) {
            return;
        }
        while (server.isRunning()) {
            server.pruneIdleSources();
            if (!server.hasActiveSources()) {
                // No sources and no recent activity, so stop.
                stopServer(this);
            }
            try {
                // Prunes once a minute.
                Thread.sleep(60000);
            } catch (InterruptedException e) {
                break;
            }
        }
        if (DebugFlags.MEDIA_SERVER_DEBUG) {
            Log.d("fileexplorer", "MediaServer prune thread complete.");
        }
    }

    private static void launch(Context context) {
        Intent intent = new Intent(context, MediaService.class);
        context.startService(intent);
    }

    public static void stopServer(Context context) {
        Intent intent = new Intent(context, MediaService.class);
        context.stopService(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        if (DebugFlags.MEDIA_SERVER_DEBUG) {
            Log.d("fileexplorer", "Creating media server.");
        }
        handler = new Handler();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        // Registered before the server is created, so it is registered even when server creation
        // fails; onDestroy always unregisters it.
        registerReceiver(screenReceiver, filter);
        try {
            server = new MediaHttpServer(this);
            pruneThread.start();
            // Published only after the server and thread are up; if the constructor throws, the
            // reference stays unset and getStreamUri times out and returns null.
            instanceRef = new WeakReference<MediaService>(this);
        } catch (IOException e) {
            Log.w("fileexplorer", "Unable to start media server.");
        }
    }

    @Override
    public void onDestroy() {
        if (DebugFlags.MEDIA_SERVER_DEBUG) {
            Log.d("fileexplorer", "Destroying media server.");
        }
        super.onDestroy();
        try {
            MediaHttpServer server = this.server;
            if (server != null) {
                server.stop();
            }
            // The interrupt wakes the sleeping prune thread so its loop exits.
            pruneThread.interrupt();
        } catch (IOException e) {
            Log.w("fileexplorer", "Unable to start media server.");
        } finally {
            // Cleared in finally, so the static accessors see no server even if stop throws.
            instanceRef = null;
            server = null;
        }
        unregisterReceiver(screenReceiver);
    }
}
