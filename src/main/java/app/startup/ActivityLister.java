/*
 * Lists the activities that can handle a given intent action, returning each one's package name, a
 * display label and, on request, its icon in an unmodifiable list.
 */
package app.startup;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Utility methods to query for activities on the host device.
 */
public class ActivityLister {

    public static List<ActivityEntry> queryActivities(Context context, String action, boolean includeIcon) {
        List<ActivityEntry> entries = new ArrayList<>();

        Intent primaryIntent = new Intent(action);

        PackageManager pm = context.getPackageManager();
        // Passes no extra match flags; entries follow the order in which PackageManager returns
        // them.
        List<ResolveInfo> resolves = pm.queryIntentActivities(primaryIntent, 0);

        for (ResolveInfo ri : resolves) {
            ActivityInfo activityInfo = ri.activityInfo;
            // Results without activity info are skipped.
            if (null == activityInfo) continue;

            CharSequence labelSequence = activityInfo.loadLabel(pm);
            String label;
            // Falls back to the package name when no label loads.
            if (null == labelSequence) {
                label = ri.activityInfo.packageName;
            } else {
                label = String.valueOf(labelSequence);
            }

            Drawable icon = null;
            // Icons are loaded only when asked for; otherwise icon stays null.
            if (includeIcon) {
                icon = ri.activityInfo.loadIcon(pm);
            }

            // Adds one entry per resolved activity, so a package with two matching activities
            // appears twice.
            entries.add(new ActivityEntry(ri.activityInfo.packageName, label, icon));
        }

        return Collections.unmodifiableList(entries);
    }

    public static class ActivityEntry {
        private ActivityEntry(String packageName, String label, Drawable icon) {
            this.packageName = packageName;
            this.label = label;
            this.icon = icon;
        }

        @Override
        public String toString() {
            // Shows only the package name, so two entries from the same package print alike.
            return packageName;
        }

        public final String packageName;
        public final String label;
        public final Drawable icon;
    }
}
