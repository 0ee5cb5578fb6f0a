/*
 * Presents one compressed file as a catalog of exactly one entry, named after the file with its
 * compression suffix removed. Only BZIP2, GZIP, LZMA and XZ are accepted; any other format fails
 * at construction with a not-implemented error.
 */
package archive;

import app.error.ArchiveException;
import node.FileNode;

public class SingleStreamSource implements EntryCatalogSource<SingleStreamEntry> {
	private final SingleStreamEntry entry;
	
	public SingleStreamSource(ArchiveFormat format, FileNode fileNode) throws ArchiveException  {
		
		// The suffix is tested on a lower-cased copy but cut from the original, so case is kept:
		// "Report.TXT.GZ" becomes "Report.TXT". A name without the expected suffix is used whole.
		String name = fileNode.getName().trim();
		String lowerName = name.toLowerCase();
		
		String entryName;

		switch(format) {
		case BZIP2:
			if(lowerName.endsWith(".bz2"))
				entryName = name.substring(0, name.length() - 4);
			else
				entryName = name;
			this.entry = new SingleStreamEntry(entryName, fileNode);
			break;
		case GZIP:
            if(lowerName.endsWith(".gz")) {
                name = name.substring(0, name.length() - 3);
			} else if(lowerName.endsWith(".gzip")) {
                name = name.substring(0, name.length() - 5);
            }
			this.entry = new SingleStreamEntry(name, fileNode);
			break;
		case LZMA:
			if(lowerName.endsWith(".lzma"))
				entryName = name.substring(0, name.length() - 5);
			else
				entryName = name;
			this.entry = new SingleStreamEntry(entryName, fileNode);
			break;
		case XZ:
			if(lowerName.endsWith(".xz"))
				entryName = name.substring(0, name.length() - 3);
			else
				entryName = name;
			this.entry = new SingleStreamEntry(entryName, fileNode);
			break;
		default:
			throw ArchiveException.notImplemented(null);
		}
	}

	@Override
	public SingleStreamEntry getEntry(int index) {
		return this.entry;
	}

	@Override
	public Status getStatus() {
		return Status.OK;
	}

	@Override
	public int getSize() {
		return 1;
	}
}
