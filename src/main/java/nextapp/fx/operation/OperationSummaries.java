/*
 * Builds the detail line for a notification showing one operation: an item count when the
 * operation has units, and a size-progress text when it has speed data. When a rate tracker
 * exists, a second line adds the average rate and, when known, the remaining time. It returns null
 * when neither count nor speed data applies, and refreshNotification then shows only the
 * percentage.
 */
package nextapp.fx.operation;

import android.content.Context;
import android.content.res.Resources;

import app.net.RateTracker;
import app.text.TextFormat;
import app.res.Strings;

import nextapp.xf.operation.Operation;

class OperationSummaries {

    static CharSequence describeOperation(Context context, Operation operation) {

        boolean showItemCount = operation.hasUnits();
        boolean showSizeProgress = operation.hasSpeedData();

        if(!showItemCount && !showSizeProgress) return null;

        Resources res = context.getResources();
        StringBuilder out = new StringBuilder();

        if(showItemCount) {
            out.append(res.getString(Strings.processedSizeFormat,
                            operation.getProcessedCount(), operation.getRemainingTotal()));
        }
        if(showSizeProgress) {
            // The separator goes in only when the item count was written first.
            if(out.length() > 0) out.append(", ");
            out.append(TextFormat.formatSizeProgress(operation.getProcessedBytes(), operation.getTotalBytes(), false));
            RateTracker speedTracker = operation.getSpeedTracker();
            if(speedTracker != null) {
                out.append('\n');
                out.append(TextFormat.formatRate(context, speedTracker.getAverage(), false));
                out.append(", ");
                long remainingSeconds = speedTracker.estimateRemaining();
                // A negative estimate skips the remaining-time text; the rate and its trailing ",
                // " are still appended.
                if(remainingSeconds >= 0L) {
                    // The seconds are cast to int before formatting.
                    out.append(res.getString(Strings.remainingTimeFormat,
                            TextFormat.formatDetailedDuration((int) remainingSeconds, true)));
                }
            }
        }

        return out;
    }

}
