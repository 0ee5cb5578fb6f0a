/*
 * A node with size, MIME type and content streams; opening output takes an expected length and may
 * fail or be cancelled.
 */
package node;

import android.content.Context;

import app.task.CancelException;
import app.error.ArchiveException;

import java.io.InputStream;
import java.io.OutputStream;

public interface FileNode extends BaseNode {
  long getSize();
  String getMimeType();

  InputStream openInputStream2(Context context);
  OutputStream openOutputStream(Context context, long expectedLength) throws ArchiveException, CancelException;
}
