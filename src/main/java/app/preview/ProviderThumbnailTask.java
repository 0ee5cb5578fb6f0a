/*
 * Finds album art for an audio file. With a cache present, it first tries an image source built
 * directly for the file. Next it looks up the track by title in the first storage group. It then
 * checks the cache under a key of that group and album id, so tracks on one album share one cover
 * path. Last, it asks AudioLookup for the cover and decodes the cover's art path. Without a cache,
 * the first step and the cache lookup are skipped.
 */
package app.preview;

import android.content.Context;

import app.error.FilePath;
import app.error.ImageSourceFactory;
import app.image.ThumbnailImage;
import app.mime.MediaSelection;
import app.mime.StorageVolumes;
import app.util2.StreamSource;
import image.decode.ImageDecodeException;
import media.AudioLookup;
import media.Cover;
import media.TrackInfo;
import node.NamedFile;

class ProviderThumbnailTask implements PreviewLoader {

	private final Context context;
	private final NamedFile file;
	private final int size;
	private final ThumbnailCache cache;
	private ThumbnailImage result;

	ProviderThumbnailTask(Context context, NamedFile file, int size, ThumbnailCache cache) {
		this.context = context;
		this.file = file;
		this.size = size;
		this.cache = cache;
	}

	@Override
	public void load() {
		StreamSource ss;
		ThumbnailImage ti;

		if (cache != null) {
			// The direct image source is tried only when a cache is supplied.
			ss = ImageSourceFactory.createLoader(context, file);
			try {
				ti = ThumbnailImage.create(context, ss, size, size, false);
				result = ti;
				return;
			} catch (ImageDecodeException ide) {
				//  Continue on.
			}
		}

		AudioLookup audioLookup = new AudioLookup(context);

		MediaSelection[] storageGroups =StorageVolumes.getInstance(context).getStorageGroups();
		if (storageGroups.length < 1) {
			return;
		}
		// Only the first storage group is consulted.
		MediaSelection storageGroup = storageGroups[0];

		//  See whether we can find a media service cover for this file.
		TrackInfo track = audioLookup.getTrackInfo(storageGroup, file.getTitle());
		// An album id of 0 is treated as having no cover.
		if (track == null || track.getAlbumId() == 0) {
			//  Don't have a cover image for this file.
			return;
		}

		FilePath p = new FilePath(new Object[]{storageGroup, track.getAlbumId()});
		if (cache != null) {
			String path = cache.getPath(p);
			if (path != null) {
				try {
					ss = StreamSource.SourceFactory.fromPath(path);
					ti = ThumbnailImage.create(context, ss, size, size, false);
					result = ti;
					return;
				} catch (ImageDecodeException ide) {
					//  Continue on.
				}
			}
		}

		Cover cover = audioLookup.getCover(storageGroup, track.getAlbumId());
		if (cover == null || cover.artPath == null) {
			return;
		}

		try {
			ss = StreamSource.SourceFactory.fromPath(cover.artPath);
			ti = ThumbnailImage.create(context, ss, size, size, false);
			result = ti;

			// Unlike the other tasks, the path is remembered only after it has decoded
			// successfully.
			if (cache != null) {
				cache.putPath(p, cover.artPath);
			}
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
