/*
 * Describes how the path bar draws one crumb of a path.
 */
package path;

/**
 * A path element that the path bar shows as a crumb: an icon name, an id, and whether the crumb
 * shows only its icon.
 */
public interface PathEntry {

    String getIconName();

    String getId();

    boolean isFlat();
}
