/*
 * Represents a class entry in a dex archive as a file node that can be listed but not opened.
 * Writing fails with a read-only catalog error, reading throws a no-access error, the size is
 * reported as -1, and the MIME type is fixed. Parceling is delegated to DexItem's constructors.
 */
package nextapp.fx.dirimpl.archive.dex;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import app.error.ArchiveException;
import app.error.FilePath;

import node.FileNode;

import java.io.InputStream;
import java.io.OutputStream;

import lombok.SneakyThrows;

class DexClassFile extends DexItem implements FileNode {
    public static final Parcelable.Creator<DexClassFile> CREATOR = new Parcelable.Creator<DexClassFile>() {
        @Override
        public DexClassFile createFromParcel(Parcel source) {
            return new DexClassFile(source);
        }

        @Override
        public DexClassFile[] newArray(int size) {
            return new DexClassFile[size];
        }
    };

    private DexClassFile(Parcel parcel) {
        super(parcel);
    }

    DexClassFile(FilePath path) {
        super(path);
    }

    @Override
    public OutputStream openOutputStream(Context context, long size) throws ArchiveException {
        throw ArchiveException.catalogReadOnly(null, getCatalog().getLabel(context));
    }

    @Override
    public long getSize() {
        // No byte size is computed for a class entry, so callers receive -1 instead.
        return -1;
    }

    @Override
    @SneakyThrows
    public InputStream openInputStream2(Context context) {
        // No class bytes are extracted, so every read attempt fails.
        throw ArchiveException.noAccess(null, null);
    }

    @Override
    public String getMimeType() {
        return "application/x-dalvik-class";
    }
}
