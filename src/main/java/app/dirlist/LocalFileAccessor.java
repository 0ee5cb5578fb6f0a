/*
 * Serves each DirAccessor call straight from the file system, using java.io.File for existence
 * checks, listings and stats, and FileEntries for FilePath lookups.
 */
package app.dirlist;

import android.content.Context;

import app.error.ArchiveException;
import app.error.FilePath;

import node.ContainerNode;
import node.FileNode;

import nextapp.fx.dirimpl.file.AbstractFileEntry;
import nextapp.fx.dirimpl.file.FileEntries;

import java.io.File;

public class LocalFileAccessor implements DirAccessor {

    @Override
    public FilePath resolveFile(Context context, String path) throws ArchiveException {
        return FileEntries.getLocationForPath(context, path);
    }

    @Override
    public boolean exists(Context context, String path) {
        File file = new File(path);
        return file.exists();
    }

    @Override
    public FileNode getFile(Context context, FilePath filePath) throws ArchiveException {
        AbstractFileEntry entry = FileEntries.getEntryForLocation(context, filePath);
        // Returns null rather than throwing when the entry at the location is not a FileNode, such
        // as a directory.
        return entry instanceof FileNode ? (FileNode) entry : null;
    }

    @Override
    public ContainerNode getDirectory(Context context, FilePath filePath) throws ArchiveException {
        AbstractFileEntry entry = FileEntries.getEntryForLocation(context, filePath);
        return entry instanceof ContainerNode ? (ContainerNode) entry : null;
    }

    @Override
    public FileEntry[] listEntries(Context context, String path) {
        File dir = new File(path);
        File[] files = dir.listFiles();
        // File.listFiles gives null when the path is not a directory or cannot be read, and that
        // null is returned as is.
        if (files == null) {
            return null;
        }

        FileEntry[] entries = new FileEntry[files.length];
        for (int i = 0; i < files.length; i++) {
            entries[i] = FileEntryFactory.fromFile(files[i]);
        }

        return entries;
    }

    @Override
    public FileEntry statEntry(Context context, String path) {
        // Does not check existence; for a missing path java.io.File reports length 0 and time 0,
        // so the entry has size 0 and time 0 and is not a directory.
        return FileEntryFactory.fromFile(new File(path));
    }
}
