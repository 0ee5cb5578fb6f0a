/*
 * Exposes the bytes of a SeekableSource from start up to, but not including, end as an
 * InputStream. It seeks to start when built and counts its own position so that reads stop at end.
 */
package app.io;

import java.io.IOException;
import java.io.InputStream;

public class RangeInputStream extends InputStream {

    private SeekableSource input;

    private final long end;
    private final long start;

    private long position;

    public RangeInputStream(SeekableSource input, long start, long end)
            throws IOException {
        this.input = input;
        this.start = start;
        this.position = start;
        this.end = end;
        // Position is counted locally and never re-read from the source, so nothing else may move
        // the source while this stream is in use.
        input.seek2(start);
    }

    @Override public int read() throws IOException {
        if (position == end) {
            return -1;
        }

        int result = input.read();
        position++;
        return result;
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        if (byteCount == 0) {
            return 0;
        }

        if (position == end) {
            return -1;
        }

        // Clamps the request to the bytes left in the range. For example, position 90, end 100 and
        // a request of 64 read at most 10.
        byteCount = (int) Math.min(byteCount, end - position);
        int read = input.read(buffer, byteOffset, byteCount);
        position += read;
        return read;
    }
}
