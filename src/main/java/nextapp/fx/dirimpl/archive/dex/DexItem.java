/*
 * Base for dex archive entries. It ties each entry to ArchiveCatalog, forbids deletion, makes
 * create a no-op, and reports no timestamp. An entry's name is the last element of its path, and
 * its parent is a new DexDirectory built from the parent path.
 */
package nextapp.fx.dirimpl.archive.dex;

import android.content.Context;
import android.os.Parcel;

import app.error.FilePath;

import archive.ArchiveDirectory;

import nextapp.fx.dirimpl.archive.ArchiveCatalog;

import node.ContainerNode;

abstract class DexItem extends ArchiveDirectory {

    DexItem(Parcel parcel) {
        super(parcel);
    }

    DexItem(FilePath path) {
        super(path);
    }

    @Override
    public boolean canDelete() {
        return false;
    }

    @Override
    public void create(Context context) {
    }

    @Override
    protected Class catalogClass() {
        return ArchiveCatalog.class;
    }

    @Override
    public String getName() {
        return path.last().toString();
    }

    /**
     * Returns a new DexDirectory on each call, so a parent starts with no cached children.
     */
    @Override
    public ContainerNode getParent() {
        FilePath p = path.getParent();
        if (p == null) {
            return null;
        }
        return new DexDirectory(p);
    }
    @Override
    public long getLastModified() {
        return Long.MIN_VALUE;
    }
}
