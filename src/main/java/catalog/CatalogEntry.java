/*
 * Wraps one file-tree node as a catalog item, answering name, location, size, date and folder
 * status straight from that node.
 */
package catalog;

import android.content.Context;

import app.error.FilePath;

import node.BaseNode;
import node.ContainerNode;
import node.FileNode;

import app.catalog.CatalogItem;

import app.core3.ObjectUtils;

public class CatalogEntry implements CatalogItem {
    private final BaseNode file;

    public CatalogEntry(BaseNode file) {
        this.file = file;
    }

    @Override
    public BaseNode getFile(Context context) {
        return file;
    }

    @Override
    public FilePath getLocation() {
        return file.getPath();
    }

    @Override
    public String getName(Context context) {
        return file.getName();
    }

    @Override
    public long getSize() {
        // Only file nodes have a size; any other node reports -1.
        return (file instanceof FileNode) ? ((FileNode) file).getSize() : -1L;
    }

    @Override
    public long getModified() {
        return file.getLastModified();
    }

    @Override
    public boolean isDirectory() {
        return (file instanceof ContainerNode);
    }

    /**
     * Hashing and equality both follow the wrapped node, so two entries for equal nodes collapse
     * into one in hashed sets.
     */
    @Override
    public int hashCode() {
        return file.hashCode();
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (!(object instanceof CatalogEntry)) return false;
        CatalogEntry ce = (CatalogEntry) object;

        return ObjectUtils.objectsEqual(file, ce.file);
    }
}
