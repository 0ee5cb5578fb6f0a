/*
 * Runs as a background task that walks a node tree depth-first with each folder's children sorted
 * by name. It hashes every file's content with SHA1 and records one entry for each folder and for
 * each other node, keyed by its path relative to the root's title. After the walk, computeDigests
 * feeds all folder entries and then all other entries into the main digest. When the root is a
 * SpecialNode, it also feeds them into a second digest that adds mode, group, owner and link
 * target. runBody reports at most one of onResult or onError through HashCallback and stays silent
 * when cancelled, while visit sends throttled progress along the way. Instances are only made and
 * started through create.
 */
package app.scan;

import android.content.Context;

import app.error.ArchiveException;
import app.res.Strings;
import app.util2.ArchiveEntryName;
import app.task.CancelException;
import app.task.TaskThread;
import node.BaseNode;
import node.ContainerNode;
import node.FileNode;
import node.SpecialNode;
import node.Titled;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/*
 * Walks a node tree and computes SHA1 digests over it.
 *
 * Digests are computed after the entire tree is walked, so that all
 * directories are hashed before all files.
 *
 * The main digest is a SHA1 over this sequence of raw bytes:
 *
 * "directory/path" 0                   (each directory)
 * "directory/path/file" 0 contentSha1 0  (each file)
 *
 * Extended digest with extra metadata:
 *
 * "directory/path" 0 MetaKey 0
 * "directory/path/file" 0 contentSha1 0 MetaKey 0
 *
 * MetaKey = mode "/" group "/" owner "/" linkTarget
 */
public class FileTreeHasher extends TaskThread {

  public interface HashCallback {
    void onResult(HashResult result);
    void onError(ArchiveException errorMsg);
    void onProgress(int dirCount, int fileCount, long totalSize, String path);
  }

  /**
   * entries holds only the non-folder entries, so getPath and getDigest take indexes from 0 to
   * entryCount - 1 over those entries, while folders appear only as dirCount.
   */
  public static class HashResult {
    public final boolean hasAltDigest;
    public final long totalSize;
    public final int dirCount;
    private final List<HashEntry> entries;
    public final int entryCount;
    public final byte digest[];
    public final byte altDigest[];

    private HashResult(long totalSize, int dirCount, List<HashEntry> entries, byte digest[]) {
      this.hasAltDigest = false;
      this.totalSize = totalSize;
      this.dirCount = dirCount;
      this.entries = entries;
      this.entryCount = entries.size();
      // With a single digest, altDigest refers to the same array as digest, so readers can use
      // altDigest whether or not hasAltDigest is set.
      this.altDigest = this.digest = digest;
    }

    private HashResult(long totalSize, int dirCount, List<HashEntry> entries, byte digest[], byte altDigest[]) {
      this.hasAltDigest = true;
      this.totalSize = totalSize;
      this.dirCount = dirCount;
      this.entries = entries;
      this.entryCount = entries.size();
      this.altDigest = altDigest;
      this.digest = digest;
    }

    public String getPath(int index) {
      return entries.get(index).path;
    }

    public byte[] getDigest(int index) {
      return entries.get(index).digest;
    }
  }

  /**
   * The root is at depth 0, and any node deeper than 64 aborts the whole hash with a depth-limit
   * error instead of being skipped.
   */
  private static final int MAX_DEPTH = 64;

  private final Context context;
  private final BaseNode root;
  private final HashCallback callback;
  private final boolean hasExtendedMeta;
  private final List<HashEntry> dirEntries = new ArrayList<>();
  private final List<HashEntry> fileEntries = new ArrayList<>();
  /**
   * Root title with a trailing slash, stripped from each descendant's title. Example: root
   * "/sdcard/Music" gives the prefix "/sdcard/Music/", and the descendant "/sdcard/Music/a/b.mp3"
   * is recorded as "a/b.mp3". Titles without the prefix are kept whole.
   */
  private String rootPrefix;
  private byte rootDigest[];
  private byte altRootDigest[];
  private int fileCount = 0;
  private int dirCount = 0;
  private long totalBytes = 0;
  private long lastProgressTime;

  private FileTreeHasher(Context context, Titled root, HashCallback callback) {
    super(FileTreeHasher.class, context.getString(Strings.hashTaskName));
    this.context = context;
    this.root = root;
    this.callback = callback;
    // Extended metadata is chosen by the root alone, and descendants that are not SpecialNode
    // contribute empty meta keys.
    this.hasExtendedMeta = root instanceof SpecialNode;
    this.rootPrefix = root.getTitle();
    if (!rootPrefix.endsWith("/")) {
      rootPrefix += '/';
    }
  }

