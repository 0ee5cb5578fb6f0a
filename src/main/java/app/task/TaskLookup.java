/*
 * Maps a name to an access checker; TaskThread.resolveTask delegates to it.
 */
package app.task;

public interface TaskLookup {
    AccessCheckerBase resolve(String name);
}
