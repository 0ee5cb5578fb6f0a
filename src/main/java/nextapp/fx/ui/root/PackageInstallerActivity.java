/*
 * Previews an APK file before installing it. A background thread reads the archive's package info,
 * icon, label and requested permissions, looks up any installed package with the same name, and
 * sorts permissions into new, kept and dropped lists. It then posts buildContent to the UI thread
 * to render them. The floating button passes the archive path to PackageInstaller, whose callback
 * either reports an error or shows a success toast and finishes the activity.
 */
package nextapp.fx.ui.root;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.card.ListItemView;

import app.card.CircleProgressView;

import app.error.ArchiveException;

import node.Titled;
import node.FileNode;

import app.ui.layout.ThemeBuilder;

import app.res.Strings;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.device.ShellException;

import nextapp.fx.ui.res.ActionIcons;
import nextapp.fx.ui.widget.MessageUtil;

import items.BasicItem;
import items.ClickableItem;
import items.Section;

import app.text.TextFormat;

import app.ui.util.ToastUtil;
import app.ui.util.ViewUtil;

import viewer.FileViewerActivity;

public class PackageInstallerActivity extends FileViewerActivity {

    /**
     * For example, versionName "2.1" with versionCode 42 gives "2.1 (r42)".
     */
    private static CharSequence getVersionString(PackageInfo packageInfo) {
        return packageInfo.versionName + " (r" + packageInfo.versionCode + ")";
    }

    private PackageManager packageManager;

    private Handler handler;
    private LinearLayout contentLayout;

    private String archivePath;
    private PackageInfo archiveInfo;
    private Drawable archiveIcon;
    private CharSequence archiveLabel;

    /**
     * Stays null when no package with the archive's name is installed; buildContent then omits the
     * installed section.
     */
    private PackageInfo installedInfo;
    private Drawable installedIcon;
    private CharSequence installedLabel;

    /**
     * Maps each permission name requested by either package to its PermissionInfo, or to null when
     * the system cannot resolve it. Key presence is also what separates kept permissions from new
     * ones.
     */
    private Map<String, PermissionInfo> permissionInfos;
    private List<String> newPermissions;
    private List<String> existingPermissions;
    private List<String> removedPermissions;

