/*
 * Base node for entries on a local file system volume. It pairs a FilePath location inside a
 * FileCatalog with the java.io.File that the catalog resolves that location to. Rename, move and
 * delete take one of two routes. When the catalog has a storage tree URI, they go through
 * DocumentsUtils, using document URIs built from the path after the catalog. Otherwise they act on
 * the File directly. Successful changes are reported to MediaIndexer, and failures are diagnosed
 * with FileEntries' write probes to choose between a storage-access error, a permission error and
 * a generic one. Only the catalog and location are parcelled; the File is resolved again on
 * unparcel.
 */
package nextapp.fx.dirimpl.file;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.util.Log;

import app.core3.ObjectUtils;
import app.core3.StorageCompat;
import app.mime.FileUtils;
import index.MediaIndexer;
import app.mime.VolumeInfo;
import app.scan.DocumentsUtils;
import app.scan.FilePathUtil;
import app.task.CancelException;
import app.task.TaskThread;

import app.error.ArchiveException;
import app.error.FilePath;

import node.AbstractNode;
import node.BaseNode;
import node.ChildResolver;
import node.Configurable;
import node.ContainerNode;
import node.Monitored;
import node.NodeWatcher;
import node.Refreshable;
import node.TimedNode;
import node.Titled;
import node.Truncatable;

import nextapp.fx.dir.optionstore.HiddenFileStore;
import nextapp.xf.dir.DirectoryCatalog;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

public abstract class AbstractFileEntry extends AbstractNode implements ChildResolver, TimedNode, Titled, Monitored, Truncatable, Configurable, Refreshable {
    /**
     * Resolved once at construction and final, so after rename or tryMoveTo this object still
     * names the old path.
     */
    final File file;
    final FilePath location;
    final FileCatalog catalog;

    /**
     * Starts at -1 and is not written anywhere in this class; getCreated returns it as is.
     */
    long timestamp = -1L;

    AbstractFileEntry(FileCatalog catalog, FilePath location, File file) {
        this.catalog = catalog;
        this.location = location;
        // A null file makes the catalog resolve it from the location. A non-null file is used as
        // given, without being checked against the location.
        if (file == null) {
            file = catalog.resolveFile(location);
        }

        this.file = file;
    }


    /**
     * Reads the catalog, then the location, the same order writeToParcel writes them. The File is
     * not in the parcel, so it is re-resolved from the location.
     */
    AbstractFileEntry(Parcel in) {
        this.catalog = ObjectUtils.requireNonNullValue(in.readParcelable(FileCatalog.class.getClassLoader()));
        this.location = ObjectUtils.requireNonNullValue(in.readParcelable(FilePath.class.getClassLoader()));
        this.file = this.catalog.resolveFile(location);
    }

    /**
     * Turns a name into a single path element: "a/b" becomes "a_b", and a name without a slash is
     * returned unchanged.
     */
    static String sanitizeName(CharSequence name) {
        String nameString = name.toString();
        if (nameString.indexOf('/') == -1) {
            return nameString;
        } else {
            return nameString.replace('/', '_');
        }
    }

    /**
     * Renames in two steps through "$$$" plus the new name, so the final rename targets a name
     * that differs from the current one in more than letter case. It returns false, leaving the
     * file untouched, if that intermediate name is already taken.
     */
    private boolean renameCaseOnly(String newName) {
        final File currentLocationFile = getFile();
        final File inter = new File(currentLocationFile.getParent(), "$$$" + newName);
        if (inter.exists()) {
            return false;
        }

        if (!getFile().renameTo(inter)) {
            return false;
        }

        final File newLocationFile = new File(currentLocationFile.getParent(), newName);
        // If the second step fails, the file is moved back to its original name so it is not left
        // under the temporary one. The result of that rollback is not checked.
        if (!inter.renameTo(newLocationFile)) {
            //  The second phase of the rename operation failed, we revert it.
            inter.renameTo(currentLocationFile);
            return false;
        }
        return true;

    }

