/*
 * Thread-safe list of connections, with every method but count synchronized on the list object.
 * ConnectionPool keeps one for active and one for idle connections and uses it to add, take,
 * expire and measure them.
 */
package nextapp.xf.connection;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

class ConnectionList {

    private List<Connection> connections = new ArrayList<>();

    synchronized void add(Connection connection) {
        // Adding a connection already present, by equals, does nothing.
        if (connections.contains(connection)) {
            return;
        }
        connections.add(connection);
    }

    synchronized Collection<Connection> drain() {
        // The list is swapped for a new one, so the caller owns the returned list and later
        // changes here do not reach it.
        List<Connection> drainedConnections = connections;
        connections = new ArrayList<>();
        return drainedConnections;
    }

    synchronized long getIdleTime() {
        long currentTime = SystemClock.uptimeMillis();
        // Result is the largest time since last use, or -1 when empty. Example: at 10000 with
        // last-use times 7000 and 9000, the result is 3000.
        long idleTime = -1;
        for (Connection connection : connections) {
            long connectionIdleTime = currentTime - connection.getLastUsedTime();
            if (connectionIdleTime > idleTime) {
                idleTime = connectionIdleTime;
            }
        }
        return idleTime;
    }

    synchronized boolean hasInUse() {
        for (Connection connection : connections) {
            if (connection.isBusy())
                return true;
        }
        return false;
    }

    synchronized Connection poll() {
        int connectionCount = connections.size();
        if (connectionCount == 0) {
            return null;
        }
        // Takes the earliest added connection first.
        return connections.remove(0);
    }

    synchronized Collection<Connection> removeOlderThan(long cutoffRequestTime) {
        // Stays null when nothing is removed, so callers get null rather than an empty collection.
        Collection<Connection> idlePruneList = null;
        for (Iterator<Connection> it = connections.iterator(); it.hasNext(); ) {
            Connection connection = it.next();
            if (connection.getLastUsedTime() < cutoffRequestTime) {
                if (idlePruneList == null) {
                    idlePruneList = new ArrayList<>();
                }
                idlePruneList.add(connection);
                it.remove();
            }
        }
        return idlePruneList;
    }

    synchronized void remove(Connection connection) {
        connections.remove(connection);
    }

    synchronized int size() {
        return connections.size();
    }

    /**
     * Like size but without taking this list's lock.
     */
    int count() {
        return connections.size();
    }
}