  public static TaskThread create(Context context, BaseNode root, HashCallback callback) {
    if (!(root instanceof Titled)) {
      return null;
    }
    FileTreeHasher hasher = new FileTreeHasher(context, (Titled)root, callback);
    hasher.setPriority(1);
    hasher.start();
    return hasher;
  }

  /**
   * Group and owner go into metaKeyPartA and metaKeyPartB, and generation holds the mode only for
   * entries without a link target, so a link's mode never affects its key.
   */
  private static class HashEntry {

    // Cached meta keys
    private final ArchiveEntryName metaKeyPartA;
    private final ArchiveEntryName metaKeyPartB;
    private final int generation;

    private final String path;

    // Content digest of a file; null for anything else.
    private final byte digest[];

    // Symbolic or hard link.
    private final String relPath;

    private HashEntry(String path, String relPath, SpecialNode node, byte digest[]) {
      this.path = path;
      this.digest = digest;
      this.relPath = relPath;
      if (node == null) {
        this.metaKeyPartA = this.metaKeyPartB = null;
        this.generation = 0;
      } else {
        this.metaKeyPartA = node.getGroup();
        this.metaKeyPartB = node.getOwner();
        this.generation = relPath == null ? node.getMode() : 0;
      }
    }

    /**
     * Builds mode "/" group "/" owner "/" link target, using a name's numeric rank unless the rank
     * is -1, in which case its label is used and a null label adds nothing. Example: mode 420,
     * group rank 1000, owner rank -1 with label "u0", and no link give "420/1000/u0/". An entry
     * made without a node gives "0///".
     */
    private String metaKey() {
      StringBuilder sb = new StringBuilder();
      sb.append(generation).append('/');
      if (metaKeyPartA != null) {
        String text = (metaKeyPartA.rank == -1)
            ? metaKeyPartA.label
            : String.valueOf(metaKeyPartA.rank);
        if (text != null) {
          sb.append(text);
        }
      }
      sb.append('/');
      if (metaKeyPartB != null) {
        String text = (metaKeyPartB.rank == -1)
            ? metaKeyPartB.label
            : String.valueOf(metaKeyPartB.rank);
        if (text != null) {
          sb.append(text);
        }
      }
      sb.append('/');
      if (relPath != null) {
        sb.append(relPath);
      }
      return sb.toString();
    }
  }

  /**
   * Folders are hashed before files in visit order, so the digest depends only on the sorted walk.
   * A cancellation returns early and leaves rootDigest null, which runBody checks only after
   * testing isCancelled.
   */
  private void computeDigests() throws ArchiveException {
    MessageDigest crc = newSha1Digest();
    MessageDigest acrc = newSha1Digest();
    for (HashEntry dir : dirEntries) {
      if (isCancelled()) {
        return;
      }
      byte[] nameBytes = dir.path.getBytes(StandardCharsets.UTF_8);
      crc.update(nameBytes);
      crc.update((byte) 0);
      if (hasExtendedMeta) {
        acrc.update(nameBytes);
        acrc.update((byte) 0);
        acrc.update(dir.metaKey().getBytes(StandardCharsets.UTF_8));
        acrc.update((byte) 0);
      }
    }
    for (HashEntry file : fileEntries) {
      if (isCancelled()) {
        return;
      }
      byte[] nameBytes = file.path.getBytes(StandardCharsets.UTF_8);
      crc.update(nameBytes);
      crc.update((byte) 0);
      crc.update(file.digest);
      crc.update((byte) 0);
      if (hasExtendedMeta) {
        acrc.update(nameBytes);
        acrc.update((byte) 0);
        acrc.update(file.digest);
        acrc.update((byte) 0);
        acrc.update(file.metaKey().getBytes(StandardCharsets.UTF_8));
        acrc.update((byte) 0);
      }
    }
    this.rootDigest = crc.digest();
    if (hasExtendedMeta) {
      this.altRootDigest = acrc.digest();
    }
  }

  private static int compareByName(BaseNode a, BaseNode b) {
    return a.getName().compareTo(b.getName());
  }

  private static MessageDigest newSha1Digest() throws ArchiveException {
    try {
      // A missing SHA1 provider cannot be handled here, so it is reported as an internal error.
      return MessageDigest.getInstance("SHA1");
    } catch (NoSuchAlgorithmException e) {
      throw ArchiveException.internalError(e);
    }
  }

