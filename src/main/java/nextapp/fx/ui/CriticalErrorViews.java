/*
 * Builds the full-screen storage-access views that ContentActivity shows through
 * setCriticalErrorView, and removes them by passing null. showCriticalError shows a blocking
 * message only while full storage access is missing, and its button sends the user to the system
 * screen that matches StorageCompat.storageMode. showWarning shows a similar message whose button
 * just dismisses it and then runs the caller's callback. Both views use the same theme-driven
 * layout: a padded vertical column with a text and a raised button below it.
 */
package nextapp.fx.ui;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core3.StorageCompat;
import app.dirlist.CatalogFactory;
import app.ui.dialog2.StorageLinkHelper;
import app.ui.layout.ThemeBuilder;
import app.ui.util.ToastUtil;
import app.ui.util.ViewUtil;

import app.res.Strings;

import nextapp.fx.ui.content.ContentActivity;
import nextapp.xf.dir.LocalFileCatalog;

class CriticalErrorViews {

    interface Callback {
        void onComplete();
    }

    /**
     * Also works as a refresh: calling it again once access has been granted takes the else branch
     * and clears the view.
     */
    static void showCriticalError(final ContentActivity activity) {
        if (!CatalogFactory.hasFullStorageAccess(activity)) {
            // Critical error view
            ThemeBuilder theme = ThemeBuilder.from(activity);
            LinearLayout baseLayout = new LinearLayout(activity);
            // Background follows the theme: white for light themes, black otherwise.
            baseLayout.setBackgroundColor(theme.light ? Color.WHITE: Color.BLACK);
            baseLayout.setOrientation(LinearLayout.VERTICAL);
            int padding = theme.baseSize;
            baseLayout.setPadding(padding, padding, padding, padding);

            TextView text = theme.createTextView(ThemeBuilder.TextStyle.WINDOW_WARNING, Strings.storage_access_required);
            baseLayout.addView(text);

            Button button = theme.createRaisedButton(ThemeBuilder.Surface.WINDOW);
            button.setText(Strings.storage_access_action);
            button.setOnClickListener(view -> onManageStorageClick(activity, view));
            LinearLayout.LayoutParams layoutParams = ViewUtil.linearLayoutParams(true, false);
            // A top margin of one base size separates the button from the message above it.
            layoutParams.topMargin = theme.baseSize;
            button.setLayoutParams(layoutParams);
            baseLayout.addView(button);

            activity.setCriticalErrorView(baseLayout);
        } else {
            activity.setCriticalErrorView(null);
        }
    }

    /**
     * Unlike showCriticalError, shows the view without checking storage access; callback must not
     * be null, since the button calls it directly.
     */
    static void showWarning(final ContentActivity activity, Callback callback) {
        ThemeBuilder theme = ThemeBuilder.from(activity);
        LinearLayout baseLayout = new LinearLayout(activity);
        baseLayout.setBackgroundColor(theme.light ? Color.WHITE: Color.BLACK);
        baseLayout.setOrientation(LinearLayout.VERTICAL);
        int padding = theme.baseSize;
        baseLayout.setPadding(padding, padding, padding, padding);

        TextView text = theme.createTextView(ThemeBuilder.TextStyle.WINDOW_WARNING, Strings.storage_access_warning);
        baseLayout.addView(text);

        Button button = theme.createRaisedButton(ThemeBuilder.Surface.WINDOW);
        button.setText(Strings.storage_access_action);
        button.setOnClickListener(view -> onContinueClick(activity, callback, view));
        LinearLayout.LayoutParams layoutParams = ViewUtil.linearLayoutParams(true, false);
        layoutParams.topMargin = theme.baseSize;
        button.setLayoutParams(layoutParams);
        baseLayout.addView(button);

        activity.setCriticalErrorView(baseLayout);
    }

    private static void onManageStorageClick(ContentActivity activity, View view) {
        handleStorageAccess(activity);
    }

    private static void onContinueClick(ContentActivity activity, Callback callback, View view) {
        // Removes the view before running the callback, so the callback sees the activity without
        // the warning.
        activity.setCriticalErrorView(null);
        callback.onComplete();
    }

    private static void handleStorageAccess(ContentActivity activity) {
        // Only the QSAF and MANAGED modes act; for any other mode a click does nothing and the
        // view stays.
        switch (StorageCompat.storageMode) {
            case QSAF:
                openCatalogSettings(activity);
                break;
            case MANAGED:
                requestAllFilesAccess(activity);
                break;
        }
    }

    /**
     * The all-files-access settings action exists only from Android R on. The outcome comes back
     * to the activity's onActivityResult with request code 1010, and the error view is not removed
     * here.
     */
    @TargetApi(Build.VERSION_CODES.R)
    private static void requestAllFilesAccess(ContentActivity activity) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
        activity.startActivityForResult(intent, 1010);
    }

    private static void openCatalogSettings(ContentActivity activity) {
        // Without a root catalog there is no volume to link, so the user gets a toast and the
        // error view stays up.
        LocalFileCatalog localRoot = CatalogFactory.findRootCatalog(activity);

        if (localRoot == null) {
            ToastUtil.showToastResource(activity, Strings.storage_not_found);
            return;
        }

        StorageLinkHelper.startStorageLink(activity, localRoot.getVolumeInfo());
        // The view is cleared only after the storage link flow has been started.
        activity.setCriticalErrorView(null);
    }
}
