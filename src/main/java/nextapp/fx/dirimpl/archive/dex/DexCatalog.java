/*
 * Catalog of a dex file as a package tree. Loading the class registers a factory that opens a
 * DexSession for an ArchiveItem, and maps the dex MIME type to this catalog. The constructor fixes
 * the format to DEX. Parcelling goes through the base class. resolveNode returns a DexDirectory,
 * and getLocalFile borrows a session from the SessionManager to reach the indexed file.
 */
package nextapp.fx.dirimpl.archive.dex;

import archive.ArchiveFormat;
import archive.ArchiveItem;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import app.error.ArchiveException;
import app.error.FilePath;
import app.task.CancelException;

import java.io.File;

import node.ContainerNode;
import node.FileNode;

import app.scan.FilePathUtil;
import app.scan.ProviderRegistry;

import nextapp.fx.dirimpl.archive.ArchiveCatalog;
import nextapp.xf.connection.ActionSource;
import nextapp.xf.connection.Connection;
import nextapp.xf.connection.ConnectionFactory;
import nextapp.xf.connection.SessionManager;
import nextapp.xf.dir.DirectoryCatalog;

/**
 * Catalog of the classes of a dex file, as a package tree. The static block registers its connection factory and the MIME types that resolve to
 * it when the class is loaded.
 */
public class DexCatalog extends ArchiveCatalog {

    static {
        // Runs once, when the class is initialised. The SessionManager then calls this factory
        // with the catalog's ArchiveItem as the action source, so the cast relies on that.
        SessionManager.registerFactory(ArchiveFormat.DEX, new ConnectionFactory() {
            @Override
            public Connection create(Context context, ActionSource source) {
                return new DexSession(context, (ArchiveItem) source);
            }
        });
        // DexCatalog::new matches the FileNode constructor, which fixes the format to DEX.
        ProviderRegistry.register("application/x-dalvik-executable", DexCatalog::new, true, false);
    }

    public static final Parcelable.Creator<DexCatalog> CREATOR
            = new Parcelable.Creator<DexCatalog>() {
        public DexCatalog createFromParcel(Parcel in) {
            return new DexCatalog(in);
        }

        public DexCatalog[] newArray(int size) {
            return new DexCatalog[size];
        }
    };

    /**
     * Private, so parcels come in only through CREATOR.
     */
    private DexCatalog(Parcel in) {
        super(in);
    }

    public DexCatalog(FileNode file) {
        super(ArchiveFormat.DEX, file);
    }

    @Override
    public DirectoryCatalog.Sensitivity getSensitivity() {
        return DirectoryCatalog.Sensitivity.SENSITIVE;
    }

    @Override
    public ContainerNode resolveNode(FilePath path) throws ArchiveException {
        // With no path given, the root sits under the archive file's parent path, with this
        // catalog as the added segment.
        if (path == null) {
            // For example, for a dex file inside some folder, the root path is that folder's path
            // with this catalog appended as the last element. DexDirectory takes the archive from
            // that element.
            path = new FilePath(FilePathUtil.getParentPath(source.entry.getPath()), new Object[]{this});
        }
        return new DexDirectory(path);
    }

    /**
     * The dex file on local storage: the file itself, or the session's cached copy of it. Must be
     * called on a TaskThread.
     */
    public File getLocalFile(Context context) throws CancelException, ArchiveException {
        // Acquired with the archive item as its key. Releasing it in finally keeps acquire and
        // release paired even when getIndex throws.
        DexSession connection = (DexSession) SessionManager.acquire(context, source);
        try {
            return connection.getIndex().file;
        } finally {
            SessionManager.releaseConnection(connection);
        }
    }
}
