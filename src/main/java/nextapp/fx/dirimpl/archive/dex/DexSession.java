/*
 * A pooled connection that gives DexDirectory access to a DexIndex. open reuses the index stored
 * as session data on the pool and builds one only when none is stored, so sessions on the same key
 * share one parsed index.
 */
package nextapp.fx.dirimpl.archive.dex;

import android.content.Context;

import archive.ArchiveItem;

import app.error.ArchiveException;

import nextapp.xf.connection.Connection;
import nextapp.xf.connection.ConnectionPool2;

class DexSession extends Connection {

    private final Context context;
    private DexIndex index;
    private final ArchiveItem key;

    DexSession(Context context, ArchiveItem key) {
        this.context = context;
        this.key = key;
    }

    @Override
    protected void open() throws ArchiveException {
        ConnectionPool2 sessionInfo = this.getSession();
        // Locking on the class means two sessions opening at the same time cannot both build an
        // index.
        synchronized (DexSession.class) {
            index = (DexIndex) sessionInfo.getSessionData();
            if (index == null) {
                index = new DexIndex(context, key);
            }
            sessionInfo.setSessionData(index);
        }
    }

    @Override
    protected void close() {
        // Drops only this session's reference; the index stays in the pool's session data and is
        // not disposed here.
        index = null;
    }

    @Override
    protected String describe() {
        return String.valueOf(key);
    }

    @Override
    protected boolean isOpen() {
        return index != null;
    }

    /**
     * Can be used only between open and close; at other times it throws an internal error.
     */
    DexIndex getIndex() throws ArchiveException {
        if (index == null) {
            throw ArchiveException.internalError(null);
        }
        return index;
    }
}
