/*
 * Base for a pooled connection that subclasses open, close and describe. A pool attaches itself
 * through setSession and refreshes lastUsedTime through touch, which pool idle and expiry checks
 * read. invalidate marks the connection unusable and tears it down, and isActive ties stream reads
 * to the state of the owning pool.
 */
package nextapp.xf.connection;

import android.os.SystemClock;
import android.util.Log;

import app.error.ArchiveException;
import app.error.IdGenerator;

import app.task.CancelException;

public abstract class Connection {
    
    private static int nextId = 0;
    /**
     * Taken from a static counter starting at 0, so ids follow creation order.
     */
    public final int id = nextId++;
    
    private boolean invalidated = false;
    private ConnectionPool2 session;
    /**
     * Set at construction in uptime milliseconds, which wall clock changes do not affect.
     */
    private long lastUsedTime = SystemClock.uptimeMillis();
    
    protected abstract void open() throws ArchiveException, CancelException;
    
    protected abstract void close() throws ArchiveException;
    
    protected void disconnect() throws ArchiveException {
    }
    
    long getLastUsedTime() {
        return lastUsedTime;
    }
    
    public ConnectionPool2 getSession() throws ArchiveException {
        // Until a pool calls setSession there is no session, and callers get a
        // connection-not-available error.
        if (session == null) {
            throw ArchiveException.connectionNotAvailable(null);
        }
        return session;
    }
    
    protected abstract String describe();
    
    @Override
    protected void finalize() throws Throwable {
        try {
            // A connection still open when it is collected is logged and closed here.
            if (isOpen()) {
                Log.e(IdGenerator.logTag, "Connection finalized while open: " + this);
                close();
            }
        } finally {
            super.finalize();
        }
    }
    
    public void invalidate() {
        // The new Exception is logged only to record the caller's stack.
        Log.w(IdGenerator.logTag, "Invalidating connection (" + getClass().getName() + "), " + toString(), new Exception());
        this.invalidated = true;
        // close and disconnect are tried separately, so a failure in close is logged and
        // disconnect still runs.
        try {
            close();
        } catch (ArchiveException e) {
            Log.w(IdGenerator.logTag, "Error occurred while disconnecting invalidated connection (" + getClass().getName() + ")", e);
        }
        try {
            disconnect();
        } catch (ArchiveException e) {
            Log.w(IdGenerator.logTag, "Error occurred while disconnecting invalidated connection (" + getClass().getName() + ")", e);
        }
    }
    
    protected abstract boolean isOpen();
    
    public boolean isInvalidated() {
        return invalidated;
    }
    
    boolean isActive() {
        // False when no pool is set or the pool has left the ACTIVE state; ConnectionInputStream
        // reads check this.
        return session != null && session.getState() == ConnectionPool2.PoolState.ACTIVE;
    }
    
    public boolean isBusy() {
        // Subclasses can override this; ConnectionList.hasInUse reads it.
        return false;
    }
    
    void setSession(ConnectionPool2 session) {
        this.session = session;
    }
    
    void touch() {
        lastUsedTime = SystemClock.uptimeMillis();
    }
    
    @Override
    public String toString() {
        return "Connection[ID#" + id + " / " + describe() + ",la=" + (SystemClock.uptimeMillis() - lastUsedTime) + "ms]";
    }
}
