/*
 * Describes the root shell file catalog: it registers how root and user shell connections are
 * made, hands out ShellDirectory nodes for paths, and tells the surrounding framework how to
 * label, index and parcel the catalog. The catalog holds no state of its own, so every instance
 * parcels to nothing, compares equal to every other and shares one hash code. Paths are built
 * against the catalog's own FilePath, and resolveNode turns any such path into a directory node.
 */
package nextapp.fx.dirimpl.shell;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import app.catalog.Catalog;
import app.catalog.IndexProvider;
import app.device.ShellType;
import app.error.FilePath;
import app.res.Strings;

import catalog.SearchCatalog;

import node.ContainerNode;

import nextapp.xf.connection.ActionSource;
import nextapp.xf.connection.Connection;
import nextapp.xf.connection.ConnectionFactory;
import nextapp.xf.connection.SessionManager;
import nextapp.xf.dir.DirectoryCatalog;

public class ShellCatalog
implements DirectoryCatalog, IndexProvider {

    public static final ActionSource ROOT_LOCATION = new ShellLocation(ShellType.ROOT);
    public static final ActionSource USER_LOCATION = new ShellLocation(ShellType.USER);

    /**
     * Action source keyed by its shell type; the descriptor picks the root or user name string and
     * an icon name from that same type.
     */
    private static class ShellLocation extends ActionSource {

        private final ShellType type;

        private ShellLocation(ShellType type) {
            this.type = type;
        }

        @Override
        public Object getKey() {
            return type;
        }

        @Override
        public Descriptor getDescriptor(Context context) {
            return new Descriptor(context.getString(type == ShellType.ROOT ? Strings.ROOT_NAME : Strings.USER_NAME),
                    type == ShellType.ROOT ? "root" : "system_storage", null);
        }

        @Override
        public String toString() {
            return "Shell(" + type.label + ")";
        }
    }

    static {
        // Runs once, when the class is initialized, so these factories are registered only after
        // ShellCatalog is first used. Each factory ignores the source it is given and opens a
        // connection of the type it was registered under.
        SessionManager.registerFactory(ShellType.ROOT, new ConnectionFactory() {
            @Override
            public Connection create(Context context, ActionSource source) {
                return new ShellConnection(context, ShellType.ROOT);
            }
        });
        SessionManager.registerFactory(ShellType.USER, new ConnectionFactory() {
            @Override
            public Connection create(Context context, ActionSource source) {
                return new ShellConnection(context, ShellType.USER);
            }
        });
    }

    public static final Parcelable.Creator<ShellCatalog> CREATOR = new Parcelable.Creator<ShellCatalog>() {
        @Override
        public ShellCatalog createFromParcel(final Parcel in) {
            return new ShellCatalog(in);
        }

        @Override
        public ShellCatalog[] newArray(final int size) {
            return new ShellCatalog[size];
        }
    };

    public ShellCatalog() {
    }

    /**
     * Nothing is read because writeToParcel writes nothing; a parceled catalog is rebuilt from
     * scratch.
     */
    private ShellCatalog(Parcel in) {
    }

    public static FilePath createPath(String title) {
        // A null title stands for the shell root "/".
        return new FilePath(new ShellCatalog().getPath(), title == null ? "/" : title);
    }

    public ShellDirectory getDirectory(String title) {
        // The cast holds because resolveNode only ever returns ShellDirectory instances.
        ContainerNode containerNode = resolveNode(createPath(title));
        return (ShellDirectory) containerNode;
    }

    @Override
    public Sensitivity getSensitivity() {
        return Sensitivity.SENSITIVE;
    }

    @Override
    public String getIconName() {
        return "action_hash";
    }

    @Override
    public Catalog getCatalog(Context context) {
        return SearchCatalog.createSystemCatalog(context, this, Strings.SYSTEM_CATALOG_TITLE);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(final Object object) {
        if (this == object) {
            return true;
        }

        if (!(object instanceof ShellCatalog)) {
            return false;
        }

        // Any two catalogs are equal, which matches the class-based hashCode below.
        return true;
    }

    @Override
    public Kind getKind() {
        return Kind.LOCAL_FILESYSTEM_ROOT;
    }

    @Override
    public String getLabel(Context context) {
        return context.getString(Strings.ROOT_LABEL);
    }

    @Override
    public ContainerNode resolveNode(FilePath resourcePath) {
        if (resourcePath == null) {
            // A null path falls back to the catalog's own root path, and the node is created with
            // no file entry.
            resourcePath = new FilePath(this);
        }
        return new ShellDirectory(resourcePath, null);
    }

    @Override
    public int hashCode() {
        return ShellCatalog.class.hashCode();
    }

    public boolean isLocal() {
        return true;
    }

    public String getRootLocation() {
        return null;
    }

    public FilePath getPath() {
        return path;
    }
    /**
     * Field initializers run before the constructor body, so getPath returns this value on every
     * new instance, including the ones createPath makes.
     */
    private final FilePath path = new FilePath(this);

    @Override
    public IndexType getIndexType() {
        return IndexType.SEARCH_MANAGER;
    }

    @Override
    public String getId() {
        return "root";
    }

    /**
     * The content view registry's key for this kind of catalog (ContentManagerRegistry): its type
     * name.
     */
    @Override
    public String getKey() {
        return ShellCatalog.class.getName();
    }

    @Override
    public boolean isFlat() {
        return false;
    }

    @Override
    public String toString() {
        return "ROOT";
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
    }

}
