/*
 * Abstract input stream that keeps a running tally of the bytes read through it. Subclasses report
 * amounts through countBytes, where a -1 end-of-stream result is ignored, and can take bytes back
 * off the tally with rewind.
 */
package app.fileio;

import java.io.IOException;
import java.io.InputStream;

public abstract class CountingInputStream
extends InputStream {
  private final byte[] buffer = new byte[1];
  
  private long count = 0;
  
  public abstract ArchiveEntry getEntry();

  protected void countByte(int count) {
    countBytes(count);
  }
  
  protected void countBytes(long count) {
    if (count != -1) {
      this.count += count;
    }
  }
  
  /**
   * Gets a numerical count of bytes that have traversed this CountingInputStream.
   * Bytes that were "rewound" through the rewind() method are subtracted from 
   * this count.
   * @return the number of bytes counted.
   */
  public long getCount() {
    return count;
  }
  
  protected void rewind(long len) {
    count -= len;
  }

  @Override
  public int read() 
  throws IOException {
    int val = read(buffer, 0, 1);
    // Masking gives 0 to 255, so a 0xFF byte is not mistaken for -1, the end-of-stream value.
    return val != -1 ? (int)buffer[0] & 0xff : -1;
  }
}
