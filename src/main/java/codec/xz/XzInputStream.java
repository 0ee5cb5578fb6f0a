package codec.xz;

import java.io.IOException;
import java.io.InputStream;

import org.tukaani.xz.SingleXZInputStream;
import org.tukaani.xz.XZInputStream;

import stream.CountingInputStream;

/**
 * Wrapper for decompressing XZ data on the fly.
 */
public class XzInputStream extends CountingInputStream
{
	/**
	 * The decoding stream.
	 */
	private final InputStream wrapped;

	/**
	 * Create a new instance.
	 *
	 * @param base The base stream whose XZ data will be decoded when read.
	 * @throws IOException If the XZ stream cannot be opened.
	 */
	public XzInputStream(InputStream base) throws IOException
	{
		// Decodes a single XZ stream. Any data after the first stream is not read.
		this(base, false);
	}

	/**
	 * Create a new instance.
	 *
	 * @param base The base stream whose XZ data will be decoded when read.
	 * @param multi Will enable support for multiple stream decoding.
	 * @throws IOException If the XZ stream cannot be opened.
	 */
	public XzInputStream(InputStream base, boolean multi) throws IOException
	{
		// Both decoders read and check the XZ header from base right away, so a bad or empty base
		// fails here. With multi set, concatenated streams decode as one.
		wrapped = multi ? new XZInputStream(base) : new SingleXZInputStream(base);
	}

	@Override
	public int available() throws IOException
	{
		return wrapped.available();
	}

	@Override
	public void close() throws IOException
	{
		// Closing the decoder also closes base.
		wrapped.close();
	}

	@Override
	public int read() throws IOException
	{
		int result = wrapped.read();
		// Reports a count of 1 or -1 (end of stream), never the byte value itself.
		onRead(result != -1 ? 1 : -1);
		return result;
	}

	@Override
	public int read(byte[] target, int start, int length) throws IOException
	{
		int result = wrapped.read(target, start, length);
		// Passes the count straight through, including -1 at end of stream.
		onRead(result);
		return result;
	}

	@Override
	public long skip(long bytes) throws IOException
	{
		return wrapped.skip(bytes);
	}
}
