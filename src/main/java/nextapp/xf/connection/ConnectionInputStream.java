/*
 * Input stream wrapper tied to a pooled connection: each read method overridden here fails with an
 * IOException once the connection's pool is no longer active, and close returns the connection to
 * SessionManager. A failed close instead invalidates the connection before releasing it, so it is
 * not reused.
 */
package nextapp.xf.connection;

import android.util.Log;

import app.error.ArchiveException;
import app.error.IdGenerator;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ConnectionInputStream extends FilterInputStream {


    private final Connection connection;

    /**
     * Hook for subclasses; runs after the wrapped stream closes and before the connection is
     * released.
     */
    protected void onStreamClosed() {}

    public ConnectionInputStream(Connection connection, InputStream in) {
        super(in);
        this.connection = connection;
    }

    @Override
    public void close() throws IOException {
        ArchiveException releaseException = null;
        try {
            try {
                super.close();
                onStreamClosed();
            } catch (RuntimeException e) {
                // RuntimeExceptions from the wrapped stream or the hook become IOExceptions, so
                // the handler below sees every failure.
                throw new IOException(e);
            }
        } catch (Throwable e) {
            // A failed close leaves the connection unusable.
            connection.invalidate();
            try {
                // A release error here is ignored so the original close failure is the one
                // rethrown.
                SessionManager.releaseConnection(connection);
            } catch (ArchiveException ignored) {
            }
            throw e;
        }
        // On success the connection is released, and any release error surfaces as the cause of an
        // IOException.
        try {
            SessionManager.releaseConnection(connection);
        } catch (ArchiveException e) {
            releaseException = e;
        }
        if (releaseException != null) {
            throw new IOException(releaseException);
        }
    }

    @Override
    public int read() throws IOException {
        // Checked before every read, so reads stop with an IOException once the owning pool leaves
        // the ACTIVE state.
        if (!connection.isActive()) {
            Log.d(IdGenerator.logTag, "Terminating input due to closed connection.");
            throw new IOException("Connection closed.");
        }
        return super.read();
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        if (!connection.isActive()) {
            Log.d(IdGenerator.logTag, "Terminating input due to closed connection.");
            throw new IOException("Connection closed.");
        }
        return super.read(buffer);
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        if (!connection.isActive()) {
            Log.d(IdGenerator.logTag, "Terminating input due to closed connection.");
            throw new IOException("Connection closed.");
        }
        return super.read(buffer, byteOffset, byteCount);
    }
}
