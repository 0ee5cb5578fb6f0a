/*
 * Produces image thumbnails and caches them as files. A loader is built by create, which keeps the
 * source path and derives the cache file later, or by createForFile, which takes an explicit
 * output file. Option bits and an optional callback are set before load. load checks the
 * media-scan preference, resolves the output file and calls loadThumbnail. That method reuses an
 * existing file or, when generation is enabled, calls generateThumbnail. Generation picks a
 * power-of-two sample size and writes a WebP or JPEG at quality 70.
 */
package app.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import androidx.exifinterface.media.ExifInterface;

import app.core.DebugFlags;
import app.core.ThumbnailCache;
import app.core2.Preferences;
import app.core3.IntPair;
import app.core3.MemoryAllocationException;
import app.mime.MimeTypes;

import app.error.Image;
import app.error.ImageSourceFactory;

import app.util2.StreamSource;

import app.media2.MediaPaths;
import app.media2.ThumbnailInfo;

import image.decode.ImageDecodeException;
import image.decode.ImageDecoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

public class ThumbnailLoader {
	/**
	 * sqrt(512 * 1024) truncates to 724, the limit applied to the diagonal of very wide or very
	 * tall images.
	 */
	private static final int MAX_DIMENSION = (int) Math.sqrt(512.0 * 1024.0);
	/**
	 * Source types whose thumbnails are stored as .webp; all other types get .jpeg.
	 */
	private static final Collection<String> SUPPORTED_TYPES;

	static {
		Collection<String> c = new HashSet<>();
		c.add("image/gif");
		c.add("image/png");
		c.add("image/webp");
		SUPPORTED_TYPES = Collections.unmodifiableCollection(c);
	}

	private GenerateListener callback;
	private final Context context;
	private File outputFile;
	// Bits: 0x1 generate when missing, 0x2 read dimensions of an existing thumbnail, 0x4 touch the cached file.
	private int options = 0;
	private String sourcePath;
	private final StreamSource source;

	private ThumbnailLoader(Context context, StreamSource source) {
		this.context = context;
		this.source = source;
	}

	private static void compressJpeg(Bitmap bulk, OutputStream fout) {
		bulk.compress(Bitmap.CompressFormat.JPEG, 70, fout);
	}

	private static void compressWebp(Bitmap bulk, OutputStream fout) {
		bulk.compress(Bitmap.CompressFormat.WEBP, 70, fout);
	}

	private static ThumbnailInfo generateThumbnail(StreamSource source, File outputFile, String sourcePath) {
		IntPair decodeIntPair;
		try {
			decodeIntPair = ImageDecoder.readDimensions(source);
		} catch (ImageDecodeException e) {
			return null;
		}
		double ap;
		// A zero height would divide by zero, so the image is treated as square.
		if (decodeIntPair.second == 0) {
			ap = 1.0D;
		} else {
			ap = (double) decodeIntPair.first / decodeIntPair.second;
		}
		int rotation = 0;

		int targetSize;
		int inSampleSize;

		try {
			ExifInterface exif = ExifHelper.readExif(source);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
			// EXIF orientations 3, 6 and 8 map to rotations. Any other value, or an unreadable
			// EXIF block, leaves rotation at 0.
			switch (orientation) {
				case 3:
					rotation = 180;
					break;
				case 6:
					rotation = 90;
					break;
				case 8:
					rotation = 270;
			}
		} catch (IOException iOException) {}

		// Images more than twice as wide as tall, or the reverse, are limited by their diagonal
		// against 724. All others are limited by their shorter side against 512.
		if (ap > 2.0D || ap < 0.5D) {
			targetSize = MAX_DIMENSION;
			inSampleSize = (int) Math.sqrt(decodeIntPair.first * decodeIntPair.first + decodeIntPair.second * decodeIntPair.second);
		} else {
			targetSize = 512;
			inSampleSize = (ap < 1.0D) ? decodeIntPair.first : decodeIntPair.second;
		}


		int sampleSize = 1;
		// Doubles until the measured side fits. For 4000x3000 the side is 3000: 3000, 1500 and 750
		// exceed 512, but 375 does not, so sampleSize is 8 and the thumbnail is 500x375.
		while ((inSampleSize / sampleSize) > targetSize) {
			sampleSize *= 2;
		}

		long ts = System.currentTimeMillis();
		Bitmap bulk;

		// Below 524288 pixels, a source with a known MIME type is used as its own thumbnail and
		// nothing is written. createForFile loaders have no sourcePath and always decode.
		if (sourcePath != null && isSmall(decodeIntPair)) {
			String mimeType = MimeTypes.getMimeType(sourcePath);
			if (mimeType != null) {
				return new ThumbnailInfo(sourcePath, decodeIntPair.first, decodeIntPair.second, mimeType);
			}
		}

		boolean webp;
		// The format follows the extension chosen by thumbnailFile or by the caller of
		// createForFile.
		webp = outputFile.getAbsolutePath().endsWith(".webp");

		try {
			bulk = ImageDecoder.decodeSampled(source, sampleSize, rotation);
		} catch (MemoryAllocationException e) {
			Log.w("acme.files", "Memory not available for thumbnail decoding.");
			return null;
		}

		if (bulk == null)
			return null;
		try {
			FileOutputStream fout = new FileOutputStream(outputFile);
			if (webp) {
				compressWebp(bulk, fout);
			} else {
				compressJpeg(bulk, fout);
			}
			fout.close();
		} catch (IOException e) {
			Log.e("acme.files", "Thumbnail generation failed.", e);
			return null;
		}
		// Width and height are swapped for 90 and 270 degree rotations and divided by the sample
		// size.
		ThumbnailInfo thumbnail = new ThumbnailInfo(outputFile.getAbsolutePath(), (rotation % 180 == 0 ? decodeIntPair.first : decodeIntPair.second) / sampleSize, (rotation % 180 == 0 ? decodeIntPair.second : decodeIntPair.first) / sampleSize, webp ? "image/webp" : "image/jpeg");
		if (DebugFlags.verbose) {
			long elapsed = System.currentTimeMillis() - ts;
			Log.d("acme.files", "----Generate thumbnail, file=" + thumbnail.name + ", time=" + elapsed);
		}
		return thumbnail;
	}


