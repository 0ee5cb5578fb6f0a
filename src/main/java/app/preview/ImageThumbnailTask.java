/*
 * Loads the thumbnail for an image file. It reuses a thumbnail location recorded in the
 * ThumbnailCache. Otherwise it has ThumbnailLoader generate and touch one, records its name in the
 * cache under the source file's path, and decodes it at size by size. Paths are opened through
 * CatalogFactory rather than as plain files. apply() sets the icon only when decoding succeeded.
 */
package app.preview;

import android.content.Context;

import app.dirlist.CatalogFactory;
import app.image.ThumbnailImage;
import app.media.ThumbnailLoader;
import app.media2.ThumbnailInfo;
import app.util2.StreamSource;
import image.decode.ImageDecodeException;
import node.NamedFile;

class ImageThumbnailTask implements PreviewLoader {

	private final Context context;
	private final NamedFile file;
	private final int size;
	private final ThumbnailCache cache;
	private ThumbnailImage result;

	ImageThumbnailTask(Context context, NamedFile file, int size, ThumbnailCache cache) {
		this.context = context;
		this.file = file;
		this.size = size;
		this.cache = cache;
	}

	@Override
	public void load() {
		ThumbnailImage ti;

		if (cache != null) {
			String path = cache.getPath(file.getPath());
			if (path != null) {
				try {
					// If the remembered thumbnail does not decode, the code falls through to
					// regenerate it.
					StreamSource ss = CatalogFactory.getStreamSource(context, path);
					ti = ThumbnailImage.create(context, ss, size, size, false);
					result = ti;
					return;
				} catch (ImageDecodeException ide) {
					//  Continue on.
				}
			}
		}

		ThumbnailInfo ti1 = ThumbnailLoader.create(context, file).withGeneration().withTouch().load();
		if (ti1 == null) {
			return;
		}

		// The loader's name is what gets remembered, so the next load can skip generation.
		String path = ti1.name;
		if (cache != null) {
			cache.putPath(file.getPath(), path);
		}

		try {
			StreamSource ss = CatalogFactory.getStreamSource(context, path);
			ti = ThumbnailImage.create(context, ss, size, size, false);
			result = ti;
		} catch (ImageDecodeException ide) {
			//  Do nothing.
		}
	}

	@Override
	public void apply(PreviewTarget target) {
		if (result != null) {
			target.setIcon(file, result, true);
		}
	}
}
