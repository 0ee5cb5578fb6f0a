package node;

import android.content.Context;

import app.error.FilePath;

/**
 * The native (server-side) copy capability of a node, used by the copy paths of app.transfer:
 * accept tells whether the node can be copied into the directory at the path without streaming
 * its data, and acceptNamed makes that copy under the given name (false = not done, the caller
 * streams the data instead). The source must stay in place. The local file nodes have no such
 * copy and do not implement it; their native move is canCopyTo (check) and tryMoveTo (do).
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
