package app.preview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;

import decoder.ImageDecodeException;
import media2.ThumbnailCache;
import node.NamedFile;
import stream.StreamSource;
import thumbnail.DrawableLoader;

import java.io.File;
import java.io.IOException;

class VideoPreview implements PreviewLoader {
    private final Context context;
    private final NamedFile file;
    private Drawable thumbnail;
    private final int size;

    VideoPreview(Context context, NamedFile file, int maxThumbnailSize, PreviewResolver resolver, boolean checkAccess) {
        this.context = context;
        this.file = file;
        this.size = maxThumbnailSize;
    }

    @Override
    public void load() {
        File thumbnailFile;
        try {
            // A null result means no thumbnail could be made; the loader then leaves the preview
            // unset.
            thumbnailFile = ThumbnailCache.getOrCreate(context, file.getTitle());
        } catch (IOException e) {
            Log.w("fileviewer", "Error generating video thumbnail.", e);
            return;
        }
        if (thumbnailFile == null) {
            return;
        }
        try {
            StreamSource thumbnailSource = StreamSource.SourceFactory.fromPath(thumbnailFile.getAbsolutePath());
            // Scales the thumbnail into a square of the maximum size given to the constructor.
            thumbnail = DrawableLoader.load(context, thumbnailSource, size, size, false);
        } catch(ImageDecodeException ide) {
            // Undecodable thumbnail: no preview.
        }
    }

    @Override
    public void display(MountTable mountTable) {
        // Nothing is shown when loading failed, was skipped, or has not run yet.
        if (thumbnail == null) {
            return;
        }
        mountTable.setPreview(file, thumbnail, true);
    }
}
