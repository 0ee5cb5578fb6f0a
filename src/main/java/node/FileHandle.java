/*
 * Pairs a prepare step, which may fail, with access to a java.io.File; the nested simple handle
 * only returns the File it was given.
 */
package node;

import app.error.ArchiveException;

import java.io.File;

public interface FileHandle {
  void prepare() throws ArchiveException;
  File getFile();

  class SimpleFileHandle implements FileHandle {

    private final File file;

    public SimpleFileHandle(File path) {
      this.file = path;
    }

    @Override
    public void prepare() {
    }

    @Override
    public File getFile() {
      return file;
    }
  }
}