    /**
     * Relies on every field having been filled by a complete loadPackage run. Clears and rebuilds
     * the whole content list: the installed package if any, then the archive, then permissions
     * grouped as new (warning style with a prefix), kept (plain) and dropped (struck through).
     */
    private void buildContent() {
        contentLayout.removeAllViews();

        if (installedInfo != null) {
            TextView headerTextView = lifecycle.createTextView(ThemeBuilder.TextStyle.WINDOW_HEADER, Strings.packageInstallerInstalledHeader);
            contentLayout.addView(headerTextView);

            ListItemView listItemView = lifecycle.createActionIcon(
                    ThemeBuilder.Surface.ACTIVITY, ThemeBuilder.BackgroundStyle.DEFAULT_NON_ACTION, true);

            listItemView.setTitle(installedLabel);
            listItemView.setIconDrawable(installedIcon, false);
            listItemView.setLine1Text(getVersionString(installedInfo));
            long lastUpdateTime = installedInfo.lastUpdateTime;
            // A time of zero or less is treated as unknown and no line is shown.
            if (lastUpdateTime > 0) {
                listItemView.setLine2Text(getString(Strings.packageInstallerLastUpdated, TextFormat.formatDate(this, lastUpdateTime)));
            }
            contentLayout.addView(listItemView);
        }

        TextView headerTextView = lifecycle.createTextView(ThemeBuilder.TextStyle.WINDOW_HEADER, Strings.packageInstallerArchiveHeader);
        // The top margin separates this header from the section above it.
        headerTextView.setLayoutParams(ViewUtil.linearLayoutParamsTopMargin(true, lifecycle.baseSize));
        contentLayout.addView(headerTextView);

        ListItemView listItemView = lifecycle.createActionIcon(
                ThemeBuilder.Surface.ACTIVITY, ThemeBuilder.BackgroundStyle.DEFAULT_NON_ACTION, true);

        listItemView.setTitle(archiveLabel);
        listItemView.setIconDrawable(archiveIcon, false);
        listItemView.setLine1Text(getVersionString(archiveInfo));
        contentLayout.addView(listItemView);


        headerTextView = lifecycle.createTextView(ThemeBuilder.TextStyle.WINDOW_HEADER, Strings.packageInstallerPermissionsHeader);
        headerTextView.setLayoutParams(ViewUtil.linearLayoutParamsTopMargin(true, lifecycle.baseSize));
        contentLayout.addView(headerTextView);

        LinearLayout permissionsLayout = new LinearLayout(this);
        permissionsLayout.setBackground(lifecycle.createBackground(ThemeBuilder.Surface.ACTIVITY, ThemeBuilder.BackgroundStyle.DEFAULT_NON_ACTION));
        permissionsLayout.setOrientation(LinearLayout.VERTICAL);

        TextView permissionView;
        for (String permissionName : newPermissions) {
            permissionView = lifecycle.createDefaultTextView(ThemeBuilder.TextStyle.WINDOW_WARNING,
                    getString(Strings.packageInstallerNewPermission) + " " + getPermissionLabel(permissionName, false));
            permissionsLayout.addView(permissionView);
        }
        for (String permissionName : existingPermissions) {
            permissionView = lifecycle.createDefaultTextView(ThemeBuilder.TextStyle.WINDOW_TEXT, getPermissionLabel(permissionName, false));
            permissionsLayout.addView(permissionView);
        }
        for (String permissionName : removedPermissions) {
            permissionView = lifecycle.createDefaultTextView(ThemeBuilder.TextStyle.WINDOW_TEXT, getPermissionLabel(permissionName, false));
            // OR-ing keeps the view's existing paint flags and adds strike-through.
            permissionView.setPaintFlags(permissionView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            permissionsLayout.addView(permissionView);
        }

        contentLayout.addView(permissionsLayout);
    }

    /**
     * Installation runs asynchronously; the activity closes only on success, so after an error the
     * user stays on this screen.
     */
    private void startInstall() {
        PackageInstaller.installAsync(this, archivePath, new PackageInstaller.InstallCallback() {
            @Override
            public void onError(ArchiveException archiveException) {
                Throwable throwable = archiveException.getCause();
                String reportFromThrowable = null;
                // When the cause is a ShellException carrying output, that raw output is shown
                // under the error title; otherwise the exception's own description is shown.
                if (throwable instanceof ShellException) {
                    reportFromThrowable = ((ShellException) throwable).output;
                }
                if (reportFromThrowable == null) {
                    MessageUtil.showErrorText(PackageInstallerActivity.this,
                            archiveException.describe(PackageInstallerActivity.this));
                } else {
                    MessageUtil.show(PackageInstallerActivity.this, PackageInstallerActivity.this.getString(Strings.packageInstallerErrorTitle), reportFromThrowable, null);
                }
            }

            @Override
            public void onSuccess() {
                ToastUtil.showToastResource(PackageInstallerActivity.this, Strings.packageInstallerSuccess);
                finish();
            }
        });
    }

    /**
     * With preP set, the raw permission name is returned. Otherwise the system label is used when
     * an info was found, with the raw name as fallback for unknown permissions.
     */
    private String getPermissionLabel(String permissionName, boolean preP) {
        if (preP) {
            return permissionName;
        }
        PermissionInfo permissionInfo = permissionInfos.get(permissionName);
        if (permissionInfo == null) {
            return permissionName;
        }
        return String.valueOf(permissionInfo.loadLabel(packageManager));
    }

    /**
     * Sets up the action bar model (back, title, close), a frame holding the scrolling content and
     * the floating install button, and then starts loadPackage on a new thread. The content stays
     * empty until that thread posts buildContent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Resources resources = getResources();
        packageManager = getPackageManager();
        handler = new Handler();

        Section section = new Section();
        section.addItem(new BasicItem(null,
                ActionIcons.getIconAlt(resources, "action_arrow_left", lifecycle.actionBarLight),
                this::onBackAction));
        section.addItem(new nextapp.fx.ui.activitysupport.TitleItem(resources.getString(Strings.packageInstallerTitle)));
        section.addItem(new BasicItem(null,
                ActionIcons.getIconAlt(resources, "action_x", lifecycle.actionBarLight),
                this::onCloseAction));
        mainView.setModel(section);

        FrameLayout layout = new FrameLayout(this);
        showView(layout);

        ScrollView scrollView = new ScrollView(this);
        layout.addView(scrollView);
        setInsetView(scrollView);

        contentLayout = new LinearLayout(this);
        contentLayout.setPadding(lifecycle.baseSize, lifecycle.baseSize, lifecycle.baseSize, lifecycle.baseSize);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(contentLayout);

        CircleProgressView circleProgressView = getFloatingButton();
        circleProgressView.setIcon(ActionIcons.getIconAlt(resources, "action_arrow_right", false));
        circleProgressView.setOnClickListener(v -> PackageInstallerActivity.this.onInstallClicked(v));
        layout.addView(circleProgressView);

        new Thread(() -> loadPackage()).start();
    }

    private void onBackAction(ClickableItem clickableItem) {
        finish();
    }

    private void onCloseAction(ClickableItem clickableItem) {
        finish();
    }

    private void onInstallClicked(View clickView) {
        startInstall();
    }

    /**
     * Runs off the UI thread. The file node must be Titled, and its title is used as the archive
     * path. Each early return shows a warning and never posts buildContent.
     */
    private void loadPackage() {
        FileNode node = getItem();
        if (!(node instanceof Titled)) {
            showWarningResource(Strings.packageInstallerInvalidFile);
            return;
        }
        archivePath = ((Titled) node).getTitle();
        File file = new File(archivePath);

        if (!file.exists() || !file.canRead()) {
            showWarningResource(Strings.packageInstallerReadError);
            return;
        }

        archiveInfo = packageManager.getPackageArchiveInfo(archivePath, PackageManager.GET_PERMISSIONS);
        if (archiveInfo == null) {
            showWarningResource(Strings.packageInstallerReadError);
            return;
        }
        // Pointing both source paths at the archive lets loadIcon and loadLabel read resources
        // from the uninstalled APK.
        archiveInfo.applicationInfo.sourceDir = archivePath;
        archiveInfo.applicationInfo.publicSourceDir = archivePath;
        archiveIcon = archiveInfo.applicationInfo.loadIcon(packageManager);
        archiveLabel = archiveInfo.applicationInfo.loadLabel(packageManager);

        try {
            // NameNotFoundException means the package is not installed, which leaves installedInfo
            // null.
            installedInfo = packageManager.getPackageInfo(archiveInfo.packageName, PackageManager.GET_PERMISSIONS);
            installedLabel = installedInfo.applicationInfo.loadLabel(packageManager);
            installedIcon = installedInfo.applicationInfo.loadIcon(packageManager);
        } catch (PackageManager.NameNotFoundException e) {
            installedInfo = null;
        }

        permissionInfos = new HashMap<>();
        List<String> installedPermissions = new ArrayList<>();
        newPermissions = new ArrayList<>();
        removedPermissions = new ArrayList<>();
        existingPermissions = new ArrayList<>();

        // First pass: records every permission the installed version requests, along with its
        // info, so the archive pass can tell kept from new.
        if (installedInfo != null && installedInfo.requestedPermissions != null) {
            PermissionInfo permissionInfo;
            for (String permissionName : installedInfo.requestedPermissions) {
                permissionInfo = null;
                try {
                    permissionInfo = packageManager.getPermissionInfo(permissionName, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    //Ignore
                }
                permissionInfos.put(permissionName, permissionInfo);
                installedPermissions.add(permissionName);
            }
        }
        // Second pass: a name already in the map is kept; any other name is new, and its info is
        // looked up and stored.
        if (archiveInfo.requestedPermissions != null) {
            PermissionInfo permissionInfo;
            for (String permissionName : archiveInfo.requestedPermissions) {
                if (permissionInfos.containsKey(permissionName)) {
                    existingPermissions.add(permissionName);
                } else {
                    permissionInfo = null;
                    try {
                        permissionInfo = packageManager.getPermissionInfo(permissionName, 0);
                    } catch (PackageManager.NameNotFoundException e) {
                        //Ignore
                    }
                    permissionInfos.put(permissionName, permissionInfo);
                    newPermissions.add(permissionName);
                }
            }
            // Dropped means requested by the installed version but not kept. For example,
            // installed {A, B} and archive {B, C} give kept [B], new [C] and dropped [A].
            for (String permissionName : installedPermissions) {
                if (!existingPermissions.contains(permissionName)) {
                    removedPermissions.add(permissionName);
                }
            }
        }
        // Returns to the UI thread only after all fields are set, since buildContent reads them.
        handler.post(this::buildContent);
    }

}
