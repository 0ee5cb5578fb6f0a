/*
 * Keeps a process-wide table of running TaskThreads keyed by id, storing for each a TaskInfo
 * holding its id, name, owner class and start time. TaskThread.run registers a task before its
 * body starts and unregisters it in a finally block, so an entry lives only while a body runs.
 * Every access is synchronized on the class.
 */
package app.task;

import android.annotation.SuppressLint;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class TaskRegistry {
    @SuppressLint({"UseSparseArrays"})
    private static final Map<Long, TaskInfo> tasks = new HashMap();

    public static class TaskInfo {
        public final long id;
        public final String name;
        private final long startTime;
        public final Class<?> ownerClass;

        private TaskInfo(TaskThread task) {
            this.id = task.id;
            this.name = task.name;
            this.startTime = task.getStartTime();
            this.ownerClass = task.ownerClass;
        }

        public long elapsedTime() {
            return System.currentTimeMillis() - this.startTime;
        }
    }

    public static synchronized int count() {
        return tasks.size();
    }

    public static synchronized Collection<TaskInfo> snapshot() {
        // Copies the values into a new set, so callers can iterate over it without holding the
        // lock.
        return new HashSet(tasks.values());
    }

    static synchronized void register(TaskThread task) {
        unregister(task);
        tasks.put(Long.valueOf(task.id), new TaskInfo(task));
    }

    static synchronized void unregister(TaskThread task) {
        tasks.remove(Long.valueOf(task.id));
    }
}
