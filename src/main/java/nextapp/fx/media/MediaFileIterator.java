/*
 * Walks a file tree from one target and yields each file and directory it reaches, target first.
 * Pending entries sit in a map sorted case-insensitively by absolute path, and advance always
 * takes the lowest key, so order follows path sorting rather than strict depth or breadth.
 * Directories are expanded only when readable and, without includeHidden, not hidden. A directory
 * holding .nomedia is recorded, and its children are not queued unless hidden files are included.
 * The next element is always prefetched, so hasNext is only a null check.
 */
package nextapp.fx.media;

import app.mime.PathUtils;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

class MediaFileIterator implements Iterator<File> {
	private final Map<String,File> pendingFiles = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	/**
	 * Only the most recently found .nomedia directory is kept here; later directories are filtered
	 * by prefix against this one path, not against the whole recorded set.
	 */
	private String noMediaPath;
	private File nextFile;
	private final boolean includeHidden;
	private final Collection<String> noMediaDirectories = new HashSet<>();
	
	MediaFileIterator(File target, boolean includeHidden) {
		this.includeHidden = includeHidden;
		pendingFiles.put(target.getAbsolutePath(), target);
		// Prefetching here makes the target itself the first element returned, even when it is a
		// directory.
		nextFile = advance();
	}
	
	private File advance() {
		Iterator<File> it = pendingFiles.values().iterator();
		if (!it.hasNext()) {
			return null;
		}
		File result = it.next();
		String resultPath = result.getAbsolutePath();
		it.remove();
		
		// Plain files and hidden directories are returned without expansion, so a hidden directory
		// itself is still yielded.
		if (!result.isDirectory()) {
			return result;
		}
		if (!includeHidden && result.getName().startsWith(".")) {
			return result;
		}
		
		File[] children = result.listFiles();
		if (children == null) {
			// Can't read directory contents.
			return result;
		}

		// A directory under the latest .nomedia path inherits its exclusion, so its own children
		// are not searched for .nomedia.
		boolean filter = noMediaPath != null && resultPath.startsWith(noMediaPath);
		boolean containsNoMedia = false;
		if (!filter) {
			for (File child : children) {
				if (".nomedia".equals(child.getName())) {
					containsNoMedia = true;
					break;
				}
			}
		}
		if (containsNoMedia) {
			// Record this folder; its descendants are skipped unless hidden files are included.
			String normal = PathUtils.normalizeTrailingSlash(resultPath, true);
			noMediaDirectories.add(normal);
			noMediaPath = normal;
		}
		
		// Children are queued when the directory is neither filtered nor a .nomedia directory;
		// includeHidden overrides both, so then every readable directory is expanded.
		if (!(filter || containsNoMedia) || includeHidden) {
			for (File child : children) {
				if (!includeHidden && child.getName().startsWith(".")) {
					// Ignore hidden files if necessary.
					continue;
				}
				String key = child.getAbsolutePath();
				pendingFiles.put(key, child);
			}
		}
		
		return result;
	}

	public Collection<String> getNoMediaDirectories() {
		return Collections.unmodifiableCollection(noMediaDirectories);
	}
	
	@Override
	public File next() {
		File result = nextFile;
		nextFile = advance();
		return result;
	}

	@Override
	public boolean hasNext() {
		return nextFile != null;
	}
	
	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}
}
