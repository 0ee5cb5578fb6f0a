/*
 * One entry in a catalog listing, giving its location, name, size, modification time and directory
 * flag; getFile resolves it to a node and may throw ArchiveException.
 */
package app.catalog;

import android.content.Context;

import app.error.ArchiveException;
import app.error.FilePath;

import node.BaseNode;

public interface CatalogItem {
    FilePath getLocation();

    BaseNode getFile(Context context) throws ArchiveException;

    String getName(Context context);

    long getSize();

    long getModified();

    boolean isDirectory();
}
