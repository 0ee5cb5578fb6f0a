/*
 * Keeps one parsed RAR archive per connection session. open() takes the archive cached as the
 * session pool's data, or builds one from a local copy of the source entry, and stores it back so
 * later connections on that session reuse it. close() only drops this connection's reference,
 * after which getArchive() throws until open() runs again.
 */
package nextapp.fx.dirimpl.archive.rar;

import archive.ArchiveFiles;
import archive.ArchiveItem;
import archive.RarArchive;

import app.task.CancelException;

import app.error.ArchiveException;

import java.io.File;

import nextapp.xf.connection.Connection;
import nextapp.xf.connection.ConnectionPool2;

class RarConnection
extends Connection {

	private RarArchive archive;
	private final ArchiveItem source;
	
	RarConnection(ArchiveItem source) {
		this.source = source;
	}
	
	@Override
	protected void open() throws ArchiveException, CancelException {
		ConnectionPool2 pool = getSession();
		// Locking the pool makes the check and store one step, so two connections opening at once
		// cannot each build their own archive.
		synchronized(pool) {
			archive = (RarArchive) pool.getSessionData();
			if (archive == null) {
				File localFile = ArchiveFiles.getLocalFile(source.entry);
				archive = new RarArchive(localFile);
			}
			pool.setSessionData(archive);
		}
	}
		
	@Override
	protected void close() {
		archive = null;
	}
	
	@Override
	protected String describe() {
		return String.valueOf(source);
	}
	
	@Override
	protected boolean isOpen() {
		return archive != null;
	}

	public RarArchive getArchive() throws ArchiveException {
		if (archive == null) {
			throw ArchiveException.internalError(null);
		}
		return archive;
	}
	
}
