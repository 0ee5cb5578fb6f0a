/*
 * Fills part of a caller's byte array from a source, failing with ZipWriteException.
 */
package source;

import zip.ZipWriteException;

public interface ByteSource {
  int read(byte[] data, int offset, int count) throws ZipWriteException;
}
