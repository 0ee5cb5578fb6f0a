/*
 * The shared base of the per-format archive catalogs. All identity comes from one ArchiveItem,
 * built from the format and the archive file. The key, id, equality, hash and parcel form all come
 * from that item. Subclasses supply the sensitivity, a static factory registration, and
 * resolveNode for their directory type.
 */
package nextapp.fx.dirimpl.archive;

import android.content.Context;
import android.os.Parcel;

import app.core3.ObjectUtils;

import archive.ArchiveFormat;
import archive.ArchiveItem;

import node.FileNode;

import nextapp.xf.dir.DirectoryCatalog;

/**
 * Read-only catalog over the entries of one archive file. Its path element sits after the archive
 * file's parent path; entry nodes find it there by type. The archive (format and file) is also the
 * session key under which the format's connection factory opens the archive.
 */
public abstract class ArchiveCatalog implements DirectoryCatalog {

    /**
     * The single field that equals, hashCode, getKey and parcelling depend on, so two catalogs
     * over the same item are interchangeable.
     */
    public final ArchiveItem source;

    protected ArchiveCatalog(ArchiveFormat format, FileNode file) {
        // The file's last-modified time is read once, here, and kept in the item along with the
        // format and the file.
        this.source = new ArchiveItem(format, file, file.getLastModified());
    }

    /**
     * Reads what writeToParcel writes: the archive item.
     */
    protected ArchiveCatalog(Parcel in) {
        // Fails at once if the parcel carries no item, rather than leaving a catalog with a null
        // source.
        this.source = ObjectUtils.requireNonNullValue(
                (ArchiveItem) in.readParcelable(ArchiveItem.class.getClassLoader()));
    }

    @Override
    public Kind getKind() {
        return Kind.LOCAL_FILESYSTEM_IMAGE;
    }

    @Override
    public String getLabel(Context context) {
        return source.entry.getName();
    }

    @Override
    public String getKey() {
        return String.valueOf(source);
    }

    @Override
    public String getId() {
        return getKey();
    }

    @Override
    public String getIconName() {
        return "package_archive";
    }

    @Override
    public boolean isFlat() {
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(source, flags);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Classes must match exactly, so catalogs of two different subclasses are never equal,
        // even over the same item.
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        return source.equals(((ArchiveCatalog) o).source);
    }

    @Override
    public int hashCode() {
        return source.hashCode();
    }

    @Override
    public String toString() {
        return source.entry.getName();
    }
}
