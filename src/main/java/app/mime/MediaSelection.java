/*
 * Immutable, parcelable description of a chosen MediaStore volume: a storage type, an optional
 * volume name, and the volume entries it covers. A null volume falls back to "external" for every
 * MediaStore content URI it builds. equals and hashCode use only the storage type and the raw
 * volume, ignoring items and the URI. writeToParcel writes the ordinal, volume, files URI, item
 * count and items, and the private constructor reads them back in that same order.
 */
package app.mime;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

import app.core3.ObjectUtils;

public final class MediaSelection implements Parcelable {
  public final StorageType storageType;
  private final String volume;
  public final VolumeInfo[] items;
  private final Uri contentUri;
  public final String volumeName;
  
  public static enum StorageType {
    GLOBAL,   // Every volume
    INTERNAL, // Every /storage/emulated/USER_ID/ volume.
    EXTERNAL, // Every /storage/XXXX-XXXX/ volume.
    ;
  }
  
  public static final Parcelable.Creator<MediaSelection> CREATOR = new Parcelable.Creator<MediaSelection>() {
    @Override
    public MediaSelection createFromParcel(Parcel in) {
      return new MediaSelection(in);
    }
    @Override
    public MediaSelection[] newArray(int size) {
      return new MediaSelection[size];
    }
  };
  
  public MediaSelection(StorageType storageType, String volume, VolumeInfo item) {
    // Wraps a single entry into a one-element array.
    this(storageType, volume, new VolumeInfo[] { item });
  }
  
  public MediaSelection(StorageType storageType, String volume, VolumeInfo[] items) {
    this.storageType = storageType;
    this.volume = volume;
    this.items = items;
    // A null volume yields "external"; any other value is used unchanged.
    this.volumeName = volume == null ? "external" : volume;
    // The files URI is computed once here; the parcel constructor restores it from the parcel
    // rather than rebuilding it.
    this.contentUri = MediaStore.Files.getContentUri(this.volumeName);
  }
  
  private MediaSelection(Parcel in) {
    int storageTypeInt = in.readInt();
    volume = in.readString();
    contentUri = ObjectUtils.requireNonNullValue((Uri) in.readParcelable(
        Uri.class.getClassLoader()));
    // The stored count sizes the array before each item is read back.
    final int numItems = in.readInt();
    items = new VolumeInfo[numItems];
    for (int i = 0; i < items.length; i++) {
      items[i] = in.readParcelable(VolumeInfo.class.getClassLoader());
    }
    // An ordinal with no matching constant, such as 7, falls back to GLOBAL.
    StorageType storageTypeTmp = StorageType.GLOBAL;
    StorageType[] storageTypeValues = StorageType.values();
    for (StorageType storageTypeValue : storageTypeValues) {
      if (storageTypeValue.ordinal() == storageTypeInt) {
        storageTypeTmp = storageTypeValue;
        break;
      }
    }
    storageType = storageTypeTmp;
    volumeName = volume == null ? "external" : volume;
  }
  
  public Uri getAudioContentUri() {
    return MediaStore.Audio.Media.getContentUri(volumeName);
  }

  public Uri getContentUri() {
    return contentUri;
  }

  public Uri getImageContentUri() {
    return MediaStore.Images.Media.getContentUri(volumeName);
  }

  public Uri getVideoContentUri() {
    return MediaStore.Video.Media.getContentUri(volumeName);
  }

  @Override
  public int describeContents() {
    return 0;
  }
  
  @Override
  public boolean equals(Object object) {
    if (!(object instanceof MediaSelection)) {
      return false;
    }
    MediaSelection other = (MediaSelection) object;
    if (storageType != other.storageType) {
      return false;
    }
    if (!ObjectUtils.objectsEqual(volume, other.volume)) {
      return false;
    }
    return true;
  }
  
  @Override
  public int hashCode() {
    // XORs the storage type hash with the volume hash, using 0 for a null volume, which keeps it
    // consistent with equals.
    int result = storageType.hashCode();
    result ^= volume == null ? 0 : volume.hashCode();
    return result;
  }
  
  public Uri getAlbumContentUri() {
    return MediaStore.Audio.Albums.getContentUri(volumeName);
  }

  @Override
  public String toString() {
    // Uses volumeName, so a null volume prints as "external".
    return MediaSelection.class.getName() + ":" + volumeName;
  }

  @Override
  public void writeToParcel(android.os.Parcel dest, int flags) {
    // The write order must match the read order in the private constructor.
    dest.writeInt(storageType.ordinal());
    dest.writeString(volume);
    dest.writeParcelable(contentUri, flags);
    dest.writeInt(items.length);
    for (VolumeInfo item: items) {
      dest.writeParcelable(item, flags);
    }
  }
}
