/*
 * Reads up to the first 64 KiB of a wrapped stream on first use and runs juniversalchardet over
 * those bytes to guess their character encoding. The first call to a read method, getEncoding or
 * getBuffer triggers that single pass. Reads are then served from the captured bytes until they
 * run out, then continue from the source, so callers still receive the whole stream in order.
 */
package app.charset2;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.mozilla.universalchardet.UniversalDetector;

public class EncodingDetectingStream extends InputStream {
    private String encoding;

    private final byte[] buffer = new byte[65536];
    private int bufferedLength = 0;
    /**
     * Set before the detector runs, so a detector exception is not retried and the encoding then
     * stays null.
     */
    private boolean detected = false;
    private final InputStream source;

    /**
     * Replays the prefetched bytes; null when nothing was prefetched or once they have all been
     * read.
     */
    private ByteArrayInputStream decodedStream;

    public EncodingDetectingStream(InputStream source) {
        this.source = source;
    }

    private void releaseDecodedStream() throws IOException {
        if (decodedStream == null) {
            return;
        }

        decodedStream.close();
        decodedStream = null;
    }

    private synchronized void detectEncoding() throws IOException {
        if (detected) {
            return;
        }

        fillBuffer();

        detected = true;
        try {
            UniversalDetector detector = new UniversalDetector(null);
            detector.handleData(buffer, 0, bufferedLength);
            detector.dataEnd();
            // getDetectedCharset returns null when the detector could not settle on a charset, so
            // getEncoding can return null.
            encoding = detector.getDetectedCharset();
        } catch (RuntimeException ex) {
            Log.d("demo.explorer", "Encountered exception attempting to detect character encoding.", ex);
        }
    }

    private synchronized void fillBuffer() throws IOException {
        // Keeps reading until the buffer is full or the source reports end of stream, because a
        // single read may return fewer bytes than asked.
        while (buffer.length - this.bufferedLength >= 1) {
            int r = source.read(buffer, this.bufferedLength, buffer.length - bufferedLength);
            if (r == -1) {
                break;
            }

            bufferedLength += r;
        }

        // An empty source leaves decodedStream null, so every read then goes straight to the
        // source.
        if (bufferedLength > 0) {
            decodedStream = new ByteArrayInputStream(buffer, 0, bufferedLength);
        }
    }

    public String getEncoding() throws IOException {
        detectEncoding();
        return encoding;
    }

    @Override
    public void close() throws IOException {
        try {
            source.close();
        } finally {
            if (decodedStream != null) {
                releaseDecodedStream();
            }
        }
    }

    /**
     * Returns the whole backing array; bytes past the prefetched length hold no stream data.
     */
    public byte[] getBuffer() throws IOException {
        detectEncoding();
        return buffer;
    }

    @Override
    public int read() throws IOException {
        detectEncoding();
        if (decodedStream != null) {
            int value = decodedStream.read();
            if (value != -1) {
                return value;
            }
            // Once the replay is drained it is dropped, and this and later reads fall through to
            // the source, already positioned just past the prefetched bytes.
            releaseDecodedStream();
        }
        return source.read();
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        detectEncoding();
        if (decodedStream != null) {
            int r = decodedStream.read(buffer);
            if (r != -1) {
                return r;
            }
            releaseDecodedStream();
        }
        return source.read(buffer);
    }

    @Override
    public int read(byte[] buffer, int offset, int length)
            throws IOException {
        detectEncoding();
        if (decodedStream != null) {
            int r = decodedStream.read(buffer, offset, length);
            if (r != -1) {
                return r;
            }
            releaseDecodedStream();
        }
        return source.read(buffer, offset, length);
    }

    @Override
    public long skip(long byteCount) {
        return 0L;
    }
}
