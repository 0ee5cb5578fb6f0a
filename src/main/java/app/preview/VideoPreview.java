/*
 * Loads a video's thumbnail for a preview target: load fetches or creates a cached thumbnail file
 * keyed by the file's title, then decodes it into a drawable limited by the configured size, and
 * apply shows it. A cache error, a null file or an undecodable image leaves no thumbnail, and
 * apply then does nothing.
 */
package app.preview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;

import app.image.ThumbnailImage;
import app.util2.StreamSource;
import image.decode.ImageDecodeException;
import node.NamedFile;

import java.io.File;
import java.io.IOException;

class VideoPreview implements PreviewLoader {
    private final Context context;
    private final NamedFile file;
    private Drawable thumbnail;
    private final int size;

    VideoPreview(Context context, NamedFile file, int maxThumbnailSize, ThumbnailCache resolver, boolean checkAccess) {
        this.context = context;
        this.file = file;
        this.size = maxThumbnailSize;
    }

    @Override
    public void load() {
        File thumbnailFile;
        try {
            thumbnailFile = media2.ThumbnailCache.getOrCreate(context, file.getTitle());
        } catch (IOException e) {
            Log.w("fileviewer", "Error generating video thumbnail.", e);
            return;
        }
        if (thumbnailFile == null) {
            return;
        }
        try {
            StreamSource thumbnailSource = StreamSource.SourceFactory.fromPath(thumbnailFile.getAbsolutePath());
            // The maximum size is passed as both width and height.
            thumbnail = ThumbnailImage.create(context, thumbnailSource, size, size, false);
        } catch(ImageDecodeException ide) {
            // Undecodable thumbnail: no preview.
        }
    }

    @Override
    public void apply(PreviewTarget target) {
        if (thumbnail == null) {
            return;
        }
        target.setIcon(file, thumbnail, true);
    }
}
