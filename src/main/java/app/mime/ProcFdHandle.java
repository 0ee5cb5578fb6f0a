/*
 * Owns a ParcelFileDescriptor and exposes it as a /proc/pid/fd/fd path for this process. close is
 * idempotent, and getProcFile builds its path once and caches it.
 */
package app.mime;

import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

public class ProcFdHandle {
  private final ParcelFileDescriptor pfd;
  private boolean closed = false;
  private File procFile;

  public ProcFdHandle(ParcelFileDescriptor pfd) {
    this.pfd = pfd;
  }

  public void close() throws IOException {
    if (closed) {
      return;
    }
    // The flag is set before closing, so a close that throws is not attempted again.
    closed = true;
    pfd.close();
  }

  // Path of the descriptor under /proc of this process.
  public File getProcFile() {
    if (procFile == null) {
      int pid = android.os.Process.myPid();
      int fd = pfd.getFd();
      procFile = new File("/proc/" + pid + "/fd/" + fd);
    }
    return procFile;
  }
}
