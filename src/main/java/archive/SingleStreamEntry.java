/*
 * Describes the one entry inside a single-stream compressed file, taking its size and crc value
 * from the node's reported size and last-modified time rather than from decompressed data.
 */
package archive;

import app.error.FilePath;
import node.FileNode;

class SingleStreamEntry implements Entry {
	private final FilePath path;
	private final long crc;
	private final long size;
	
	SingleStreamEntry(String path, FileNode preview) {
		this.path = new FilePath(path);
		this.crc = preview.getLastModified();
		this.size = preview.getSize();
	}

	@Override
	public FilePath getPath() {
		return this.path;
	}

	@Override
	public long getSize() {
		return this.size;
	}
}
