/*
 * Base for 7z directory and file nodes: holds the wrapped archive entry, resolves it lazily
 * through a session connection, and derives the parent node from the path.
 */
package nextapp.fx.dirimpl.archive.sevenzip;

import android.content.Context;
import android.os.Parcel;

import archive.ArchiveDirectory;
import archive.ArchiveEntryWrapper;
import archive.ListedArchive;

import app.task.CancelException;

import app.error.ArchiveException;
import app.error.FilePath;

import node.ContainerNode;
import node.Protectable;

import nextapp.fx.dirimpl.archive.ArchiveCatalog;
import nextapp.xf.connection.SessionManager;

public abstract class SevenZipEntry extends ArchiveDirectory implements Protectable {

	SevenZipEntry(Parcel in) {
		super(in);
	}

	SevenZipEntry(FilePath path) {
		super(path);
	}

	/**
	 * Does nothing once the entry is set; otherwise looks it up in the listed archive and releases
	 * the connection in any case. The result may still be null.
	 */
	@Override
	public void create(Context context) throws ArchiveException, CancelException {
		if (entry != null) {
			return;
		}
		SevenZipConnection connection = (SevenZipConnection) SessionManager.acquire(context, catalog.source);
		try {
			ListedArchive archive = connection.getArchive();
			entry = (ArchiveEntryWrapper) archive.findEntry(nextEntry());
		} finally {
			SessionManager.releaseConnection(connection);
		}
	}

	/**
	 * Filled by a parent's listing through setEntry or by create().
	 */
	ArchiveEntryWrapper entry;

	@Override
	protected Class catalogClass() {
		return ArchiveCatalog.class;
	}

	void setEntry(ArchiveEntryWrapper entry) {
		this.entry = entry;
	}

	@Override
	public boolean isProtected() {
		return false;
	}

	@Override
	public ContainerNode getParent() {
		FilePath parentPath = path.getParent();
		if (parentPath == null) {
			return null;
		} else {
			return new SevenZipDirectory(parentPath);
		}
	}

	@Override
	public long getLastModified() {
		// Long.MIN_VALUE marks an unresolved entry, unlike the RAR nodes, which report 0.
		return entry == null ? Long.MIN_VALUE : entry.getLastModified();
	}
}
