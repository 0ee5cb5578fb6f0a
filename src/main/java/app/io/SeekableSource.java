/*
 * A minimal random-access read contract: single-byte and block reads, a chunk read into the start
 * of a buffer, seeking through seek2, the current position, and closing.
 */
package app.io;

import java.io.IOException;

public interface SeekableSource {
    void close() throws IOException;
    long position() throws IOException;
    int read() throws IOException;
    int read(byte[] buffer, int offset, int readLength) throws IOException;
    int readChunk(byte[] buffer, int readLength) throws IOException;
    void seek2(long offset) throws IOException;
}
