/*
 * Mutable tallies of items, folders, files and total size, each starting at zero.
 */
package app.catalog;

public class CatalogCounts {
    public int itemCount = 0;
    public int folderCount = 0;
    public long totalSize = 0;
    public int fileCount = 0;
}
