package node;

import android.content.Context;

import app.error.FilePath;

/**
 * The native move capability of a node: accept tells whether the node can be moved into the
 * directory at the path without copying its data (no action is taken); acceptNamed performs that
 * move under the given name and returns false when it did not move the node, so that the caller
 * falls back to copying.
 */
public interface NodeFilter {
  boolean accept(Context context, FilePath path);

  /**
   * Checks whether a subpath of the given path is acceptable.
   * @param path The base path
   * @param subpath The subpath
   * @return Returns true if the path is acceptable; otherwise false
   */
  boolean acceptNamed(Context context, FilePath path, String subpath);
}
