/*
 * Wraps one shell session of a given type, root or user, for the connection framework: open
 * creates the session lazily, getSession2 hands it to callers, and close discards it. The session
 * field is the whole open state, so open does nothing while it is set, and close clears it even
 * when closing fails.
 */
package nextapp.fx.dirimpl.shell;

import android.content.Context;

import app.device.InteractiveShell;
import app.device.ShellType;
import app.error.ArchiveException;
import app.error.ServiceManager;
import app.shell2.ShellSession;

import nextapp.xf.connection.Connection;

import java.io.IOException;

public class ShellConnection
extends Connection {

    private final ShellType type;
    private final Context context;
    private ShellSession session2;

    ShellConnection(Context context, ShellType type) {
        this.context = context;
        this.type = type;
    }

    @Override
    protected boolean isOpen() {
        return session2 != null;
    }

    @Override
    protected void open() throws ArchiveException {
        ServiceManager.getWorkerThread();
        if (session2 != null) return;
        try {
            session2 = new ShellSession(context, type);
        } catch (IOException ioe) {
            // Only a root session that fails with an interactive-shell error is reported as root
            // being unavailable; every other failure becomes a generic error.
            if (type == ShellType.ROOT) {
                if (ioe instanceof InteractiveShell.InteractiveShellException) {
                    throw ArchiveException.rootShellNotAvailable(ioe);
                }
            }
            throw ArchiveException.failGeneric(ioe);
        }
    }

    @Override
    protected void close() throws ArchiveException {
        try {
            ServiceManager.getWorkerThread();
        } catch (Throwable t) {
            // Discard the session before propagating the failure.
            if (session2 != null) {
                try {
                    session2.close3();
                } catch (IOException ignored) {
                } finally {
                    session2 = null;
                }
            }
            // When the worker-thread call fails, the session is still closed quietly and cleared
            // before the failure propagates, so the connection is not left open.
            throw t;
        }

        IOException thrown = null;
        try {
            if (session2 != null) {
                try {
                    session2.close3();
                } catch (IOException ioe) {
                    thrown = ioe;
                }
            }
        } finally {
            session2 = null;
        }

        if (thrown != null) {
            throw ArchiveException.failGeneric(thrown);
        }
    }

    public ShellSession getSession2() throws ArchiveException {
        // Callers must open the connection first; a null session is reported as an internal error.
        if (session2 == null) throw ArchiveException.internalError(null);
        return session2;
    }

    @Override
    protected String describe() {
        return String.valueOf(type);
    }

}
