/*
 * A FileCatalog for the sandbox volume, with a fixed description, icon and localized label, and
 * never reported as unnamed. createIsolatedEntry places it as a child of another location, which
 * lets getChildren list the sandbox inside the primary volume's root. Equality, key and parceling
 * are inherited, so it equals a plain FileCatalog for the same volume.
 */
package nextapp.fx.dirimpl.file;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import app.error.FilePath;
import app.mime.VolumeInfo;
import app.res.Strings;

public class IsolatedStorageFileCatalog extends FileCatalog {

    public static final Parcelable.Creator<IsolatedStorageFileCatalog> CREATOR = new Parcelable.Creator<IsolatedStorageFileCatalog>() {

        public IsolatedStorageFileCatalog createFromParcel(Parcel in) {
            return new IsolatedStorageFileCatalog(in);
        }

        public IsolatedStorageFileCatalog[] newArray(int size) {
            return new IsolatedStorageFileCatalog[size];
        }
    };

    public IsolatedStorageFileCatalog(Context context, VolumeInfo storage) {
        super(context, storage);
    }

    private IsolatedStorageFileCatalog(Parcel in) {
        super(in);
    }

    @Override
    public String getDescription() {
        return "sandbox";
    }

    @Override
    public String getIconName() {
        return "action_folder_card";
    }

    public FileDirectoryCatalog createIsolatedEntry(Context context, FilePath parentLocation) {
        // The path is the parent's location plus this catalog. Because this catalog is the last
        // FileCatalog in it, resolveFile maps it to this catalog's own root.
        FilePath resolvedPath = new FilePath(parentLocation, new Object[]{this});
        return new IsolatedStorageEntry(context, this, resolvedPath);
    }

    public boolean isUnnamed() {
        return false;
    }

    @Override
    public String getLabel(Context context) {
        return context.getString(Strings.SANDBOX_NAME);
    }
}
