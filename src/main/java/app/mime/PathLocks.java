/*
 * Process-wide registry of locked paths, guarded by the class monitor. lock normalizes the path's
 * trailing slash and refuses it if it starts with any already locked path. unlock removes the
 * normalized form.
 */
package app.mime;

import java.util.HashSet;
import java.util.Set;

public class PathLocks {
  
  public static class PathLockException extends Exception {
  }
  
  private static final Set<String> lockedPaths = new HashSet<>();
  
  public static synchronized void lock(String absolutePath) throws PathLockException {
    // This duplicate check uses the raw path. The prefix loop below compares the normalized path,
    // and since a string starts with itself, it also catches an exact match after normalization.
    if (lockedPaths.contains(absolutePath)) {
      throw new PathLockException();
    }
    absolutePath = PathUtils.normalizeTrailingSlash(absolutePath, true);
    if (lockedPaths.size() == 0) {
      // First path to be locked.
    } else {
      for (String lockedPath : lockedPaths) {
        // The lockedPath is already normalized:
        if (absolutePath.startsWith(lockedPath)) {
          throw new PathLockException();
        }
      }
    }
    lockedPaths.add(absolutePath);
  }
  
  public static synchronized int lockCount() {
    return lockedPaths.size();
  }
  
  public static synchronized void unlock(String absolutePath) {
    absolutePath = PathUtils.normalizeTrailingSlash(absolutePath, true);
    lockedPaths.remove(absolutePath);
  }
}
