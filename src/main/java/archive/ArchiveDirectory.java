/*
 * Serves as the read-only base for directory nodes that sit inside an archive. The constructor
 * finds the owning ArchiveCatalog as the ancestor of the path that matches the subclass's
 * catalogClass(). nextEntry later uses that same class to cut the path down to the part inside the
 * archive. Every change operation refuses with an ArchiveException or returns false. A Parcel
 * round trip writes the catalog and then the path, and reads them back in that order.
 */
package archive;

import android.content.Context;
import android.os.Parcel;

import nextapp.fx.dirimpl.archive.ArchiveCatalog;
import nextapp.xf.dir.DirectoryCatalog;

import app.error.ArchiveDescriptor;
import app.error.ArchiveException;
import app.error.FilePath;
import node.AbstractNode;
import app.core3.ObjectUtils;

public abstract class ArchiveDirectory extends AbstractNode {
    protected final FilePath path;
    protected final ArchiveCatalog catalog;

    protected abstract Class catalogClass();

    protected ArchiveDirectory(FilePath path) {
        // catalogClass() runs here from the base constructor, before any subclass field is
        // assigned, so its result must not rely on subclass instance state.
        this.catalog = (ArchiveCatalog) AbstractNode.findAncestor(catalogClass(), path);
        this.path = path;
    }

    protected ArchiveDirectory(Parcel in) {
        // Reads in the same order writeToParcel writes: catalog first, then path.
        catalog = ObjectUtils.requireNonNullValue(
                (ArchiveCatalog) in.readParcelable(ArchiveDescriptor.class.getClassLoader()));
        path = ObjectUtils.requireNonNullValue(
                (FilePath) in.readParcelable(FilePath.class.getClassLoader()));
    }

    @Override
    public boolean isRemote() {
        return true;
    }

    @Override
    protected void deleteSelf(Context context, boolean sendEvents) throws ArchiveException {
        throw ArchiveException.catalogReadOnly(null, getCatalog().getLabel(context));
    }

    @Override
    public boolean canCopyTo(Context context, FilePath targetPath) {
        return false;
    }

    @Override
    public boolean tryMoveTo(Context context, FilePath targetPath) throws ArchiveException {
        throw ArchiveException.notImplemented(null);
    }

    @Override
    public void invalidate() {
    }

    @Override
    public FilePath getPath() {
        return path;
    }

    @Override
    public boolean isHidden() {
        return false;
    }

    @Override
    public DirectoryCatalog getCatalog() {
        return catalog;
    }

    @Override
    public String getName() {
        return path.last().toString();
    }

    @Override
    public boolean isSymbolicLink() {
        return false;
    }

    @Override
    public void rename(Context context, String newName) throws ArchiveException {
        throw ArchiveException.notImplemented(null);
    }

    protected FilePath nextEntry() throws ArchiveException {
        // Locates the catalog's element in the path. If the catalog element sits at index 1, the
        // entry path is subpath(2), the elements after it.
        int ancestorIndex = path.indexOf(catalogClass());
        if (ancestorIndex == -1) {
            throw ArchiveException.readError(null, null);
        }

        FilePath nextPath = path.subpath(ancestorIndex + 1);
        return nextPath;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(catalog, flags);
        dest.writeParcelable(path, flags);
    }
}
