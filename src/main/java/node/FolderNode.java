/*
 * A timed container that reports capacity, free bytes, child count and per-ContentType counts;
 * listChildren walks the children, optionally recursively, and passes a listener a MIME type with
 * current and total counts.
 */
package node;

import android.content.Context;

import app.error.ArchiveException;

public interface FolderNode extends ContainerNode, TimedNode {
  long getCapacity();
  long getAvailableBytes();
  int getChildCount();
  long countByType(ContentType type);
  void listChildren(Context context, boolean recursive, ChildListener listener) throws ArchiveException;
  boolean hasTypeCounts();
  boolean isFiltered();
  int getMaxChildren();

  interface ChildListener {
    void onChild(String mime, int current, int total);
  }

  interface Labeled {
    String getLabel();
    String getSubtitle();
  }

  enum ContentType {
    DOCUMENT, IMAGE, AUDIO, VIDEO, OTHER
  }
}
