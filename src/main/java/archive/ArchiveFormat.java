/*
 * Lists the archive formats the app knows, each with a file extension, a category number and
 * capability flags unpacked from a bit mask. fromMimeType maps MIME types onto formats through a
 * fixed table. A format crosses a Parcel as its ordinal, so the constants must keep the same order
 * for the writer and the reader.
 */
package archive;

import android.os.Parcel;
import android.os.Parcelable;

import app.core3.ObjectUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public enum ArchiveFormat implements Parcelable {
    ZIP("zip", 3, 12),
    ZIP_AES("zip", 3, 13),
    TAR("tar", -1, 6),
    TAR_GZIP("tar.gz", -1, 6),
    TAR_BZIP2("tar.bz2", 3, 6),
    TAR_LZMA("tar.lzma", -1, 6),
    TAR_XZ("tar.xz", -1, 6),
    XZ("xz", -1, 2),
    LZMA("lzma", -1, 2),
    GZIP("gz", -1, 2),
    BZIP2("bz2", 3, 2),
    RAR("rar", -1, 4),
    SEVENZIP("7z", -1, 0),
    DEX("dex", -1, 0);


    public static final Creator<ArchiveFormat> CREATOR = new Creator<ArchiveFormat>() {
        @Override
        public ArchiveFormat createFromParcel(Parcel source) {
            // fromOrdinal returns null for an ordinal with no matching constant, and
            // requireNonNullValue is then given that null.
            return ObjectUtils.requireNonNullValue(ArchiveFormat.fromOrdinal(source.readInt()));
        }

        @Override
        public ArchiveFormat[] newArray(int size) {
            return new ArchiveFormat[size];
        }
    };

    private final static Map<String, ArchiveFormat> typesByMimeType;
    private static final Set<String> installableMimeTypes;

    static {
        // Several MIME types share a format: package archives, Java archives and plain zip all map
        // to ZIP.
        Map<String, ArchiveFormat> m = new HashMap<>();
        m.put("application/x-7z-compressed", SEVENZIP);
        m.put("application/vnd.android.package-archive", ZIP);
        m.put("application/java-archive", ZIP);
        m.put("application/x-rar-compressed", RAR);
        m.put("application/x-tar", TAR);
        m.put("application/x-bzip-compressed-tar", TAR_BZIP2);
        m.put("application/x-compressed-tar", TAR_GZIP);
        m.put("application/x-lzma-compressed-tar", TAR_LZMA);
        m.put("application/x-xz-compressed-tar", TAR_XZ);
        m.put("application/zip", ZIP);
        m.put("application/x-gzip", GZIP);
        m.put("application/x-lzma", LZMA);
        m.put("application/x-xz", XZ);
        m.put("application/bzip2", BZIP2);
        typesByMimeType = Collections.unmodifiableMap(m);
    }

    static {
        Set<String> s = new HashSet<>();
        s.add("application/vnd.android.package-archive");
        s.add("application/java-archive");
        installableMimeTypes = Collections.unmodifiableSet(s);
    }

    /**
     * Returns null for any MIME type missing from the table, including a null argument.
     */
    public final static ArchiveFormat fromMimeType(String mimeType) {
        return typesByMimeType.get(mimeType);
    }

    private static ArchiveFormat fromOrdinal(int ordinal) {
        for (ArchiveFormat format : values()) {
            if (format.ordinal() == ordinal) {
                return format;
            }
        }
        return null;
    }

    public final static int LISTABLE = 0x01;
    public final static int EXTRACTABLE = 0x02;
    public final static int ENCRYPTABLE = 0x04;
    public final static int STREAMABLE = 0x08;

    public final String extension;
    public final int category;
    public final boolean listable;
    public final boolean extractable;
    public final boolean encryptable;
    public final boolean streamable;

    /**
     * The attribute mask is split into four flags. 12 is ENCRYPTABLE plus STREAMABLE (4 + 8), so
     * ZIP is only encryptable and streamable. 6 gives TAR extractable and encryptable.
     */
    ArchiveFormat(String extension, int category, int attributes) {
        this.extension = extension;
        this.category = category;
        this.listable = (attributes & LISTABLE) != 0;
        this.extractable = (attributes & EXTRACTABLE) != 0;
        this.encryptable = (attributes & ENCRYPTABLE) != 0;
        this.streamable = (attributes & STREAMABLE) != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the ordinal is written, and CREATOR turns it back into the constant.
        dest.writeInt(ordinal());
    }
}
