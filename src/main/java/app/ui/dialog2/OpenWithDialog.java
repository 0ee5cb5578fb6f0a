/*
 * Shows a dialog listing the ways to open one file node: built-in viewer activities, apps found by
 * the intent resolver, streaming and URI viewers, and package-install, share and download actions.
 * The constructor builds a one-item header menu and calls reloadContent, which shows a progress
 * bar and runs queryApps on a TaskThread. queryApps computes ViewerOptions off the UI thread and
 * posts showResults through the handler, and buildContent then rebuilds contentLayout. Each entry
 * added by addItem carries an ActivityTarget tag (or null) and a click listener that decides what
 * runs. In APP_CHOOSER mode, clicks report a SelectionResult to the listener instead of launching
 * anything.
 */
package app.ui.dialog2;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.card.FlowLayout;
import app.core2.DeviceTypes;
import app.launch.ActivityLauncher;
import preview.BadgeDrawable;
import app.task.TaskThread;
import app.text.TextFormat;
import app.ui.layout.ThemeBuilder;
import app.ui.util.ViewUtil;

import actions.ViewerIntentResolver;

import app.error.ArchiveException;

import items.BasicItem;
import items.ClickableItem;
import items.Section;

import app.res.Strings;

import launchers.PackageInstaller;

import node.ArchiveNode;
import node.FileNode;
import node.FileSource;
import node.NamedFileNode;

import java.io.File;
import java.util.Collection;
import java.util.Collections;

import nextapp.fx.dirimpl.file.FileEntries;
import nextapp.fx.fileprovider.FileProvider;
import nextapp.fx.fileprovider.TemporaryFileProvider;
import nextapp.fx.res.MediaTypeDescriptor;
import nextapp.fx.ui.res.ItemIcons;
import nextapp.fx.ui.widget.ActionBarDialog;
import nextapp.fx.ui.widget.DialogUtil;
import nextapp.fx.ui.widget.MessageUtil;

/**
 * The constructor is private, so instances come only from the three static show methods, and each
 * one fixes the mode for the dialog's lifetime.
 */
public final class OpenWithDialog extends ActionBarDialog {
    /**
     * OPEN_ACTION_FROM_DETAILS hides the details row and sets the OPENED_FROM_DETAILS extra to
     * true. APP_CHOOSER reports selections instead of launching, and it passes false as the second
     * argument to createOptions.
     */
    private enum OpenMode {
        OPEN_ACTION, OPEN_ACTION_FROM_DETAILS, APP_CHOOSER
    }

    public interface OnSelectionListener {
        void notifySelected(SelectionResult selectionResult);
    }

    /**
     * Describes the target the user picked in chooser mode, built either for one of this app's own
     * activities or from a resolved ActivityInfo.
     */
    public static class SelectionResult {
        public final String activityName;
        public final String packageName;
        public final String label;
        public final Drawable icon;

        /**
         * The package is always this app's own, and the label is resolved from its resource id
         * when the result is built.
         */
        private SelectionResult(Context context, String activityName, int labelId, Drawable icon) {
            this.packageName = context.getPackageName();
            this.activityName = activityName;
            this.label = context.getString(labelId);
            this.icon = icon;
        }

        private SelectionResult(PackageManager packageManager, ActivityInfo activityInfo) {
            this.packageName = activityInfo.packageName;
            // When the resolved activity has no class name, the package name stands in as
            // activityName.
            this.activityName = activityInfo.name != null ? activityInfo.name : activityInfo.packageName;
            this.label = String.valueOf(activityInfo.loadLabel(packageManager));
            this.icon = activityInfo.loadIcon(packageManager);
        }
    }