	private static ThumbnailInfo loadThumbnail(Context context, StreamSource source, GenerateListener callback, File outputFile, String sourcePath, int options) {
		if (outputFile.exists()) {
			int thumbnailWidth = -1;
			int thumbnailHeight = -1;
			boolean dimensionsRead = true;
			// Dimensions are read only when bit 0x2 is set. Otherwise the result reports -1 for
			// width and height.
			if ((options & 0x2) != 0) {
				try {
					IntPair decodeIntPair = ImageDecoder.readDimensions(StreamSource.SourceFactory.fromPath(outputFile.getAbsolutePath()));
					thumbnailWidth = decodeIntPair.first;
					thumbnailHeight = decodeIntPair.second;
				} catch (ImageDecodeException e) {
					// An unreadable thumbnail is regenerated below.
					dimensionsRead = false;
				}
			}
			if (dimensionsRead) {
				String thumbnailMimeType;
				thumbnailMimeType = MimeTypes.getMimeType(outputFile.getName());
				if (thumbnailMimeType != null) {
					if (DebugFlags.verbose)
						Log.d("acme.files", "----Using existing thumbnail: " + outputFile.getAbsolutePath());
					return new ThumbnailInfo(outputFile.getPath(), thumbnailWidth, thumbnailHeight, thumbnailMimeType);
				}
			}
		}

		// Without bit 0x1, a missing or unusable cached file yields null.
		if ((options & 0x1) == 0)
			return null;
		if (callback != null)
			callback.onBeforeGenerate();
		return generateThumbnail(source, outputFile, sourcePath);
	}

	public static ThumbnailLoader create(Context context, Image image) {
		StreamSource source = ImageSourceFactory.createLoader(context, image);
		ThumbnailLoader loader = new ThumbnailLoader(context, source);
		loader.sourcePath = image.getTitle();
		return loader;
	}

	public static ThumbnailLoader createForFile(Context context, String path, File file) {
		StreamSource source = StreamSource.SourceFactory.fromPath(path);
		ThumbnailLoader loader = new ThumbnailLoader(context, source);
		loader.outputFile = file;
		return loader;
	}

	private static File thumbnailFile(Context context, String path, int options) {
		boolean touch = ((options & 0x4) != 0);
		File thumbnailDir;
		try {
			thumbnailDir = ThumbnailCache.getCategoryDir(context, "Image", true);
		} catch (IOException e) {
			Log.w("acme.files", "Error creating thumbnail.", e);
			return null;
		}
		String baseName = MediaPaths.getFileSignature(path);
		File thumbnail;
		String mimeType = MimeTypes.getMimeType(path);
		if (mimeType != null && SUPPORTED_TYPES.contains(mimeType)) {
			thumbnail = new File(thumbnailDir, baseName + ".webp");
			if (touch && thumbnail.exists())
				thumbnail.setLastModified(System.currentTimeMillis());
			return thumbnail;
		}
		thumbnail = new File(thumbnailDir, baseName + ".jpeg");
		if (touch && thumbnail.exists())
			thumbnail.setLastModified(System.currentTimeMillis());
		return thumbnail;
	}

	private static boolean isSmall(IntPair dims) {
		// For example, 700x700 = 490000 pixels counts as small, but 800x700 = 560000 does not.
		return (dims.first * dims.second < 524288);
	}

	public ThumbnailLoader withGeneration() {
		this.options |= 0x1;
		return this;
	}

	public ThumbnailLoader withExistingOnly() {
		this.options |= 0x2;
		return this;
	}

	public ThumbnailInfo load() {
		if (this.sourcePath != null) {
			// Unless the isNomediaThumbnails preference is set, sources whose path isScannable
			// rejects get no thumbnail.
			if (!Preferences.getInstance(this.context).isNomediaThumbnails())
				if (!MediaPaths.isScannable(this.context, this.sourcePath))
					return null;
		}
		if (this.outputFile == null) {
			if (this.sourcePath == null)
				return null;
			// The derived file is kept in outputFile, so later load calls reuse it. thumbnailFile
			// returns null when the cache directory cannot be obtained.
			this.outputFile = thumbnailFile(this.context, this.sourcePath, this.options);
		}
		if (this.outputFile == null)
			return null;
		return loadThumbnail(this.context, this.source, this.callback, this.outputFile, this.sourcePath, this.options);
	}

	public ThumbnailLoader setCallback(GenerateListener callback) {
		this.callback = callback;
		return this;
	}

	public ThumbnailLoader withTouch() {
		this.options |= 0x4;
		return this;
	}

	public static interface GenerateListener {
		void onBeforeGenerate();
	}
}
