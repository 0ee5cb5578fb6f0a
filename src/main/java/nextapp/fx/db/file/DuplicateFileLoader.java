/*
 * Tallies item counts and byte sizes under a folder path from the file index, split by MIME type
 * and by immediate child folder. The path is normalized first, and other storage volumes mounted
 * below it are collected as exclusions. Each encoded row from queryMetricsData is then parsed into
 * MIME type, size and path. Entries directly in the folder go to a single unnamed FolderMetrics,
 * and deeper entries go to the child folder they fall under. The three tallies are returned
 * together as a ContentMetrics.
 */
package nextapp.fx.db.file;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import app.error.FilePath;
import app.mime.PathUtils;
import app.mime.StorageVolumes;
import app.mime.VolumeInfo;
import app.task.CancelException;
import app.task.TaskThread;
import error.MediaException;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class DuplicateFileLoader {

    public static ContentMetrics queryDuplicateStats(Context context, FileIndexDatabase database,
                                                           FileIndexDatabase.Connection connection, String path)
            throws CancelException, MediaException {

        // pathLeadingLength is taken from this normalized form and used as the offset of the
        // child-folder name inside each entry's path.
        path = PathUtils.normalizeTrailingSlash(path, true);
        if (TaskThread.isCurrentCancelled()) {
            throw new CancelException();
        }

        Map<String, ContentMetrics.MediaMetrics> mediaMetricsMap = new HashMap<String, ContentMetrics.MediaMetrics>();
        Map<String, ContentMetrics.FolderMetrics> folderMetricsMap = new HashMap<String, ContentMetrics.FolderMetrics>();

        ContentMetrics.FolderMetrics folderMetricsCurrent = new ContentMetrics.FolderMetrics(null);
        // Starting at -1 means the first marked entry counted here brings the total to 0.
        folderMetricsCurrent.collectionCount = -1;

        Cursor cursor = null;
        int pathLeadingLength;
        Collection<String> exclusions = null;

        StorageVolumes storageVolumes = StorageVolumes.getInstance(context);
        VolumeInfo[] volumes = storageVolumes.getVolumes();
        // Only volumes strictly below the searched path are excluded. A volume equal to the path
        // is skipped. Exclusions are normalized like the path so that the prefix comparison lines
        // up.
        if (volumes.length > 1) {
            FilePath searchFP = new FilePath(path);
            for (VolumeInfo incidentalVolume : volumes) {
                FilePath incidentalFP = new FilePath(incidentalVolume.path);
                if (incidentalFP.equals(searchFP)) {
                    continue;
                }
                if (incidentalFP.startsWith(searchFP)) {
                    String incidentalPath = incidentalFP.toString();
                    incidentalPath = PathUtils.normalizeTrailingSlash(incidentalPath, true);
                    if (exclusions == null) {
                        exclusions = new HashSet<String>();
                    }
                    exclusions.add(incidentalPath);
                }
            }
        }
        String[] exclusionArray = exclusions == null ? null : exclusions.toArray(new String[0]);

        try {
            cursor = database.queryMetricsData(connection, path);
            pathLeadingLength = path.length();
            // This is the character '2'. Entries starting with it count only toward
            // collectionCount.
            char typePrefixCollection = String.valueOf(2).charAt(0);
            while (cursor.moveToNext()) {
                // Entry: type prefix, then ':'-separated mime type, size and path
                String entry = cursor.getString(0);
                if (entry == null) {
                    continue;
                }
                boolean marked = entry.charAt(0) == typePrefixCollection;
                // In "1:image/png:2048:/sdcard/Pics/a.png", the MIME type is read from index 2 up
                // to the next ':' ("image/png"), then the size ("2048"), and the path starts after
                // the third ':'.
                int entryPathIndex = entry.indexOf(':', 2);
                String mimeType = entry.substring(2, entryPathIndex);
                int entrySizeIndex = entryPathIndex + 1;
                int entrySizeSeparatorIndex = entry.indexOf(':', entrySizeIndex);
                String entrySizeString = entry.substring(entrySizeIndex, entrySizeSeparatorIndex);
                long entrySize = Long.parseLong(entrySizeString);

                int entryPathLeadingIndex = entrySizeSeparatorIndex + 1;
                // With the searched path "/sdcard/" (length 8), this offset lands on "Pics/a.png",
                // and the following '/' ends the child name "Pics".
                int entryPathFolderEnd = entryPathLeadingIndex + pathLeadingLength;
                int entryPathTrailingIndex = entry.indexOf('/', entryPathFolderEnd + 1);

                if (exclusionArray != null) {
                    boolean isExcluded = false;
                    for (String exclusion : exclusions) {
                        // The exclusion prefix is matched at the start of the entry's path, so
                        // entries on a nested volume are skipped entirely.
                        if (entry.startsWith(exclusion, entryPathLeadingIndex)) {
                            isExcluded = true;
                            break;
                        }
                    }
                    if (isExcluded) {
                        continue;
                    }
                }

                // No '/' after the child name, or one only as the last character, means the entry
                // lies directly in the searched folder. It is tallied in folderMetricsCurrent.
                boolean folderCurrent =
                        entryPathTrailingIndex == -1 || entryPathTrailingIndex == entry.length() - 1;
                String currentFolder;
                if (folderCurrent) {
                    currentFolder = entry.substring(entryPathFolderEnd);
                } else {
                    currentFolder = entry.substring(entryPathFolderEnd, entryPathTrailingIndex);
                }

                ContentMetrics.MediaMetrics mediaMetrics = mediaMetricsMap.get(mimeType);
                if (mediaMetrics == null) {
                    mediaMetrics = new ContentMetrics.MediaMetrics(mimeType);
                    mediaMetricsMap.put(mimeType, mediaMetrics);
                }
                ContentMetrics.FolderMetrics folderMetrics;
                if (folderCurrent) {
                    folderMetrics = folderMetricsCurrent;
                } else {
                    folderMetrics = folderMetricsMap.get(currentFolder);
                    if (folderMetrics == null) {
                        folderMetrics = new ContentMetrics.FolderMetrics(currentFolder);
                        folderMetricsMap.put(currentFolder, folderMetrics);
                    }
                }

                // Marked entries add nothing to sizes or MIME totals. Other entries add one item
                // and their size to both their folder and their MIME type.
                if (marked) {
                    folderMetrics.collectionCount += 1;
                } else {
                    folderMetrics.itemCount += 1;
                    folderMetrics.size += entrySize;
                    mediaMetrics.itemCount += 1;
                    mediaMetrics.size += entrySize;
                }
            }
        } catch (SQLiteException sqle) {
            throw new MediaException(sqle);
        } finally {
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (SQLiteException sqle) {
                throw new MediaException(sqle);
            }
        }
        return new ContentMetrics(folderMetricsCurrent, folderMetricsMap, mediaMetricsMap);
    }
}
