/*
 * Returns the current thread as a TaskThread, or throws the checked TASK_THREAD_REQUIRED
 * ArchiveException undeclared.
 */
package app.error;

import app.task.TaskThread;

public class ServiceManager {
	
	public static TaskThread getWorkerThread() {
        Thread th = Thread.currentThread();
        if(!(th instanceof TaskThread))
        	throw sneakyThrow(ArchiveException.taskThreadRequired());
        return (TaskThread) th;
    }

	/** Throws a checked exception without declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased, so any Throwable is rethrown unchanged and the method never
		// returns.
		throw (T) thrown;
	}
}
