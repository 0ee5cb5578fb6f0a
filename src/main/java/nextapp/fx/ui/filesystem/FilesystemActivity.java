/*
 * Lists the device's mount points as cards grouped under headers, and opens a per-mount dialog
 * whose actions end the activity with the chosen path as its result. Loading runs on a TaskThread:
 * reload shows a spinner, buildSnapshot reads the mount table and storage volumes into an
 * immutable MountSnapshot, and populateList then builds the cards on the UI thread through
 * handler.post. MountMenu follows the same pattern for one mount: refresh loads its entry in the
 * background and populateDetails fills the dialog. Protect and remount actions change settings or
 * the mount, then call both reload and refresh so the list and the open dialog stay in step.
 */
package nextapp.fx.ui.filesystem;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import app.action.RemountHelper;
import app.card.DataTable;
import app.card.IconTextCard;
import app.core2.RootAccess;
import app.mime.MountTable;
import app.mime.MountTable.MountEntry;
import app.mime.StorageStats;
import app.mime.StorageVolumes;
import app.mime.VolumeInfo;
import app.res.ColorIds;
import app.res.Strings;
import app.shell.MountsRefresher;
import app.task.TaskThread;
import app.text.SpanText;
import app.text.TextFormat;
import app.ui.layout.ThemeBuilder;
import app.ui.util.ViewUtil;

import items.BasicItem;
import items.ClickableItem;
import items.Section;
import items.TaggedStateItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nextapp.fx.dirimpl.shell.ShellCatalog;
import nextapp.fx.dirimpl.shell.ShellDirectory;
import nextapp.fx.ui.activitysupport.ContentActivity;
import nextapp.fx.ui.activitysupport.TitleItem;
import nextapp.fx.ui.res.ActionIcons;
import nextapp.fx.ui.res.ItemIcons;
import nextapp.fx.ui.widget.ActionBarDialog;
import nextapp.fx.ui.widget.DialogUtil;
import nextapp.fx.ui.widget.MessageCard;
import nextapp.maui.ui.meter.PieMeter;
import ui.meter.PieLegendView;

/**
 * Lets user select a filesystem mount point.
 */
public class FilesystemActivity extends ContentActivity {

    /**
     * Exact mount-point paths that populateList places in the first (system) group.
     */
    private static final Set<String> topLevelMounts;
    /**
     * Exact mount-point paths treated as storage in addition to any path that matches a storage
     * volume.
     */
    private static final Set<String> storageMounts;
    /**
     * Filesystem type names, not paths, that populateList places in the virtual group.
     */
    private static final Set<String> virtualFilesystemTypes;

    static {
        Set<String> s = new HashSet<>();
        s.add("/");
        s.add("/cache");
        s.add("/data");
        s.add("/system");
        topLevelMounts = Collections.unmodifiableSet(s);

        s = new HashSet<>();
        s.add("/storage/emulated");
        storageMounts = Collections.unmodifiableSet(s);

        s = new HashSet<>();
        s.add("cgroup");
        s.add("debugfs");
        s.add("devpts");
        s.add("rootfs");
        s.add("sysfs");
        s.add("proc");
        s.add("tmpfs");
        virtualFilesystemTypes = Collections.unmodifiableSet(s);
    }

    /**
     * Immutable result of one background load, passed from the loader thread to the UI thread so
     * view building needs no further I/O on the table or volumes.
     */
    private static class MountSnapshot {

        private final MountEntry[] mounts;

        /**
         * Storage volumes keyed by their path, matched against mount points to group entries and
         * to choose icons.
         */
        private final Map<String, VolumeInfo> mountsByPath;

        /**
         * Primary storage volume, compared by equals in addMountItem to mark a card as active.
         */
        private final VolumeInfo activeMount;

        private MountSnapshot(MountEntry[] mounts, Map<String, VolumeInfo> mountsByPath, VolumeInfo activeMount) {
            this.mounts = mounts;
            this.mountsByPath = Collections.unmodifiableMap(mountsByPath);
            this.activeMount = activeMount;
        }
    }

    /**
     * Registered in onCreate and unregistered in onDestroy; any media mount or unmount broadcast
     * rebuilds the whole list.
     */
    private final BroadcastReceiver mediaReceiver;

