package task.loader;

/**
 * The screen that runs the registered loaders and shows the tables they fill.
 */
public interface LoaderHost {
}
