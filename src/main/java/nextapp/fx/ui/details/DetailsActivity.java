/*
 * Shows a tabbed details screen for one item. The item comes from intent extras or a file URI, and
 * the action bar is built before any data loads. A background task then fills the shared
 * FileDetailsLoader model. When it finishes, the tab pages and header are built on the UI thread
 * through the handler. Every load goes through startLoad, which cancels the previous task first.
 * The refresh action, and every tab through reloadListener, can start a new load; results are
 * posted only while the loadTask field is set and not cancelled.
 */
package nextapp.fx.ui.details;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.FrameLayout;

import androidx.exifinterface.media.ExifInterface;

import app.dirlist.CatalogFactory;
import app.text.ClipboardHelper;
import app.ui.dialog2.ItemOpener;
import app.ui.dialog2.OpenWithDialog;
import app.drawable.SnapshotDrawable;
import app.error.ArchiveDescriptor;
import app.error.ArchiveException;
import app.mime.MimeTypes;
import app.mime.VolumeInfo;
import interaction.InteractiveTaskThread;
import items.BasicItem;
import items.ClickableItem;
import items.Section;
import media.Cover;
import nextapp.fx.ui.activitysupport.TitleItem;
import nextapp.fx.ui.res.ActionIcons;
import nextapp.fx.ui.res.ItemIcons;
import nextapp.fx.ui.tabactivity.AsyncImageLayout;
import nextapp.fx.ui.tabactivity.BaseTabActivity;
import nextapp.fx.ui.tabactivity.HeaderContent;
import nextapp.fx.ui.tabactivity.TabActionButton;
import nextapp.fx.ui.tabactivity.TabHeaderLayout;
import nextapp.fx.ui.tabactivity.TabPage;
import nextapp.fx.ui.widget.MessageUtil;
import nextapp.xf.dir.LocalFileCatalog;
import node.BaseNode;
import node.ByteArrayNode;
import node.Titled;
import app.ui.util.ToastUtil;
import app.parcel.ParcelableEntryList;
import app.core3.StorageCompat;
import app.core2.Preferences;
import app.res.DrawableIds;
import app.res.Strings;
import app.task.CancelException;
import app.task.TaskThread;

public class DetailsActivity extends BaseTabActivity {
    /**
     * Lets the storage tab report when its animation starts or stops; populateTabs forwards this
     * to the header only when the active header is a TabHeaderLayout.
     */
    public interface AnimationListener {
        void onAnimatingChanged(boolean animating);
    }

    /**
     * Read from the intent extras; when true, onCreate leaves out the open and open-with menu
     * items.
     */
    private boolean openedFromViewer;
    /**
     * Written on the UI thread by startLoad and cancelLoad, and read on the worker thread in
     * loadDetails to decide whether results may still be posted.
     */
    private InteractiveTaskThread loadTask;

    /**
     * Created once in onCreate; stays null when no item could be resolved, and then nothing else
     * in the activity runs.
     */
    private FileDetailsLoader model;

    /**
     * Handed to every tab page so a tab can ask for a fresh load; unlike reload(), it does not
     * reset the header scroll position.
     */
    private final Callback reloadListener = new Callback() {
        @Override
        public void run() {
            startLoad();
        }
    };

    /**
     * Runs as the folder name dialog's callback and swaps the header button's icon for the chosen
     * one, tinted by the current light-icon setting.
     */
    private void applyIcon(TabActionButton tabActionButton, String iconName) {
        Drawable drawable = ItemIcons.getFlaggedIcon(getResources(), iconName, lifecycle.lightIcon);
        tabActionButton.setIcon(drawable);
    }

    /**
     * Wired only when the item has a directory source (see createHeaderView), so
     * model.directorySource is non-null here.
     */
    private void chooseIcon(final TabActionButton tabActionButton, View v) {
        FolderNameDialog.showFolderNameDialog(this, model.directorySource, (iconName) ->
                applyIcon(tabActionButton, iconName));
    }

    /**
     * The three finish methods only adapt finish() to listener signatures; their arguments are
     * ignored.
     */
    private void finishOnMissingDialog(DialogInterface dialogInterface) {
        finish();
    }

    private void finishOnNoItemDialog(DialogInterface dialogInterface) {
        finish();
    }

    private void finishOnBackAction(ClickableItem item) {
        finish();
    }

    private void onRefreshAction(ClickableItem item) {
        reload();
    }

