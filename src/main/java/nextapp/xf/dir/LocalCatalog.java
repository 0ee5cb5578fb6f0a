package nextapp.xf.dir;

import android.content.Context;

import app.error.FilePath;

import node.Measurable;

/**
 * A catalog for on-device storage that has a label, a root path and a description.
 */
public interface LocalCatalog extends DirectoryCatalog, Measurable {

    String getLabel(Context context);

    FilePath getRootPath();

    /**
     * True for storage that holds the user's files (not a system filesystem root).
     */
    boolean isUserStorage();

    /**
     * The icon name of the storage type (for example "card", "phone", "system_storage").
     */
    String getDescription();

    /**
     * A line of text that describes the storage.
     */
    String getDescription(Context context);
}
