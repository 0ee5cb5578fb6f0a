package node;

/**
 * A file node whose content can be opened and streamed, and so handed to viewers and players.
 */
public interface FileSource extends FileNode {
}