    private void openItem(ClickableItem item) {
        ItemOpener.open(this, model.fileSource, null, null, null, 2);
    }

    private void openItemWith(ClickableItem item) {
        OpenWithDialog.showFromDetails(this, model.fileSource);
    }

    private void copyPath(ClickableItem item) {
        ClipboardHelper pc = new ClipboardHelper(this);
        pc.setText(model.path);
        ToastUtil.showToastResource(this, Strings.path_copied);
    }

    /**
     * Runs on the load task's thread, where model.load() blocks. UI work is posted to the handler
     * because populateTabs and the error dialog touch views. A cancelled load ends silently.
     */
    private void loadDetails() {
        try {
            model.load();
            TaskThread lt = loadTask;
            if (lt != null && !lt.isCancelled()) {
                handler.post(this::populateTabs);
            }
        } catch (CancelException ignore) {
        } catch (ArchiveException e) {
            TaskThread lt = loadTask;
            if (lt != null && !lt.isCancelled()) {
                // The error is described on the UI thread, after the same cancellation check used
                // for success.
                handler.post(() -> showLoadError(e));
            }
        }
    }

    private void showLoadError(ArchiveException e) {
        MessageUtil.showErrorText(DetailsActivity.this, e.describe(DetailsActivity.this));
    }

    /**
     * Chooses one header in priority order. First cover art whose artPath has content, then a
     * rotated preview for titled image files with a path. Next an icon header for remote or
     * directory-state items when an icon exists. Otherwise a TabActionButton showing the APK icon
     * or the file icon.
     */
    @SuppressLint("ExifInterface")
    private void createHeaderView() {
        FrameLayout header;
        Drawable d;
        Cover volumeInfo = model.getVolumeInfo();
        if (volumeInfo != null && volumeInfo.artPath != null &&
                CatalogFactory.hasContent(this, volumeInfo.artPath)) {
            header = new AsyncImageLayout(this, volumeInfo.artPath, getTargetHeaderHeight(), 0);
        } else if (model.path != null && model.fileSource instanceof Titled && MimeTypes.isImage(model.mimeType)) {
            int rotation = 0;
            ExifInterface mediaMetadata = model.getExifData();
            if (mediaMetadata != null) {
                // A missing tag yields -1. Only the 180, 90 and 270 rotate values change the
                // rotation; for example ORIENTATION_ROTATE_90 passes 90 to AsyncImageLayout, and
                // any other value keeps 0.
                int orientation = mediaMetadata.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
                if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    rotation = 180;
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    rotation = 90;
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    rotation = 270;
                }
            }
            header = new AsyncImageLayout(this, ((Titled) model.fileSource).getTitle(), getTargetHeaderHeight(), rotation);
        } else if ((model.isRemote || model.hasDirectoryState) && (d = ItemIcons.getFlaggedIcon(getResources(), model.displayName, lifecycle.lightIcon)) != null) {
            TabHeaderLayout tabHeaderLayout = new TabHeaderLayout(this);
            header = tabHeaderLayout;
            // Example: a main view 1000 px high with spacing 16 gives 1000 - 8 = 992.
            int headerHeight = mainView.getHeight() - lifecycle.spacing / 2;
            tabHeaderLayout.setIcon(d, getTargetHeaderHeight(), headerHeight, getTabStripHeight());
            tabHeaderLayout.setHeaderBackground(getResources().getDrawable(DrawableIds.headerBackground, null));
        } else {
            FileDetailsLoader.ApkInfo apkInfo = model.getPackageInfo();
            Drawable icon = null;
            if (apkInfo != null && apkInfo.icon != null) {
                icon = apkInfo.icon;
                // On SDK 26 and later the APK icon is wrapped in a SnapshotDrawable; older
                // versions use it directly.
                if (StorageCompat.sdkInt >= 26) {
                    icon = new SnapshotDrawable(apkInfo.icon);
                }
            }
            if (icon == null) {
                icon = ItemIcons.getFlaggedIcon(getResources(), model.displayName, lifecycle.lightIcon);
            }
            final TabActionButton tabActionButton = new TabActionButton(this, icon,
                    getTargetHeaderHeight(), mainView.getHeight() - lifecycle.spacing / 2, getTabStripHeight());
            // Only directories get the edit badge and the click handler for picking a folder icon.
            if (model.directorySource != null) {
                tabActionButton.setActionIcon(ActionIcons.getIconAlt(getResources(), "action_edit", lifecycle.actionBarLight));
                tabActionButton.setActionIconBackground(lifecycle.actionBarColor(getResources(), true));
                tabActionButton.setIconOnClickListener((v) -> chooseIcon(tabActionButton, v));
            }
            setActiveContent(tabActionButton, true);

            // The button header returns early, so text shadow and rebuildItems apply only to the
            // other header kinds.
            return;
        }
        setActiveContent(header, false);
        mainView.setTextShadowEnabled(true);
        mainView.rebuildItems();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // If no node is resolved, readNodeFromIntent has already shown an error dialog that
        // finishes the activity when dismissed, so setup stops here.
        super.onCreate(savedInstanceState);
        BaseNode n = readNodeFromIntent();
        if (n == null) {
            return;
        }
        this.model = new FileDetailsLoader(this, n);

