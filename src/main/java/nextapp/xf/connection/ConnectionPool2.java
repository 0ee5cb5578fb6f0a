/*
 * Hands out connections for one session through a ConnectionPool, reusing an open idle connection
 * before opening a new one. A state field moves from ACTIVE to DISPOSING on dispose, and to
 * DISPOSED once the pool's total count is zero. obtainConnection refuses work as soon as the state
 * stops accepting. release either returns a connection to the idle set or, after dispose, closes
 * it. lastActivity holds the uptime of the last obtain or release, and the idle-time queries read
 * it. Broadcast intents announce each created connection and each release or disposal.
 */
package nextapp.xf.connection;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import app.task.CancelException;

import app.core.DebugFlags;
import app.error.ArchiveException;
import app.error.IdGenerator;


import java.util.Collection;

public class ConnectionPool2 {

    /**
     * Only ACTIVE accepts new work. Both DISPOSING and DISPOSED make obtainConnection throw and
     * make release close connections instead of keeping them.
     */
    public enum PoolState {
        ACTIVE(true),
        DISPOSING(false),
        DISPOSED(false);

        private final boolean accepting;

        PoolState(final boolean accepting) {
            this.accepting = accepting;
        }

        public boolean isAccepting() {
            return this.accepting;
        }
    }

    private final Context context;
    private final ConnectionPool connections;
    private final ActionSource factory;

    /**
     * Set from outside and disposed by dispose. It is not cleared afterwards.
     */
    private Disposable sessionData;
    private PoolState state = PoolState.ACTIVE;

    /**
     * Measured with uptimeMillis, so it is only comparable with other uptimeMillis values, such as
     * the timestamp passed to isEmptyAndIdleSince.
     */
    private long lastActivity = SystemClock.uptimeMillis();

    /**
     * Held only while an idle connection is taken, so that two callers cannot receive the same
     * idle connection.
     */
    private final Object lock = new Object();

    ConnectionPool2(final Context context, final ConnectionFactory connectionFactory, final ActionSource factory) {
        this.context = context;
        this.factory = factory;
        this.connections = new ConnectionPool(this, connectionFactory);
    }

    /**
     * Loops until it finds an open idle connection or the idle set is empty. Each idle connection
     * that is no longer open is closed and dropped. A usable one is registered as active before it
     * is returned.
     */
    private Connection takeIdleConnection() throws ArchiveException {
        synchronized (this.lock) {
            Connection m;
            do {
                m = this.connections.acquireIdle();
                if (m == null) {
                    // There were no available connections.
                    return null;
                }
                if (m.isOpen()) {
                    // This is a valid connection, return it.
                    this.connections.addActive(m);
                    m.touch();
                    return m;
                }
                // The connection is invalid, close and try again.
                m.close();
            } while (true);
        }
    }

    /**
     * If creating or opening fails, any connection already made is removed from the active set and
     * closed. A close error is only logged, and the original throwable is rethrown; precise
     * rethrow keeps the declared exception types. The created broadcast is sent only on success.
     */
    private Connection createConnection() throws ArchiveException, CancelException {
        Connection m = null;
        try {
            m = this.connections.createConnection(this.factory);
            m.open();
        } catch (final Throwable th) {
            if (m != null) {
                this.connections.removeActive(m);
                try {
                    m.close();
                } catch (final ArchiveException ex) {
                    Log.w(IdGenerator.logTag, "Exception attempting to disconnect failed connection.", ex);
                }
            }
            throw th;
        }
        this.context.sendBroadcast(new Intent(
                "nextapp.xf.intent.action.SESSION_CONNECTION_CREATED"));
        return m;
    }

    private void updateLastActivity() {
        this.lastActivity = SystemClock.uptimeMillis();
    }

    /**
     * The state check comes first, so a disposing pool creates nothing. Reuse is tried before
     * creation.
     */
    Connection obtainConnection() throws ArchiveException, CancelException {
        if (!this.state.accepting) {
            throw ArchiveException.connectionNotAvailable(null);
        }
        updateLastActivity();
        final Connection newConnection = takeIdleConnection();
        return (newConnection == null) ? this.createConnection() : newConnection;
    }

