/*
 * Builds a details tab page for one file-system item from a FileDetailsLoader. It shows a labeled
 * table of name, location, path, last-modified and size rows, then optional type, owner,
 * description, permission editor, package card, media id and, for items with directory state, a
 * storage-usage pie with capacity rows. The constructor adds every row once and keeps the text
 * views and rows whose content can change. refresh() and setSize() later fill, show or hide those
 * from the loader's current values. The permission editor opens a dialog whose result calls
 * invalidate() on the linked item and then runs the callback supplied by the tab activity.
 */
package nextapp.fx.ui.details;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;

import app.card.DataTable;
import app.card.IconTextCard;
import app.core.AppDetailsIntents;
import app.core3.ObjectUtils;
import app.launch.ActivityLauncher;
import app.media2.MediaEntry;
import app.mime.MountTable;
import app.mime.StorageStats;
import app.pager.ScrollListener;
import app.res.ColorIds;
import app.res.Strings;
import app.text.TextFormat;
import dialog.PermissionDialog;
import app.ui.dialog2.PermissionEditorView;
import app.ui.layout.ThemeBuilder;
import app.ui.operation.ResultListener;

import node.ChildResolver;
import node.Titled;

import ui.meter.PieLegendView;

import nextapp.fx.ui.res.ItemIcons;
import nextapp.fx.ui.tabactivity.BaseTabActivity;
import nextapp.fx.ui.tabactivity.TabPage;
import nextapp.xf.dir.LocalFileCatalog;

@SuppressLint("ViewConstructor")
class FileDetailsView extends TabPage {

    /**
     * Loader supplying every value shown; the constructor reads it once, and refresh() and
     * getTitle() read it again later.
     */
    private final FileDetailsLoader info;

    /**
     * Kept as fields because refresh() and setSize() change them after construction;
     * linkTargetView and subtitleView are null whenever the constructor does not add their rows.
     */
    private final TextView linkTargetView;
    private final TextView subtitleView;
    private final TextView usageView;
    private final TextView sizeView;

    /**
     * sizeRow is hidden at construction when info.fileSource is null, and setSize() can show or
     * hide it later; linkTargetRow is null when its row was never added.
     */
    private final TableRow sizeRow;
    private final TableRow linkTargetRow;

    private final DataTable table;