    private final OpenMode mode;
    private final FileNode sourceItem;
    private final LinearLayout contentLayout;
    private final ItemOpener.OpenCallback actionListener;
    private final PackageManager packageManager;
    private final Resources resources;
    private final ViewerIntentResolver intentResolver;
    private final Handler handler;
    /**
     * Only showChooser assigns this; in the other modes it stays null, so notifySelected does
     * nothing.
     */
    private OnSelectionListener selectionListener;
    /**
     * The grid that receives consecutive addItem calls. addContentView sets it to null, so the
     * next item starts a new grid below any header or warning added in between.
     */
    private FlowLayout itemGrid;
    private TextView promptView;
    /**
     * Nothing in this class assigns it, so buildContent falls back to the default prompt formatted
     * with the item's name.
     */
    private String title;
    /**
     * Null until the user picks a type from the menu dialog; it is passed to createOptions and
     * shown as a subtitle.
     */
    private String mimeType;

    /**
     * Also replayed by onConfirmed after the legacy-file confirmation, so the dialog is dismissed
     * before either launching or reporting.
     */
    private final View.OnClickListener appClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ViewerIntentResolver.ActivityTarget resolved = (ViewerIntentResolver.ActivityTarget) v.getTag();
            dismiss();
            if (mode == OpenMode.APP_CHOOSER) {
                notifySelected(new SelectionResult(packageManager, resolved.info.activityInfo));
                return;
            }
            launchItem(resolved);
        }
    };

    private final View.OnClickListener uriClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only a NamedFileNode carries the subtype used as the URI string; without one, the
            // click is ignored and the dialog stays open.
            if (!(sourceItem instanceof NamedFileNode)) {
                return;
            }

            NamedFileNode node = (NamedFileNode) sourceItem;
            String sourceUri = node.getSubtype();
            if (sourceUri == null) {
                return;
            }

            dismiss();
            ViewerIntentResolver.ActivityTarget resolved = (ViewerIntentResolver.ActivityTarget) v.getTag();
            // Launched with flag 0, so unlike launchItem no read or write URI grant is added to
            // the intent.
            launchResolved(resolved.info, Uri.parse(sourceUri), 0);
        }
    };

    /**
     * Final but chosen per device in the constructor; it serves APPLICATION_LEGACY_FILE_URI rows.
     */
    private final View.OnClickListener legacyFileClickListener;

    private final View.OnClickListener streamClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The dialog is dismissed before the type check, so a node that is not a FileSource
            // closes the dialog without opening anything.
            dismiss();
            if (!(sourceItem instanceof FileSource)) {
                return;
            }

            ViewerIntentResolver.ActivityTarget viewer = (ViewerIntentResolver.ActivityTarget) v.getTag();
            MediaOpener.openMediaWith(getContext(), (FileSource) sourceItem, viewer.info);
        }
    };

    private OpenWithDialog(Context context, OpenMode mode, FileNode sourceItem, ItemOpener.OpenCallback actionListener) {
        super(context, DialogType.DEFAULT_WITH_CLOSE);
        // On old devices a legacy row asks for confirmation and then runs appClickListener;
        // otherwise it only shows an info message.
        if (DeviceTypes.isOldAndroid()) {
            legacyFileClickListener = this::confirmThenApply;
        } else {
            legacyFileClickListener = this::showUnsupported;
        }

        // The no-argument Handler binds to the constructing thread's looper. It carries query
        // results back from the worker thread and delays show().
        handler = new Handler();
        intentResolver = new ViewerIntentResolver(context, sourceItem);
        resources = context.getResources();
        packageManager = context.getPackageManager();
        this.sourceItem = sourceItem;
        this.mode = mode;
        this.actionListener = actionListener;

        setHeader(Strings.wa);

        // The menu has a single item, which opens the MIME-type picker.
        Section menuModel = new Section();
        menuModel.addItem(new BasicItem(resources.getString(Strings.T0), null, this::showMimeTypeDialog));
        setMenuModel(menuModel);

        contentLayout = getDefaultContentLayout();
        // Lets child views draw outside their own bounds and into the layout's padding.
        contentLayout.setClipChildren(false);
        contentLayout.setClipToPadding(false);
        // Called last because the worker thread reads intentResolver, mode and mimeType, which
        // must already be set.
        reloadContent();
    }

    /**
     * Creates the FlowLayout lazily; spacing is half the theme's base size.
     */
    private void addItem(CharSequence label, Drawable icon, ViewerIntentResolver.ActivityTarget target, View.OnClickListener clickListener) {
        Context context = getContext();
        if (itemGrid == null) {
            itemGrid = new FlowLayout(context);
            itemGrid.setRowSpacing(ui.baseSize / 2f);
            itemGrid.setLayoutParams(ViewUtil.linearLayoutParamsTopMargin(true, ui.baseSize / 2));
            contentLayout.addView(itemGrid);
        }
        IconTextView itv = new IconTextView(context);
        itv.setContent(label, icon);
        itv.setTag(target);
        itv.setOnClickListener(clickListener);
        itemGrid.addView(itv);
    }

    private void addWarning(CharSequence text) {
        View view = ui.createDefaultTextView(ThemeBuilder.TextStyle.WINDOW_WARNING, text);
        view.setPadding(ui.spacing, ui.spacing / 2, ui.spacing, ui.spacing / 2);
        addContentView(view);
    }

    private void notifySelected(SelectionResult result) {
        OnSelectionListener listener = selectionListener;
        if (listener == null) {
            return;
        }
        listener.notifySelected(result);
    }

    /**
     * Chooses the URI to hand over. A local file becomes a provider URI, with FILE_REQUIRED for
     * legacy targets. Failing that, the resolver's content URI is used. Otherwise the item is
     * downloaded first and launched through a temporary-file URI.
     */
    private void launchItem(ViewerIntentResolver.ActivityTarget target) {
        Uri launchUri;
        if (intentResolver.file != null) {
            FileProvider.UriMode mode = (target.mode == ViewerIntentResolver.ActivityTarget.LaunchMode.APPLICATION_LEGACY_FILE_URI) ?
                    FileProvider.UriMode.FILE_REQUIRED :
                    FileProvider.UriMode.DEFAULT;
            launchUri = FileProvider.buildUriFor(getContext(), intentResolver.file, mode);
        } else if (intentResolver.contentUri != null) {
            launchUri = intentResolver.contentUri;
        } else {
            showFileDialog(download -> OpenWithDialog.this.launchWithTempFile(target, download));
            return;
        }

        // Grants both read and write on the chosen URI; the download path in launchWithTempFile
        // grants read only.
        launchResolved(target.info, launchUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }

    private void shareItem() {
        ShareLauncher.share(getContext(), Collections.singleton(sourceItem), null);
    }

    /**
     * The download starts right after show(), and the callback receives the resulting File.
     */
    private void showFileDialog(DownloadDialog.DownloadCallback callback) {
        DownloadDialog dialog = new DownloadDialog(getContext(), sourceItem);
        dialog.setListener(callback);
        dialog.show();
        dialog.startDownload();
    }

    private void runActionListener() {
        if (actionListener == null) {
            return;
        }
        actionListener.onItemSelected(sourceItem);
    }

    /**
     * The resolver builds the intent, and it is always started with the launcher flag off.
     */
    private void launchResolved(ResolveInfo resolved, Uri uri, int flags) {
        Intent intent = intentResolver.createLaunchIntent(resolved, uri, flags);
        startIntent(intent, false);
    }

    /**
     * Overrides the ITEM extra with an entry for the downloaded copy's path and keeps the node as
     * SOURCE_ITEM. Bit 2 of the flags still selects the launcher flag, and an ArchiveException is
     * shown as info text instead of launching.
     */
    private void launchWithFile(Intent intent, Context context, int flags, File file) {
        try {
            intent.putExtra("nextapp.fx.intent.extra.ITEM", FileEntries.getEntryForPath(context, file.getAbsolutePath()));
            intent.putExtra("nextapp.fx.intent.extra.SOURCE_ITEM", sourceItem);
            startIntent(intent, (flags & 2) != 0);
        } catch (ArchiveException e) {
            MessageUtil.showInfoText(context, e.describe(context));
        }
    }

    /**
     * Example: the ExtractorActivity row passes 1, so with no local file it downloads and
     * continues in launchWithFile. The MediaPlayerActivity row passes 2, so startIntent gets true
     * and the launcher receives flag value 4.
     */
    private void launchActivity(String targetClassName, int labelId, Drawable icon, int capabilityFlags, View view) {
        dismiss();
        if (mode == OpenMode.APP_CHOOSER) {
            notifySelected(new SelectionResult(getContext(), targetClassName, labelId, icon));
            return;
        }

        Context context = getContext();
        Intent intent = new Intent();
        intent.setClassName(context, targetClassName);
        // The extra is true only for OPEN_ACTION_FROM_DETAILS and false in OPEN_ACTION.
        intent.putExtra("OPENED_FROM_DETAILS", mode == OpenMode.OPEN_ACTION_FROM_DETAILS);

        // Bit 1: the activity needs a local copy of the item; bit 2 is passed on to the launcher.
        if ((capabilityFlags & 1) != 0 && !intentResolver.hasLocalFile) {
            showFileDialog(download -> OpenWithDialog.this.launchWithFile(intent, context, capabilityFlags, download));
            return;
        }

        intent.putExtra("nextapp.fx.intent.extra.ITEM", sourceItem);
        startIntent(intent, (capabilityFlags & 2) != 0);
    }

    private void launchWithTempFile(ViewerIntentResolver.ActivityTarget target, File file) {
        Uri uri = TemporaryFileProvider.buildUri(getContext(), file);
        launchResolved(target.info, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    private void showResults(ViewerIntentResolver.ViewerOptions options) {
        buildContent(options);
    }

    /**
     * Runs on the TaskThread. Non-chooser modes pass true to createOptions. Building the views is
     * posted back to the handler's thread because buildContent changes the view tree.
     */
    private void queryApps() {
        ViewerIntentResolver.ViewerOptions options = intentResolver.createOptions(mimeType, mode != OpenMode.APP_CHOOSER);
        handler.post(() -> showResults(options));
    }

    /**
     * Only a positive answer replays the click, and appClickListener then dismisses the dialog and
     * launches or reports.
     */
    private void onConfirmed(View view, boolean confirmed) {
        if (confirmed) {
            appClickListener.onClick(view);
        }
    }

    private void confirmThenApply(View view) {
        DialogUtil.showConfirmation(getContext(), Strings.Z1, Strings.Qa, 0, confirmed -> OpenWithDialog.this.onConfirmed(view, confirmed));
    }

    private void showUnsupported(View view) {
        MessageUtil.showInfoResource(getContext(), Strings.Pa);
    }

    /**
     * Reloading repeats the whole query with the new type and rebuilds every section.
     */
    private void setMimeType(String selected) {
        mimeType = selected;
        reloadContent();
    }

    private void showMimeTypeDialog(ClickableItem clickedItem) {
        OpenWithDialog2 dialog = new OpenWithDialog2(getContext(), sourceItem);
        dialog.setListener(selected -> OpenWithDialog.this.setMimeType(selected));
        dialog.show();
    }

    /**
     * The content URI takes precedence over the file path; with neither, the dialog just closes.
     */
    private void installFromViewer(Context context, View view) {
        dismiss();
        if (intentResolver.contentUri != null) {
            PackageInstaller.installFromUri(context, intentResolver.contentUri);
        } else if (intentResolver.file != null) {
            PackageInstaller.installFromPath(context, intentResolver.file.getAbsolutePath());
        }
    }

    private void runAction(View view) {
        dismiss();
        runActionListener();
    }

    private void shareFromMenu(View view) {
        dismiss();
        shareItem();
    }

    /**
     * The cast holds because this row is added only when the node is an ArchiveNode reporting
     * isArchive.
     */
    private void downloadItem(View view) {
        dismiss();
        ItemOpener.showOpenWith(getContext(), (ArchiveNode) sourceItem);
    }

    /**
     * The boolean maps to launcher flag value 4 when true and 0 otherwise.
     */
    private void startIntent(Intent intent, boolean flag) {
        int flags = 0;
        if (flag) {
            flags |= 4;
        }
        Context context = getContext();
        ActivityLauncher.launchWithFlags(context, intent, flags);
    }

    /**
     * The progress bar stays until buildContent clears the layout on the handler's thread.
     */
    private void reloadContent() {
        contentLayout.removeAllViews();

        ProgressBar progressBar = new ProgressBar(getContext());
        contentLayout.addView(progressBar);

        TaskThread t = new TaskThread(OpenWithDialog.class, resources.getString(Strings.qi), this::queryApps);
        t.start();
    }

    /**
     * The query thread is already running when the listener is assigned, but the listener is read
     * only on click. The dialog is shown 100 ms later through its own handler.
     */
    public static void showChooser(Context context, FileNode sourceItem, OnSelectionListener listener) {
        OpenWithDialog dialog = new OpenWithDialog(context, OpenMode.APP_CHOOSER, sourceItem, null);
        dialog.selectionListener = listener;
        dialog.handler.postDelayed(dialog::show, 100);
    }

    public static void showOpenAction(Context context, FileNode sourceItem, ItemOpener.OpenCallback actionListener) {
        OpenWithDialog dialog = new OpenWithDialog(context, OpenMode.OPEN_ACTION, sourceItem, actionListener);
        dialog.handler.postDelayed(dialog::show, 100);
    }

    public static void showFromDetails(Context context, FileNode item) {
        OpenWithDialog dialog = new OpenWithDialog(context, OpenMode.OPEN_ACTION_FROM_DETAILS, item, null);
        dialog.handler.postDelayed(dialog::show, 100);
    }

    /**
     * Builds the sections in fixed order: title, package install, archive action, streaming
     * viewers, built-in rows, URI viewers, then resolved apps with their size warnings.
     */
    private void buildContent(ViewerIntentResolver.ViewerOptions options) {
        boolean sizeWarningsAdded = false;
        Context context = getContext();

        contentLayout.removeAllViews();
        LinearLayout titleLayout = new LinearLayout(context);
        titleLayout.setOrientation(LinearLayout.VERTICAL);
        titleLayout.setPadding(0, 0, 0, ui.baseSize / 2);
        promptView = ui.createDefaultTextView(ThemeBuilder.TextStyle.WINDOW_PROMPT, title == null ? resources.getString(Strings.va, sourceItem.getName()) : title);
        titleLayout.addView(promptView);
        if (mimeType != null) {
            MediaTypeDescriptor mediaTypeDescriptor = MediaTypeDescriptor.forMimeType(mimeType);
            TextView tv = ui.createDefaultTextView(ThemeBuilder.TextStyle.WINDOW_SUBTEXT_SPECIAL, resources.getString(Strings.ua, mediaTypeDescriptor.getLabel(context)));
            titleLayout.addView(tv);
        }
        addContentView(titleLayout);

        // With a local file, the installer row is always added and the root installer row is added
        // only when options allow it. Without one, a streamable item can get the root installer
        // row alone.
        if (options.androidPackage) {
            if (intentResolver.hasLocalFile) {
                addSectionHeader(Strings.Ba);
                addItem(resources.getString(Strings.La), ItemIcons.getIcon(resources, "package_android"), null, view -> OpenWithDialog.this.installFromViewer(context, view));
                if (options.rootInstallable) {
                    addActivityRow("nextapp.fx.ui.root.PackageInstallerActivity", Strings.Ma, ItemIcons.getIcon(resources, "package_android_root"), 0);
                }
            } else if (intentResolver.isStreamable && options.rootInstallable) {
                addSectionHeader(Strings.Ba);
                addActivityRow("nextapp.fx.ui.root.PackageInstallerActivity", Strings.Ma, ItemIcons.getIcon(resources, "package_android_root"), 0);
            }
        }

        // Only showOpenAction passes an action listener, so this row never appears in the chooser
        // or details modes. The label and icon differ for packages.
        if (actionListener != null && options.archiveSupported) {
            addSectionHeader(Strings.xa);
            int actionLabel = options.androidPackage ? Strings.Ia : Strings.Ha;
            String iconName = options.androidPackage ? "folder" : "package_archive";
            addItem(resources.getString(actionLabel), ItemIcons.getIcon(resources, iconName), null, view -> OpenWithDialog.this.runAction(view));
        }

        Collection<ViewerIntentResolver.ActivityTarget> streamingViewers = options.streamingTargets;
        if (streamingViewers != null && streamingViewers.size() > 0) {

            addSectionHeader(Strings.Aa);
            if (options.streamingTargets.size() == 0) {
                addWarning(context.getString(Strings.Ta, options.mimeType));
            } else {
                // Rows with no activity info, and this app's own viewers listed in
                // VIEWER_ACTIVITY_NAMES, are skipped.
                for (ViewerIntentResolver.ActivityTarget resolved : options.streamingTargets) {
                    ActivityInfo activityInfo = resolved.info.activityInfo;
                    if (activityInfo == null) {
                        continue;
                    }
                    String className = activityInfo.name;
                    if (ViewerIntentResolver.VIEWER_ACTIVITY_NAMES.contains(className)) {
                        continue;
                    }

                    addItem(resolved.info.activityInfo.loadLabel(packageManager), resolved.info.activityInfo.loadIcon(packageManager), resolved, streamClickListener);
                }
            }
        }

        addSectionHeader(Strings.Ca);

        // Share and download rows appear only for unprotected files. An ArchiveNode reporting
        // isEditable gets no share row, and one reporting isArchive gets a different share label
        // plus a download row.
        if (!options.protectedFile) {
            boolean archive = sourceItem instanceof ArchiveNode && ((ArchiveNode) sourceItem).isArchive();
            boolean remote = sourceItem instanceof ArchiveNode && ((ArchiveNode) sourceItem).isEditable();
            if (!remote) {
                String shareLabel = archive ? resources.getString(Strings.g0) : resources.getString(Strings.e0);
                addItem(shareLabel, ItemIcons.getIcon(resources, "download"), null, view -> OpenWithDialog.this.shareFromMenu(view));
            }
            if (archive) {
                addItem(resources.getString(Strings.f0), ItemIcons.getIcon(resources, "download"), null, view -> OpenWithDialog.this.downloadItem(view));
            }
        }

        if (options.image) {
            addActivityRow("nextapp.fx.ui.viewer.image.ImageViewerActivity", Strings.Ja, ItemIcons.getIcon(resources, "image"), 0);
        }
        if (options.media) {
            addActivityRow("nextapp.fx.ui.player.MediaPlayerActivity", Strings.Ka, ItemIcons.getIcon(resources, "video"), 2);
        }
        if (options.archiveExtractable) {
            addActivityRow("nextapp.fx.ui.viewer.ExtractorActivity", Strings.Da, ItemIcons.getIcon(resources, "extract"), 1);
        }
        if (options.executable) {
            addActivityRow("nextapp.fx.ui.viewer.ExecActivity", Strings.Ga, ItemIcons.getIcon(resources, "script_exec"), 0);
        }

        if (options.textual) {
            addActivityRow("nextapp.fx.ui.viewer.TextViewerActivity", Strings.Oa, ItemIcons.getIcon(resources, "text"), 0);
            addActivityRow("nextapp.fx.ui.textedit.EditorActivity", Strings.Na, ItemIcons.getIcon(resources, "fx_textedit"), 0);
        }
        // The binary viewer row is added in every case, whatever the options say.
        addActivityRow("nextapp.fx.ui.viewer.BinaryViewerActivity", Strings.Ea, ItemIcons.getIcon(resources, "executable"), 0);

        if (mode != OpenMode.OPEN_ACTION_FROM_DETAILS) {
            addActivityRow("nextapp.fx.ui.details.DetailsActivity", Strings.Fa, ItemIcons.getIcon(resources, "details"), 0);
        }

        Collection<ViewerIntentResolver.ActivityTarget> uriViewers = options.uriTargets;
        if (uriViewers != null && uriViewers.size() != 0) {
            addSectionHeader(Strings.ya);
            for (ViewerIntentResolver.ActivityTarget resolved : options.uriTargets) {
                if (resolved.info.activityInfo == null) {
                    continue;
                }
                addResolvedItem(resolved);
            }
        }

        // With no resolved targets but a known type, a warning is shown under a header that
        // depends on whether a local file exists.
        if (options.targets.size() == 0 && options.mimeType != null) {
            addSectionHeader(intentResolver.hasLocalFile ? Strings.ya : Strings.za);
            addWarning(context.getString(intentResolver.hasLocalFile ? Strings.Ra : Strings.Sa, options.mimeType));
        }
        // Besides the VIEWER_ACTIVITY_NAMES filter, a local file also hides apps from
        // INSTALLER_PACKAGES. Size warnings are added once, just before the first row that
        // survives the filters, so their header appears only when at least one app row follows.
        for (ViewerIntentResolver.ActivityTarget resolved : options.targets) {
            ActivityInfo activityInfo = resolved.info.activityInfo;
            if (activityInfo == null) {
                continue;
            }
            String className = activityInfo.name;
            if (ViewerIntentResolver.VIEWER_ACTIVITY_NAMES.contains(className)) {
                continue;
            }
            if (intentResolver.hasLocalFile && ViewerIntentResolver.INSTALLER_PACKAGES.contains(resolved.info.activityInfo.packageName)) {
                continue;
            }

            if (!sizeWarningsAdded) {
                addSizeWarnings(options);
                sizeWarningsAdded = true;
            }

            addResolvedItem(resolved);
        }
    }

    /**
     * Resetting itemGrid forces later items into a fresh grid placed after this view.
     */
    private void addContentView(View view) {
        itemGrid = null;
        contentLayout.addView(view);
    }

    private void addSectionHeader(int id) {
        LinearLayout ll = ui.createLabel(ThemeBuilder.Surface.WINDOW, id);
        LinearLayout.LayoutParams llp = ViewUtil.linearLayoutParams(true, false);
        llp.topMargin = ui.spacing;
        ll.setLayoutParams(llp);
        addContentView(ll);
    }

    private void addActivityRow(String targetClassName, int labelId, Drawable icon, int capabilityFlags) {
        addItem(resources.getString(labelId), icon, null, view -> OpenWithDialog.this.launchActivity(targetClassName, labelId, icon, capabilityFlags, view));
    }

    /**
     * Picks the icon and listener by launch mode. Legacy-file targets get a badge layered over the
     * app icon, and an unrecognised mode adds nothing.
     */
    private void addResolvedItem(ViewerIntentResolver.ActivityTarget resolved) {
        Drawable icon;
        View.OnClickListener clickListener;
        switch (resolved.mode) {
            case APPLICATION:
                icon = resolved.info.activityInfo.loadIcon(packageManager);
                clickListener = appClickListener;
                break;
            case APPLICATION_LEGACY_FILE_URI:
                Drawable badge = new BadgeDrawable(getContext());
                Drawable baseIcon = resolved.info.activityInfo.loadIcon(packageManager);
                icon = new LayerDrawable(new Drawable[]{baseIcon, badge});
                clickListener = legacyFileClickListener;
                break;
            case URI:
                icon = resolved.info.activityInfo.loadIcon(packageManager);
                clickListener = uriClickListener;
                break;
            case STREAMING:
                icon = resolved.info.activityInfo.loadIcon(packageManager);
                clickListener = streamClickListener;
                break;
            default:
                return;
        }

        addItem(resolved.info.activityInfo.loadLabel(packageManager), icon, resolved, clickListener);
    }

    /**
     * A non-streamable item gets header za, an optional network-catalog warning and a size
     * warning. Example: 5242880 bytes exceeds 4194304, so the formatted size is shown; exactly
     * 4194304 shows no warning. A streamable item gets only header ya.
     */
    private void addSizeWarnings(ViewerIntentResolver.ViewerOptions options) {
        Context context = getContext();
        if (!intentResolver.isStreamable) {
            addSectionHeader(Strings.za);
            if (options.networkCatalog) {
                addWarning(context.getString(Strings.Za));
            }
            // Larger than 4 MiB
            if (sourceItem.getSize() > 4194304L) {
                addWarning(context.getString(Strings.Ua, TextFormat.formatSize(sourceItem.getSize(), true)));
            }
        } else {
            addSectionHeader(Strings.ya);
        }
    }
}