    /**
     * Returns the part of a location below its last FileCatalog element, for example the elements
     * "a", "b" after the catalog. It throws an internal error if there is no catalog element, or
     * if that catalog is not this entry's own.
     */
    private FilePath getPathAfterCatalog(FilePath x) throws ArchiveException {
        int catalogIndex = x.lastIndexOfType(FileCatalog.class);
        if (catalogIndex == -1) {
            throw ArchiveException.internalError(null);
        }

        FileCatalog nodeCatalog = (FileCatalog)x.getElement(catalogIndex);
        if (!nodeCatalog.equals(this.catalog)) {
            throw ArchiveException.internalError(null);
        }

        int fpci = catalogIndex + 1;
        return x.subpath(fpci);
    }

    /**
     * Moves through the storage access framework by building three document URIs under the
     * catalog's tree: the entry itself, its current parent and the destination directory. It needs
     * both a tree URI and a parent location, otherwise it throws an internal error.
     */
    private void moveSafDocument(Context context, FilePath destLocationPath) throws ArchiveException {
        FilePath sourceLocationPath = location.getParent();
        Uri treeUri = catalog.storageUri;
        if (treeUri == null || sourceLocationPath == null) {
            throw ArchiveException.internalError(null);
        }

        Uri treeDocUri = treeUri;

        Uri sourceUri = DocumentsUtils.buildChildUri(context, treeDocUri, getCatalogPath());
        Uri sourceParentUri = DocumentsUtils.buildChildUri(context, treeDocUri, getPathAfterCatalog(sourceLocationPath));
        Uri destParentUri = DocumentsUtils.buildChildUri(context, treeDocUri, getPathAfterCatalog(destLocationPath));
        DocumentsUtils.moveDocument(context, sourceUri, sourceParentUri, destParentUri);
    }

    public boolean isLocalFile() {
        return true;
    }

    @Override
    public FilePath getPath() {
        return location;
    }


    @Override
    public boolean isMarkedHidden() {
        // The hidden flag is keyed by absolute path, so it belongs to the path rather than to the
        // file.
        return HiddenFileStore.isHidden(getTitle());
    }


    @Override
    public void applyConfig(Context context, boolean hidden) {
        // Outside user storage, or for files the file system already hides, the stored flag is
        // left unchanged.
        if (!isShowingHidden()) {
            return;
        }

        HiddenFileStore.setHidden(context, getTitle(), hidden);
    }

    public VolumeInfo getVolume() {
        return catalog.storage;
    }

    @Override
    public long getCreated() {
        return timestamp;
    }


    /**
     * Follows the file to its canonical form. It returns this entry when the file does not exist
     * or is already canonical, and otherwise builds a fresh entry for the canonical path, which
     * FilePathUtil checks is the same kind of node.
     */
    @Override
    public BaseNode resolveNode(Context context) throws ArchiveException {
        if (!file.exists()) {
            return this;
        }

        File canonicalFile;
        try {
            canonicalFile = FileUtils.getCanonicalFileSafe(file);
        } catch(IOException ioe) {
            throw ArchiveException.readError(ioe, null);
        }

        if (canonicalFile.equals(file)) {
            return this;
        }

        // A canonical path whose directory status disagrees with the original file's is treated as
        // a read error rather than resolved.
        if (canonicalFile.isDirectory() != file.isDirectory()) {
            throw ArchiveException.readError(null, null);
        }

        AbstractFileEntry target = FileEntries.getEntryForPath(context, canonicalFile.getAbsolutePath());
        FilePathUtil.checkSameKind(this, target);
        return target;

    }

    @Override
    public boolean isReadOnly() {
        // Entries backed by a storage tree URI report writable without checking the file's own
        // permission.
        if (catalog.storageUri != null) {
            return false;
        }
        return !file.canWrite();
    }