    FileDetailsView(Context context, ScrollListener scrollListener, final FileDetailsLoader info, final BaseTabActivity.Callback callback) {
        super(context, scrollListener);
        this.info = info;
        String s;

        // This first background table holds the general rows, and addUsageDetails() appends to the
        // same table, so storage rows come after the media rows rather than after the separate
        // package table.
        table = addBackgroundView();
        table.addLabeledTextRow(Strings.LABEL_NAME,
                info.source.getCatalog().getLabel(context));
        table.addLabeledTextRow(Strings.LABEL_LOCATION,
                info.source.getDisplayPath(context));
        // Path, subtitle and link-target rows exist only when the loader has a path; otherwise all
        // three optional view fields stay null, which refresh() checks before touching them.
        if (info.path != null) {
            table.addLabeledTextRow(Strings.LABEL_PATH,
                    info.path);
            // The subtitle row is added only when a rootFile is known; its text is written later
            // by refresh() from info.getTitle().
            if (info.rootFile == null) {
                subtitleView = null;
            } else {
                subtitleView = settings.createDefaultTextView(ThemeBuilder.TextStyle.WINDOW_TEXT, null);
                table.addLabeledRow(Strings.LABEL_SUBTITLE, subtitleView);
            }
            // The link-target row is added only when the source is both a ChildResolver and
            // Titled; refresh() then decides whether it is visible.
            if (info.source instanceof ChildResolver && info.source instanceof Titled) {
                linkTargetView = settings.createDefaultTextView(ThemeBuilder.TextStyle.WINDOW_TEXT, null);
                linkTargetRow = table.addLabeledRow(Strings.LABEL_LINK_TARGET, linkTargetView);
            } else {
                linkTargetView = null;
                linkTargetRow = null;
            }
        } else {
            linkTargetView = null;
            subtitleView = null;
            linkTargetRow = null;
        }
        // Although labeled as usage, this view is filled by refresh() with the source's
        // last-modified time.
        usageView = settings.createDefaultTextView(ThemeBuilder.TextStyle.WINDOW_TEXT, null);
        table.addLabeledRow(Strings.LABEL_USAGE, usageView);

        sizeView = settings.createDefaultTextView(ThemeBuilder.TextStyle.WINDOW_TEXT, null);
        // The label switches to the directory form when a directorySource exists.
        sizeRow = table.addLabeledRow(info.directorySource == null ? Strings.LABEL_SIZE : Strings.LABEL_SIZE_DIR, sizeView);
        if (info.fileSource == null) {
            sizeRow.setVisibility(View.GONE);
        }

        if (info.mimeType != null) {
            table.addLabeledTextRow(Strings.LABEL_MIME_TYPE, info.mimeType);
        }

        // Type, owner, description and the permission editor all depend on linkSource; without it
        // none of them is added.
        if (info.linkSource != null) {
            // Symbolic links get the type prefix with file or directory in parentheses.
            // Other sources use the link's file type, and with no file type no Type row is added.
            if (info.source.isSymbolicLink()) {
                s = r.getString(Strings.TYPE_LABEL_PREFIX) + " " + TextFormat.wrapParentheses(r.getString(info.directorySource == null
                        ? Strings.TYPE_FILE
                        : Strings.TYPE_DIRECTORY));
            } else if (info.linkSource.getFileType() == null) {
                s = null;
            } else {
                switch (info.linkSource.getFileType()) {
                    case BLOCK_DEVICE:
                        s = r.getString(Strings.TYPE_BLOCK_DEVICE);
                        break;
                    case CHARACTER_DEVICE:
                        s = r.getString(Strings.TYPE_CHARACTER_DEVICE);
                        break;
                    case NAMED_PIPE:
                        s = r.getString(Strings.TYPE_NAMED_PIPE);
                        break;
                    default:
                        s = r.getString(info.directorySource == null
                                ? Strings.TYPE_FILE
                                : Strings.TYPE_DIRECTORY);
                        break;
                }
            }
            if (s != null) {
                table.addLabeledTextRow(Strings.LABEL_TYPE, s);
            }
            // The owner row is added only for symbolic links.
            if (info.source.isSymbolicLink()) {
                // The owner row is still added when getOwner() returns null, in which case its
                // text is null.
                table.addLabeledTextRow(Strings.LABEL_OWNER, info.linkSource.getOwner() == null ? null : info.linkSource.getOwner().toString());
            }
            s = info.getDescription();
            if (s != null) {
                table.addLabeledTextRow(Strings.LABEL_DESCRIPTION, s);
            }
            PermissionEditorView permissionEditorView = new PermissionEditorView(context);
            permissionEditorView.setBackgroundLight(settings.light);
            // Tapping the permission editor opens the permission dialog for linkSource instead of
            // editing in place.
            permissionEditorView.setOnClickListener(view -> showOptionsDialog(callback, view));
            permissionEditorView.bind(info.linkSource);
            addPageView(permissionEditorView);
        }
        // The package section goes in its own background table. When getPackageInfo() returns
        // null, the card shows a no-entry icon and title and gets no click listener, so it cannot
        // open app details.
        if (info.packageName != null) {
            DataTable infoTable = addBackgroundView();
            infoTable.addHeader(Strings.HEADER_PACKAGE);
            final FileDetailsLoader.ApkInfo packageInfo = info.getPackageInfo();

            IconTextCard iconTextCard = settings.createCard(ThemeBuilder.Surface.WINDOW);
            iconTextCard.setLine1Text(info.packageName);
            if (packageInfo == null) {
                iconTextCard.setIcon(ItemIcons.getIcon(r, "folder_no_entry"));
                iconTextCard.setTitle(Strings.TITLE_NO_ENTRY);
            } else {
                iconTextCard.setIcon(packageInfo.icon);
                iconTextCard.setTitle(packageInfo.label);
                iconTextCard.setOnClickListener(view -> openLocation(context, info, view));
            }
            infoTable.addFullRow(iconTextCard);
        }
        MediaEntry mediaEntry = info.getMediaMetadata();
        // Media rows appear only when media metadata exists and show just the numeric media id.
        if (mediaEntry != null) {
            table.addSubheader(Strings.SUBHEADER_MEDIA);
            table.addLabeledTextRow(Strings.LABEL_MEDIA_ID, Long.toString(mediaEntry.id));
        }
        // Storage usage details are added only for items with directory state, the same items
        // getTitle() labels as a volume.
        if (info.hasDirectoryState) {
            addUsageDetails();
        }
    }

