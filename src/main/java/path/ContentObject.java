/*
 * Lets a path element say whether its content manager accepts it.
 */
package path;

/**
 * A path element that says whether its content manager may take it.
 */
public interface ContentObject {

    boolean isAccepted();
}
