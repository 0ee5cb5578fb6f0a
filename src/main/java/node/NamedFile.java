package node;

import android.content.Context;

import app.error.Image;

import java.io.InputStream;

/**
 * A titled file node that is also an Image.
 */
public interface NamedFile extends FileNode, Titled, Image {

  /**
   * An image's stream is the file's content.
   */
  @Override
  default InputStream openStream(Context context) {
    return openInputStream2(context);
  }
}
