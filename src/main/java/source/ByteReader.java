package source;

import zip.ZipWriteException;

/*
 * Reads bytes from the source.
 */
public interface ByteReader {
  /**
   * Reads up to count bytes into data starting at offset and returns the number read.
   */
  int read(byte[] data, int offset, int count) throws ZipWriteException;
}
