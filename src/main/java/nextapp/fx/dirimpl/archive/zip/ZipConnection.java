/*
 * Connection that shares one ZipArchive per session. open reuses the archive kept as session data
 * or builds a new one, and getArchive hands it to nodes while the connection is open.
 */
package nextapp.fx.dirimpl.archive.zip;

import archive.ArchiveItem;

import android.content.Context;

import app.error.ArchiveException;
import app.error.ServiceManager;

import app.archive2.ArchiveEntryFilter;
import app.task.CancelException;
import app.task.TaskThread;

import nextapp.xf.connection.Connection;
import nextapp.xf.connection.ConnectionPool2;

class ZipConnection extends Connection {

    private final Context context;
    private final ArchiveItem source;

    private ZipArchive archive;

    ZipConnection(Context context, ArchiveItem source) {
        this.context = context;
        this.source = source;
    }

    @Override
    protected void open() throws ArchiveException, CancelException {
        ConnectionPool2 session = getSession();
        // The class-wide lock runs every open one at a time. If the entry filter rejects an
        // encrypted archive, the exception skips setSessionData, so a later open builds the
        // archive again.
        synchronized (ZipConnection.class) {
            archive = (ZipArchive) session.getSessionData();
            if (archive == null) {
                archive = new ZipArchive(context, source);
                if (archive.testArchive()) {
                    TaskThread sm = ServiceManager.getWorkerThread();
                    ArchiveEntryFilter entryFilter = (ArchiveEntryFilter) sm.resolveTask(ArchiveEntryFilter.TAG);
                    if (entryFilter != null) {
                        if (!entryFilter.accepts(archive)) throw ArchiveException.passwordRequired(null,  null);
                    }
                }
            }
            session.setSessionData(archive);
        }
    }

    @Override
    protected void close() {
        // Only drops this connection's reference; the archive stays in the session for reuse.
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

    ZipArchive getArchive() throws ArchiveException {
        if (archive == null) {
            throw ArchiveException.notAvailable(null);
        }
        return archive;
    }
}