        Section actionSection = new Section();
        boolean isCompactLayout = isCompactLayout();
        // Action bar order is back, title, refresh, then the overflow menu.
        actionSection.addItem(new BasicItem(null, ActionIcons.getIconAlt(getResources(), "action_arrow_left", isCompactLayout), this::finishOnBackAction));
        actionSection.addItem(new TitleItem(getItemName()));
        actionSection.addItem(new BasicItem(null, ActionIcons.getIconAlt(getResources(), "action_refresh", isCompactLayout), this::onRefreshAction));
        Section overflowSection = new Section(null, ActionIcons.getIconAlt(getResources(), "action_overflow", isCompactLayout));
        // "Open" also needs a titled source with a non-null MIME type; "Open with" needs only a
        // file source.
        if (!this.openedFromViewer && model.fileSource != null) {
            if (model.fileSource instanceof Titled && model.fileSource.getMimeType() != null) {
                overflowSection.addItem(new BasicItem(getString(Strings.menu_item_open), ActionIcons.getIconAlt(getResources(), "action_open", lifecycle.light), this::openItem));
            }
            overflowSection.addItem(new BasicItem(getString(Strings.menu_item_open_with), ActionIcons.getIconAlt(getResources(), "action_open_with", lifecycle.light), this::openItemWith));
        }
        overflowSection.addItem(new BasicItem(getString(Strings.menu_item_copy_path), ActionIcons.getIconAlt(getResources(), "action_copy", lifecycle.light), this::copyPath));
        actionSection.addItem(overflowSection);
        mainView.setModel(actionSection);

