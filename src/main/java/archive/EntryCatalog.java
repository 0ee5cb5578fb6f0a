/*
 * Indexes archive entries three ways: in insertion order for position lookups, by path, and as
 * child lists keyed by parent path. add() first uses createEntry to make placeholder entries for
 * any ancestor folder not yet known. A later real entry at such a path takes the placeholder's
 * place, both in the path map and in its parent's child list. Placeholders go into the path map
 * and the child lists but never into the ordered list, so getSize and getEntry count only added
 * entries.
 */
package archive;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.error.FilePath;

abstract class EntryCatalog<T extends Entry> implements EntryCatalogSource<T> {
    private final List<T> entries = new ArrayList<T>();
    private final Map<FilePath, T> byPath = new LinkedHashMap<>();
    private final Map<FilePath, List<T>> childrenByParent = new LinkedHashMap<>();

    EntryCatalog() {
    }

    /**
     * Walks upward from the entry's parent until it finds a known ancestor or reaches a
     * single-element path. Adding "a/b/c.txt" to an empty catalog creates placeholders for "a/b"
     * and then "a", each listed under its own parent.
     */
    private void registerAncestors(FilePath targetPath) {
        while (targetPath.size() > 1) {
            targetPath = targetPath.getParent();
            if (targetPath == null) {
                // Should not occur
                break;
            }

            if (byPath.containsKey(targetPath)) {
                // If we have an ancestor, we have all of them.
                break;
            }

            T entry = createEntry(targetPath);
            byPath.put(targetPath, entry);
            addChild(targetPath.getParent(), entry);
        }
    }

    @Override
    public T getEntry(int location) {
        return entries.get(location);
    }

    @Override
    public EntryCatalogSource.Status getStatus() {
        return Status.OK;
    }

    /**
     * A second entry at the same path still goes into the ordered list, while the path map keeps
     * only the newer one.
     */
    void add(T entry) {
        FilePath entryPath = entry.getPath();
        registerAncestors(entryPath);
        T replaced = byPath.put(entryPath, entry);

        entries.add(entry);
        FilePath parent = entryPath.getParent();
        if (parent == null) {
            Log.e("demo.files", "Illegal archive entry: " + entry);
            return;
        }

        List<T> children = addChild(parent, entry);
        // A folder placeholder made earlier by registerAncestors gives way to the real entry.
        if (replaced != null) {
            children.remove(replaced);
        }
    }

    private List<T> addChild(FilePath parent, T entry) {
        List<T> children = childrenByParent.get(parent);
        if (children == null) {
            children = new ArrayList<>();
            childrenByParent.put(parent, children);
        }
        children.add(entry);
        return children;
    }

    /**
     * For a parent with no cached list, scans the path map once and caches the result, even when
     * it is empty. The returned list is the one stored in the catalog.
     */
    public List<T> getChildren(FilePath parent) {
        List<T> children = childrenByParent.get(parent);
        if (children == null) {
            children = new ArrayList<>();
            for (FilePath path : byPath.keySet()) {
                FilePath pathParent = path.getParent();
                if (parent.equals(pathParent)) {
                    children.add(byPath.get(path));
                }
            }
            childrenByParent.put(parent, children);
        }
        return children;
    }

    protected abstract T createEntry(FilePath path);

    public T findEntry(FilePath location) {
        T result = byPath.get(location);
        return result;
    }

    @Override
    public int getSize() {
        return entries.size();
    }
}
