/*
 * A local HTTP server that streams registered ContentSource items at paths of the form
 * /stream/<hex id>/<name>. registerSource gives a source a random non-negative id and keeps it in
 * two maps guarded by one lock. Because it clears the maps first, only one source is registered at
 * a time. handleRequest parses the id from the path, looks up the source, and serves either the
 * whole item or a single byte range. pruneIdleSources and hasActiveSources let the owning service
 * decide when to shut the server down.
 */
package nextapp.fx.media.server;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.text.format.DateUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.compress.utils.BoundedInputStream;

import app.core.DebugFlags;
import app.mime.PathUtils;
import app.http.HttpServer;
import res.R;
import app.media.source.ContentSource;
import app.task.CancelException;

public class MediaHttpServer
extends HttpServer {

    /**
     * Supplies stream ids; registerSource masks each value to be non-negative.
     */
    private static final SecureRandom streamIdRandom = new SecureRandom();

    /**
     * Offset where the hex id begins in a request path: 8.
     */
    private static final int PREFIX_LENGTH = "/stream/".length();

    private static final long SWEEP_IF_IDLE_MILLIS = 5 * DateUtils.MINUTE_IN_MILLIS;

    private static final long SWEEP_ALL_MILLIS = 1 * DateUtils.MINUTE_IN_MILLIS;

    /**
     * The id is written in hex and the name is encoded, with "Media" used when the name is null;
     * for example, id 255 gives ".../stream/ff/Media".
     */
    private static Uri buildUri(int port, long id, String name){
        String typedName = name;
        if (typedName == null) {
            typedName = "Media";
        }
        return Uri.parse("http://" + loopbackHost() + ":" + port + "/stream/" + Long.toString(id, 16) + "/" + Uri.encode(typedName));
    }

    public static Uri getStreamUri(String name) {
        return buildUri(80, 0, name);
    }

    private final Context context;
    private long lastActivity;
    private boolean running = true;

    /**
     * This map and sourcesById are kept in step and are changed only under lock.
     */
    private final Map<ContentSource, Long> sourceIds = new HashMap<ContentSource, Long>();

    @SuppressLint("UseSparseArrays")
    private final Map<Long, ContentSource> sourcesById = new HashMap<Long, ContentSource>();

    private final Object lock = new Object();

    MediaHttpServer(Context context) throws IOException {
        super(MediaHttpServer.class, context.getString(R.string.app_servicename));
        this.context = context;
        lastActivity = System.currentTimeMillis();

        if (DebugFlags.MEDIA_SERVER_DEBUG) {
            Log.d("fileexplorer", "MediaServer: Started, port=" + getListeningPort() + ".");
        }
    }

    /**
     * Removes the first key repeatedly instead of iterating over the keySet, because removeSource
     * changes the map during the loop.
     */
    void clearSources() {
        synchronized (lock) {
            while (!sourceIds.isEmpty()) {
                ContentSource source = sourceIds.keySet().iterator().next();
                removeSource(source);
            }
        }
    }

    @Override
    protected Response handleRequest(Session session) throws ResponseException {
        String uri = session.getUri();
        // Strip out the query if it is present.
        if (uri.indexOf('?') != -1) {
            uri = uri.substring(0, uri.indexOf('?'));
        }

        if (uri.startsWith("/stream/")) {
            long id;

            try {
                int nextSlash = uri.indexOf('/', PREFIX_LENGTH);
                if (nextSlash == -1) {
                    Log.w("fileexplorer", "MediaServer: Invalid Request: " + uri);
                    return new Response(HttpURLConnection.HTTP_BAD_REQUEST, "text/plain", "Bad request: " + uri);
                }
                // For example, "/stream/1a2b/Song.mp3" gives id 0x1a2b (6699). The text after the
                // next slash goes through PathUtils.getExtension, and the result is what the
                // source receives as its item path.
                id = Long.parseLong(uri.substring(PREFIX_LENGTH, nextSlash), 16);
                if (DebugFlags.MEDIA_SERVER_DEBUG) {
                    Log.d("fileexplorer", "MediaServer: Request, StreamId= " + id + ", Range=" + session.getRange());
                }
                uri = uri.substring(nextSlash + 1);
                uri = PathUtils.getExtension(uri, true);
            } catch (NumberFormatException e) {
                Log.w("fileexplorer", "MediaServer: Invalid Request: " + uri);
                return new Response(HttpURLConnection.HTTP_BAD_REQUEST, "text/plain", "Bad request: " + uri);
            }

            ContentSource source = null;
            // Only the lookup is done under the lock; reading the item happens outside it.
            synchronized (lock) {
                source = sourcesById.get(id);
            }

            if (source == null) {
                throw new ResponseException(HttpURLConnection.HTTP_BAD_REQUEST, "Stream no longer available (# " + id + ")");
            }

            Response response;
            ByteRange range = session.getRange();
            long targetFileSize;
            String mimeType;
            InputStream in;

            try {
                targetFileSize = source.getSize(context, uri);
                // A range starting at or past the end gets status 416; for example, size 1000 with
                // start 1000.
                if (range != null && range.start >= targetFileSize) {
                    throw new ResponseException(416, "Range not satisfiable: range=" + range + ", length=" + targetFileSize);
                }

                mimeType = source.getMimeType(context, uri);
                if (mimeType == null) {
                    throw new ResponseException(HttpURLConnection.HTTP_NOT_FOUND, "Item not found.");
                }

                in = source.openStream(context, uri,  range == null ? 0 : range.start);
                if (in == null) {
                    throw new ResponseException(HttpURLConnection.HTTP_NOT_FOUND, "Item not found.");
                }
            } catch (CancelException e1) {
                Log.w("fileexplorer", "MediaServer: Operation canceled (unexpected).", e1);
                throw new ResponseException(HttpURLConnection.HTTP_INTERNAL_ERROR, "Operation canceled.");
            } catch (IOException e) {
                Log.w("fileexplorer", "MediaServer: Received exception from StreamSource.", e);
                throw new ResponseException(HttpURLConnection.HTTP_INTERNAL_ERROR, "Internal error.");
            }

            if (range == null) {
                // No range response
                response = new Response(200, mimeType, in);
                response.setContentLength(targetFileSize);
            } else {
                // An open or overlong end is clamped to the last byte. For example, with size 1000
                // and "bytes=200-", end becomes 999, the body is limited to 800 bytes, and the
                // headers give 200-999 of 1000.
                long end = range.end == -1 || range.end >= targetFileSize ? targetFileSize - 1 : range.end;
                response = new Response(206, mimeType, new BoundedInputStream(in, end - range.start + 1));
                response.setRangeHeaders(targetFileSize, new ByteRange(range.start, end));
            }

            // Sent on both full and partial responses, so clients know they may request ranges.
            response.addHeader("Accept-Ranges", "bytes");
            return response;
        }

        Log.d("fileexplorer", "MediaServer: Invalid Request: " + uri);
        return new Response(HttpURLConnection.HTTP_BAD_REQUEST, "text/plain", "Bad request: " + uri);
    }

    @Override
    public synchronized void stop() throws IOException {
        super.stop();
        // Clearing the flag lets the service's prune loop end.
        running = false;
        if (DebugFlags.MEDIA_SERVER_DEBUG) {
            Log.d("fileexplorer", "MediaServer: Stopped.");
        }
    }

    void registerSource(ContentSource source) {
        synchronized (lock) {
            // Drops any existing source, so a new registration replaces the previous one; the lock
            // is re-entered inside clearSources.
            clearSources();
            long id;
            do {
                // Masking off the sign bit keeps the hex form in buildUri free of a minus sign;
                // the loop retries on the rare collision with an existing id.
                id = streamIdRandom.nextLong() & Long.MAX_VALUE;
            } while (sourcesById.containsKey(id));
            sourceIds.put(source, id);
            sourcesById.put(id, source);
        }
    }

    int getSourceCount() {
        synchronized (lock) {
            return sourceIds.size();
        }
    }

    boolean isRunning() {
        return running;
    }

    Uri getUriForSource(ContentSource source) {
        // Returns null for a source that is not registered or has already been pruned.
        Long id = sourceIds.get(source);
        if (id == null) {
            return null;
        }
        return buildUri(getListeningPort(), id, source.getName());
    }

    boolean hasActiveSources() {
        synchronized (lock) {
            // Stays true for a minute after lastActivity, which the constructor sets and
            // pruneIdleSources refreshes while any source remains.
            return sourceIds.size() > 0 || (System.currentTimeMillis() - lastActivity < SWEEP_ALL_MILLIS);
        }
    }

    /**
     * Removes sources that are not in use and have not been accessed
     * for longer than SWEEP_IF_IDLE_MILLIS.
     */
    void pruneIdleSources() {
        if (DebugFlags.MEDIA_SERVER_DEBUG) {
            Log.d("fileexplorer", "MediaServer: Prune sources");
        }
        synchronized (lock) {
            long now = System.currentTimeMillis();

            // Because this runs before pruning, removing the last source still leaves
            // hasActiveSources true for about another minute.
            if (sourceIds.size() > 0) {
                lastActivity = System.currentTimeMillis();
            }

            // Sources are collected here and removed after the loop, since removeSource changes
            // the keySet being iterated.
            Set<ContentSource> idle = null;

            Set<ContentSource> sources = sourceIds.keySet();
            for (ContentSource source: sources) {
                // A source that is in use is never pruned, however long since its last access.
                if (source.isInUse()) {
                    continue;
                }
                long timeSinceStreamAccess = now - source.getLastAccessTime();
                if (timeSinceStreamAccess > SWEEP_IF_IDLE_MILLIS) {
                    if (idle == null) {
                        idle = new HashSet<ContentSource>();
                    }
                    idle.add(source);
                    if (DebugFlags.MEDIA_SERVER_DEBUG) {
                        Log.d("fileexplorer", "MediaServer: Pruning source: " + source + ", idle: " + timeSinceStreamAccess + "ms.");
                    }
                }
            }

            if (idle != null) {
                for (ContentSource source: idle) {
                    removeSource(source);
                }
            }
        }
    }

    void removeSource(ContentSource source) {
        synchronized (lock) {
            // Removing an unknown source does nothing.
            Long id = sourceIds.remove(source);
            if (id != null) {
                sourcesById.remove(id);
                if (DebugFlags.MEDIA_SERVER_DEBUG) {
                    Log.d("fileexplorer", "MediaServer: Removed source: " + source + " - " + id);
                }
            }
        }
    }
}
