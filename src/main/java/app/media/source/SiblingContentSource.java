/*
 * Serves one file and the files beside it that share its name without extension, each picked by
 * its extension as the source id. Every lookup goes through findSource, which fills the sibling
 * map once from the parent's children. Streams reach the requested offset either by seeking or by
 * skipping. Each stream handed out is wrapped so that closing it removes it from a set guarded by
 * lock; that set drives isInUse, and lastAccessTime is refreshed when the last stream closes.
 */
package app.media.source;

import android.content.Context;
import android.util.Log;

import app.task.CancelException;

import app.error.ArchiveException;

import app.mime.PathUtils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import node.BaseNode;
import node.ContainerNode;
import node.FileNode;
import node.FileSource;
import node.RangeReadable;

public class SiblingContentSource implements ContentSource {
  /**
   * Fallback MIME types keyed by extension, used only when the node reports none. The lookup uses
   * the raw source id, so it matches when ids are extensions as produced by loadSiblings.
   */
  private static final Map<String, String> MIME_TYPES;
    
  static {
    Map<String, String> m = new HashMap<String, String>();
    m.put("srt", "application/x-subrip");
    m.put("sub", "text/plain");
    m.put("ssa", "application/x-ssa");
    m.put("ass", "application/x-ass");
    m.put("smi", "text/plain");
    m.put("sami", "text/plain");
    m.put("mpl", "text/plain");
    m.put("psb", "text/plain");
    
    MIME_TYPES = Collections.unmodifiableMap(m);
  }
  
  /**
   * Holds the main file's extension, computed the same way as sibling keys, so asking for that id
   * returns the main file rather than a sibling.
   */
  private final String baseName;
  private final Object lock = new Object();
    
  /**
   * Raw streams currently handed out and not yet closed; read and changed only under lock.
   */
  private final Set<InputStream> openStreams = new HashSet<InputStream>();
  private final FileSource source;
  /**
   * Starts at construction time and changes only when the count of open streams drops to zero.
   */
  private long lastAccessTime = System.currentTimeMillis();
  /**
   * Null until the first lookup; loadSiblings fills it once and never resets it, so files added
   * later are not seen.
   */
  private Map<String, FileSource> siblingSources = null;
  
  public SiblingContentSource(FileSource source) {
    this.source = source;    
    this.baseName = PathUtils.getExtension(source.getName(), true);
  }
  
  private FileNode findSource(Context context, String contentSourceId) throws CancelException, IOException {
    loadSiblings(context);
    // A null id selects the main file; an id that is neither its extension nor a sibling key gives
    // null.
    if (contentSourceId == null) return source;
    if (contentSourceId.equals(this.baseName)) {
      return this.source;
    }
    return siblingSources.get(contentSourceId);
  }
  
  private synchronized void loadSiblings(Context context) throws CancelException, IOException {
    // The map is assigned before the scan, so a file with no parent keeps an empty map and later
    // calls return at once.
    if (siblingSources != null) return;
    try {
      siblingSources = new HashMap<String, FileSource>();
      ContainerNode parent = source.getParent();
      if (parent == null) {
        return;
      }
      BaseNode[] children = parent.getChildren(context, 1);
      String sourceName = source.getName();
      String prefix = PathUtils.stripExtension(sourceName);
      FileSource fnode;
      String path;
      String key;
      for (BaseNode node : children) {
        if (node instanceof FileSource) {
          fnode = (FileSource) node;
          path = fnode.getName();
          // Skips the main file itself and any file whose name without extension differs; for
          // movie.mkv, movie.srt is kept and movie2.srt is not.
          if (sourceName.equals(path) || !prefix.equals(PathUtils.stripExtension(path))) {
            continue;
          }
          // Siblings with the same extension overwrite each other, so the last one listed wins; a
          // null extension is skipped.
          key = PathUtils.getExtension(path, true);
          if (key != null) {
            siblingSources.put(key, fnode);
          }
        }
      }
    } catch (ArchiveException e) {
      throw new IOException(e.toString());
    }
  }
  
  private InputStream openInputStream(Context context, String contentSourceId, long offset) throws CancelException, IOException {
    FileNode node = findSource(context, contentSourceId);
    // An unknown id yields null instead of an exception, and openStream passes that null on.
    if (node == null) {
      return null;
    }
    try {
      // Range-readable nodes seek directly; other nodes are read from the start and skipped, and
      // reaching the end before the offset counts as a read error.
      if (offset > 0L) {
        if (node instanceof RangeReadable) {
          RangeReadable rs = (RangeReadable) node;
          return rs.openInputStreamAt(context, offset);
        }
        
        InputStream in = node.openInputStream2(context);
        long remaining = offset;
        while (remaining > 0L) {
          long skipped = in.skip(remaining);
          // skip may return 0 before the end, so one read() checks for end of stream; if it gets a
          // byte, that byte counts as one skipped.
          if (skipped <= 0L) {
            if (in.read() == -1) {
              throw ArchiveException.readError(null, node.getName());
            }
            skipped = 1L;
          }
          remaining -= skipped;
        }
        return in;
      } else {
        return node.openInputStream2(context);
      }
    } catch (ArchiveException e) {
      Log.w("nextapp.fx", "Error encountered creating InputStream for StreamSource.", e);
      throw new IOException(e.toString());
    }
  }

  @Override
  public String getMimeType(Context context, String contentSourceId) throws CancelException, IOException {
    FileNode node = findSource(context, contentSourceId);
    if (node == null) return null;
    String result = node.getMimeType();
    if (result == null) {
      // A sibling srt node with no type of its own gives application/x-subrip when the id is
      // "srt".
      result = MIME_TYPES.get(contentSourceId);
    }
    return result;
  }
  
  @Override
  public boolean isInUse() {
    synchronized (lock) {
      return openStreams.size() > 0;
    }
  }
  
  @Override
  public long getSize(Context context, String contentSourceId) throws CancelException, IOException {
    FileNode node = findSource(context, contentSourceId);
    // -1 marks an id with no matching file.
    return node == null ? -1L : node.getSize();
  }
  
  @Override
  public InputStream openStream(Context context, String contentSourceId, long offset) throws CancelException, IOException {
    final InputStream in = openInputStream(context, contentSourceId, offset);
    if (in == null) {
      return null;
    }
    
    // Callers get and close this wrapper; its close updates the tracking before closing the real
    // stream.
    FilterInputStream fin = new FilterInputStream(in) {  
      @Override
      public void close() throws IOException {
        synchronized (lock) {
          openStreams.remove(in);
          
          // lastAccessTime moves only when the last open stream closes, so while any stream is
          // open it keeps its earlier value.
          if (openStreams.size() == 0) {
            lastAccessTime = System.currentTimeMillis();
          }
        }
        super.close();
      }
    };
    
    // The raw stream, not the wrapper, is the set key, matching the remove in close.
    synchronized (lock) {
      openStreams.add(in);
    }
    
    return fin;

  }
  
  @Override
  public long getLastAccessTime() {
    return lastAccessTime;
  }
  
  @Override
  public String getName() {
    return this.source.getName();
  }
}
