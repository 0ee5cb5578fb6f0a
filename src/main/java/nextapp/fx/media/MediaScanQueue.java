/*
 * Feeds file paths to Android's MediaScannerConnection a few at a time and blocks the calling
 * thread until every path has been scanned. connect2 must run first; it opens the connection and
 * polls until onMediaScannerConnected sets the connected flag. scanAll puts paths into the shared
 * pending set, sends one batch and then polls until the set is empty and no scans are in flight.
 * Each onScanCompleted callback lowers the in-flight count, may report progress and calls
 * sendBatch again, so the scanner's own callbacks keep the work moving. cancel stops both sending
 * and waiting.
 */
package nextapp.fx.media;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import app.core.DebugFlags;
import app.mime.MimeTypes;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

class MediaScanQueue
implements MediaScannerConnection.MediaScannerConnectionClient {

    /**
     * Receives the running total of completed scans; called from onScanCompleted on the scanner's
     * callback thread.
     */
    interface ProgressListener {
        
        void onProgress(int progress);
        
    }
    
    private final Context context;
    private boolean connected;
    /**
     * Paths handed to the scanner whose completion callback has not yet arrived: raised in
     * sendBatch, lowered in onScanCompleted.
     */
    private final AtomicInteger pendingScans = new AtomicInteger(0);
    /**
     * The set removes duplicate paths and keeps insertion order; it is shared with the callback
     * thread, so every access synchronizes on the set itself.
     */
    private final Set<String> pendingPaths = new LinkedHashSet<String>();
    private MediaScannerConnection scannerConnection;
    private boolean canceled = false;
    /**
     * Completions since the in-flight count last fell to zero; used to report progress on every
     * 25th completion.
     */
    private final AtomicInteger completedScans = new AtomicInteger(0);
    /**
     * Never reset, so it keeps counting across successive scanAll calls on the same queue.
     */
    private int scannedTotal = 0;
    private ProgressListener progressListener;
    
    MediaScanQueue(Context context) {
        this.context = context;
    }
    
    private void sendBatch() {
        // Only a limited number of paths are handed to the scanner at once.
        if (pendingScans.get() >= 5) {
            return;
        }
        synchronized(pendingPaths) {
            if (pendingPaths.size() == 0) {
                return;
            }

            // Tops the in-flight count up to 10; for example, with 3 in flight, 7 more paths are
            // sent. Because of the check above, no refill happens until fewer than 5 remain.
            int batchSize = 10 - pendingScans.get();
            if (DebugFlags.MEDIA_SCAN_DEBUG) {
                Log.d("fileexplorer", "MediaScan: Sending group, size=" + batchSize);
            }
            
            Iterator<String> i = pendingPaths.iterator();
            while(i.hasNext() && batchSize > 0) {
                if (canceled) {
                    return;
                }

                // Counted before scanFile, so the matching decrement in onScanCompleted cannot
                // come first.
                pendingScans.incrementAndGet();
                --batchSize;
                String path = i.next();
                // Taken out of the set before sending, so a later batch cannot send the same path
                // again.
                i.remove();
                
                if (DebugFlags.MEDIA_SCAN_DEBUG) {
                    Log.d("fileexplorer", "MediaScan: Sending path: " + path);
                }
                
                String mimeType = MimeTypes.getMimeType(path);
                scannerConnection.scanFile(path, mimeType);
            }
        }
    }
    
    void cancel() {
        canceled = true;
    }
    
    /**
     * Blocks until the connection callback arrives, polling every 200 ms; a cancel or an interrupt
     * ends the wait early and leaves connected false.
     */
    void connect2() {
        scannerConnection = new MediaScannerConnection(context, MediaScanQueue.this);
        scannerConnection.connect();
        while(!connected) {
            try {
                if (canceled) {
                    break;
                }
                Thread.sleep(200);
            } catch (InterruptedException e) {
                break;
            }
        }
    }
    
    /**
     * The null check makes repeated calls harmless.
     */
    public void disconnect() {
        if (scannerConnection != null) {
            scannerConnection.disconnect();
            scannerConnection = null;
        }
    }
    
    /**
     * Returns early on cancel, which can leave paths still pending.
     */
    void scanAll(Collection<String> paths) {
        synchronized (pendingPaths) {
            pendingPaths.addAll(paths);
        }
        sendBatch();
        
        // Latch until the scan is complete
        while (true) {
            synchronized (pendingPaths) {
                // Checked under the same lock that sendBatch holds while it moves a path from the
                // set to the counter, so that move is seen as a single step.
                if (pendingPaths.size() == 0 && pendingScans.get() == 0) {
                    break;
                }
            }
            if (canceled) {
                return;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // Ignore
            }
        }
    }
    
    void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }
    
    @Override
    public void onMediaScannerConnected() {
        connected = true;
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        scannedTotal++;
        
        // When the last in-flight scan finishes, progress is always reported and the throttle
        // counter is reset; otherwise only every 25th completion is reported. sendBatch then
        // refills.
        if (pendingScans.decrementAndGet() == 0) {
            if (progressListener != null) {
                progressListener.onProgress(scannedTotal);
            }
            completedScans.set(0);
        } else {
            if (completedScans.incrementAndGet() % 25 == 0) {
                if (progressListener != null) {
                    progressListener.onProgress(scannedTotal);
                }
            }
        }
        sendBatch();
    }
}
