/*
 * Accumulates folder and file counts reported during a search and shows them, with a status line
 * and the current location, in a ProgressHeaderView. Each report call adds its counts to running
 * totals, but the header is redrawn at most once per UPDATE_INTERVAL milliseconds; reports in
 * between only grow the totals, which the next redraw includes.
 */
package nextapp.fx.ui.search;

import android.content.res.Resources;

import app.res.Strings;
import nextapp.fx.ui.widget.ProgressHeaderView;

public class SearchProgressReporter {
    private static final long UPDATE_INTERVAL = 250L;

    private final Resources resources;
    private final ProgressHeaderView view;

    private long lastUpdateTime = 0L;

    private int fileCount;
    private int folderCount;

    public SearchProgressReporter(ProgressHeaderView view) {
        resources = view.getResources();
        this.view = view;
    }

    /**
     * folderCount and fileCount are increments, not totals. Because lastUpdateTime starts at 0,
     * the first call always redraws.
     */
    public void report(int resId, String label, int folderCount, int fileCount) {
        this.folderCount += folderCount;
        this.fileCount += fileCount;

        long currentTime = System.currentTimeMillis();
        if (currentTime - lastUpdateTime >= UPDATE_INTERVAL) {
            lastUpdateTime = currentTime;

            String line1 = resources.getString(resId);

            String line2 = label == null ? null : resources.getString(Strings.search_progress_location, label);

            String line3 = null;
            if (this.folderCount > 0 || this.fileCount > 0) {
                line3 = resources.getString(Strings.search_progress_counts, this.folderCount, this.fileCount);
            }

            // Counts go in the second text slot and the location in the third; a null label or
            // all-zero totals leave that slot null.
            view.setTextAsync(line1, line3, line2);
        }
    }
}
