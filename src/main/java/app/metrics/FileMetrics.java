/*
 * Declares a metrics contract for a titled node: total size, duration per content type, category
 * and state, which computeMetrics fills in, plus a factory method for new instances.
 */
package app.metrics;

import android.content.Context;

import app.error.ArchiveException;

import node.FolderNode;
import node.Titled;

public interface FileMetrics {
    long getDuration(FolderNode.ContentType contentType);
    long getSize();
    int getCategory();
    void computeMetrics(Context context, boolean suggested, FolderNode.ChildListener childListener) throws ArchiveException;
    int getState();
    FileMetrics createMetrics(Titled titled);
}
