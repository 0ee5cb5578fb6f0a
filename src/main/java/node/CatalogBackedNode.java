/*
 * A file node that can return an ArchiveDescriptor for itself.
 */
package node;

import android.content.Context;

import app.error.ArchiveDescriptor;

public interface CatalogBackedNode extends FileNode {
  ArchiveDescriptor getCatalogEntry(Context context);
}
