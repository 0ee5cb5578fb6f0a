/*
 * Builds a scrolling status page once in onCreate: a live meter view on top, then a table of fixed
 * facts about the device, the app and the storage volumes, then a button that opens the icon list.
 * Only the meter view changes after that. While the activity is resumed, a self-reposting runnable
 * on the main handler asks it to update each second; onPause stops that loop.
 */
package nextapp.fx.ui.fxsystem.status;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import app.card.DataTable;
import app.core2.RootAccess;
import app.mime.StorageVolumes;
import app.mime.VolumeInfo;
import app.res.Strings;
import app.text.TextFormat;
import app.ui.layout.ThemeBuilder;

import device.stats.CpuMonitor;
import device.stats.MemoryInfo;

import items.BasicItem;
import items.Section;

import nextapp.fx.ui.activitysupport.ContentActivity;
import nextapp.fx.ui.activitysupport.TitleItem;
import nextapp.fx.ui.res.ActionIcons;
import nextapp.fx.ui.widget.SystemStatusView;

/**
 * Device and app status: the storage, memory and CPU meters (updated each second while shown),
 * device, Android version, CPU cores, app version, memory, root state and the storage volumes,
 * with a button that lists every item icon of the current icon set.
 */
public class SystemStatusActivity extends ContentActivity {

    /**
     * Created with the activity, so it posts to the thread that builds it, which is the one that
     * may touch statusView.
     */
    private final Handler handler = new Handler();
    private SystemStatusView statusView;

    /**
     * Each run posts itself again 1000 ms later, so once started the loop never ends on its own;
     * only removeCallbacks in onPause stops it.
     */
    private final Runnable updater = new Runnable() {
        @Override
        public void run() {
            statusView.requestUpdate();
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Resources r = getResources();
        Section section = new Section();
        // The first action-bar item is the back arrow; it closes the activity.
        section.addItem(new BasicItem(null, ActionIcons.getIconAlt(r, "action_arrow_left", lifecycle.actionBarLight), item -> finish()));
        section.addItem(new TitleItem(r.getString(Strings.home_system_status_title)));
        mainView.setModel(section);

        ScrollView scrollView = new ScrollView(this);
        // Padding stays scrollable, so content can scroll under the system insets set by
        // setInsetView.
        scrollView.setClipToPadding(false);
        setInsetView(scrollView);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(lifecycle.spacing, lifecycle.spacing, lifecycle.spacing, lifecycle.spacing);
        scrollView.addView(layout);

        statusView = new SystemStatusView(this);
        statusView.setBackgroundLight(lifecycle.light);
        layout.addView(statusView);

        DataTable table = lifecycle.createHeaderList(ThemeBuilder.Surface.WINDOW);
        layout.addView(table);

        table.addHeader(Strings.LABEL_DEVICE);
        table.addLabeledTextRow(Strings.MODEL, Build.MANUFACTURER + " " + Build.MODEL);
        // Shows, for example, "14 (API 34)".
        table.addLabeledTextRow(Strings.statusAndroidVersion, Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");
        table.addLabeledTextRow(Strings.statusCpuCores, String.valueOf(CpuMonitor.coreCount));
        table.addLabeledTextRow(Strings.statusMemory, TextFormat.formatSize(MemoryInfo.totalMemory, true));
        // Root state is checked once, when the page is built, and is not refreshed while the page
        // is shown.
        table.addLabeledTextRow(Strings.about_label_root, RootAccess.checkRoot(this) ? Strings.rootEnabledValue : Strings.rootDisabledValue);

        table.addHeader(Strings.about_header_app);
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // Shows the name and the code, such as "1.2 (120)". If the package cannot be found,
            // "unknown" is shown instead.
            table.addLabeledTextRow(Strings.about_label_version, packageInfo.versionName + " (" + packageInfo.versionCode + ")");
        } catch (PackageManager.NameNotFoundException e) {
            table.addLabeledTextRow(Strings.about_label_version, Strings.about_value_unknown);
        }
        table.addLabeledTextRow(Strings.statusHeap, MemoryInfo.describeHeap());

        table.addHeader(Strings.LABEL_STORAGE);
        for (VolumeInfo volume : StorageVolumes.getInstance(this).getVolumes()) {
            // A volume with no label uses its path as the label, so that row shows the path twice.
            table.addLabeledTextRow(volume.label == null ? volume.path : volume.label, volume.path);
        }

        Button iconsButton = lifecycle.createRaisedButton(ThemeBuilder.Surface.WINDOW);
        iconsButton.setText(Strings.iconListTitle);
        iconsButton.setOnClickListener(view -> new IconListDialog(this).show());
        layout.addView(iconsButton);

        showView(scrollView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Storage is asked for once per resume. The one-second loop calls requestUpdate only.
        statusView.requestStorageUpdate();
        // post, not postDelayed, so the first update runs right away and then once a second after
        // that.
        handler.post(updater);
    }

    @Override
    protected void onPause() {
        // Removed before super.onPause so no update is queued while the activity is paused.
        // Without it the runnable would keep reposting itself.
        handler.removeCallbacks(updater);
        super.onPause();
    }
}
