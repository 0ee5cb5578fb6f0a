/*
 * Holds a fixed summary of indexed content: collection and item counts with sizes per folder, and
 * item counts with sizes per media type. The constructor adds the root folder and every mapped
 * folder into totals once. It splits media sizes into audio, image, video, text-or-document and
 * other buckets by the part of each type before the slash. The getters return these stored
 * numbers, and per-path lookups fall back to a shared all-zero folder.
 */
package nextapp.fx.db.file;

import app.mime.MimeTypes;
import app.text.TextFormat;

import java.util.Map;

public class ContentMetrics {
	
	/**
	 * The counters are package-visible fields with no setters, so code in this package fills them
	 * in directly; a null name prints as the root.
	 */
	static class FolderMetrics {
		int collectionCount = 0;
		int itemCount = 0;
		long size = 0;
		
		private final String name;
		
		FolderMetrics(String name) {
			super();
			this.name = name;
		}

		@Override
		public String toString() {
			StringBuilder result = new StringBuilder();
			result.append("[Folder] ");
			result.append(name == null ? "[ROOT]" : name);
			result.append("; collections: ");
			result.append(collectionCount);
			result.append(", items: ");
			result.append(itemCount);
			result.append(", size: ");
			result.append(TextFormat.formatSize(size, false));
			return result.toString();
		}

	}
	
	/**
	 * mediaType must not be null, because the ContentMetrics constructor calls indexOf on it.
	 */
	static class MediaMetrics {
		int itemCount = 0;
		long size = 0;
		
		private final String mediaType;

		MediaMetrics(String mediaType) {
			super();
			this.mediaType = mediaType;
		}
		
		@Override
		public String toString() {
			StringBuilder result = new StringBuilder();
			result.append("[MediaType] ");
			result.append(mediaType);
			result.append("; items: ");
			result.append(itemCount);
			result.append(", size: ");
			result.append(TextFormat.formatSize(size, false));
			return result.toString();
		}
		
	}

	/**
	 * Returned for a path with no entry, so the per-path getters give zeros instead of failing on
	 * null.
	 */
	private static final FolderMetrics EMPTY_FOLDER = new FolderMetrics(null);
	
	private final Map<String,ContentMetrics.FolderMetrics> folders;

	private final Map<String,ContentMetrics.MediaMetrics> mediaTypes;
	
	private final int totalCollections;

	private final int totalItems;

	private final long totalSize;

	private final long textSize;

	private final long videoSize;
	
	private final long audioSize;
	
	private final long imageSize;

	private final long otherSize;
	
	private final ContentMetrics.FolderMetrics rootFolder;

	ContentMetrics(ContentMetrics.FolderMetrics rootFolder, Map<String,ContentMetrics.FolderMetrics> folders, Map<String,ContentMetrics.MediaMetrics> mediaTypes) {
		super();
		this.rootFolder = rootFolder;
		this.folders = folders;
		this.mediaTypes = mediaTypes;
		
		int collectionCount = 0;
		int itemCount = 0;
		long totalSize = 0;
		
		// The root is not taken from the map, so each total is the root plus every map value.
		collectionCount += rootFolder.collectionCount;
		itemCount += rootFolder.itemCount;
		totalSize += rootFolder.size;
		
		for (ContentMetrics.FolderMetrics folderMetrics : folders.values()) {
			collectionCount += folderMetrics.collectionCount;
			itemCount += folderMetrics.itemCount;
			totalSize += folderMetrics.size;
		}
		
		this.totalCollections = collectionCount;
		this.totalItems = itemCount;
		this.totalSize = totalSize;
		
		long audioSize = 0;
		long imageSize = 0;
		long videoSize = 0;
		long otherSize = 0;
		long textSize = 0;
		
		for (ContentMetrics.MediaMetrics mediaMetrics : mediaTypes.values()) {
			// A type with no slash is skipped and adds to no bucket, although toString still
			// prints it. For example, "image/jpeg" yields "image" and goes to imageSize, while
			// "application/pdf" goes to textSize only if MimeTypes.isDocumentType accepts it, and
			// otherwise to otherSize.
			int divider = mediaMetrics.mediaType.indexOf('/');
			if (divider == -1) {
				continue;
			}
			String typeType = mediaMetrics.mediaType.substring(0, divider);
			if ("audio".equals(typeType)) {
				audioSize += mediaMetrics.size;
			} else if ("image".equals(typeType)) {
				imageSize += mediaMetrics.size;
			} else if ("video".equals(typeType)) {
				videoSize += mediaMetrics.size;
			} else if ("text".equals(typeType) || MimeTypes.isDocumentType(mediaMetrics.mediaType)) {
				textSize += mediaMetrics.size;
			} else {
				otherSize += mediaMetrics.size;
			}
		}
		
		this.audioSize = audioSize;
		this.textSize = textSize;
		this.imageSize = imageSize;
		this.otherSize = otherSize;
		this.videoSize = videoSize;
		
	}

	/**
	 * A null path selects the root, and a path missing from the map selects EMPTY_FOLDER; the same
	 * fallback applies if the root itself is null.
	 */
	private ContentMetrics.FolderMetrics getFolderMetrics(String path) {
		ContentMetrics.FolderMetrics result;
		if (path == null) {
			result = rootFolder;
		} else {
			result = folders.get(path);
		}
		return result == null ? EMPTY_FOLDER : result;
	}

	public long getAudioSize() {
		return audioSize;
	}

	public long getTextSize() {
		return textSize;
	}

	/**
	 * All three per-path getters go through getFolderMetrics, so they share its null and
	 * unknown-path handling.
	 */
	public int getCollectionCount(String path) {
		return getFolderMetrics(path).collectionCount;
	}

	public int getItemCount(String path) {
		return getFolderMetrics(path).itemCount;
	}

	public long getSize(String path) {
		return getFolderMetrics(path).size;
	}

	public long getImageSize() {
		return imageSize;
	}

	public long getOtherSize() {
		return otherSize;
	}

	public int getTotalCollections() {
		return totalCollections;
	}

	public int getTotalItems() {
		return totalItems;
	}

	public long getTotalSize() {
		return totalSize;
	}

	public long getVideoSize() {
		return videoSize;
	}

	@Override
	public String toString() {
		// Prints the root first, then the folders and media types in the maps' own iteration
		// order.
		StringBuilder result = new StringBuilder();
		result.append("--- Content Metrics ---\n");
		result.append(rootFolder);
		result.append('\n');
		for (ContentMetrics.FolderMetrics folderMetrics : folders.values()) {
			result.append(folderMetrics);
			result.append('\n');
		}
		for (ContentMetrics.MediaMetrics mediaMetrics : mediaTypes.values()) {
			result.append(mediaMetrics);
			result.append('\n');
		}
		return result.toString();
	}

}
