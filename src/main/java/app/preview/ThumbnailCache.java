/*
 * Holds two synchronized maps keyed by FilePath, shared between loaders. The first maps a key to
 * the location of its thumbnail file and has no bound. The second holds decoded drawables and is
 * built as a BoundedLinkedMap with a bound of 25. Each call is synchronized on its own, so a get
 * followed by a put is not atomic.
 */
package app.preview;

import android.graphics.drawable.Drawable;

import app.error.FilePath;
import app.util.BoundedLinkedMap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ThumbnailCache {

	public static class CacheEntry {
		public final Drawable drawable;
		/**
		 * Records the scaled flag given by the caller of putEntry().
		 */
		public final boolean isScaled;

		private CacheEntry(Drawable drawable, boolean scaled) {
			this.drawable = drawable;
			this.isScaled = scaled;
		}
	}

	private final Map<FilePath, String> pathByKey = Collections.synchronizedMap(new HashMap<FilePath, String>());
	private final Map<FilePath, CacheEntry> entries = Collections.synchronizedMap(new BoundedLinkedMap<FilePath, CacheEntry>(25));

	public void clear() {
		pathByKey.clear();
		entries.clear();
	}

	public CacheEntry getEntry(FilePath key) {
		return entries.get(key);
	}

	public String getPath(FilePath key) {
		return pathByKey.get(key);
	}

	public void putEntry(FilePath key, Drawable value, boolean scaled) {
		// A null drawable removes the entry rather than storing null.
		if (value == null) {
			entries.remove(key);
		} else {
			entries.put(key, new CacheEntry(value, scaled));
		}
	}

	public void putPath(FilePath key, String value) {
		pathByKey.put(key, value);
	}
}