    @Override
    public boolean tryMoveTo(Context context, FilePath destinationLocation) throws ArchiveException, CancelException {

        // Cancellation is checked once, before any change is made.
        if (TaskThread.isCurrentCancelled()) {
            throw new CancelException();
        }

        final FileCatalog destCatalog = destinationLocation.findLastOfType(FileCatalog.class);
        if (destCatalog == null) {
            throw ArchiveException.failGeneric(null);
        }

        if (catalog.storageUri != null) {
            moveSafDocument(context, destinationLocation);
        } else {
            final File destDir = destCatalog.resolveFile(destinationLocation);
            // The destination location names the target directory, and the entry keeps its own
            // name inside it.
            final File newFile = new File(destDir, getName());
            final boolean result = file.renameTo(newFile);
            if (!result) {
                // Determine why the rename failed: source or destination
                // not writable.
                if (FileEntries.isEntryNotWritable(context, this)) {
                    throw ArchiveException.noAccessWriteSecondaryStorageSaf(null, getName());
                } else if (FileEntries.isFileNotWritable(context, newFile)) {
                    throw ArchiveException.noAccessWriteSecondaryStorageSaf(null, newFile.getName());
                } else if (!file.canWrite()) {
                    throw ArchiveException.noAccess(null, getName());
                } else if (!newFile.canWrite()) {
                    throw ArchiveException.noAccess(null, newFile.getName());
                } else {
                    throw ArchiveException.failGeneric(null);
                }
            }

            // Reached only after a successful rename, so newFile.isDirectory reads the moved file.
            MediaIndexer.move(context, file.getAbsolutePath(), newFile.getAbsolutePath(), newFile.isDirectory(), true);
        }
        return true;
    }

    @Override
    public void refresh() {
        // No action necessary
    }

    @Override
    protected void deleteSelf(Context context, boolean sendEvents) throws ArchiveException {
        // A failed delete counts only if the file still exists, so deleting an already missing
        // file succeeds.
        if (!file.delete()) {
            if (file.exists()) {
                throw createDeleteError(context, file);
            }
        }
        // The media index is updated only when the caller asks for events.
        if (sendEvents) {
            MediaIndexer.remove(context, file.getAbsolutePath(), this instanceof ContainerNode, true);
        }
    }

    @Override
    public void truncate(Context context, long newLastModified) {
        // Does nothing below SDK 26 or for a negative time. Otherwise it only sets the file's
        // last-modified time, and the result of that call is not checked.
        if (StorageCompat.sdkInt < 26) {
            return;
        }

        if (newLastModified < 0) {
            return;
        }
        file.setLastModified(newLastModified);
    }


    /**
     * Picks the error for a failed delete. A storage-access error comes first when the write probe
     * fails on an external volume. Then a generic failure if the file is writable, else a
     * no-access error naming the file.
     */
    ArchiveException createDeleteError(Context context, File actualDeletionFile) {
        if (FileEntries.isEntryNotWritable(context, this)) {
            return ArchiveException.noAccessWriteSecondaryStorageSaf(null, getName());
        }

        if (actualDeletionFile.canWrite()) {
            return ArchiveException.failGeneric(null);
        } else {
            return ArchiveException.noAccess(null, actualDeletionFile.getName());
        }
    }


    @Override
    public boolean isHidden() {
        // True if either the stored hidden flag or the file system's own hidden flag is set.
        return isMarkedHidden() || file.isHidden();
    }

    void deleteSafDocument(Context context) throws ArchiveException {
        Uri rootUri = catalog.storageUri;
        if (rootUri == null) {
            throw ArchiveException.internalError(null);
        }

        // Unlike deleteSelf, this path always updates the media index.
        Uri targetUri = DocumentsUtils.buildChildUri(context, rootUri, getCatalogPath());
        try {
            DocumentsUtils.deleteDocument(context, targetUri);
        } catch(ArchiveException e) {
            // A missing file reported as inaccessible counts as deleted.
            if (e.getErrorType() != ArchiveException.ErrorType.NO_ACCESS || file.exists()) {
                throw e;
            }
        }

        MediaIndexer.remove(context, file.getAbsolutePath(), this instanceof ContainerNode, true);
    }


    @Override
    public boolean hasTitle() {
        return true;
    }

    @Override
    public String getTitle() {
        // The absolute path also serves as the hidden-store key, the watched path and the key
        // checked against excludedPaths.
        return file.getAbsolutePath();
    }


    @Override
    public int describeContents() {
        return 0;
    }


    public FilePath getCatalogPath() throws ArchiveException {
        return getPathAfterCatalog(location);
    }


    @Override
    public DirectoryCatalog getCatalog() {
        return catalog;
    }


    public File getFile() {
        return file;
    }


    @Override
    public String getName() {
        return file.getName();
    }


    @Override
    public ContainerNode getParent() {
        // Returns null when the parent location is missing or empty. Otherwise it returns a new
        // directory node whose File the catalog resolves.
        FilePath parentLocation = location.getParent();
        if (parentLocation == null || parentLocation.size() == 0) {
            return null;
        }

        return new FileDirectoryCatalog(catalog, parentLocation, null);
    }

