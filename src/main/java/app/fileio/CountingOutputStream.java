/*
 * Abstract output stream that keeps a running total of the bytes written, which subclasses add to
 * through countBytes. Subclasses also supply the block write, writeEntry, commit and finish. The
 * single-byte write is routed through the block write using one reused buffer.
 */
package app.fileio;

import java.io.IOException;
import java.io.OutputStream;

/**
 * CountingOutputStream is an OutputStream that counts the number of bytes written to it.
 */
public abstract class CountingOutputStream
extends OutputStream {
  private final byte[] buffer = new byte[1];
  
  private long count = 0;
  
  /**
   * Adds the given number of bytes to the running tally of bytes written.
   * @param count The number of bytes written to the stream; -1 is ignored.
   */
  protected void countBytes(long count) {
    if (count != -1) {
      this.count += count;
    }
  }
  
  public abstract void commit() 
  throws IOException;
  
  public abstract void finish() 
  throws IOException;
  
  /**
   * Writes an instance of ArchiveEntry to the stream.
   * @param entry The ArchiveEntry to write.
   * @throws IOException Issues writing archive entry data.
   */
  public abstract void writeEntry(ArchiveEntry entry)
  throws IOException;
  
  @Override
  public void write(int value)
  throws IOException {
    // Only the low 8 bits are kept, as OutputStream.write(int) requires.
    buffer[0] = (byte)(value & 0xff);
    write(buffer, 0, 1);
  }
}
