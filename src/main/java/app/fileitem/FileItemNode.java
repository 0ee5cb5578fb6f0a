/*
 * Shows one node as a themed card with an icon, a title and one detail line, and at times one
 * extra widget in the icon row: a permission badge, a pie meter or a usage bar. setValue drives
 * the work: updateLayout sizes text and icon from the zoom in deps.layout, then updateText
 * rebuilds the detail text and picks the widget when the value is a different object. The three
 * widget getters create lazily. Each first calls clearMeters, which keeps the pie meter and the
 * usage bar from showing together. updateText removes the badge before each rebuild. Folder and
 * timed handling happens only when extended is set.
 */
package app.fileitem;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

import app.card.IconTextCard;
import app.core2.Preferences;
import app.mime.StorageStats;
import app.res.ColorIds;
import app.res.Plurals;
import app.res.Strings;
import app.text.TextFormat;
import app.ui.layout.ThemeBuilder;
import app.ui.util.ViewUtil;
import node.ActionableNode;
import node.BaseNode;
import node.ContainerNode;
import node.FileNode;
import node.FolderNode;
import node.SpecialNode;
import node.TimedNode;
import app.ui.dialog2.PermissionGlyphView;
import nextapp.fx.ui.res.Theme;
import nextapp.fx.ui.widget.PercentageMeter;
import nextapp.maui.ui.IconView;
import nextapp.maui.ui.dataview.CellView;
import nextapp.maui.ui.meter.PieMeter;

import java.text.NumberFormat;

class FileItemNode extends ItemNode {
    /**
     * Only when true does updateText treat nodes as FolderNode or TimedNode, which enables child
     * counts, meters and usage bars.
     */
    private final boolean extended;
    private final IconTextCard iconView;

    private final ThemeBuilder appearance;
    private final Resources resources;
    private final Preferences preferences;

    /**
     * Set by updateLayout and read through getIconSize when thumbnails are requested; 0 until the
     * first layout pass.
     */
    private int iconSize;
    /**
     * The zoom level seen at the previous updateLayout, used to detect a crossing of level 250.
     */
    private int lastWidth;

    private PermissionGlyphView iconBadge;
    private PieMeter pieMeter;
    private PercentageMeter usageBar;
    private NumberFormat numberFormat;

    /**
     * setState returns early until the constructor has finished building iconView.
     */
    private boolean ready;

    FileItemNode(Context context, NodeDeps deps, boolean extended) {
        super(context, deps);
        appearance = ThemeBuilder.from(context);
        resources = getResources();
        preferences = Preferences.getInstance(context);

        this.extended = extended;

        View padder = new View(context);
        padder.setVisibility(View.INVISIBLE);
        padder.setLayoutParams(ViewUtil.frameLayoutParams(true, false));
        addView(padder);

        iconView = appearance.createCard(deps.environment);
        iconView.setDuplicateParentStateEnabled(true);
        // Children may draw beyond this cell's padding and bounds.
        setClipToPadding(false);
        setClipChildren(false);
        // A 4:3 icon area.
        iconView.setIconAspect(1.33333F);
        iconView.setIconPositionHorizontal(IconView.IconPosition.CENTER);
        if (preferences.isFileViewNameTruncation()) {
            iconView.setTitleEllipsize(TextUtils.TruncateAt.END);
            iconView.setTitleMaxLines(4);
        }
        setContentView(iconView);
        ready = true;
    }

    public boolean hasIconBounds() {
        return true;
    }

    /**
     * Because clearMeters runs first, the badge replaces any pie meter or usage bar. Its light
     * background follows the selection state at creation time only.
     */
    private PermissionGlyphView getIconBadge() {
        if (iconBadge == null) {
            clearMeters();
            iconBadge = new PermissionGlyphView(getContext());
            iconBadge.setBackgroundLight(isItemSelected());
            layoutBadge();
            iconView.addIconRowView(iconBadge);
        }
        return iconBadge;
    }

