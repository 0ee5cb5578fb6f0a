package app.device;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum FileType
implements Parcelable {
    FILE('-', false),
    DIRECTORY('d', false),
    SYMBOLIC_LINK('l', true),
    NAMED_PIPE('p', true),
    BLOCK_DEVICE('b', true),
    CHARACTER_DEVICE('c', true),
    DOOR('D', true),
    UNKNOWN('\u0000', false);
    
    public static final Parcelable.Creator<FileType> CREATOR;
    private static final Map<Character, FileType> typesByChar;
    public final boolean special;
    public final char typeChar;

    static {
        Map<Character, FileType> map = new HashMap<>();
        for (FileType fileType : FileType.values()) {
            map.put(fileType.typeChar, fileType);
        }
        typesByChar = Collections.unmodifiableMap(map);
        CREATOR = new Parcelable.Creator<FileType>() {
            
            @Override
            public FileType createFromParcel(Parcel parcel) {
                return FileType.fromChar((char) parcel.readInt());
            }
            
            @Override
            public FileType[] newArray(int size) {
                return new FileType[size];
            }
        };
    }
    FileType(char typeChar, boolean special) {
        this.typeChar = typeChar;
        this.special = special;
    }

    public static FileType fromChar(char c) {
        FileType result = typesByChar.get(c);
        if (result != null) {
            return result;
        }
        return UNKNOWN;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.typeChar);
    }
}
