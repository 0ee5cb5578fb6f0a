package node;

import android.content.Context;

import app.error.FilePath;

/**
 * Decides whether paths, or a named child beneath a path, are acceptable.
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