    private void addUsageDetails() {
        // Without filesystem stats nothing is added: no pie, no capacity rows, no mount or storage
        // rows.
        final StorageStats sfs = info.getFilesystemStat();
        if (sfs == null) {
            return;
        }
        MountTable.MountEntry mountEntry = info.getCatalogEntry();

        PieLegendView pie = new PieLegendView(context);
        pie.setBackgroundLight(settings.light);
        pie.setPieMeterSize(120);
        pie.setInsideRadiusPercent(40);
        pie.setHighlightRadiusPercent(20);
        pie.setColumnCount(1);
        pie.setColorsAndNames(new int[]{
                settings.trimBaseColor(),
                r.getColor(ColorIds.METER_FREE_COLOR)},
                new String[]{
                        r.getString(Strings.LEGEND_USED),
                        r.getString(Strings.LEGEND_FREE)
                });
        // Values line up by index with the colors and names above: index 0 is used space in the
        // trim base color, and index 1 is free space in the meter free color.
        pie.setValues(new float[]{sfs.usedBytes, sfs.availableBytes});
        table.addFullRow(pie);
        table.addLabeledTextRow(Strings.LABEL_TOTAL,
                FileSizeFormatter.formatFileSize(r, sfs.totalBytes));
        table.addLabeledTextRow(Strings.LABEL_USED,
                FileSizeFormatter.formatFileSize(r, sfs.usedBytes));
        table.addLabeledTextRow(Strings.LABEL_AVAILABLE,
                FileSizeFormatter.formatFileSize(r, sfs.availableBytes));
        // Mount options and device rows need a mount entry; the storage and URI rows below need a
        // catalog. Each check is independent, so either group can appear without the other.
        if (mountEntry != null) {
            table.addLabeledTextRow(Strings.LABEL_OPTIONS, mountEntry.options);
            table.addLabeledTextRow(Strings.LABEL_DEVICE, mountEntry.device);
        }

        if (info.catalog != null) {
            int id;
            // Maps the volume type to a location label. Every type other than the three listed,
            // for example one not named here, is labeled as other.
            switch (info.catalog.getVolumeInfo().type) {

                case USER_EXTERNAL:
                    id = Strings.LABEL_LOCATION_EXTERNAL;
                    break;
                case USER_EXTERNAL_USB:
                    id = Strings.LABEL_LOCATION_USB;
                    break;
                case USER_INTERNAL:
                    id = Strings.LABEL_LOCATION_INTERNAL;
                    break;
                default:
                    id = Strings.LABEL_LOCATION_OTHER;
                    break;

            }
            // Here id is a string resource id, passed to addLabeledTextRow without first resolving
            // it to text.
            table.addLabeledTextRow(Strings.LABEL_STORAGE, id);
            if (info.uri != null) {
                table.addLabeledTextRow(Strings.LABEL_URI, String.valueOf(info.uri));
            }
        }

    }

    private void showOptionsDialog(final BaseTabActivity.Callback callback, View anchor) {
        PermissionDialog pd = new PermissionDialog(context, info.linkSource);
        // Whatever result type the dialog reports, the listener calls invalidate() on linkSource
        // and then runs the activity callback.
        pd.setListener(new ResultListener() {
            @Override
            public void onResult(int type) {
                // Update UI
                info.linkSource.invalidate();
                callback.run();
            }
        });
        pd.show();
    }

    private static void openLocation(Context context, FileDetailsLoader info, View view) {
        // Builds the app-details intent for info.packageName and hands it to ActivityLauncher; the
        // clicked view plays no part.
        Intent intent = AppDetailsIntents.createAppDetailsIntent(context, info.packageName);
        ActivityLauncher.launch(context, intent);
    }

    @Override
    public CharSequence getTitle() {
        // Title priority: directory state wins over directorySource, which wins over a plain file.
        // So an item with hasDirectoryState true is titled as a volume even when it also has a
        // directorySource.
        int resId;
        if (info.hasDirectoryState) {
            resId = Strings.TYPE_VOLUME;
        } else if (info.directorySource != null) {
            resId = Strings.TYPE_DIRECTORY;
        } else {
            resId = Strings.TYPE_FILE;
        }
        return r.getString(resId);
    }

    void setSize(long size) {
        // A negative size such as -1 hides the row and clears its text. Zero or more shows the row
        // with the formatted size, even if the constructor had hidden it.
        if (size >= 0) {
            sizeRow.setVisibility(View.VISIBLE);
            sizeView.setText(FileSizeFormatter.formatFileSize(r, size));
        } else {
            sizeRow.setVisibility(View.GONE);
            sizeView.setText("");
        }
    }

    void refresh() {
        if (info.fileSource != null && sizeView != null) {
            long fileSize = info.fileSource.getSize();
            // A size of -1 is shown as unknown in parentheses; every other value, including 0, is
            // formatted as a file size.
            if (fileSize == -1) {
                sizeView.setText(TextFormat.wrapParentheses(context.getString(Strings.TEXT_UNKNOWN)));
            } else {
                sizeView.setText(FileSizeFormatter.formatFileSize(r, fileSize));
            }
        }

        if (usageView != null) {
            long modified = info.source.getLastModified();
            // A last-modified time of zero or less is treated as unknown rather than formatted as
            // a date.
            if (modified <= 0) {
                usageView.setText(TextFormat.wrapParentheses(context.getString(Strings.TEXT_UNKNOWN)));
            } else {
                usageView.setText(TextFormat.formatDateTime(context, modified));
            }
        }

        if (subtitleView != null) {
            // A null title leaves whatever text the subtitle view already had.
            if (info.getTitle() != null) {
                subtitleView.setText(info.getTitle());
            }
        }

        if (linkTargetRow != null && linkTargetView != null) {
            String sp = info.getSourcePath();
            // When the resolved source path equals the displayed path, the row would only repeat
            // it, so it is hidden; otherwise the row is shown with the source path.
            if (ObjectUtils.objectsEqual(sp, info.path)) {
                linkTargetRow.setVisibility(View.GONE);
            } else {
                linkTargetRow.setVisibility(View.VISIBLE);
                linkTargetView.setText(sp);
            }
        }
    }
}
