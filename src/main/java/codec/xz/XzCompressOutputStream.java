package codec.xz;

import java.io.IOException;
import java.io.OutputStream;

import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.XZOutputStream;

import stream.CountingOutputStream;

/**
 * Wrapper for using the LZMA algorithm (via XZ) to compress an OutputStream.
 */
public class XzCompressOutputStream extends CountingOutputStream
{
    /**
     * The encoding stream.
     */
    private final XZOutputStream xzOut;

    /**
     * Create a new instance.
     *
     * @param base         The base stream whose compression target to wrap with XZ encoding.
     * @throws IOException If the XZ stream cannot be set up.
     */
    public XzCompressOutputStream(OutputStream base) throws IOException
    {
        // Uses the default LZMA2 preset. The XZ header is written to base at once, which is why
        // this can throw.
        xzOut = new XZOutputStream(base, new LZMA2Options());
    }

    @Override
    public void close() throws IOException
    {
        // Finishes the XZ stream and closes base. Without it the output has no valid end.
        xzOut.close();
    }

    @Override
    public void flush() throws IOException
    {
        // Flushing mid-stream forces pending data out and can lower the compression ratio.
        xzOut.flush();
    }

    @Override
    public void write(int b) throws IOException
    {
        xzOut.write(b);
    }

    @Override
    public void write(byte[] source, int start, int length) throws IOException
    {
        xzOut.write(source, start, length);
    }
}
