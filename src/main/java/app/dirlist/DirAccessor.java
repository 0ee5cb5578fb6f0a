/*
 * Abstracts storage access by string path or FilePath, so callers can check, stat, list and
 * resolve entries the same way whether storage is reached as plain files or through QIS.
 */
package app.dirlist;

import android.content.Context;

import app.error.ArchiveException;
import app.error.FilePath;

import node.ContainerNode;
import node.FileNode;

public interface DirAccessor {

    boolean exists(Context context, String path);

    FileNode getFile(Context context, FilePath filePath) throws ArchiveException;

    ContainerNode getDirectory(Context context, FilePath filePath) throws ArchiveException;

    FileEntry[] listEntries(Context context, String path);

    FilePath resolveFile(Context context, String path) throws ArchiveException;

    FileEntry statEntry(Context context, String path);
}
