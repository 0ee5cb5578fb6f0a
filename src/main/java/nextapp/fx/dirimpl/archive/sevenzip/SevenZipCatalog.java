/*
 * Catalog over the entries of a 7z archive. Static initialisation registers a connection factory
 * for the SEVENZIP format and maps the 7z MIME type to this class. Opening an entry goes through a
 * SevenZipConnection keyed by the catalog's ArchiveItem. resolveNode gives the root or a nested
 * SevenZipDirectory.
 */
package nextapp.fx.dirimpl.archive.sevenzip;

import archive.ArchiveFormat;
import archive.ArchiveItem;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import app.error.ArchiveException;
import app.error.FilePath;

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
 * Archive catalog for 7z files. The static block registers its connection factory and the MIME types that resolve to
 * it when the class is loaded.
 */
public class SevenZipCatalog extends ArchiveCatalog {

    static {
        // Each SevenZipConnection wraps one ArchiveItem, which the SessionManager passes in as the
        // source.
        SessionManager.registerFactory(ArchiveFormat.SEVENZIP, new ConnectionFactory() {
            @Override
            public Connection create(Context context, ActionSource source) {
                return new SevenZipConnection((ArchiveItem) source);
            }
        });
        // Files of this MIME type get a SevenZipCatalog through the FileNode constructor, which is
        // always SEVENZIP format.
        ProviderRegistry.register("application/x-7z-compressed", SevenZipCatalog::new, true, false);
    }

    public static final Parcelable.Creator<SevenZipCatalog> CREATOR
            = new Parcelable.Creator<SevenZipCatalog>() {
        public SevenZipCatalog createFromParcel(Parcel in) {
            return new SevenZipCatalog(in);
        }

        public SevenZipCatalog[] newArray(int size) {
            return new SevenZipCatalog[size];
        }
    };

    /**
     * Restores only the ArchiveItem; the format it holds is the one written out.
     */
    private SevenZipCatalog(Parcel in) {
        super(in);
    }

    public SevenZipCatalog(FileNode file) {
        super(ArchiveFormat.SEVENZIP, file);
    }

    @Override
    public DirectoryCatalog.Sensitivity getSensitivity() {
        return DirectoryCatalog.Sensitivity.SENSITIVE_PROBABLE;
    }

    @Override
    public ContainerNode resolveNode(FilePath path) throws ArchiveException {
        // With no path given, the root sits under the archive file's parent path, with this
        // catalog as the added segment.
        if (path == null) {
            // When no path is given, the root is this catalog placed after the archive file's
            // parent path. A deeper path is passed straight to SevenZipDirectory.
            path = new FilePath(FilePathUtil.getParentPath(source.entry.getPath()), new Object[]{this});
        }
        return new SevenZipDirectory(path);
    }
}
