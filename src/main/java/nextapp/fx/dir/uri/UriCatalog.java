/*
 * The single catalog that Uri-backed files belong to. It has no tree to browse: resolveNode always
 * fails, and the label is empty. Parcelling writes nothing and reading gives back the shared
 * instance, so the catalog stays a singleton across parcels.
 */
package nextapp.fx.dir.uri;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import app.error.ArchiveException;
import app.error.FilePath;

import node.ContainerNode;

import nextapp.xf.dir.DirectoryCatalog;

/**
 * The one catalog that Uri-backed files (UriFile) belong to. It has no directories of its own.
 */
public class UriCatalog implements DirectoryCatalog {

    /**
     * The private constructor makes this the only instance, so comparisons by identity hold.
     */
    public static final UriCatalog INSTANCE = new UriCatalog();

    public static final Parcelable.Creator<UriCatalog> CREATOR = new Parcelable.Creator<UriCatalog>() {
        @Override
        public UriCatalog createFromParcel(Parcel source) {
            // Nothing is read because writeToParcel writes nothing; every unparcelled reference is
            // the shared instance.
            return INSTANCE;
        }

        @Override
        public UriCatalog[] newArray(int size) {
            return new UriCatalog[size];
        }
    };

    private UriCatalog() {
    }

    @Override
    public Sensitivity getSensitivity() {
        return Sensitivity.SENSITIVE_PROBABLE;
    }

    @Override
    public Kind getKind() {
        return Kind.LOCAL_FILESYSTEM_IMAGE;
    }

    /**
     * Uri files have no container to list.
     */
    @Override
    public ContainerNode resolveNode(FilePath path) throws ArchiveException {
        // Always throws, with no cause attached.
        throw ArchiveException.notImplemented(null);
    }

    @Override
    public String getKey() {
        // The same string serves as the key, the id and the toString value.
        return "uri";
    }

    /**
     * Empty, so a path label shows only the file's display name.
     */
    @Override
    public String getLabel(Context context) {
        return "";
    }

    @Override
    public String getIconName() {
        return null;
    }

    @Override
    public String getId() {
        return getKey();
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
    }

    @Override
    public String toString() {
        return getKey();
    }
}
