package node;

import android.content.Context;
import android.os.Parcelable;

import nextapp.xf.dir.DirectoryCatalog;

import app.task.CancelException;
import app.error.ArchiveException;
import app.error.FilePath;

/**
 * Common node contract; since nodes are Parcelable they can be passed between Android components.
 */
public interface BaseNode extends Parcelable {
  boolean canDelete();
  boolean canCopyTo(Context context, FilePath to);
  boolean tryMoveTo(Context context, FilePath to) throws ArchiveException, CancelException;
  
  boolean isHidden();
  ContainerNode getParent();
  String getName();
  FilePath getPath();
  DirectoryCatalog getCatalog();

  String getDisplayPath(Context c);
  boolean isRemote();

  boolean isSymbolicLink();
  /**
   * True when the node may not be changed; nodes that never refuse writes keep the default.
   */
  default boolean isReadOnly() {
    return false;
  }
  long getLastModified();

  void invalidate();


  void create(Context c) throws ArchiveException, CancelException;
  /**
   * sendEvents asks for the removal to be reported to the media index (AbstractFileEntry does so).
   * Top-level callers pass true; AbstractNode passes false for the children it deletes first.
   */
  void delete(Context c, boolean sendEvents) throws  ArchiveException, CancelException;
  void rename(Context c, String newName) throws ArchiveException, CancelException;
  void release(Context c);
}
