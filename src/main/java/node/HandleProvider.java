/*
 * A file node that can supply a FileHandle, possibly failing.
 */
package node;

import android.content.Context;

import app.error.ArchiveException;

public interface HandleProvider extends FileNode {
  FileHandle getFileHandle(Context context) throws ArchiveException;
}
