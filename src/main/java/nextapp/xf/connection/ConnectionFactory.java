/*
 * Builds the connections for a source and states its pool limits; each limit defaults to 0, so a
 * factory overrides only the ones it needs.
 */
package nextapp.xf.connection;

import android.content.Context;

import app.error.ArchiveException;

/**
 * Creates the connections of one kind of source. A value of zero or less from the limits below
 * means "no limit" or "use the default timeout".
 */
public interface ConnectionFactory {

    Connection create(Context context, ActionSource source) throws ArchiveException;

    default int getMaxConnections() {
        return 0;
    }

    default long getActiveTimeout() {
        return 0;
    }

    default long getIdleTimeout() {
        return 0;
    }
}
