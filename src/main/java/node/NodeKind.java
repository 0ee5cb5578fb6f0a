package node;

import app.mime.MimeTypes;

/**
 * Coarse file kinds; the declaration order sets the sort order used by KindComparator.
 */
public enum NodeKind {
  DOCUMENT, IMAGE, AUDIO, VIDEO, FILE, SYSTEM_RESOURCE;

  public static interface TypedFileNode extends FileNode {
    NodeKind getNodeKind();
  }

  /**
   * Get the type of a {@link FileNode} instance. 
   * @param file A node
   * @return The NodeKind of the node.
   */
  public static NodeKind of(FileNode file) {
    // A node that reports its own kind takes precedence over MIME detection.
    if(file instanceof TypedFileNode) {
      return ((TypedFileNode) file).getNodeKind();
    }
    
    String mimeType = file.getMimeType();
    
    // Checks run in order, so image, audio and video win over the document tests.
    if(MimeTypes.isImage(mimeType)) {
      return NodeKind.IMAGE;
    }

    if(MimeTypes.isAudio(mimeType)) {
      return NodeKind.AUDIO;
    }

    if(MimeTypes.isVideo(mimeType)) {
      return NodeKind.VIDEO;
    }
    
    if(MimeTypes.isScriptOrText(mimeType) || MimeTypes.isDocumentType(mimeType)) {
      return NodeKind.DOCUMENT;
    }
    
    // Types not recognized, including a null MIME type if MimeTypes accepts it, fall back to FILE.
    return NodeKind.FILE;
  }
}
