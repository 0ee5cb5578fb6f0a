/*
 * Opens a cached local copy of a zip archive with zip4j and, in the constructor only, builds two
 * read-only indexes: each entry header by its path, and each parent path to the set of its direct
 * children. Parent directories with no header of their own still get a child set. Callers list
 * directories with getChildren, look up headers with getEntry and read data with openStream.
 * setPassword installs a password and checks it against an encrypted entry found while indexing,
 * and dispose zeroes the stored copy under the same lock.
 */
package nextapp.fx.dirimpl.archive.zip;

import archive.ArchiveFiles;
import archive.ArchiveItem;

import android.content.Context;
import android.util.Log;

import app.error.ArchiveException;
import app.error.FilePath;

import node.FileHandle;

import app.task.CancelException;
import app.task.TaskThread;

import nextapp.xf.connection.Disposable;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class ZipArchive implements Disposable {

    private final FileHandle cacheHandle;

    private final ZipFile zipFile;
    /**
     * First encrypted non-directory entry met while indexing; when it stays null, setPassword
     * accepts any non-null password without checking it.
     */
    private FileHeader probeEntry;
    private final Map<FilePath, FileHeader> entriesByPath;
    /**
     * Keys can be directories that have no header, so a key here may be missing from
     * entriesByPath.
     */
    private final Map<FilePath, Collection<FilePath>> childrenByParent;

    private char[] password;

    ZipArchive(Context context, ArchiveItem archive) throws ArchiveException, CancelException {
        cacheHandle = ArchiveFiles.getPreview(context, archive.entry);
        File file = cacheHandle.getFile();

        Map<FilePath, Collection<FilePath>> wtChildrenByParent = new HashMap<FilePath, Collection<FilePath>>();
        Map<FilePath, FileHeader> wtEntriesByPath = new HashMap<FilePath, FileHeader>();
        try {
            zipFile = new ZipFile(file);
            FilePath path;
            // Cancellation is checked once per header, so a large archive can be abandoned
            // mid-scan and the partly built maps are discarded.
            for (Object object : zipFile.getFileHeaders()) {
                if (TaskThread.isCurrentCancelled()) {
                    throw new CancelException();
                }

                FileHeader entry = (FileHeader) object;
                path = new FilePath(entry.getFileName());
                wtEntriesByPath.put(path, entry);

                // Empty paths are stored as entries but are never linked under a parent.
                if (path.size() == 0) continue;

                // Keep track of a protected entry for later password testing.
                if (probeEntry == null && !entry.isDirectory() && entry.isEncrypted()) {
                    probeEntry = entry;
                }

                indexParent(wtChildrenByParent, path);
            }
        } catch (ZipException e) {
            throw ArchiveException.readErrorArchive(e, archive.entry.getName());
        } catch (RuntimeException e) {
            Log.w("nextapp.fx", "Error reading zip file.", e);
            throw ArchiveException.readErrorArchive(e, archive.entry.getName());
        }
        this.entriesByPath = Collections.unmodifiableMap(wtEntriesByPath);
        this.childrenByParent = Collections.unmodifiableMap(wtChildrenByParent);
    }

    /**
     * Adds childPath to its parent's set and keeps walking upward while each parent set is new.
     * For a/b/c.txt then a/b/d.txt, the first call links c.txt under a/b and a/b under a, and goes
     * on up until the parent is null or empty. The second call finds a/b already present, adds
     * d.txt and stops there, because an existing set means its ancestors are already linked.
     */
    private void indexParent(Map<FilePath, Collection<FilePath>> wtChildrenByParent, FilePath childPath) {
        boolean found = false;
        FilePath parentPath;
        while (true) {
            parentPath = childPath.getParent();
            Collection<FilePath> parentCollection = wtChildrenByParent.get(parentPath);
            if (parentCollection == null) {
                parentCollection = new HashSet<FilePath>();
                wtChildrenByParent.put(parentPath, parentCollection);
            } else found = true;
            parentCollection.add(childPath);

            if (found) return;
            if (parentPath == null) return;
            if (parentPath.size() <= 0) return;
            childPath = parentPath;
        }
    }

    @Override
    public void dispose() throws ArchiveException {
        char[] wtPassword;
        synchronized (this) {
            wtPassword = password;
            password = null;
        }

        if (wtPassword != null) {
            for (int i = 0; i < wtPassword.length; i++) {
                wtPassword[i] = 0;
            }
        }

        cacheHandle.prepare();
    }

    /**
     * Returns an empty list for any path that is not a known parent, including files, and
     * otherwise returns a read-only view of the set in no fixed order.
     */
    public Collection<FilePath> getChildren(FilePath filePath) {
        Collection<FilePath> childrenCollection = childrenByParent.get(filePath);
        return childrenCollection == null ?
                Collections.<FilePath>emptyList() :
                Collections.unmodifiableCollection(childrenCollection);
    }

    FileHeader getEntry(FilePath filePath) {
        return entriesByPath.get(filePath);
    }

    /**
     * Reports whether zip4j sees the archive as encrypted. ZipConnection uses a true result to
     * decide whether to consult its entry filter.
     */
    public boolean testArchive() throws ArchiveException {
        try {
            return zipFile.isEncrypted();
        } catch (ZipException e) {
            throw ArchiveException.unknown(e);
        }
    }

    /**
     * Skips to startOffset by reading and discarding at most 4096 bytes per pass, checking for
     * cancellation on each pass. For an offset of 10000 the reads ask for 4096, 4096 and then 1808
     * bytes. End of stream ends the skip early, so an offset past the end returns an exhausted
     * stream.
     */
    public InputStream openStream(FileHeader entry, long startOffset) throws ArchiveException, CancelException {
        try {
            InputStream in = zipFile.getInputStream(entry);
            if (startOffset > 0) {
                byte[] skipBuffer = new byte[4096];
                long advanceCount;
                while (startOffset > 0) {
                    if (TaskThread.isCurrentCancelled()) {
                        throw new CancelException();
                    }

                    advanceCount = in.read(skipBuffer, 0, (int) Math.min(startOffset, skipBuffer.length));
                    if (advanceCount > 0) startOffset -= advanceCount;
                    else if (advanceCount < 0) break;
                }
            }
            return in;
        } catch (ZipException e) {
            // Code 5 is reported as password-required for this entry. Every other code is logged
            // and reported as a read error.
            if (e.getCode() == 5) {
                throw ArchiveException.passwordRequired(e, entry.getFileName());
            } else {
                Log.w("nextapp.fx", "Error reading zip file.", e);
                throw ArchiveException.readErrorArchive(e, entry.getFileName());
            }
        } catch (IOException e) {
            throw ArchiveException.readErrorArchive(e, entry.getFileName());
        }
    }

    /**
     * Returns false for null. Otherwise the password is installed and stored, then verified by
     * opening and closing a stream on probeEntry. A ZipException or IOException there returns
     * false, but the password stays installed either way.
     */
    public boolean setPassword(CharSequence password) throws ArchiveException {
        if (password == null) {
            return false;
        }

        try {
            // Copied into a char array so dispose() can zero it later.
            char[] wtPassword = new char[password.length()];
            for (int i = 0; i < wtPassword.length; i++) {
                wtPassword[i] = password.charAt(i);
            }
            zipFile.setPassword(wtPassword);
            synchronized (this) {
                this.password = wtPassword;
            }
        } catch (ZipException e) {
            throw ArchiveException.unknown(e);
        }

        if (probeEntry == null) {
            return true;
        }

        try {
            zipFile.getInputStream(probeEntry).close(true);
            return true;
        } catch (ZipException e) {
            return false;
        } catch (IOException e) {
            Log.w("nextapp.fx", "Unexpected I/O error.", e);
            return false;
        }
    }
}
