package app.mime;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

// Passes array writes straight to the wrapped stream instead of byte by byte.
public class ForwardingOutputStream extends FilterOutputStream {
  public ForwardingOutputStream(OutputStream out) {
    super(out);
  }
  @Override
  public void write(byte[] b) throws IOException {
    out.write(b);
  }
  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    out.write(b, off, len);
  }
}
