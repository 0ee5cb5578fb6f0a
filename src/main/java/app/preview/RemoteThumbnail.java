/*
 * Gets a thumbnail source for a streamable node by copying the node's stream into a local cache
 * file and returning that file. The copy runs on a separate task thread while the caller blocks on
 * join, and a value holder carries the file back. A cached non-empty copy is reused without
 * opening the stream.
 */
package app.preview;

import android.content.Context;
import android.util.Log;

import app.core3.ValueHolder;
import app.error.ArchiveException;
import node.StreamableNode;
import app.res.Strings;
import app.task.CancelException;
import app.task.TaskThread;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

class RemoteThumbnail extends FileThumbnailTask {

    private final StreamableNode node;

    RemoteThumbnail(Context context, StreamableNode node,  int thumbnailCacheSize, ThumbnailCache cache) {
        super(context, node, thumbnailCacheSize, cache);
        this.node = node;
    }

    @Override
    File resolveFile() {
        // The worker thread writes this and the caller reads it after join. It stays empty on
        // failure or cancellation, so the method then returns null.
        final ValueHolder holder = new ValueHolder<>();
        Thread t = new TaskThread(RemoteThumbnail.class, context.getString(Strings.thumbnailTaskName)) {

            @Override
            public void runBody() {
                InputStream in = null;
                FileOutputStream out = null;

                try {
                    File cacheFile = cacheFile(context, node, node.getStreamType(), "Remote");

                    // A zero-length file counts as missing and is fetched again. A reused file
                    // gets its modification time refreshed.
                    if(cacheFile.exists() && cacheFile.length() != 0) {
                        cacheFile.setLastModified(System.currentTimeMillis());
                        holder.setValue(cacheFile);
                        return;
                    }

                    in = node.openStream(context);

                    if(in == null) {
                        Log.d("nextapp.fx", "Failed to retrieve thumbnail: " + node.getPath().getLabel(context));
                        return;
                    }

                    out = new FileOutputStream(cacheFile);
                    // Copies in 16384-byte chunks, so a 40000-byte stream takes three reads of
                    // 16384, 16384 and 7232 bytes.
                    byte[] buffer = new byte[16384];
                    for(;;) {
                        int b = in.read(buffer);
                        // Cancellation stops the copy and discards the partial cache file.
                        if(b == -1) break;
                        if(isCancelled()) {
                            out.close();
                            cacheFile.delete();
                            return;
                        }

                        out.write(buffer, 0, b);
                    }
                    // Both streams are closed before the file is published. The finally block
                    // closes them again, which has no effect on a stream that is already closed.
                    out.close();

                    in.close();

                    holder.setValue(cacheFile);
                } catch(Exception e) {
                    // A cancel (CancelException) does nothing; I/O and archive errors are logged.
                    if(!(e instanceof CancelException)) {
                        Log.w("nextapp.fx", "Unable to retrieve network thumbnail.", e);
                    }
                } finally {
                    if(in != null) {
                        try {
                            in.close();
                        } catch(IOException e) {
                        }
                    }

                    if(out != null) {
                        try {
                            out.close();
                        } catch(IOException e) {
                        }
                    }
                }
            }
        };

        t.start();

        try {
            // The caller waits for the copy to finish. An interrupt ends the wait early, and the
            // method returns whatever the holder has by then.
            t.join();
        } catch(InterruptedException e) {
        }

        return (File) holder.getValue();
    }
}
