/*
 * Wraps either a junrar file header or a bare path as a catalog entry. Entries built from a header
 * take their normalized name, size and time from it. Path-only entries have a null header and act
 * as directories of size 0 with no time.
 */
package archive;

import com.github.junrar.rarfile.FileHeader;
import app.error.FilePath;

import java.util.Date;

public class RarEntry implements Entry {
	private final FileHeader header;
	private final FilePath path;

    private RarEntry(FilePath path) {
        this.path = path;
        this.header = null;
    }

	private RarEntry(FileHeader header) {
		this.header = header;
		// Backslashes in the stored name become forward slashes here, so catalog paths always use
		// forward slashes.
		String path = RarArchive.normalizePath(header.getFileName());
		this.path = new FilePath(path);
	}

	static RarEntry fromHeader(FileHeader header) {
		return new RarEntry(header);
	}

    static RarEntry fromPath(FilePath path) {
        return new RarEntry(path);
    }

	@Override
	public FilePath getPath() {
		return this.path;
	}

	FileHeader getHeader() {
		return header;
	}

    /**
     * Returns milliseconds since the epoch, or 0 when there is no header or the header has no
     * modification time.
     */
    public long getLastModified() {
        Date d = null;
        if(header != null) {
            d = header.getMTime();
        }

        if (d == null) {
            return 0L;
        }

        return d.getTime();
    }

    public boolean isDirectory() {
        if(header == null) {
            return true;
        }

        return header.isDirectory();
    }

    @Override
	public long getSize() {
        if(header == null) {
            return 0;
        }

		return header.getFullUnpackSize();
	}
}
