/*
 * Static file helpers. They copy a file through channels, read the first line or an integer from a
 * small file, and resolve canonical paths with retries. They also probe paths for readability and
 * for being writable directories. readIntOrDefault builds on readFirstLine, which returns null for
 * a missing or unreadable file. getCanonicalFileSafe is synchronized, so canonical lookups run one
 * thread at a time.
 */
package app.mime;

import android.util.Log;

import app.core3.AppConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.NoSuchElementException;

public final class FileUtils {
  
  public static void copyFile(File source, File dest) throws IOException {
    // FIXME: Warn about error for multiple reasons, including no SPACE.
    FileChannel src = new FileInputStream(source).getChannel();
    try {
      FileChannel dst = new FileOutputStream(dest).getChannel();
      try {
        // A single transferFrom call writes from position 0 of dest, with a count equal to the
        // source size.
        dst.transferFrom(src, 0, src.size());
      } finally {
        dst.close();
      }
    } finally {
      src.close();
    }
  }
  
  public static String readFirstLine(String path) {
    File file = new File(path);
    BufferedReader reader = null;
    String line;
    try {
      // Only the first line is needed, so a small 256-character buffer is used.
      reader = new BufferedReader(new FileReader(file), 256);
      line = reader.readLine();
    } catch (FileNotFoundException e) {
      return null;
    } catch (IOException e) {
      Log.d(AppConstants.logTag, "File error.", e);
      return null;
    } finally {
      if (reader != null) {
        try {
          reader.close();
        } catch (IOException e) {
          Log.d(AppConstants.logTag, "File error.", e);
        }
      }
    }
    // readLine returns null on an empty file, so an empty file reads the same as a missing one.
    return line;
  }
  
  public static int readIntOrDefault(String path, int def) {
    String line = readFirstLine(path);
    if (line == null) {
      return def;
    }
    int intVal;
    try {
      // The line has no terminator but is otherwise used as is. "42" gives 42, while " 42" or
      // "4.2" throws and falls back to def.
      intVal = Integer.parseInt(line);
    } catch (NumberFormatException e) {
      return def;
    }
    return intVal;
  }
  
  public static synchronized File getCanonicalFileSafe(File file) throws IOException {
    // Try to unblock transient Runtime error:
    int numTries = 0;
    NoSuchElementException originalException = null;
    // There are at most three attempts. Only NoSuchElementException is retried, and an IOException
    // from getCanonicalFile propagates at once.
    while (numTries < 3) {
      try {
        return file.getCanonicalFile();
      } catch (NoSuchElementException e) {
        // Retry:
        originalException = e;
      }
      numTries += 1;
    }
    throw new IOException("Cannot retrieve canonical file for: " + file.getAbsolutePath() + " due to Android issue 4961: " + originalException);
  }
  
  /**
   * Paths are checked in argument order, and the first that exists and is readable wins. The
   * result is null if none qualify or no paths are given.
   */
  public static String firstReadablePath(String... paths) {
    for (String path : paths) {
      File file = new File(path);
      if (!file.exists()) {
        continue;
      }
      if (!file.canRead()) {
        continue;
      }
      return path;
    }
    return null;
  }
  
  /**
   * All three checks must pass. A missing path, a plain file or a read-only directory each give
   * false.
   */
  public static boolean isWritableDirectory(File staticPath) {
    if (!staticPath.exists()) {
      return false;
    }
    if (!staticPath.isDirectory()) {
      return false;
    }
    if (!staticPath.canWrite()) {
      return false;
    }
    return true;
  }
  
}
