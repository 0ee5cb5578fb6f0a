/*
 * Wraps an LZMA decoder around a compressed stream and forwards reads to it, reporting the
 * decompressed byte counts through onRead.
 */
package compression;

import java.io.IOException;
import java.io.InputStream;

import org.tukaani.xz.LZMAInputStream;

import stream.CountingInputStream;

/**
 * Decompresses LZMA data from the given stream, reporting the number of bytes read.
 */
public class LzmaInput extends CountingInputStream {
    private final InputStream decoder;

    public LzmaInput(InputStream stream) throws IOException {
        this.decoder = new LZMAInputStream(stream);
    }

    @Override
    public int available() throws IOException {
        return decoder.available();
    }

    @Override
    public void close() throws IOException {
        decoder.close();
    }

    @Override
    public int read() throws IOException {
        int i = decoder.read();
        // Reports one byte for each successful read and zero at end of stream.
        onRead(i == -1 ? 0 : 1);
        return i;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int c = decoder.read(buffer, offset, length);
        // Passes the decoder's count through unchanged, which is -1 at end of stream.
        onRead(c);
        return c;
    }

    @Override
    public long skip(long count) throws IOException {
        // Skipped bytes go straight to the decoder and are not passed to onRead.
        return decoder.skip(count);
    }
}
