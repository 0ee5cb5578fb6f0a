/*
 * Wraps the output stream of a pooled connection. Every write fails with an IOException once the
 * connection reports itself inactive. Closing the stream hands the connection back through
 * SessionManager.releaseConnection. If closing the wrapped stream or the onClosed hook fails, the
 * connection is first invalidated and released, and then the failure is rethrown.
 */
package nextapp.xf.connection;

import app.mime.ForwardingOutputStream;

import app.error.ArchiveException;

import java.io.IOException;
import java.io.OutputStream;

public class ConnectionOutputStream extends ForwardingOutputStream {

    private final Connection connection;

    public ConnectionOutputStream(final Connection connection, final OutputStream outputStream) {
        super(outputStream);
        this.connection = connection;
    }

    /**
     * Runs only after the wrapped stream has closed without error, and still before the connection
     * is released.
     */
    protected void onClosed() {
        // Instances wishing to receive close notifications may override this method.
    }

    @Override
    public void close() throws IOException {
        // The inner try turns a RuntimeException into an IOException. The outer catch covers both
        // that and any IOException from super.close, so every failure path invalidates the
        // connection before releasing it.
        try {
            try {
                super.close();
                onClosed();
            } catch (RuntimeException e) {
                throw new IOException(e);
            }
        } catch (final Throwable t) {
            // Closing failed: the connection must not be reused.
            connection.invalidate();
            // A release error on this path is swallowed so that the first failure, not this one,
            // reaches the caller.
            try {
                SessionManager.releaseConnection(connection);
            } catch (final ArchiveException ignored) {
                // The original failure is rethrown below.
            }
            throw t;
        }
        // Reached only when the close succeeded. A failed release is then reported as an
        // IOException wrapping the ArchiveException.
        try {
            SessionManager.releaseConnection(connection);
        } catch (final ArchiveException ex) {
            throw new IOException(ex);
        }
    }

    @Override
    public void write(final int oneByte) throws IOException {
        // Each write overload makes the same isActive check before delegating, so no bytes reach
        // the wrapped stream after the connection has gone inactive.
        if (!connection.isActive()) {
            throw new IOException("Connection closed.");
        }
        super.write(oneByte);
    }

    @Override
    public void write(final byte[] buffer) throws IOException {
        if (!connection.isActive()) {
            throw new IOException("Connection closed.");
        }
        super.write(buffer);
    }

    @Override
    public void write(final byte[] buffer, final int offset, final int length) throws IOException {
        if (!connection.isActive()) {
            throw new IOException("Connection closed.");
        }
        super.write(buffer, offset, length);
    }
}
