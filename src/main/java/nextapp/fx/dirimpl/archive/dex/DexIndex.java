/*
 * Reads the class names from a dex file once and builds two lookups: the set of full class paths,
 * and a map from each package path to its direct children. Dotted names become slash-separated
 * FilePaths, and every ancestor package is registered under its own parent, up to the root.
 * Entries that are not titled are first extracted to a cache file, and dispose deletes that file.
 */
package nextapp.fx.dirimpl.archive.dex;

import android.content.Context;

import archive.ArchiveFiles;
import archive.ArchiveItem;

import app.error.ArchiveException;
import app.error.FilePath;

import dalvik.system.DexFile;

import nextapp.xf.connection.Disposable;

import node.Titled;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class DexIndex implements Disposable {
    final File file;
    private final File tempFile;
    private final Map<FilePath, Collection<FilePath>> parentMap;
    private final Set<FilePath> classNames;

    /**
     * A titled entry is read from its local file; any other entry is extracted to the cache first,
     * and tempFile remembers that copy for dispose.
     */
    DexIndex(Context context, ArchiveItem key) throws ArchiveException {
        if (key.entry instanceof Titled) {
            file = ArchiveFiles.getLocalFile(key.entry);
            tempFile = null;
        } else {
            file = tempFile = ArchiveFiles.extractToCache(context, key.entry);
        }
        try {
            Map<FilePath, Collection<FilePath>> parentMapBuffer = new HashMap<>();
            Set<FilePath> classNamesBuffer = new HashSet<>();
            DexFile dexFile = new DexFile(file);
            Enumeration<String> enu = dexFile.entries();
            while (enu.hasMoreElements()) {
                String classDotName = enu.nextElement();
                // For example, "com.example.Foo" becomes "com/example/Foo", which FilePath splits
                // into the elements com, example and Foo.
                String classSlashName = classDotName.replace('.', '/');
                FilePath classPath = new FilePath(classSlashName);
                classNamesBuffer.add(classPath);
                addToParentMap(parentMapBuffer, classPath);
            }
            this.parentMap = Collections.unmodifiableMap(parentMapBuffer);
            this.classNames = Collections.unmodifiableSet(classNamesBuffer);
        } catch (IOException ioe) {
            throw ArchiveException.readError(ioe, key.entry.getName());
        }
    }

    /**
     * Adds k under its parent, then climbs the tree until it reaches a parent that was already
     * registered or the root. Example: adding a/b/C to an empty map registers C under a/b, a/b
     * under a, and a under the root. Adding a/b/D afterwards finds a/b already present and stops
     * after one step.
     */
    private void addToParentMap(Map<FilePath, Collection<FilePath>> parentMapBuffer, FilePath k) {
        FilePath chk = k;
        boolean parentExists = false;
        do {
            FilePath p = chk.getParent();
            Collection<FilePath> children = parentMapBuffer.get(p);
            if (children == null) {
                children = new HashSet<>();
                parentMapBuffer.put(p, children);
            } else {
                parentExists = true;
            }
            children.add(chk);
            // A null or empty parent means the root has been reached, and an existing parent means
            // its ancestors were registered earlier.
            if ((parentExists) || (p == null) || (p.size() <= 0)) {
                return;
            }
            // If parent is not root, traverse to grandparent.
            chk = p;
        } while (true);
    }

    @Override
    public void dispose() {
        if (tempFile != null) {
            tempFile.delete();
        }
    }

    /**
     * A path that is unknown, or that is a class with no children, gives an empty list.
     */
    Collection<FilePath> getChildren(FilePath p) {
        Collection<FilePath> children = parentMap.get(p);
        if (children == null) {
            return Collections.emptyList();
        }
        return Collections.unmodifiableCollection(children);
    }

    boolean containsClass(FilePath classPath) {
        return classNames.contains(classPath);
    }
}
