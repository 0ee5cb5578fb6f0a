/*
 * A file node whose named entries can be listed and opened one by one, with archive, flat and
 * editable flags.
 */
package node;

import android.content.Context;

import java.io.InputStream;
import java.util.Collection;

public interface ArchiveNode extends FileNode {
  boolean isArchive();
  boolean isFlat();
  boolean isEditable();
  String getRootPath(Context context);
  Collection<String> listEntries(Context context);
  InputStream openEntry(Context context, String name);
}