        // Runs after the model and menus exist, because loadDetails reads the model.
        startLoad();
    }

    private BaseNode readNodeFromIntent() {
        Bundle args = getIntent().getExtras();
        BaseNode result = null;
        if (args != null) {
            openedFromViewer = args.getBoolean("nextapp.fx.intent.extra.OPENED_FROM_VIEWER", false);

            result = args.getParcelable("nextapp.fx.intent.extra.NODE");
            if (result == null) {
                result = args.getParcelable("nextapp.fx.intent.extra.ITEM");
            }
        }
        if(result == null) {
            Uri data = getIntent().getData();
            if (data != null && "file".equalsIgnoreCase(data.getScheme())) {
                String path = data.getPath();
                if (path != null) {
                    try {
                        result = CatalogFactory.resolveItem(this, path);
                    } catch (ArchiveException e) {
                        Dialog dialog = MessageUtil.showErrorText(this, getString(Strings.error_open_path, path));
                        if (dialog != null) {
                            dialog.setOnDismissListener(this::finishOnMissingDialog);
                        }
                        return null;
                    }
                }
            }
        }

        if (result == null) {
            Dialog dialog = MessageUtil.showErrorResource(this, Strings.error_item_not_found);
            if (dialog != null) {
                dialog.setOnDismissListener(DetailsActivity.this::finishOnNoItemDialog);
            }
        }
        return result;
    }

    /**
     * Cancelling first keeps one active load; the local variable shadows the field so the task is
     * started from the value just stored.
     */
    private void startLoad() {
        cancelLoad();

        InteractiveTaskThread loadTask = new InteractiveTaskThread(this, getClass(), Strings.details_loading, this::loadDetails);
        this.loadTask = loadTask;
        loadTask.start();
    }

    /**
     * Rebuilds the whole adapter on every load, with the main tab always first. tab tracks the
     * page to select, and the last conditional page added wins. For example, an APK with location
     * info selects the MetadataTab, while a directory on a system root with no other pages leaves
     * tab null.
     */
    private void populateTabs() {
        BaseTabActivity.TabPagerAdapter tabAdapter = new BaseTabActivity.TabPagerAdapter();

        final FileDetailsView mainTabContent = new FileDetailsView(this, this.headerScrollHost, model, reloadListener);
        {
            tabAdapter.addPage(mainTabContent);
        }

        TabPage tab = null;
        if (model.directorySource != null) {
            tab = new StorageTab(this, headerScrollHost, model, reloadListener, mainTabContent::setSize,
                new AnimationListener() {
                @Override
                public void onAnimatingChanged(boolean animating) {
                    HeaderContent hc = getActiveContent();
                    if (hc instanceof TabHeaderLayout) {
                        ((TabHeaderLayout)hc).setAnimating(animating);
                    }
                }
            });
            tabAdapter.addPage(tab);

            // Only open the storage tab by default for local items that are not on a system root.
            if (!hasNonSystemRoot(lifecycle.settings, model)) {
                tab = null;
            }
        }

        if (model.isApk) {
            tab = new PackageInfoPane(this, headerScrollHost, model, reloadListener);
            tabAdapter.addPage(tab);
        }

        if (model.getStorageInfo() != null) {
            tab = new ExtendedDetailsPane(this, this.headerScrollHost, model, reloadListener);
            tabAdapter.addPage(tab);
        }

        if (model.getExposureInfo() != null || model.getMediaInfo() != null) {
            tab = new ImageDetailsTab(this, this.headerScrollHost, model, reloadListener);
            tabAdapter.addPage(tab);
        }

        if (model.getLocationInfo() != null) {
            tab = new MetadataTab(this, this.headerScrollHost, model, reloadListener);
            tabAdapter.addPage(tab);
        }

        // The clipboard extra becomes archive content only when it is a ParcelableEntryList; any
        // other value leaves it null. This page is never assigned to tab.
        if (model.fileSource instanceof ByteArrayNode || model.path != null) {
            Parcelable c = getIntent().getParcelableExtra("nextapp.fx.intent.extra.CLIPBOARD");
            ParcelableEntryList archiveContent = null;
            if (c instanceof ParcelableEntryList) {
                archiveContent = (ParcelableEntryList) c;
            }
            tabAdapter.addPage(new FileDetailsTab(this, this.headerScrollHost, model, archiveContent, reloadListener));
        }

        // The adapter must be set before the main tab refreshes and the header is built, and tab
        // selection comes last so indexOfItem finds the page.
        setTabAdapter(tabAdapter);
        mainTabContent.refresh();
        createHeaderView();

        if (tab != null) {
            int tabIndex = tabAdapter.indexOfItem(tab);
            // Skips selection if the page is not found, leaving the current tab.
            if(tabIndex != -1) {
                setCurrentTab(tabIndex);
            }
        }
    }

    /**
     * Clearing the field after cancelling means a cancelled task that finishes with no replacement
     * posts nothing.
     */
    private synchronized void cancelLoad() {
        TaskThread loadTask = this.loadTask;
        if (loadTask != null) {
            loadTask.cancel();
            this.loadTask = null;
        }
    }

    /**
     * Scrolls the header back to 0 before reloading; only the refresh action uses this path.
     */
    private void reload() {
        onHeaderScroll(0, false);
        startLoad();
    }

    /**
     * When the directory's last path element is an ArchiveDescriptor, its label is the title;
     * otherwise the source's own name is used.
     */
    private String getItemName() {
        if (model.directorySource != null && model.directorySource.getPath().last() instanceof ArchiveDescriptor) {
            return ((ArchiveDescriptor)model.directorySource.getPath().last()).getLabel(this);
        } else {
            return model.source.getName();
        }
    }

    /**
     * Determines whether or not the item being viewed is rooted at a local catalog that is not a system root,
     * provided that local directory usage is calculated automatically.
     *
     * @param localFileUsageAutoCalc != null the preferences holding the file usage auto-calc setting
     * @param model != null the details data model
     * @return true if the details are being viewed on non-system root local file, false otherwise
     */
    static boolean hasNonSystemRoot(final Preferences localFileUsageAutoCalc, final FileDetailsLoader model) {
        // Also returns false for items with no local catalog, since model.catalog is then null.
        if (localFileUsageAutoCalc.isLocalDirectoryUsageAutomaticCalculation()) {
            LocalFileCatalog lfc = model.catalog;
            if (lfc != null && lfc.getVolumeInfo().type != VolumeInfo.VolumeType.SYSTEM_ROOT) {
                return true;
            }
        }

        return false;
    }
}
