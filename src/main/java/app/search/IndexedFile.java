/*
 * Adapts one row of the file index database into a catalog item. The row's stored path is resolved
 * to a FilePath once, at construction. Size, modification time and the directory flag are read
 * straight from the row. getFile fetches the live node through the accessor. Equality and hash
 * code depend only on the resolved path, so two rows that resolve to the same location compare
 * equal.
 */
package app.search;

import android.content.Context;

import app.catalog.CatalogItem;

import app.core3.ObjectUtils;

import app.dirlist.DirAccessor;

import app.error.ArchiveException;
import app.error.Labeled;
import app.error.FilePath;

import node.BaseNode;

import nextapp.fx.db.file.FileStoreItem;

class IndexedFile implements CatalogItem {
    private final DirAccessor accessor;
    private final FileStoreItem item;
    private final FilePath path;

    IndexedFile(Context context, DirAccessor accessor, FileStoreItem item) throws ArchiveException {
        this.item = item;
        this.accessor = accessor;
        // Resolution can throw ArchiveException, which aborts construction; the provider's
        // wrapping loop drops such rows.
        path = accessor.resolveFile(context, item.path);
    }

    @Override
    public boolean equals(Object o) {
        if(this == o) {
            return true;
        }
        if(!(o instanceof IndexedFile)) {
            return false;
        }
        IndexedFile other = (IndexedFile) o;
        return ObjectUtils.objectsEqual(path, other.path);
    }

    @Override
    public BaseNode getFile(Context context) throws ArchiveException {
        BaseNode file;
        // Type 2 marks a directory entry.
        if(item.type == 2) {
            file = accessor.getDirectory(context, path);
        } else {
            file = accessor.getFile(context, path);
        }
        // A missing directory or file surfaces as a not-found exception, never as a null result.
        if(file == null) {
            throw ArchiveException.notFound(null, null);
        }
        return file;
    }

    @Override
    public FilePath getLocation() {
        return path;
    }

    @Override
    public String getName(Context context) {
        // The display name comes from the path's last element: its label when it is Labeled,
        // otherwise its string form.
        Object location = path.last();
        if(location instanceof Labeled) {
            return ((Labeled)location).getLabel(context);
        } else {
            return String.valueOf(location);
        }
    }

    @Override
    public long getModified() {
        return item.lastModified;
    }

    @Override
    public long getSize() {
        return item.size;
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public boolean isDirectory() {
        // Any type value other than 2 counts as a file.
        return item.type == 2;
    }
}
