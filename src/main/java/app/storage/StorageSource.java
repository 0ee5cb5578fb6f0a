/*
 * Maps a storage location to one of two sources, chosen by its text value or by the prefix of a
 * URI.
 */
package app.storage;

import android.net.Uri;

public enum StorageSource {

  MEDIA("media"),

  CONNECTION("connection");

  public final String value;

  StorageSource(String value) {
    this.value = value;
  }

  /**
   * Returns null for any text that matches neither constant's value.
   */
  public static StorageSource fromValue(String value) {
    for (StorageSource ss : values()) {
      if (ss.value.equals(value)) return ss;
    }
    return null;
  }

  public static StorageSource fromUri(Uri uri) {
    if (uri == null) return CONNECTION;
    return fromUriString(uri.toString());
  }

  /**
   * Only external-storage document URIs count as MEDIA; null and every other URI fall back to
   * CONNECTION.
   */
  public static StorageSource fromUriString(String uri) {
    if (uri == null) return CONNECTION;
    if (uri.startsWith("content://com.android.externalstorage.documents/")) return MEDIA;
    return CONNECTION;
  }

}
