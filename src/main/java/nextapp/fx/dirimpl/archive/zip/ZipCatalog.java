/*
 * Ties zip support into the app. Loading the class registers a factory that builds a ZipConnection
 * for ZIP archives, plus a resolver that creates this catalog for zip, Java archive and Android
 * package MIME types. The catalog is parcelable and resolves paths to ZipDirectory nodes.
 */
package nextapp.fx.dirimpl.archive.zip;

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

import nextapp.xf.connection.ActionSource;
import nextapp.xf.connection.ConnectionFactory;

import nextapp.fx.dirimpl.archive.ArchiveCatalog;
import nextapp.xf.connection.Connection;
import nextapp.xf.connection.SessionManager;
import nextapp.xf.dir.DirectoryCatalog;

public class ZipCatalog extends ArchiveCatalog {

    static {
        SessionManager.registerFactory(ArchiveFormat.ZIP, new ConnectionFactory() {
            @Override
            public Connection create(Context context, ActionSource source) {
                return new ZipConnection(context, (ArchiveItem) source);
            }
        });
        ProviderRegistry.Resolver resolver = ZipCatalog::new;
        ProviderRegistry.register("application/zip", resolver, true, false);
        ProviderRegistry.register("application/java-archive", resolver, false, false);
        ProviderRegistry.register("application/vnd.android.package-archive", resolver, false, false);
    }

    public static final Parcelable.Creator<ZipCatalog> CREATOR
            = new Parcelable.Creator<ZipCatalog>() {
        public ZipCatalog createFromParcel(Parcel in) {
            return new ZipCatalog(in);
        }

        public ZipCatalog[] newArray(int size) {
            return new ZipCatalog[size];
        }
    };

    private ZipCatalog(Parcel in) {
        super(in);
    }

    public ZipCatalog(FileNode file) {
        super(ArchiveFormat.ZIP, file);
    }

    @Override
    public DirectoryCatalog.Sensitivity getSensitivity() {
        return DirectoryCatalog.Sensitivity.SENSITIVE_PROBABLE;
    }

    @Override
    public ContainerNode resolveNode(FilePath path) throws ArchiveException {
        if (path == null) {
            path = new FilePath(FilePathUtil.getParentPath(source.entry.getPath()), new Object[]{this});
        }
        return new ZipDirectory(path);
    }
}
