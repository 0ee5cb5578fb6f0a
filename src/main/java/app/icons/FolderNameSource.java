/*
 * Supplies a collection of folder icon names for callers to choose from.
 */
package app.icons;

import java.util.Collection;

public interface FolderNameSource {
    Collection<String> getFolderNames();
}
