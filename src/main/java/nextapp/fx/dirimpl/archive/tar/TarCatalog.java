/*
 * Catalog over tar archives, plain or compressed. Unlike the other archive catalogs, its
 * constructor takes the format, so one class covers five formats. Each of the five MIME types maps
 * to a lambda with its own format, and all five formats share one connection factory. The chosen
 * format travels in the ArchiveItem to the TarConnection, and it survives parcelling.
 */
package nextapp.fx.dirimpl.archive.tar;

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
 * Archive catalog for tar files, plain or compressed; the format picks the decompressor. The static block registers its connection factory and the MIME types that resolve to
 * it when the class is loaded.
 */
public class TarCatalog extends ArchiveCatalog {

    static {
        // One factory serves every tar format; the archive item's format picks the decompressor.
        ConnectionFactory factory = new ConnectionFactory() {
            @Override
            public Connection create(Context context, ActionSource source) {
                return new TarConnection((ArchiveItem) source);
            }
        };
        // The same factory instance is registered once for each format. A format without a
        // registration here would have no way to open a connection.
        SessionManager.registerFactory(ArchiveFormat.TAR, factory);
        SessionManager.registerFactory(ArchiveFormat.TAR_GZIP, factory);
        SessionManager.registerFactory(ArchiveFormat.TAR_BZIP2, factory);
        SessionManager.registerFactory(ArchiveFormat.TAR_LZMA, factory);
        SessionManager.registerFactory(ArchiveFormat.TAR_XZ, factory);
        // Each MIME type fixes the format; for example, "application/x-compressed-tar" creates a
        // catalog with TAR_GZIP, and that format reaches the TarConnection through the item.
        ProviderRegistry.register("application/x-tar", file -> new TarCatalog(ArchiveFormat.TAR, file), true, false);
        ProviderRegistry.register("application/x-compressed-tar", file -> new TarCatalog(ArchiveFormat.TAR_GZIP, file), true, false);
        ProviderRegistry.register("application/x-bzip-compressed-tar", file -> new TarCatalog(ArchiveFormat.TAR_BZIP2, file), true, false);
        ProviderRegistry.register("application/x-lzma-compressed-tar", file -> new TarCatalog(ArchiveFormat.TAR_LZMA, file), true, false);
        ProviderRegistry.register("application/x-xz-compressed-tar", file -> new TarCatalog(ArchiveFormat.TAR_XZ, file), true, false);
    }

    public static final Parcelable.Creator<TarCatalog> CREATOR
            = new Parcelable.Creator<TarCatalog>() {
        public TarCatalog createFromParcel(Parcel in) {
            return new TarCatalog(in);
        }

        public TarCatalog[] newArray(int size) {
            return new TarCatalog[size];
        }
    };

    /**
     * The format is not stored separately; it comes back inside the ArchiveItem that the base
     * class reads.
     */
    private TarCatalog(Parcel in) {
        super(in);
    }

    /**
     * The format is chosen by the caller, which is one of the lambdas above for catalogs created
     * from a MIME type.
     */
    public TarCatalog(ArchiveFormat format, FileNode file) {
        super(format, file);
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
            // The root path is the archive file's parent path with this catalog appended, and
            // TarDirectory works from that element whatever the format.
            path = new FilePath(FilePathUtil.getParentPath(source.entry.getPath()), new Object[]{this});
        }
        // Every tar format resolves to the same TarDirectory type.
        return new TarDirectory(path);
    }
}