    /**
     * Two colours, used part first and free part second, matching the value order given to every
     * pie meter and legend.
     */
    private int[] pieColors;

    /**
     * One listener shared by all cards; it reads the MountEntry stored in each card's tag.
     */
    private final View.OnClickListener itemClickListener;

    /**
     * Holds headers and cards; each reload and populateList clears it first, so it must exist
     * before reload is first called in onCreate.
     */
    private LinearLayout contentLayout;

    /**
     * Per-mount action dialog; its content is rebuilt on each refresh, so it reflects changes made
     * by its own remount and protect actions.
     */
    private class MountMenu extends ActionBarDialog {
        private final String path;
        private final Resources resources = FilesystemActivity.this.getResources();

        private MountMenu(String path) {
            super(FilesystemActivity.this, ActionBarDialog.DialogType.MENU);
            this.path = path;
            setHeader(path);
            refresh();
        }

        private void showMountDetails(MountEntry mountEntry) {
            populateDetails(mountEntry);
        }

        /**
         * Runs on the TaskThread started by refresh; getMountByPoint may give null, which
         * populateDetails shows as an error, and the post moves view work onto the UI thread.
         */
        private void loadMountDetails() {
            final MountEntry me = loadMountTable().getMountByPoint(path);
            FilesystemActivity.this.handler.post(() -> showMountDetails(me));
        }

        /**
         * Returns the path with the flag false, giving result code 4, while onOpenRootSelected
         * passes true for code 5.
         */
        private void onUnmountSelected(ClickableItem c) {
            dismiss();
            returnSelection(path, false);
        }

        /**
         * After a remount both the list cards and this dialog are rebuilt, since mode and
         * writability shown in each may have changed.
         */
        private void onStorageChanged(int storageResult) {
            reload();
            refresh();
        }

        /**
         * Passes the entry's read-only state as read when the menu was built, so the action goes
         * toward the opposite mode named by its label.
         */
        private void onLockToggled(ShellDirectory dir, boolean locked, ClickableItem c) {
            RemountHelper.remount(FilesystemActivity.this, dir, locked, this::onStorageChanged);
        }

        private void onOpenRootSelected(ClickableItem c) {
            dismiss();
            returnSelection(path, true);
        }

        /**
         * Protection is only stored once the user confirms the warning; a cancel leaves the
         * setting as it was.
         */
        private void onRootConfirmed(boolean confirmed) {
            if (confirmed) {
                setLocked(true);
            }
        }

        /**
         * enabled is the protect setting captured when the menu was built: if already protected it
         * is cleared at once, otherwise a confirmation is shown first.
         */
        private void onRootToggled(boolean enabled, ClickableItem c) {
            if (enabled) {
                setLocked(false);
            } else {
                DialogUtil.showConfirmation(FilesystemActivity.this, Strings.dialogWarningTitle,
                        Strings.protectConfirmMessage, Strings.protectConfirmAction, this::onRootConfirmed);
            }
        }

        /**
         * Background load so the blocking mount refresh in loadMountTable stays off the UI thread.
         */
        private void refresh() {
            new TaskThread(FilesystemActivity.class, getString(Strings.taskLoadMounts), this::loadMountDetails).start();
        }