    private PieMeter getPieMeter() {
        if (pieMeter == null) {
            clearMeters();
            pieMeter = new PieMeter(getContext());
            pieMeter.setStartAngle(-90);
            // The colors pair by index with the values that updateMeter passes: the trim base
            // color for used, meter_available for available.
            pieMeter.setColors(new int[]{appearance.trimBaseColor(), resources.getColor(ColorIds.meter_available)});
            pieMeter.setSizeWithUnit(TypedValue.COMPLEX_UNIT_SP, 40);
            iconView.addIconRowView(pieMeter);
        }
        return pieMeter;
    }

    private PercentageMeter getUsageBar() {
        if (usageBar == null) {
            clearMeters();
            Context context = getContext();
            Resources r = getResources();
            ThemeBuilder a = ThemeBuilder.from(context);
            int start = a.palette.getColor(r, Theme.ThemeColor.usageGradientStart);
            int end = a.palette.getColor(r, Theme.ThemeColor.usageGradientEnd);
            usageBar = new PercentageMeter(context, isItemSelected());
            // If the theme gives 0 for either gradient end, the meter keeps its own colors.
            if (start != 0 && end != 0) {
                usageBar.setColors(start, end);
            }
            layoutUsageBar();
            iconView.addIconRowView(usageBar);
        }
        return usageBar;
    }

    /**
     * Leaves iconBadge alone; only the two meters are removed.
     */
    private void clearMeters() {
        if (pieMeter != null) {
            iconView.removeIconRowView(pieMeter);
            pieMeter = null;
        }
        if (usageBar != null) {
            iconView.removeIconRowView(usageBar);
            usageBar = null;
        }
    }

    private void updateMeter(ActionableNode node) {
        app.mime.StorageStats vs = node.getOpener();
        if (vs == null) {
            clearMeters();
            return;
        }

        PieMeter meter = getPieMeter();

        long usedBytes = vs.usedBytes;
        long availableBytes = vs.availableBytes;

        // An unknown (-1) or all-zero reading shows a fully used pie rather than dividing by
        // nothing.
        if (usedBytes == -1 || availableBytes == -1 || usedBytes + availableBytes == 0) {
            meter.setValues(new float[]{1, 0});
            return;
        }

        // Raw byte counts are passed, and only their ratio matters: 30 GB used and 10 GB available
        // give a 3:1 split.
        meter.setValues(new float[]{usedBytes, availableBytes});
    }