    @Override
    public long getLastModified() {
        return file.lastModified();
    }



    @Override
    public boolean canCopyTo(Context context, FilePath filePath) {
        // Tree-URI-backed entries cannot be copied before SDK 24. Otherwise copying needs a
        // FileCatalog in the destination, either this catalog or one on the same storage volume.
        if (catalog.storageUri != null && StorageCompat.sdkInt < 24) {
            return false;
        }

        Object destCatalogObject = filePath.findLastOfType(FileCatalog.class);
        if (destCatalogObject == null) {
            return false;
        }

        if (destCatalogObject.equals(this.catalog)) {
            return true;
        }

        FileCatalog destCatalog = (FileCatalog)destCatalogObject;
        return catalog.storage.equals(destCatalog.storage);
    }

    public boolean isSafBacked() {
        return catalog.storageUri != null;
    }


    public boolean isShowingHidden() {
        // Stored hidden flags apply only on user storage, and only to files the file system does
        // not already hide.
        return catalog.storage.type.isUser && !file.isHidden();
    }


    @Override
    public boolean isSymbolicLink() {
        return false;
    }


    @Override
    public NodeWatcher getWatcher() {
        // System paths such as /dev and /proc are not watched outside user storage.
        if (!catalog.storage.type.isUser) {
            if (excludedPaths.contains(getTitle())) {
                return null;
            }
        }
        return new FileWatcher(this);
    }

    @Override
    public String toString() {
        return getClass().getName() + ":" + catalog + ":" +location;
    }

    @Override
    public void rename(Context context, String newName) throws ArchiveException, CancelException {
        if (TaskThread.isCurrentCancelled()) {
            throw new CancelException();
        }

        // The target sits in the same parent directory as the current file.
        final File targetFileHandle = new File(file.getParent(), newName);
        // A rename such as "notes.txt" to "Notes.txt" skips the existence check, because the
        // target may resolve to this same file.
        boolean caseOnlyRename = getName().equalsIgnoreCase(newName);
        if (!caseOnlyRename && targetFileHandle.exists()) {
            throw ArchiveException.exists(null, targetFileHandle.getName());
        }

        Uri rootDocUri = catalog.storageUri;
        if (rootDocUri != null) {
            Uri docUri = DocumentsUtils.buildChildUri(context, rootDocUri, getCatalogPath());

            // The SAF implementation may rename the file but still
            // report an error.
            try {
                DocumentsUtils.renameDocument(context, docUri, newName);
            } catch(ArchiveException e) {
                if (e.getErrorType() == ArchiveException.ErrorType.NOT_FOUND) {
                    if (!new File(file.getParent(), newName).exists()) {
                        throw e;
                    }

                    //  Allow operation to proceed.
                    Log.d("nextapp.fx", "Rename was successful but broken SAF implementation reported error.");
                } else {
                    throw e;
                }
            }


        } else {
            // Direct renames that differ only in case go through the two-step renameCaseOnly.
            // Others rename straight to the target.
            final boolean result = caseOnlyRename? renameCaseOnly(newName): file.renameTo(targetFileHandle);
            if (!result) {
                // The storage-access error is chosen only when the write probe fails on an
                // external volume; every other failure reports no access.
                if (FileEntries.isEntryNotWritable(context, this)) {
                    throw ArchiveException.noAccessWriteSecondaryStorageSaf(null, getName());
                }
                throw ArchiveException.noAccess(null, getName());
            }
        }

        // file still holds the old path here, so this records a move from the old absolute path to
        // the new one.
        MediaIndexer.move(context, file.getAbsolutePath(), targetFileHandle.getAbsolutePath(), targetFileHandle.isDirectory(), true);
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the catalog and location are written, in the order the Parcel constructor reads
        // them.
        dest.writeParcelable(catalog, flags);
        dest.writeParcelable(location, flags);
    }


    /**
     * Exact absolute paths matched by getWatcher. A subpath such as "/proc/1" is not in the set.
     */
    private static final Collection<String> excludedPaths = makeExcludedPaths();

    private static Collection<String> makeExcludedPaths() {
        Collection<String> set = new HashSet<String>();
        set.add("/dev");
        set.add("/proc");
        return Collections.unmodifiableCollection(set);
    }
}