        /**
         * Rebuilds the dialog body and menu from scratch; with a null entry it shows only an error
         * text and sets an empty menu model.
         */
        private void populateDetails(MountEntry mountEntry) {
            ThemeBuilder t = FilesystemActivity.this.lifecycle;

            Section rootSection;

            Section model = new Section();

            LinearLayout l = getDefaultContentLayout();
            l.removeAllViews();
            if (mountEntry == null) {
                TextView tv = t.createTextView(ThemeBuilder.TextStyle.WINDOW_ERROR, Strings.mountDetailsError);
                l.addView(tv);
            } else {
                boolean lockedSetting = settings.isFilesystemRemountSupported(path);

                DataTable table = t.createAlternatingList(ThemeBuilder.Surface.WINDOW);
                l.addView(table);
                table.addLabeledTextRow(Strings.labelDevice, mountEntry.device);
                table.addLabeledTextRow(Strings.labelType, mountEntry.type);
                table.addLabeledTextRow(Strings.labelOptions, mountEntry.options);
                int mountSettingId = mountEntry.isReadOnly() ? Strings.valueReadOnly : Strings.valueReadWrite;
                table.addLabeledTextRow(Strings.labelMountMode, resources.getString(mountSettingId));
                int permissionStringId = mountEntry.isWritable() ? Strings.valueYes : Strings.valueNo;
                table.addLabeledTextRow(Strings.labelWritable, resources.getString(permissionStringId));
                // System mounts show the system value even when the protect setting is also on,
                // since that branch is checked first.
                int safeStringId = Strings.valueNo;
                if (mountEntry.isSystemMount()) {
                    safeStringId = Strings.valueSystem;
                } else if (lockedSetting) {
                    safeStringId = Strings.valueYes;
                }
                table.addLabeledTextRow(Strings.labelProtected, safeStringId);

                // The usage header is added only after StorageStats is built, so if it throws
                // IOException no usage header or rows appear.
                try {
                    StorageStats stats = new StorageStats(path);
                    table.addHeader(Strings.headerUsage);

                    // The pie is skipped for zero total bytes, while the numeric rows below are
                    // still added.
                    if (stats.totalBytes > 0) {
                        LinearLayout l2 = new LinearLayout(FilesystemActivity.this);
                        l2.setGravity(Gravity.CENTER_HORIZONTAL);
                        PieLegendView legendView = new PieLegendView(FilesystemActivity.this);
                        legendView.setBackgroundLight(t.light);
                        String[] names = {resources.getString(Strings.storageUsed), resources.getString(Strings.storageAvailable)};
                        legendView.setColorsAndNames(pieColors, names);
                        final int size = 150;
                        legendView.setPieMeterSize(size);
                        legendView.setValues(new float[]{stats.usedBytes, stats.availableBytes});
                        l2.addView(legendView);
                        table.addFullRow(l2);
                    }

                    table.addLabeledTextRow(Strings.storageTotal, TextFormat.formatSize(stats.totalBytes, true));
                    table.addLabeledTextRow(Strings.storageAvailable, TextFormat.formatSize(stats.availableBytes, true));
                    table.addLabeledTextRow(Strings.storageUsed, TextFormat.formatSize(stats.usedBytes, true));
                    table.addLabeledTextRow(Strings.storageBlockSize, TextFormat.formatSize(stats.blockSize, true));
                } catch (IOException e) {
                    // Statistics are left out when unavailable.
                }

                // Create menu items
                model.addItem(new BasicItem(resources.getString(Strings.actionSelect), null, this::onUnmountSelected));

                // Root actions are offered only on rooted devices; otherwise the menu holds just
                // the select item.
                if (RootAccess.isRooted(FilesystemActivity.this)) {
                    rootSection = new Section(resources.getString(Strings.sectionRoot), null);
                    model.addItem(rootSection);

                    // Remount is offered only for system mounts or mounts the user has marked
                    // protected, the same test addMountItem uses for its protected status.
                    if (mountEntry.isSystemMount() || settings.isFilesystemRemountSupported(path)) {
                        ShellCatalog catalog = new ShellCatalog();
                        boolean readOnly = mountEntry.isReadOnly();
                        // Label and icon show the target mode: a read-only mount offers remount
                        // writable with the unlock icon, and a writable one offers read-only with
                        // the lock icon.
                        int remountStringResourceId = readOnly ? Strings.actionRemountWritable : Strings.actionRemountReadOnly;
                        String remountIconId = readOnly ? "action_unlock" : "action_lock";
                        ShellDirectory dir = catalog.getDirectory(path);
                        BasicItem bi = new BasicItem(resources.getString(remountStringResourceId),
                                ActionIcons.getIconAlt(resources, remountIconId, backgroundLight),
                                c -> onLockToggled(dir, readOnly, c));
                        rootSection.addItem(bi);
                    }

                    BasicItem bi = new BasicItem(resources.getString(Strings.actionOpenRoot),
                            ActionIcons.getIconAlt(resources, "action_open_root", backgroundLight),
                            this::onOpenRootSelected);
                    rootSection.addItem(bi);

                    // The protect toggle is not shown for system mounts, whose protected state
                    // comes from the entry itself.
                    if (!mountEntry.isSystemMount()) {
                        TaggedStateItem tsi = new TaggedStateItem(getString(Strings.actionProtect),
                                ActionIcons.getIconAlt(resources, "action_unlock", backgroundLight),
                                c -> onRootToggled(lockedSetting, c));
                        tsi.setSelected(lockedSetting);
                        rootSection.addItem(tsi);
                    }
                }
            }

            setMenuModel(model);
        }