  // Recursively visit all nodes and create a digest for each file.
  private void visit(BaseNode node, final int depth) throws ArchiveException, CancelException {
    // Cancellation ends this branch quietly, and runBody then suppresses any report.
    if (isCancelled()) {
      return;
    } else if (depth > MAX_DEPTH) {
      throw ArchiveException.depthLimit(null);
    }
    // Nodes without a title are neither counted nor hashed, and their children are not visited.
    if (!(node instanceof Titled)) {
      return;
    }
    String path = ((Titled)node).getTitle();
    if (node == root) {
      // Hash the root directory of the tree.
      path = ".";
    } else if (path.startsWith(rootPrefix)) {
      path = path.substring(rootPrefix.length());
    }
    SpecialNode specialNode;
    String relPath;
    if (hasExtendedMeta && node instanceof SpecialNode) {
      specialNode = (SpecialNode)node;
      // The link target is only read when extended metadata is hashed, and otherwise relPath stays
      // null.
      relPath = specialNode.getLinkTarget();
    } else {
      relPath = null;
      specialNode = null;
    }
    final byte digest[];
    if (node instanceof FileNode) {
      MessageDigest crc = newSha1Digest();

      long readSize = 0;
      IOException readError = null;
      InputStream stream = ((FileNode)node).openInputStream2(context);
      IOException closeError = null;
      try {
        byte[] buffer = new byte[4096];
        int len;
        while ((len = stream.read(buffer)) != -1) {
          crc.update(buffer, 0, len);
          readSize += len;
        }
      } catch (IOException e) {
        // A link that yields no content is hashed as empty.
        if (readSize != 0 || relPath == null) {
          // A read error is kept for regular files and for links that have already produced bytes.
          // A link that fails before its first byte is hashed as an empty stream.
          readError = e;
        }
      } finally {
        try {
          stream.close();
        } catch (IOException e) {
          if (readSize != 0 || relPath == null) {
            closeError = e;
          }
        }
      }
      // A read error takes precedence over a close error, and both are raised only after the
      // stream has been closed.
      if (readError != null) {
        throw ArchiveException.readError(readError, node.getName());
      }
      if (closeError != null) {
        throw ArchiveException.readError(closeError, node.getName());
      }
      // totalBytes counts the bytes actually read, not any size the node reports.
      totalBytes += readSize;

      digest = crc.digest();
    } else {
      digest = null;
    }

    HashEntry entry = new HashEntry(path, relPath, specialNode, digest);

    // Every node that is not a container, links included, goes into the file list that HashResult
    // exposes.
    boolean isDir = node instanceof ContainerNode;
    if (isDir) {
      dirEntries.add(entry);
      dirCount++;
    } else {
      fileEntries.add(entry);
      fileCount++;
    }

    // Update the listener at most once a second.
    if (System.currentTimeMillis() - lastProgressTime > 1000 && !isCancelled()) {
      lastProgressTime = System.currentTimeMillis();
      callback.onProgress(dirCount, fileCount, totalBytes, entry.path);
    }

    if (isDir) {
      ContainerNode dirNode = (ContainerNode)node;
      BaseNode[] children;
      try {
        children = dirNode.getChildren(context, 2);
      } catch (ArchiveException e) {
        // A folder that denies access keeps its own entry but contributes no children, while any
        // other listing error aborts the hash.
        if (e.getErrorType() == ArchiveException.ErrorType.NO_ACCESS) {
          return;
        }
        throw e;
      }
      // Sorting by name makes the digest independent of the provider's listing order, and the
      // comparison is a case-sensitive String order.
      Arrays.sort(children, (a, b) -> compareByName(a, b));
      for (BaseNode child : children) {
        visit(child, depth + 1);
      }
    }
  }

  @Override
  public void runBody() {
    try {
      visit(root, 0);

      computeDigests();

      if (isCancelled()) {
        return;
      }
      // Without extended metadata only rootDigest must be set, and with it both digests must be,
      // otherwise the missing value is reported as an internal error.
      HashResult result = rootDigest == null || (hasExtendedMeta && altRootDigest == null)
          ? null
          : !hasExtendedMeta
          ? new HashResult(totalBytes, dirCount, fileEntries, rootDigest)
          : new HashResult(totalBytes, dirCount, fileEntries, rootDigest, altRootDigest);
      if (result == null) {
        throw ArchiveException.internalError(null);
      }
      callback.onResult(result);
    } catch (CancelException e) {
      // Report nothing.
    } catch (ArchiveException e) {
      // Errors raised after a cancellation are dropped, so a cancelled task reports nothing.
      if (!isCancelled()) {
        callback.onError(e);
      }
    }
  }
}