    /**
     * Disposes idle connections and the session data object.
     */
    void dispose() {
        // Switching to DISPOSING first makes any later release close its connection rather than
        // return it to the idle set. Each idle connection is closed and then, in finally,
        // disconnected, even if the close failed. Connections still in use stay open. If any
        // remain, the state stays DISPOSING until release brings the total to zero.
        this.state = PoolState.DISPOSING;
        for (final Connection connection : this.connections.drainIdle()) {
            try {
                connection.close();
            } catch (final ArchiveException ex) {
                Log.w(IdGenerator.logTag, "Exception disposing of idle connection: " + connection, ex);
            } finally {
                try {
                    connection.disconnect();
                } catch (final ArchiveException ex) {
                    Log.w(IdGenerator.logTag, "Error while disposing connections, could not dispose: "
                            + connection, ex);
                }
            }
        }
        final Disposable sessionData = this.sessionData;
        if (sessionData != null) {
            try {
                sessionData.dispose();
            } catch (final ArchiveException ex) {
                Log.w(IdGenerator.logTag, "Error disposing session data object.", ex);
            }
        }
        if (this.connections.getTotalCount() == 0) {
            this.state = PoolState.DISPOSED;
        }

        // Sent on every dispose, whether or not the state reached DISPOSED.
        final Intent intent = new Intent(
                "nextapp.xf.intent.action.SESSION_CONNECTION_DISPOSED");
        this.context.sendBroadcast(intent);
    }

    public int getConnectionCount() {
        return this.connections.getActiveCount();
    }

    public Context getContext() {
        return this.context;
    }

    public Disposable getSessionData() {
        return this.sessionData;
    }

    /**
     * Returns -1 while the pool is not empty. Otherwise it returns the milliseconds since the last
     * obtain or release: a last activity at uptime 10000 read at uptime 25000 gives 15000.
     */
    public long getIdleTime() {
        if (!isEmpty()) {
            return -1L;
        }
        return SystemClock.uptimeMillis() - this.lastActivity;
    }

    public int getIdleConnectionCount() {
        return this.connections.getIdleCount();
    }

    public long getLongestConnectionIdleTime() {
        return this.connections.getIdleTime();
    }

    public PoolState getState() {
        return this.state;
    }

    public ActionSource getFactory() {
        return this.factory;
    }

    boolean isEmpty() {
        return this.connections.isEmpty();
    }

    /**
     * Uses a strict comparison, so activity at exactly the given timestamp counts as recent.
     */
    boolean isEmptyAndIdleSince(final long timestamp) {
        return this.lastActivity < timestamp && this.connections.isEmpty();
    }

    boolean hasConnectionInUse() {
        return this.connections.hasInUse();
    }

    /**
     * removeExpired may return null, which means nothing to prune. Each pruned connection is
     * closed and then disconnected in finally. Errors from either step are only logged.
     */
    void prune(final long threshold) {
        final Collection<Connection> pruned = this.connections.removeExpired(threshold);
        if (pruned != null) {
            for (final Connection connection : pruned) {
                try {
                    if (DebugFlags.verbose) {
                        Log.d(IdGenerator.logTag, "PRUNE: " + connection);
                    }
                    connection.close();
                } catch (final ArchiveException ex) {
                    Log.w(IdGenerator.logTag, "Error while pruning connections, could not disconnect: "
                            + connection, ex);
                } finally {
                    try {
                        connection.disconnect();
                    } catch (final ArchiveException ex) {
                        Log.w(IdGenerator.logTag, "Error while disposing connections, could not dispose: "
                                + connection, ex);
                    }
                }
            }
        }
    }

    public void setSessionData(final Disposable data) {
        this.sessionData = data;
    }

    /**
     * The connection always leaves the active set first, so the total count no longer includes it
     * when the DISPOSED check runs.
     */
    void release(final Connection connection) throws ArchiveException {
        try {
            updateLastActivity();
            this.connections.removeActive(connection);
            // After dispose the connection is closed instead of kept. The last one released moves
            // the state to DISPOSED.
            if (!this.state.accepting) {
                connection.close();
                if (this.connections.getTotalCount() == 0) {
                    this.state = PoolState.DISPOSED;
                }
                return;
            }
            connection.touch();
            // An invalidated connection is left out of the idle set, so it is never handed out
            // again.
            if (!connection.isInvalidated()) {
                this.connections.addIdle(connection);
            }
        } finally {
            // Sent in finally, so listeners hear of the release even when closing the connection
            // threw.
            final Intent intent = new Intent(
                    "nextapp.xf.intent.action.SESSION_CONNECTION_DISPOSED");
            this.context.sendBroadcast(intent);
        }
    }
}
