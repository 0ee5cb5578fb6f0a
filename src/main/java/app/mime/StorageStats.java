/*
 * Captures filesystem capacity for a path once, through StatFs, at construction time.
 */
package app.mime;

import android.os.StatFs;

import java.io.IOException;

public class StorageStats {

  public final long blockSize;
  public final long blockCount;
  public final long totalBytes;
  public final long availableBytes;
  public final long usedBytes;

  public StorageStats(String urlPath) throws IOException {
    StatFs statFs;
    try {
      statFs = new StatFs(urlPath);
    } catch (RuntimeException e) {
      // A RuntimeException from StatFs, such as one for an unusable path, is rethrown as an
      // IOException.
      throw new IOException("Cannot stat filesystem: " + urlPath);
    }
    blockSize = statFs.getBlockSizeLong();
    blockCount = statFs.getBlockCountLong();
    // Byte counts are block counts times the block size, clamped at zero. For example, 1000 blocks
    // of 4096 bytes gives 4096000.
    totalBytes = Math.max(0, blockCount * blockSize);
    availableBytes = Math.max(0, statFs.getAvailableBlocksLong() * blockSize);
    // Used space is total minus available, clamped so it never reports a negative value.
    usedBytes = Math.max(0, totalBytes - availableBytes);
  }
  
}
