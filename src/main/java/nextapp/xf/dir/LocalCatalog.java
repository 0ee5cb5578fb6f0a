package nextapp.xf.dir;

import android.content.Context;

import app.error.FilePath;

import node.Measurable;

/**
 * A catalog for on-device storage that has a label, a mount state and a root path.
 */
public interface LocalCatalog extends DirectoryCatalog, Measurable {

    String getLabel(Context context);

    boolean isMounted();

    FilePath getRootPath();
}
