/*
 * Turns a file node into a decoded thumbnail and hands it to a preview target. load() first tries
 * a path remembered in the shared ThumbnailCache. If that is absent or fails to decode, it asks
 * the subclass's resolveFile() for a local file, records that file's path in the cache, and
 * decodes it at size by size. apply() then passes any decoded result to the target, so it does
 * nothing unless load() has run and succeeded. cacheFile() builds the file name under which
 * subclasses store generated files.
 */
package app.preview;

import android.content.Context;

import app.mime.CacheDirs;
import app.error.ArchiveDescriptor;
import app.error.ArchiveException;
import app.error.FilePath;
import app.image.ThumbnailImage;
import app.mime.MimeTypes;
import app.util2.StreamSource;
import image.decode.ImageDecodeException;
import node.FileNode;

import java.io.File;
import java.io.IOException;

abstract class FileThumbnailTask implements PreviewLoader {
	private static String buildPath(FilePath path) {
		StringBuilder b = new StringBuilder();

		int lastArchive = path.lastIndexOfType(ArchiveDescriptor.class);
		// With no archive element, element 0 is skipped; otherwise only the elements after the
		// last archive descriptor are used. For example, [e0, a.zip (archive), dir, pic.png] gives
		// lastArchive 1, start 2, and the result "/dir/pic.png".
		int start = lastArchive < 0 ? 1 : lastArchive + 1;
		int end = path.size();
		for (int i = start; i < end; i++) {
			b.append("/");
			b.append(path.getElement(i).toString());
		}

		return b.toString();
	}

	static File cacheFile(Context context, FileNode item, String subtype, String prefix) throws ArchiveException {
		StringBuilder b = new StringBuilder();
		// The name joins the hex hash of the catalog, the hex hash of the in-archive path, the
		// modification time, the size, and either a subtype hash or "X" for null. Any change to
		// the time or size therefore produces a different file name.
		b.append(Integer.toHexString(item.getCatalog().hashCode()));
		b.append("_");
		b.append(Integer.toHexString(buildPath(item.getPath()).hashCode()));
		b.append("_");
		b.append(item.getLastModified());
		b.append("_");
		b.append(item.getSize());
		b.append("_");
		b.append(subtype == null ? "X" : Integer.toHexString(subtype.hashCode()));
		String name = b.toString();

		File rootDir;
		try {
			rootDir = CacheDirs.getAppCacheDir(context, prefix, true);
		} catch (IOException ioe) {
			// An I/O failure while getting the cache directory is rethrown as an internal
			// ArchiveException.
			throw ArchiveException.internalError(ioe);
		}

		return new File(rootDir, name);
	}

	final Context context;
	final FileNode item;
	private final int size;
	private final ThumbnailCache cache;
	/**
	 * Stays null until a decode succeeds, and apply() checks for that.
	 */
	private ThumbnailImage result;

	FileThumbnailTask(Context context, FileNode item, int size, ThumbnailCache cache) {
		this.context = context;
		this.item = item;
		this.size = size;
		this.cache = cache;
	}

	abstract File resolveFile();

	@Override
	public void load() {
		ThumbnailImage  ti;

		// The decoder is told to treat document and text MIME types differently from images.
		boolean text = MimeTypes.isDocumentOrText(item.getMimeType());

		if (cache != null) {
			String path = cache.getPath(item.getPath());
			if (path != null) {
				try {
					StreamSource ss = StreamSource.SourceFactory.fromPath(path);
					ti = ThumbnailImage.create(context, ss, size, size, text);
					result = ti;
					return;
				} catch (ImageDecodeException ide) {
					//  Continue on.
				}
			}
		}

		// This is reached when there is no cache, no remembered path, or the remembered path
		// failed to decode. resolveFile() may block, and null means there is no thumbnail.
		File f = resolveFile();
		if (f == null) {
			return;
		}

		String path = f.getAbsolutePath();
		if (cache != null) {
			cache.putPath(item.getPath(), path);
		}

		try {
			StreamSource ss = StreamSource.SourceFactory.fromPath(path);
			ti = ThumbnailImage.create(context, ss, size, size, text);
			result = ti;
		} catch (ImageDecodeException ide) {
			//  Do nothing.
		}
	}

	@Override
	public void apply(PreviewTarget target) {
		if (result != null) {
			target.setIcon(item, result, true);
		}
	}
}
