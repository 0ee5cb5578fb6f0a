/*
 * Supplies folder metrics backed by the file index database, registered as the FileMetricsRegistry
 * factory when the class loads. computeMetrics refreshes the index, then stores the ContentMetrics
 * found for the file's title. Until then the getters return the -1 placeholders, or the values
 * copied in by createMetrics. createMetrics derives a child's figures from this instance's
 * computed metrics, using the child's name as the key.
 */
package nextapp.fx.filemetrics;

import android.content.Context;
import android.util.Log;

import app.error.ArchiveException;

import node.FolderNode;
import node.Titled;

import app.core.DebugFlags;
import error.MediaException;
import app.task.CancelException;

import nextapp.fx.db.file.ContentMetrics;
import nextapp.fx.db.file.DuplicateFileLoader;
import nextapp.fx.db.file.FileIndexDatabase;
import nextapp.fx.db.file.IndexManager;

import app.metrics.FileMetrics;
import app.metrics.FileMetricsRegistry;

public class FileMetricsImpl
implements FileMetrics {

    static {
        FileMetricsRegistry.registerProvider((file) -> new FileMetricsImpl(file));
    }

    /**
     * Null until computeMetrics succeeds; the getters read it into a local once so that one call
     * sees a single value.
     */
    private ContentMetrics metrics;
    /**
     * -1 marks "not computed"; createMetrics overwrites these with per-path values, which are 0
     * when no metrics exist.
     */
    private long size = -1;
    private int folderCount = -1;
    private int fileCount = -1;
    private final Titled file;

    private FileMetricsImpl(Titled file) {
        this.file = file;
    }

    @Override
    public int getState() {
        ContentMetrics metrics = this.metrics;
        // The fallback is fileCount, the item count, not a separate state value.
        return metrics == null ? fileCount : metrics.getTotalItems();
    }

    @Override
    public FileMetrics createMetrics(Titled file) {
        FileMetricsImpl metrics = new FileMetricsImpl(file);
        // The child's name is the lookup key, so the child gets figures only when this instance
        // has already run computeMetrics.
        String path = file.getName();
        metrics.fileCount = fileCountFor(path);
        metrics.folderCount = folderCountFor(path);
        metrics.size = sizeFor(path);
        return metrics;
    }

    @Override
    public long getDuration(FolderNode.ContentType contentType) {
        // Returns the per-type size total from the computed metrics; DOCUMENT maps to the text
        // size, and -1 means nothing has been computed yet.
        if (metrics == null) {
            return -1;
        }

        switch (contentType) {
            case AUDIO:
                return metrics.getAudioSize();
            case DOCUMENT:
                return metrics.getTextSize();
            case IMAGE:
                return metrics.getImageSize();
            case OTHER:
                return metrics.getOtherSize();
            case VIDEO:
                return metrics.getVideoSize();
            default:
                return -1;
        }
    }

    /**
     * The event type is dropped; only message and progress counts reach the child listener.
     */
    private static void reportProgress(FolderNode.ChildListener childListener, IndexManager.ProgressListener.EventType et, String message, int progress, int total) {
        childListener.onChild(message, progress, total);
    }

    @Override
    public void computeMetrics(Context context, boolean forceRefresh, final FolderNode.ChildListener childListener)
    throws ArchiveException {
        FileIndexDatabase fid = new FileIndexDatabase(context);

        IndexManager im = new IndexManager(context, fid);
        im.setListener((et, message, progress, total) -> reportProgress(childListener, et, message, progress, total));

        FileIndexDatabase.Connection connection = null;
        try {
            connection = fid.openConnection(true);
            // A forced refresh rebuilds every index; otherwise the index is updated only when
            // IndexManager decides it needs it.
            if (forceRefresh) {
                im.updateAllIndices(connection);
            } else {
                im.updateIndexIfNeeded(connection);
            }
            long t = System.currentTimeMillis();
            metrics = DuplicateFileLoader.queryDuplicateStats(context, fid, connection, file.getTitle());
            if (DebugFlags.logMetrics) {
                Log.d("nextapp.fx", "Metrics time:" + (System.currentTimeMillis() - t));
            }
        } catch (MediaException e) {
            Log.w("nextapp.fx", "Failed to query content metrics.", e);
            throw ArchiveException.dbErrorGeneral(e);
        } catch (CancelException e) {
            // eat it
        } finally {
            // The connection opened above is always ended, on success, database error or cancel.
            if (connection != null) {
                fid.endConnection(connection, true);
            }
        }
    }

    @Override
    public int getCategory() {
        ContentMetrics metrics = this.metrics;
        return metrics == null ? folderCount : metrics.getTotalCollections();
    }

    @Override
    public long getSize() {
        ContentMetrics metrics = this.metrics;
        return metrics == null ? size : metrics.getTotalSize();
    }

    public int folderCountFor(String path) {
        ContentMetrics metrics = this.metrics;
        return metrics == null ? 0 : metrics.getCollectionCount(path);
    }

    public int fileCountFor(String path) {
        ContentMetrics metrics = this.metrics;
        return metrics == null ? 0 : metrics.getItemCount(path);
    }

    public long sizeFor(String path) {
        ContentMetrics metrics = this.metrics;
        return metrics == null ? 0 : metrics.getSize(path);
    }
}