        /**
         * Stores the per-path protect setting, then rebuilds the list and this dialog so both show
         * the new state.
         */
        private void setLocked(boolean locked) {
            settings.setFilesystemRemountSupport(path, locked);
            reload();
            refresh();
        }
    }

    /**
     * Listener and receiver are created here so they are final and exist before onCreate registers
     * the receiver.
     */
    public FilesystemActivity() {
        itemClickListener = FilesystemActivity.this::onItemClick;
        mediaReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                FilesystemActivity.this.reload();
            }
        };
    }

    private void addHeader(int headerResId) {
        View tv = lifecycle.createLabel(ThemeBuilder.Surface.WINDOW, headerResId);
        // The top margin goes only on headers after the first child, so the first header sits
        // flush with the top padding.
        if (contentLayout.getChildCount() != 0) {
            tv.setLayoutParams(ViewUtil.linearLayoutParamsTopMargin(true, lifecycle.spacing));
        }
        contentLayout.addView(tv);
    }

    /**
     * On rooted devices the mounts are refreshed through the shell with a blocking call before
     * reading the cached table; otherwise the public table is reloaded in place. Either path may
     * block, so callers run it on a TaskThread.
     */
    private MountTable loadMountTable() {
        if (RootAccess.isRooted(this)) {
            MountsRefresher.refreshMountsBlocking(this);
            return app.device.MountTable.getCachedMounts();
        } else {
            MountTable.reload();
            return MountTable.getInstance();
        }
    }

    private void showSnapshot(MountSnapshot snapshot) {
        populateList(snapshot);
    }

    /**
     * Runs on the TaskThread from reload; builds the snapshot off the UI thread, then posts it
     * back for view building.
     */
    private void loadListing() {
        MountSnapshot snapshot = buildSnapshot();
        handler.post(() -> showSnapshot(snapshot));
    }

    /**
     * The tag is the MountEntry set in addMountItem, so every card opens a dialog for its own
     * mount point.
     */
    private void onItemClick(View v) {
        MountTable.MountEntry mountEntry = (MountTable.MountEntry) v.getTag();
        MountMenu dm = new MountMenu(mountEntry.mountPoint);
        dm.show();
    }

    private void onBackClicked(ClickableItem c) {
        finish();
    }

    /**
     * Sorting uses MountEntry's natural order, which fixes the card order within each group since
     * populateList keeps that order.
     */
    private MountSnapshot buildSnapshot() {

        MountTable mountTable = loadMountTable();

        Collection<MountEntry> mountsC = mountTable.getMounts();
        MountEntry[] mounts = new MountEntry[mountsC.size()];
        mountsC.toArray(mounts);
        Arrays.sort(mounts);

        // Volumes are initialized before getInstance is used; a later volume with the same path
        // replaces an earlier one in the map.
        StorageVolumes.initialize(this);
        VolumeInfo[] volumes = StorageVolumes.getInstance(this).getVolumes();

        Map<String, VolumeInfo> mountsByPath = new HashMap<>();
        for (VolumeInfo volume : volumes) {
            mountsByPath.put(volume.path, volume);
        }

        return new MountSnapshot(mounts, mountsByPath, StorageVolumes.getInstance(this).getPrimaryVolume());
    }

    /**
     * Swaps the content for a weighted spinner at once, then loads in the background; populateList
     * removes the spinner when it clears the layout.
     */
    private void reload() {
        contentLayout.removeAllViews();
        FrameLayout fl = new FrameLayout(this);
        fl.addView(new ProgressBar(this));
        fl.setLayoutParams(ViewUtil.linearLayoutParamsWeighted(true, true, 1));
        contentLayout.addView(fl);
        new TaskThread(FilesystemActivity.class, getString(Strings.taskLoadMounts), this::loadListing).start();
    }

    /**
     * Ends this activity, returning the selected path as the result.
     *
     * @param path the path selected.
     */
    private void returnSelection(String path, boolean mountPoint) {
        // Result code 5 when the flag is set and 4 otherwise, with the path as a file Uri in the
        // intent data.
        setResult(mountPoint ? 5 : 4,
                new Intent().setData(Uri.fromFile(new File(path))));
        finish();
    }

    /**
     * Builds one card for an entry and appends it to contentLayout, so call order sets display
     * order.
     */
    private void addMountItem(MountSnapshot snapshot, MountEntry rootMountEntry) {
        VolumeInfo volumeInfo = snapshot.mountsByPath.get(rootMountEntry.mountPoint);
        // Active only if the mount point matches a volume, that volume is a user type, and it
        // equals the primary volume.
        boolean active = volumeInfo != null && volumeInfo.type.isUser && volumeInfo.equals(snapshot.activeMount);
        boolean verySafe = rootMountEntry.isSystemMount() || settings.isFilesystemRemountSupported(rootMountEntry.mountPoint);
        // Example: a protected mount that is writable gets the bold protected-writable text;
        // protected and read-only gets the plain protected text; unprotected gets neither line.
        boolean tryMakeSafe = verySafe && !rootMountEntry.isReadOnly();
        IconTextCard itc = lifecycle.createCard(ThemeBuilder.Surface.ACTIVITY);
        itc.setFocusable(true);
        itc.setTag(rootMountEntry);
        itc.setTitle(rootMountEntry.mountPoint);
        SpannableStringBuilder sb = new SpannableStringBuilder();
        if (tryMakeSafe) {
            SpanText.appendSpan(sb, this.getString(Strings.mountStatusProtectedWritable), new StyleSpan(Typeface.BOLD));
        } else if (verySafe) {
            sb.append(this.getString(Strings.mountStatusProtected));
        }
        // The newline is added only when a status line was written, so unprotected cards start
        // directly with the type line.
        if (sb.length() != 0)
            sb.append('\n');
        if (active) {
            sb.append(this.getString(Strings.mountActive));
            sb.append(' ');
        }
        sb.append(rootMountEntry.type);
        if (rootMountEntry.isReadOnly()) {
            sb.append(' ');
            sb.append(this.getString(Strings.mountReadOnly));
        }
        sb.append("; ");
        sb.append(rootMountEntry.device);
        itc.setLine1Text(sb);
        String iconName;
        // Mount-point checks come before type checks, so a tmpfs mounted at / still gets the
        // system icon; for other mounts a volume match picks the card icon, and none the drive
        // icon.
        if ("/".equals(rootMountEntry.mountPoint)) {
            iconName = "system_storage";
        } else if ("/cache".equals(rootMountEntry.mountPoint)) {
            iconName = "mount_cache";
        } else if ("/data".equals(rootMountEntry.mountPoint)) {
            iconName = "mount_data";
        } else if ("/system".equals(rootMountEntry.mountPoint)) {
            iconName = "mount_system";
        } else if ("ecryptfs".equals(rootMountEntry.type)) {
            iconName = "shield";
        } else if ("tmpfs".equals(rootMountEntry.type)) {
            iconName = "folder_temp";
        } else {
            if (volumeInfo == null) {
                iconName = "media_drive";
            } else {
                iconName = "card";
            }
        }
        Drawable icon = ItemIcons.getIcon(getResources(), iconName);
        itc.setIcon(icon);
        // If statistics cannot be read, the card keeps no second line and no meter.
        try {
            StorageStats stats = new StorageStats(rootMountEntry.mountPoint);
            itc.setLine2Text(TextFormat.formatRemaining(this, stats.totalBytes, stats.availableBytes));
            if (stats.totalBytes > 0) {
                PieMeter meter = new PieMeter(this);
                meter.setStartAngle(270);
                meter.setColors(pieColors);
                final int size = 80;
                meter.setSizeWithUnit(TypedValue.COMPLEX_UNIT_SP, size);
                meter.setValues(new float[]{stats.usedBytes, stats.availableBytes});
                itc.addIconRowView(meter);
            }
        } catch (IOException e) {
            // Statistics are left out when unavailable.
        }

        // The shared listener relies on the tag set above to find this card's entry.
        itc.setOnClickListener(itemClickListener);
        int margin = lifecycle.spacing / 2;
        itc.setLayoutParams(ViewUtil.linearLayoutParamsMargins(true, margin, margin, margin, 0));
        contentLayout.addView(itc);
    }

    /**
     * Sorts entries into groups in a fixed order; each matching entry is removed from the working
     * list, so it appears only in the first group that claims it.
     */
    private void populateList(MountSnapshot snapshot) {
        contentLayout.removeAllViews();

        // An empty table gives one error card and no headers.
        if (snapshot.mounts.length == 0) {
            contentLayout.addView(MessageCard.create(this, MessageCard.MessageType.ERROR, getString(Strings.mountListEmpty),
                    "action_warning", lifecycle.light));
            return;
        }

        List<MountEntry> mountEntryList = new ArrayList<>(snapshot.mounts.length);
        Collections.addAll(mountEntryList, snapshot.mounts);

        // Top-level mounts
        addHeader(Strings.headerSystemMounts);
        // The system, storage and virtual headers are added even when their group ends up empty.
        for (Iterator<MountEntry> i = mountEntryList.iterator(); i.hasNext(); ) {
            MountEntry mountEntry = i.next();
            if (topLevelMounts.contains(mountEntry.mountPoint)) {
                addMountItem(snapshot, mountEntry);
                i.remove();
            }
        }

        // Media (non-asec) mounts
        addHeader(Strings.headerStorageMounts);
        // Matches a known volume path or a listed storage path; a tmpfs mounted at a volume path
        // lands here, not in the virtual group, because this loop runs first.
        for (Iterator<MountEntry> i = mountEntryList.iterator(); i.hasNext(); ) {
            MountEntry mountEntry = i.next();
            if (snapshot.mountsByPath.containsKey(mountEntry.mountPoint) || storageMounts.contains(mountEntry.mountPoint)) {
                addMountItem(snapshot, mountEntry);
                i.remove();
            }
        }

        // Pseudo-filesystem entries
        addHeader(Strings.headerVirtualMounts);
        // Matches by filesystem type; for example a tmpfs under /mnt/asec/ is shown here and not
        // with ASEC entries.
        for (Iterator<MountEntry> i = mountEntryList.iterator(); i.hasNext(); ) {
            MountEntry mountEntry = i.next();
            if (virtualFilesystemTypes.contains(mountEntry.type)) {
                addMountItem(snapshot, mountEntry);
                i.remove();
            }
        }

        // ASEC entries, if any
        boolean headerShown = false;
        // The ASEC header is added lazily, only when the first matching entry is found.
        for (Iterator<MountEntry> i = mountEntryList.iterator(); i.hasNext(); ) {
            MountEntry mountEntry = i.next();
            if (mountEntry.mountPoint.startsWith("/mnt/asec/")) {
                if (!headerShown) {
                    addHeader(Strings.headerAsecMounts);
                    headerShown = true;
                }
                addMountItem(snapshot, mountEntry);
                i.remove();
            }
        }

        // Anything not claimed by an earlier loop is shown under the other header, which is added
        // only when such entries remain.
        if (mountEntryList.size() > 0) {
            addHeader(Strings.headerOtherMounts);
            for (MountEntry mountEntry : mountEntryList) {
                addMountItem(snapshot, mountEntry);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Resources r = getResources();

        // Colours must be set before reload, since every card and legend reads them.
        pieColors = new int[]{lifecycle.trimAccentColor(), r.getColor(ColorIds.meterFree)};

        IntentFilter mediaFilter = new IntentFilter();
        mediaFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        mediaFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // Media broadcasts carry file Uris, so the filter needs the file scheme for them to match.
        mediaFilter.addDataScheme("file");
        registerReceiver(mediaReceiver, mediaFilter);

        Section section = new Section();
        section.addItem(new BasicItem(null, ActionIcons.getIconAlt(r, "action_arrow_left", lifecycle.actionBarLight), this::onBackClicked));
        section.addItem(new TitleItem(r.getString(Strings.filesystemTitle)));
        mainView.setModel(section);

        ScrollView scrollView = new ScrollView(this);
        scrollView.setClipToPadding(false);
        setInsetView(scrollView);

        contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setPadding(lifecycle.spacing / 4, lifecycle.spacing / 4, lifecycle.spacing / 4, lifecycle.spacing / 4);
        scrollView.addView(contentLayout);
        this.showView(scrollView);
        // First load; the media receiver triggers later ones.
        reload();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate.
        unregisterReceiver(mediaReceiver);
        super.onDestroy();
    }
}
