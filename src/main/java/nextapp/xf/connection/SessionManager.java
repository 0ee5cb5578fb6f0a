/*
 * Keeps one ConnectionPool2 per ActionSource, created on demand from factories registered by key,
 * and moves connections in and out of them. acquire and releaseConnection each update wake and
 * Wi-Fi locks and reschedule pruning. Pruning is timed on the main looper's Handler but runs on a
 * separate TaskThread; it expires old connections, removes pools that are empty and idle, and
 * schedules itself again. Pools removed while still holding connections stay in disposingSessions
 * until they reach DISPOSED. Both locks stay null, and are skipped, until initContext runs.
 */
package nextapp.xf.connection;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import app.core.DebugFlags;
import app.error.ArchiveException;
import app.error.IdGenerator;
import app.error.ServiceManager;
import app.error.ScreenStateReceiver;


import app.task.CancelException;
import app.task.TaskThread;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SessionManager {
    
    /**
     * Clock and time zone changes trigger a reschedule of pruning.
     */
    private static final BroadcastReceiver timeChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            schedulePrune2();
        }
    };
    
    private static final Map<ActionSource, ConnectionPool2> sessions = Collections.synchronizedMap(new HashMap<>());
    /**
     * Pools already removed from sessions that still had connections after dispose; getSessions
     * returns a copy of this list.
     */
    private static final Collection<ConnectionPool2> disposingSessions = Collections.synchronizedList(new ArrayList<>());
    
    /**
     * Guarded by synchronizing on the map itself, not on the class.
     */
    private static final Map<Object, ConnectionFactory> factories = new HashMap<>();
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted to the main-thread handler; it only starts a thread, so prune work stays off the main
     * thread.
     */
    private static final Runnable pruneTask = SessionManager::startPruneThread;
    private static final String className = SessionManager.class.getName();
    
    /**
     * Absolute uptime in ms when pruneTask is due, or -1 when none is scheduled.
     */
    private static long nextPruneTime = -1;
    private static PowerManager.WakeLock wakeLock;
    private static WifiManager.WifiLock wifiLock;
    
    private SessionManager() {
    }
    
    /**
     * Creates the wake and Wi-Fi locks that updateLocks holds while pools are in use, and listens
     * for clock changes. Called once at start from the module list.
     */
    @SuppressLint("WifiManagerLeak")
    public static synchronized void initContext(Context context) {
        // Later calls return here once the wake lock exists.
        if (wakeLock != null) {
            return;
        }
        Context appContext = context.getApplicationContext();
        PowerManager powerManager = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, className);
            // Not reference counted, so one release frees the lock however many times acquire ran;
            // updateLocks only acquires when the lock is not held.
            wakeLock.setReferenceCounted(false);
        }
        WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, className);
            wifiLock.setReferenceCounted(false);
        }
        IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        appContext.registerReceiver(timeChangeReceiver, filter);
    }
    
    public static Connection acquire(Context context,
                                     ActionSource actionSource) throws ArchiveException, CancelException {
        ConnectionPool2 session = getOrCreateSession(context, actionSource);
        Connection connection = session.obtainConnection();
        // Locks are updated after the connection is obtained so the new connection counts toward
        // them.
        updateLocks();
        return connection;
    }
    
    @SuppressLint({"Wakelock", "WakelockTimeout"})
    private synchronized static void updateLocks() {
        // The wake lock is needed when any ACTIVE pool has active or idle connections, the Wi-Fi
        // lock only when any ACTIVE pool has a connection in use. The loop stops once both are
        // known to be needed.
        boolean needWakeLock = false;
        boolean needWifiLock = false;
        for (ConnectionPool2 session : sessions.values()) {
            if (!needWakeLock
                    && session.getState() == ConnectionPool2.PoolState.ACTIVE
                    && (session.getConnectionCount() > 0 || session.getIdleConnectionCount() > 0)) {
                needWakeLock = true;
            }
            if (!needWifiLock
                    && session.getState() == ConnectionPool2.PoolState.ACTIVE
                    && session.hasConnectionInUse()) {
                needWifiLock = true;
            }
            if (needWakeLock && needWifiLock)
                break;
        }

        if (wakeLock != null) {
            if (needWakeLock && !wakeLock.isHeld()) {
                // Acquired without a timeout; a later call of this method releases it once no pool
                // needs it.
                wakeLock.acquire();
            } else if (!needWakeLock && wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
        if (wifiLock != null) {
            if (needWifiLock && !wifiLock.isHeld()) {
                wifiLock.acquire();
            } else if (!needWifiLock && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
    }
    
    private static ConnectionPool2 getOrCreateSession(Context context,
                                                      ActionSource actionSource) throws ArchiveException {
        try {
            synchronized (SessionManager.class) {
                ConnectionPool2 session = sessions.get(actionSource);
                // An existing pool is reused only while its state accepts work; otherwise a new
                // pool replaces it in the map, and the old one is not disposed here.
                if (session != null && session.getState().isAccepting()) {
                    return session;
                }
                ConnectionFactory factory = getFactory(actionSource.getKey());
                if (factory == null) {
                    // A source whose key has no registered factory yields a not-found error naming
                    // the key.
                    throw ArchiveException.notFound(null, actionSource.getKey().toString());
                }
                ConnectionPool2 session2 = new ConnectionPool2(context, factory, actionSource);
                sessions.put(actionSource, session2);
                return session2;
            }
        } finally {
            // Runs even when creation throws, so the prune schedule follows the current pools.
            schedulePrune2();
        }
    }
    
    public static void removeSession(ConnectionPool2 session) {
        ServiceManager.getWorkerThread();
        synchronized (SessionManager.class) {
            // Removes the map entry holding this pool, and any earlier disposing entry, before
            // dispose runs outside the class lock.
            sessions.values().remove(session);
            disposingSessions.remove(session);
        }
        session.dispose();
        synchronized (SessionManager.class) {
            // A pool that still has connections after dispose stays tracked until removeDisposed
            // sees it DISPOSED.
            if (session.getConnectionCount() > 0) {
                disposingSessions.add(session);
            }
        }
        updateLocks();
    }
    
    private static long getSessionTimeout(ConnectionPool2 session) {
        ConnectionFactory factory = getFactory(session.getFactory().getKey());
        long maxTimeout = ScreenStateReceiver.getTimeout();
        if (factory == null)
            return maxTimeout;
        // Screen on uses the factory's active timeout, screen off its idle timeout, and the
        // smaller of that and the global timeout wins. Example: global 600000 and active 120000
        // with the screen on give 120000. Zero or less, or no factory, gives the global value.
        long factoryTimeout = ScreenStateReceiver.isScreenOn() ? factory.getActiveTimeout() : factory.getIdleTimeout();
        if (factoryTimeout <= 0) {
            return maxTimeout;
        }
        return Math.min(maxTimeout, factoryTimeout);
    }
    
    public static Collection<ConnectionPool2> getSessions() {
        return new ArrayList<>(disposingSessions);
    }
    
    private static ConnectionFactory getFactory(Object factoryKey) {
        synchronized (factories) {
            return factories.get(factoryKey);
        }
    }
    
    private static long getNextPruneDelay() {
        // Result is the smallest delay across pools, skipping pools that report -1, or -1 when no
        // pool has one. Example: delays 30000, -1 and 5000 give 5000.
        long nextPruneTime = -1;
        Map<ActionSource, ConnectionPool2> sessionMap = sessions;
        if (sessionMap.size() == 0) {
            return -1;
        }
        for (ConnectionPool2 session : sessionMap.values()) {
            long sessionPruneTime = getPruneDelay(session);
            if (sessionPruneTime == -1) {
                continue;
            }
            if (nextPruneTime != -1 && sessionPruneTime >= nextPruneTime) {
                continue;
            }
            nextPruneTime = sessionPruneTime;
        }
        if (DebugFlags.debug) {
            Log.d(IdGenerator.logTag, "SessionManager: next prune time=" + nextPruneTime);
        }
        return nextPruneTime;
    }
    
    private static long getPruneDelay(ConnectionPool2 pool) {
        long idleTime = pool.getIdleTime();
        // When the pool reports an idle time, the delay is what remains of 5 minutes, so idle
        // 120000 ms gives 180000. Otherwise it is what remains of the session timeout after the
        // longest connection idle time. Both are clamped at 0.
        if (idleTime != -1) {
            return Math.max(0, 1000 * 60 * 5 - idleTime);
        }
        long connectionIdleTime = pool.getLongestConnectionIdleTime();
        if (connectionIdleTime == -1)
            return -1;
        return Math.max(0, getSessionTimeout(pool) - connectionIdleTime);
    }
    
    public static Collection<ConnectionPool2> getActiveSessions() {
        return new ArrayList<>(sessions.values());
    }
    
    public static long getTimeUntilPrune() {
        if (nextPruneTime == -1)
            return -1;
        // Remaining ms, clamped at 0 once the due time has passed.
        return Math.max(0, nextPruneTime - SystemClock.uptimeMillis());
    }
    
    public static boolean isWakeLockHeld() {
        return wakeLock != null && wakeLock.isHeld();
    }
    
    public static boolean isWifiLockHeld() {
        return wifiLock != null && wifiLock.isHeld();
    }
    
    private static void startPruneThread() {
        TaskThread thread = new TaskThread(SessionManager.class, "Session Management", () -> prune());
        thread.start();
    }
    
    private static void prune() {
        // Cleared first so schedulePrune2 at the end posts a fresh task rather than comparing
        // against the time of this run.
        nextPruneTime = -1;
        long currentTime = SystemClock.uptimeMillis();
        // Works on a snapshot, since removeSession changes the map later in this method.
        Collection<ConnectionPool2> sessionsToPrune = new ArrayList<>(sessions.values());
        for (ConnectionPool2 session : sessionsToPrune) {
            long sessionTimeout = getSessionTimeout(session);
            if (DebugFlags.debug) {
                Log.d(IdGenerator.logTag, "Pruning session " + session + ", timeout = " + sessionTimeout);
            }
            // Each pool drops connections last used before now minus its own timeout.
            session.prune(currentTime - sessionTimeout);
        }
        
        Collection<ConnectionPool2> sessionsToClose = null;
        for (ConnectionPool2 session : sessionsToPrune) {
            // Pools empty and idle for 5 minutes are removed, only after every pool has been
            // pruned.
            if (session.isEmptyAndIdleSince(currentTime - (1000 * 60 * 5))) {
                if (sessionsToClose == null)
                    sessionsToClose = new ArrayList<>();
                sessionsToClose.add(session);
            }
        }
        if (sessionsToClose != null) {
            for (ConnectionPool2 session : sessionsToClose) {
                try {
                    // Never thrown; keeps the catch clause below valid.
                    if (false) {
                        throw (ArchiveException) null;
                    }
                    removeSession(session);
                } catch (ArchiveException e) {
                    Log.w(IdGenerator.logTag, "Unexpected error during prune.", e);
                }
            }
        }
        
        // Disposed pools are dropped, locks are matched to what remains, and the next prune is
        // scheduled.
        removeDisposed();
        updateLocks();
        schedulePrune2();
    }
    
    public static void registerFactory(Object factoryKey,
                                       ConnectionFactory factory) {
        synchronized (factories) {
            // One factory per key; a second registration throws IllegalStateException.
            if (factories.containsKey(factoryKey)) {
                throw new IllegalStateException("Factory already registered for factory type: " + factoryKey);
            }
            factories.put(factoryKey, factory);
        }
    }
    
    public static void releaseConnection(Connection connection) throws ArchiveException {
        ServiceManager.getWorkerThread();
        // Throws when the connection was never bound to a pool.
        ConnectionPool2 session = connection.getSession();
        session.release(connection);
        // After the pool takes the connection back, finished pools are dropped and locks and
        // pruning are updated.
        removeDisposed();
        updateLocks();
        schedulePrune2();
    }
    
    private static void removeDisposed() {
        // Iterating a Collections.synchronizedList requires holding its lock, which is the list
        // object.
        synchronized (disposingSessions) {
            Iterator<ConnectionPool2> it = disposingSessions.iterator();
            while (it.hasNext()) {
                ConnectionPool2 session = it.next();
                if (session.getState() == ConnectionPool2.PoolState.DISPOSED) {
                    it.remove();
                }
            }
        }
    }
    
    private static synchronized void schedulePrune2() {
        if (DebugFlags.debug)
            Log.d(IdGenerator.logTag, "SessionManager: schedulePrune()");
        long nextPruneDelay = getNextPruneDelay();
        long currentTime = SystemClock.uptimeMillis();
        // One second is added to the delay. Example: now 100000 and delay 5000 give 106000.
        long nextPruneTime = currentTime + nextPruneDelay + 1000;
        // With nothing to prune, only the field is cleared; a task already posted to the handler
        // stays posted.
        if (nextPruneDelay == -1) {
            SessionManager.nextPruneTime = -1;
            if (DebugFlags.debug) {
                Log.d(IdGenerator.logTag, "SessionManager: schedule prune: OLD=" + (SessionManager.nextPruneTime - currentTime)
                        + ", DE-SCHEDULED");
            }
            return;
        }
        
        // Only an earlier target reposts the task; with 104000 already scheduled, 106000 leaves it
        // unchanged.
        if (SessionManager.nextPruneTime == -1 || nextPruneTime < SessionManager.nextPruneTime) {
            SessionManager.nextPruneTime = nextPruneTime;
            if (DebugFlags.debug) {
                Log.d(IdGenerator.logTag, "SessionManager: schedule prune: OLD="
                        + (SessionManager.nextPruneTime - currentTime) + ", NEW=" + (currentTime - nextPruneTime));
            }
            handler.removeCallbacks(pruneTask);
            // postAtTime takes uptime milliseconds, the same clock as currentTime.
            handler.postAtTime(pruneTask, nextPruneTime);
        } else if (DebugFlags.debug) {
            Log.d(IdGenerator.logTag,
                    "SessionManager: schedule prune: NO CHANGE, CURRENT=" + (SessionManager.nextPruneTime - currentTime));
        }
    }
}
