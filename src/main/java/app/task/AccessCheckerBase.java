package app.task;

/**
 * Base of the handlers that a task thread looks up by name (TaskThread.resolveTask) to ask the
 * user something on the task's behalf; each kind declares its own question.
 */
public abstract class AccessCheckerBase {
}
