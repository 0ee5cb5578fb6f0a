/*
 * Tracks one pool's connections in two lists: active ones handed out, and idle ones available for
 * reuse. createConnection builds a new connection through the factory, enforcing the factory's
 * limit over both lists, binds it to the owning ConnectionPool2 and marks it used. Every method
 * synchronizes on this object, so count checks and list changes do not interleave.
 */
package nextapp.xf.connection;

import android.util.Log;

import app.core.DebugFlags;
import app.error.ArchiveException;
import app.error.IdGenerator;


import java.util.Collection;

class ConnectionPool {

    private final ConnectionList activeConnections = new ConnectionList();

    private final ConnectionList idleConnections = new ConnectionList();

    private final ConnectionFactory factory;

    private final ConnectionPool2 session;

    ConnectionPool(ConnectionPool2 session, ConnectionFactory factory) {
        this.factory = factory;
        this.session = session;
    }

    synchronized Collection<Connection> drainIdle() {
        return idleConnections.drain();
    }

    synchronized Connection acquireIdle() {
        if (DebugFlags.debug)
            Log.d(IdGenerator.logTag, "----- Acquire Idle connection A=" + activeConnections.size() + "/I=" + idleConnections.size());
        // The polled connection is not added to the active list here.
        return idleConnections.poll();
    }

    synchronized void addActive(Connection connection) {
        activeConnections.add(connection);
    }

    synchronized void addIdle(Connection connection) {
        idleConnections.add(connection);
    }

    synchronized Connection createConnection(ActionSource actionSource) throws ArchiveException {
        int maxConnections = factory.getMaxConnections();
        // A limit of zero or less means no cap. Example: limit 4 with 3 active and 1 idle gives 4
        // + 1 > 4, so tooManyConnections is thrown.
        if (maxConnections > 0) {
            int totalCount = getTotalCount();
            if (totalCount + 1 > maxConnections) {
                throw ArchiveException.tooManyConnections(null);
            }
        }
        Connection connection = factory.create(session.getContext(), actionSource);
        // The pool is bound before first use so getSession and isActive work, and touch starts the
        // idle clock.
        connection.setSession(session);
        connection.touch();
        activeConnections.add(connection);
        return connection;
    }

    synchronized int getActiveCount() {
        return activeConnections.count();
    }

    synchronized int getTotalCount() {
        return activeConnections.size() + idleConnections.size();
    }

    synchronized int getIdleCount() {
        return idleConnections.count();
    }

    synchronized long getIdleTime() {
        // Covers idle connections only; -1 when there are none.
        return idleConnections.getIdleTime();
    }

    synchronized boolean isEmpty() {
        return activeConnections.size() + idleConnections.size() == 0;
    }

    synchronized boolean hasInUse() {
        return activeConnections.hasInUse() || idleConnections.hasInUse();
    }

    synchronized Collection<Connection> removeExpired(long staleTime) {
        // Only idle connections expire; the result is null when none was last used before
        // staleTime.
        return idleConnections.removeOlderThan(staleTime);
    }

    synchronized void removeActive(Connection connection) {
        activeConnections.remove(connection);
    }
}