    private void updateText() {
        BaseNode node = currentValue;
        // The badge is dropped on every rebuild, so one is shown only if this pass calls
        // setBadgeText.
        if (iconBadge != null) {
            iconView.removeIconRowView(iconBadge);
            iconBadge = null;
        }
        if (node == null) {
            iconView.setIcon(null);
            iconView.setTitle(null);
            iconView.setLine1Text(null);
            return;
        }

        boolean selected = isItemSelected();
        ActionableNode actionableNode = null;
        EntryInfo nodeInformation = new EntryInfo(getContext(), node);
        FolderNode folderNode = null;
        TimedNode timedNode = null;

        iconView.setIconBackgroundColor(resources.getColor(selected ? ColorIds.icon_background_selected : ColorIds.icon_background));

        // Without extended, folderNode and timedNode stay null, so containers take the simple
        // branch and files get the modified date.
        if (extended && node instanceof FolderNode) {
            folderNode = (FolderNode) node;
        }
        if (extended && node instanceof TimedNode) {
            timedNode = (TimedNode) node;
        }

        final DetailBuilder detailBuilder = new DetailBuilder(getContext());

        String extraDetailInfo = nodeInformation.getLabel();
        if (extraDetailInfo != null) {
            detailBuilder.add(extraDetailInfo);
        }

        if (node instanceof ContainerNode) {
            if (folderNode != null) {
                int childCount = folderNode.getChildCount();
                int whiteoutCount = folderNode.getMaxChildren();
                // getModified's value is printed with formatSize; -1 leaves it out, as it does for
                // both counts.
                long modified = folderNode.getModified();
                if (modified != -1) {
                    detailBuilder.add(TextFormat.formatSize(modified, false));
                }
                // Created on first use and kept for the cell's lifetime, using the default locale.
                if (numberFormat == null) {
                    numberFormat = NumberFormat.getInstance();
                }
                if (whiteoutCount != -1) {
                    detailBuilder.add(resources.getQuantityString(Plurals.max_child_count,
                        whiteoutCount, numberFormat.format(whiteoutCount)));
                }
                if (childCount != -1) {
                    detailBuilder.add(resources.getQuantityString(Plurals.child_count,
                        childCount, numberFormat.format(childCount)));
                }
                if (nodeInformation.canLink) {
                    actionableNode = nodeInformation.link;
                    app.mime.StorageStats vs = actionableNode.getOpener();
                    if (vs != null && vs.totalBytes > 0) {
                        // A negative availability is clamped to 0, so the remaining-space text
                        // shows none rather than a negative size.
                        long availableBytes = Math.max(0, vs.availableBytes);
                        detailBuilder.newLine();
                        detailBuilder.add(
                            TextFormat.formatRemaining(getContext(), vs.totalBytes, availableBytes));
                    }
                    updateMeter(nodeInformation.link);
                } else {
                    // Without a link, the usage bar is shown only when EntryInfo has no label of
                    // its own; otherwise any meter is removed.
                    if (extraDetailInfo == null) {
                        updateUsage(folderNode);
                    } else {
                        clearMeters();
                    }
                }
            } else {
                if (extraDetailInfo == null) {
                    detailBuilder.add(resources.getString(Strings.folder));
                }

                // The time of day is added only at zoom level 250 or above; below that, only the
                // date is shown.
                detailBuilder.addModified(node, deps.layout.getLevel() >= 250);
                if (nodeInformation.special != null) {
                    // Ownership text and the badge appear when the permissions are not the default
                    // ones, or when the preference asks for them always.
                    if (!nodeInformation.defaultPermissions || preferences.alwaysShowPermissions()) {
                        detailBuilder.addOwnership(nodeInformation.special);
                        setBadgeText(nodeInformation.special);
                    }
                }
            }
        } else if (node instanceof FileNode) {
            long fileSize = ((FileNode) node).getSize();
            // A size of -1 is skipped, and a label from EntryInfo takes the place of the size.
            if (fileSize != -1 && extraDetailInfo == null) {
                detailBuilder.add(TextFormat.formatSize(fileSize, false));
            }

            if (timedNode != null) {
                if (extraDetailInfo == null) {
                    updateUsage(timedNode);
                } else {
                    clearMeters();
                }
            } else {
                detailBuilder.addModified(node, deps.layout.getLevel() >= 250);
                if (nodeInformation.special != null) {
                    if (!nodeInformation.defaultPermissions || preferences.alwaysShowPermissions()) {
                        detailBuilder.addOwnership(nodeInformation.special);
                        setBadgeText(nodeInformation.special);
                    }
                }
            }
        }

        // The icon request comes after the detail text, and the title, color and detail line are
        // applied last.
        loadIcon(node);
        iconView.setTitleColor(nodeInformation.getColor(selected));
        iconView.setTitle(nodeInformation.name);
        iconView.setLine1Text(detailBuilder.toString());
        iconView.setLine1Color(resources.getColor(selected ? ColorIds.detail_text_selected : ColorIds.detail_text));
    }

    private void setBadgeText(SpecialNode node) {
        getIconBadge().setValue(node.getMode());
    }

