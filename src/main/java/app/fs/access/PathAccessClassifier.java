/*
 * Maps a path to a small integer class by checking, in order, an exact match against fixed storage
 * roots, an app-data segment and hidden markers, so the first test that matches decides the
 * result.
 */
package app.fs.access;

import app.mime.PathUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import nextapp.fx.dir.optionstore.HiddenFileStore;

public class PathAccessClassifier {
  private static final Set<String> rootPaths;
  
  static {
    Set<String> paths = new HashSet<String>();
    paths.add("/");
    paths.add("/storage");
    paths.add("/storage/emulated");
    paths.add("/storage/emulated/0");
    paths.add("/storage/extsdcard");
    paths.add("/mnt/sdcard");
    rootPaths = Collections.unmodifiableSet(paths);
  }
  
  /**
   * Returns 2 for storage roots and app data paths, 3 for hidden paths, 1 otherwise.
   */
  public static int classify(String path) {
    // Roots and the app-data segment are matched on the lowercased path, so "/Storage/Emulated/0"
    // counts as a root; the hidden-store lookup below gets the original case.
    String lpath = path.toLowerCase();
    if (rootPaths.contains(lpath)) return 2;
    if (lpath.contains("/android/data/")) return 2;

    if (lpath.contains("/.") || isHiddenPath(path)) {
      return 3;
    }         
    
    return 1;
  }
  
  /**
   * Walks from the path up through each parent until getParentPath yields null, so marking any
   * ancestor hidden makes every path below it hidden.
   */
  private static boolean isHiddenPath(String path) {
    String p = path; 
    while (p != null) {
      if (HiddenFileStore.isHidden(p)) return true;
      p = PathUtils.getParentPath(p);
    }
    return false;
  }
}
