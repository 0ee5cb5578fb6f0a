/*
 * Progress header for a running search. It sums the file and item counts from every callback and
 * redraws its text at most once per 250 ms.
 */
package nextapp.fx.ui.search;

import android.content.Context;

import app.catalog.ProgressCallback;
import app.res.Strings;
import nextapp.fx.ui.widget.ProgressHeaderView;

class SearchProgressView extends ProgressHeaderView implements ProgressCallback {
    private int fileCount;
    private int itemCount;
    private long lastUpdateTime = 0L;

    SearchProgressView(Context context) {
        super(context);
    }

    @Override
    public void onProgress(String title, String subtitle, int fileCount,
                           int itemCount) {
        // Counts are added before the throttle check, so calls that skip the redraw still show up
        // in the next one.
        this.fileCount += fileCount;
        this.itemCount += itemCount;

        long now = System.currentTimeMillis();

        // Calls at t, t+100 and t+300 ms redraw only at t and t+300.
        if (now - lastUpdateTime < 250) return;

        lastUpdateTime = now;

        if (title == null) {
            title = resources.getString(Strings.search_progress_title);
        }
        String detail = null;
        if (subtitle != null) {
            subtitle = resources.getString(Strings.search_progress_subtitle, subtitle);
        }

        // The counts line stays null until either total is positive.
        if (this.fileCount > 0 || this.itemCount > 0)
            detail = resources.getString(Strings.search_progress_counts, this.fileCount, this.itemCount);

        setTextAsync(title, detail, subtitle);
    }

    /**
     * Used when a new search becomes visible. lastUpdateTime is left as is.
     */
    public void resetCounts() {
        itemCount = 0;
        fileCount = 0;
        detailView.setText(null);
        subtitleView.setText(null);
        titleView.setText(null);
    }
}
