/*
 * Catalog over the entries of a RAR archive. Initialising the class registers a factory that
 * builds a RarConnection from the ArchiveItem, and maps the RAR MIME type to this class. Instances
 * come from that mapping or from a parcel. resolveNode returns a RarDirectory rooted at the
 * catalog's own path element.
 */
package nextapp.fx.dirimpl.archive.rar;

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
 * Archive catalog for RAR files, read through junrar. The static block registers its connection factory and the MIME types that resolve to
 * it when the class is loaded.
 */
public class RarCatalog extends ArchiveCatalog {

    static {
        // A fresh RarConnection is built for each session the SessionManager opens for a RAR item.
        SessionManager.registerFactory(ArchiveFormat.RAR, new ConnectionFactory() {
            @Override
            public Connection create(Context context, ActionSource source) {
                return new RarConnection((ArchiveItem) source);
            }
        });
        // The constructor reference fixes the format to RAR, because RarCatalog(FileNode) passes
        // it on to the base class.
        ProviderRegistry.register("application/x-rar-compressed", RarCatalog::new, true, false);
    }

    public static final Parcelable.Creator<RarCatalog> CREATOR
            = new Parcelable.Creator<RarCatalog>() {
        public RarCatalog createFromParcel(Parcel in) {
            return new RarCatalog(in);
        }

        public RarCatalog[] newArray(int size) {
            return new RarCatalog[size];
        }
    };

    /**
     * Only CREATOR uses this; it reads the ArchiveItem that the base class wrote.
     */
    private RarCatalog(Parcel in) {
        super(in);
    }

    public RarCatalog(FileNode file) {
        super(ArchiveFormat.RAR, file);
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
            // The catalog is the one element added after the archive's parent path, and that
            // element is how RarDirectory later finds this catalog.
            path = new FilePath(FilePathUtil.getParentPath(source.entry.getPath()), new Object[]{this});
        }
        // A non-null path is used as given, for resolving a folder below the root.
        return new RarDirectory(path);
    }
}
