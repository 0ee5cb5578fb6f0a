/*
 * Extracts a frame from a video with MediaMetadataRetriever and shrinks it so that its longer side
 * is at most 512 pixels. Failures while opening or decoding the source yield null instead of an
 * exception.
 */
package media2;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.ParcelFileDescriptor;

import app.error.ArchiveException;

import nextapp.fx.dirimpl.qis.QISFile;

import node.FileNode;
import node.Titled;

import java.io.IOException;

class ThumbnailLoader {

    static Bitmap createThumbnail(Context context, FileNode target) throws IOException {
        Bitmap result;
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            // A QISFile is read through a file descriptor, which is closed right after
            // setDataSource returns; a Titled node's title is passed as a path string; any other
            // node gets no thumbnail.
            if (target instanceof QISFile) {
                QISFile qisFile = (QISFile) target;
                ParcelFileDescriptor pfd = qisFile.openDescriptor(context);
                mmr.setDataSource(pfd.getFileDescriptor());
                pfd.close();
            } else if (target instanceof Titled) {
                mmr.setDataSource(((Titled)target).getTitle());
            } else {
                return null;
            }
            // A negative time lets the retriever return any frame it considers representative.
            result = mmr.getFrameAtTime(-1);
        } catch (ArchiveException e) {
            return null;
        } catch (IOException e) {
            return null;
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                mmr.release();
            } catch (RuntimeException e) {
                // Failures while releasing the retriever are ignored.
            }
        }
        if (result == null) {
            return null;
        }
        int width = result.getWidth();
        int height = result.getHeight();
        int largest = Math.max(width, height);
        // For example, 1920x1080 gives a scale of 512/1920, so the result is 512x288; a frame
        // already within 512 pixels is returned as it is.
        if (largest > 512) {
            float fScale = 512f / (float) largest;
            int scaledWidth = Math.round(fScale * (float) width);
            int scaledHeight = Math.round(fScale * (float) height);
            result = Bitmap.createScaledBitmap(result, scaledWidth, scaledHeight, true);
        }
        return result;
    }

}
