/*
 * Holds the registered loaders and hands out a read-only copy; the first call copies the list
 * under its lock and later calls reuse that cached snapshot.
 */
package task.loader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LoaderRegistry {
    private static final List<Loader> loaders = new ArrayList<>();
    private static List<Loader> loadersSnapshot = null;

    public static List<Loader> getLoaders() {
        List<Loader> list = loadersSnapshot;
        if (list == null) {
            List<Loader> list2 = loaders;
            synchronized (list2) {
                list = Collections.unmodifiableList(new ArrayList<>(list2));
            }
            loadersSnapshot = list;
        }
        return list;
    }
}
