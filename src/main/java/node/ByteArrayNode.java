package node;

/**
 * This interface indicates a node has a byte array available.
 */
public interface ByteArrayNode extends FileNode {
  /**
   * A preview, the raw data and the full content are offered as separate arrays.
   */
  byte[] getPreviewBytes();
  byte[] getRawBytes();

  byte[] getBytes();
}
