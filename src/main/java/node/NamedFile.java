package node;

import app.error.Image;

/**
 * A titled file node that is also an Image.
 */
public interface NamedFile extends FileNode, Titled, Image {
}
