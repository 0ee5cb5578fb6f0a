/*
 * Combines SpecialNode and Titled with a type name, summary and description text, a starred
 * setter, an indexed flag, and getOpener and getPreview values; the calls that take a context may
 * fail or be cancelled.
 */
package node;

import android.content.Context;

import app.mime.MountTable;
import app.mime.StorageStats;
import app.task.CancelException;
import app.error.ArchiveException;

public interface ActionableNode extends SpecialNode, Titled {
  String getTypeName();
  String getSummary(Context context) throws ArchiveException, CancelException;
  String getDescription(Context context) throws ArchiveException, CancelException;
  void setStarred(Context context, boolean starred) throws ArchiveException, CancelException;
  StorageStats getOpener();
  MountTable.MountEntry getPreview(Context context) throws ArchiveException, CancelException;
  boolean isIndexed();
}