    /**
     * Hidden below level -500. The size eases from 48 to 72 sp before conversion to px, and the
     * padding is a fifth of it, e.g. 60 px gives 12 px on each side.
     */
    private void layoutBadge() {
        if (iconBadge != null) {
            iconBadge.setVisibility(deps.layout.getLevel() < -500 ? View.GONE : View.VISIBLE);
            int iconBadgeSize = ViewUtil.spToPx(getContext(), deps.layout.interpolateIntEaseIn(48, 72));
            int padding = iconBadgeSize / 5;
            iconBadge.setSize(iconBadgeSize);
            iconBadge.setPadding(padding, padding, padding, padding);
        }
    }

    /**
     * getModified gives the part and getCreated the whole: 250 of 1000 gives 250, and a part of 0
     * marks the bar as indeterminate.
     */
    private void updateUsage(TimedNode node) {
        PercentageMeter bar = getUsageBar();
        long checksum = node.getModified();
        long parentChecksum = node.getCreated();
        boolean indeterminate = checksum == 0;
        // Per-mille value; -1 when the total is negative.
        int percentage = parentChecksum > 0
            ? (int) ((checksum * 1000L) / parentChecksum)
            : parentChecksum == 0 ? 0 : -1;
        bar.setPercent(percentage, indeterminate);
    }

    private void layoutUsageBar() {
        if (usageBar == null) {
            return;
        }
        // Bar length goes from 20 to 48 and thickness from 3 to 5 with the zoom.
        usageBar.setScale(deps.layout.interpolateInt(20, 48),
            deps.layout.interpolateInt(3, 5));
    }

    private void updateLayout(boolean force) {
        float titleTextSize = deps.layout.interpolate(15f, 21f);
        float line1TextSize = deps.layout.interpolate(12f, 16f);
        iconSize = deps.layout.interpolateInt(40, 64);
        int iconVerticalPadding = deps.layout.interpolateInt(appearance.baseSize / 4, appearance.baseSize / 2);
        // iconSize converted from sp to px is the first size given to the card layout.
        int iconVerticalPaddingPx = ViewUtil.spToPx(getContext(), iconSize);
        iconView.setTitleSize(titleTextSize);
        iconView.setLine1Size(line1TextSize);
        iconView.setLine2Size(line1TextSize);
        iconView.setLayoutSizes(iconVerticalPaddingPx, 0, iconVerticalPadding);

        // The detail text differs on either side of level 250.
        if (!force && lastWidth < 250 && deps.layout.getLevel() >= 250) {
            updateText();
        } else if (lastWidth >= 250 && deps.layout.getLevel() < 250) {
            updateText();
        }
        layoutUsageBar();
        layoutBadge();
        // Stored after the checks above, so the next call compares against this level.
        lastWidth = deps.layout.getLevel();
    }

    @Override
    public void setValue(BaseNode value) {
        // Must be computed before super.setValue, which replaces currentValue; identity, not
        // equality, decides whether the text is rebuilt.
        boolean force = currentValue != value;
        super.setValue(value);
        updateLayout(force);
        // For the same object only the layout is refreshed, and updateLayout rebuilds the text
        // only when the level crosses 250.
        if (!force) {
            return;
        }
        updateText();
    }

    @Override
    void applyIcon(Drawable d, boolean fill) {
        if (fill) {
            iconView.setIconFill(d);
        } else {
            iconView.setIcon(d);
        }
    }

    @Override
    public void getEffectBounds(Rect b) {
        iconView.getIconBounds(b);
    }

    @Override
    protected void setState(CellView.CellState state) {
        // The pressed state is cleared on every state change, even before the card exists.
        setPressed(false);
        if (!ready) {
            return;
        }
        appearance.styleCard(iconView, deps.environment, state == CellView.CellState.SELECTED);
    }

    @Override
    void setIconView(Drawable d, boolean fill) {
        if (fill) {
            iconView.setIconFill(d);
        } else {
            iconView.setIcon(d);
        }
    }

    @Override
    int getIconSize() {
        return iconSize;
    }
}
