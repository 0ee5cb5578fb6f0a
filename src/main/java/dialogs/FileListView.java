/*
 * A vertical layout with a path bar above a content frame. The frame holds a catalog list when the
 * path is empty, or a file list when it is not. Most setters only store an option and call
 * markDirty, and the content is rebuilt on the next onMeasure, so several changes in a row lead to
 * one rebuild. Path changes from the path bar, the catalog list or the inner file list all go
 * through setPath, which clamps to the base path, and then reach the external path listener. File
 * selections from the inner list go unchanged to the external file listener.
 */
package dialogs;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.error.FilePath;
import app.ui.layout.ThemeBuilder;
import app.ui.util.ViewUtil;

import node.ContainerNode;
import node.FileNode;

import java.util.Set;

import app.mime.StorageVolumes;
import app.mime.VolumeInfo;

import nextapp.fx.dirimpl.file.FileCatalog;
import nextapp.fx.ui.res.Theme;
import nextapp.fx.ui.widget.PathBar;

import listener.ActionListener;

public class FileListView extends LinearLayout {
    private ThemeBuilder.Surface container;
    private FilePath basePath;
    private Set<String> displayMediaTypes;
    private boolean displayFoldersOnly;
    private boolean displayHidden;
    private boolean displayRoot;
    private boolean displayLocalBookmarks;
    private ActionListener<FileNode> fileSelectListener;
    private ActionListener<FilePath> pathChangeListener;
    /**
     * Starts true so the first measure pass builds the content even if no setter was called.
     */
    private boolean needsRebuild = true;
    private FilePath path;
    /**
     * The inner list is non-null only while a non-empty path is shown; rebuild reuses it across
     * path changes and drops it for the catalog state.
     */
    private app.ui.dialog2.FileListView fileList;
    private final PathBar pathBar;
    private final FrameLayout contentFrame;
    private final ThemeBuilder settings;
    private final Resources resources;
    /**
     * Created once so every inner view gets the same listener instances; they read the external
     * listener fields at call time.
     */
    private final ActionListener<FileNode> fileSelectForwarder = (x) -> onFileSelected(x);
    private final ActionListener<FilePath> pathChangeForwarder = (x) -> onPathChanged(x);

    public FileListView(Context context) {
        super(context);

        displayFoldersOnly = false;
        displayLocalBookmarks = false;
        displayHidden = false;
        displayRoot = false;
        basePath = null;
        container = ThemeBuilder.Surface.WINDOW;

        settings = ThemeBuilder.from(context);
        resources = getResources();

        setOrientation(LinearLayout.VERTICAL);

        pathBar = new PathBar(context);
        pathBar.setLayoutParams(ViewUtil.linearLayoutParams(true, false));
        pathBar.setOnSelectListener((x) -> onPathBarSelect(x));
        addView(pathBar);

        contentFrame = new FrameLayout(context);
        contentFrame.setLayoutParams(ViewUtil.linearLayoutParamsWeighted(true, true, 1));
        addView(contentFrame);
    }

    /**
     * requestLayout schedules a new measure pass, and onMeasure sees the flag there and calls
     * rebuild.
     */
    private void markDirty() {
        needsRebuild = true;
        requestLayout();
    }

    /**
     * The flag is cleared first, so a markDirty call made during the rebuild still schedules
     * another one.
     */
    private void rebuild() {
        needsRebuild = false;
        final Context context = getContext();

        pathBar.setPath(path);
        // A null or zero-segment path shows the catalog; for example, resetToRoot with two volumes
        // sets an empty path and lands here. A new catalog view is created on every rebuild in
        // this state.
        if(path == null || path.size() == 0) {
            contentFrame.removeAllViews();
            if(fileList != null) {
                fileList.reset();
                fileList = null;
            }

            CatalogListView catalogView = new CatalogListView(context);
            catalogView.setShowRoots(displayLocalBookmarks);
            catalogView.setShowShell(displayRoot);
            catalogView.setBackgroundLight(settings.isLightSurface(container));
            catalogView.setListener(pathChangeForwarder);
            contentFrame.addView(catalogView);

        } else {
            // The list is created only when coming from the catalog state; later rebuilds just
            // push options and the path into the existing list.
            if(fileList == null) {
                contentFrame.removeAllViews();
                fileList = new app.ui.dialog2.FileListView(getContext());
                fileList.setContainer(container);
                fileList.setOnFileSelectActionListener(fileSelectForwarder);
                fileList.setOnPathChangeActionListener(pathChangeForwarder);
                fileList.setLayoutParams(ViewUtil.frameLayoutParams(true, true));
                contentFrame.addView(fileList);
            }
            // Options are reapplied on every rebuild so changes made through this view's setters
            // reach a list that already exists.
            fileList.setDisplayFoldersOnly(displayFoldersOnly);
            fileList.setDisplayHidden(displayHidden);
            fileList.setPath(path);
            fileList.setDisplayMediaTypes(displayMediaTypes);
        }
    }

    /**
     * Called by the catalog view and the inner list. The reported path is the one stored after
     * clamping, which may be the base path rather than the one requested.
     */
    private void onPathChanged(FilePath path) {
        setPath(path);
        notifyPathChanged();
    }

    /**
     * Path bar selections go through the same clamping and notification as list navigation.
     */
    private void onPathBarSelect(FilePath path) {
        setPath(path);
        notifyPathChanged();
    }

    private void onFileSelected(FileNode fileNode) {
        if(fileSelectListener != null) {
            fileSelectListener.onAction(fileNode);
        }
    }

    /**
     * Sends the stored field, not the argument given to setPath.
     */
    private void notifyPathChanged() {
        if(pathChangeListener != null) {
            pathChangeListener.onAction(path);
        }
    }

    /**
     * The result comes straight from PathBar.navigateUp; this view adds no check of its own.
     */
    public boolean canGoUp() {
        return pathBar.navigateUp();
    }

    /**
     * Returns null in the catalog state and before the first rebuild has created the inner list.
     */
    public ContainerNode getCollection() {
        if(path == null || path.size() == 0 || fileList == null) {
            return null;
        }
        return fileList.getCollection();
    }

    public FilePath getPath() {
        return path;
    }

    /**
     * Marks the view dirty only; the path and options are pushed again on the next measure.
     */
    public void refresh() {
        markDirty();
    }

    /**
     * With exactly one volume, the path starts at that volume's catalog and skips the catalog
     * list. Otherwise an empty path is used, which setPath replaces with a non-empty base path
     * because size 0 is smaller than the base size.
     */
    public void resetToRoot() {
        VolumeInfo[] volume = StorageVolumes.getInstance(getContext()).getVolumes();

        if(volume.length == 1) {
            setPath(new FilePath(new Object[]{new FileCatalog(getContext(), volume[0])}));
        } else {
            setPath(new FilePath(new Object[0]));
        }

        notifyPathChanged();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Rebuilding before super.onMeasure lets any new child views be measured in the same pass.
        if(needsRebuild) rebuild();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * The current path is not clamped again here; the base path is applied only on the next
     * setPath call.
     */
    public void setBasePath(FilePath basePath) {
        this.basePath = basePath;
        markDirty();
    }

    public void setContainer(ThemeBuilder.Surface container) {
        this.container = container;
        // Only an activity surface on a non-translucent theme uses the palette's header colors.
        // Every other case derives colors from whether the surface is light.
        if(container == ThemeBuilder.Surface.ACTIVITY && !settings.palette.getFlag(Theme.ThemeFlag.translucent)) {
            // Header depends on palette, not background.
            pathBar.setTextColor(settings.palette.getColor( resources, Theme.ThemeColor.headerForeground));
            pathBar.setBackgroundColor(settings.palette.getColor( resources, Theme.ThemeColor.headerBackground));
            pathBar.setBackgroundLight(settings.palette.getFlag(Theme.ThemeFlag.headerBackgroundLight));
            pathBar.setLowContrastIcons(settings.palette.getFlag(Theme.ThemeFlag.headerLowContrastIcons));
        } else {
            boolean backgroundLight = settings.isLightSurface(container);
            pathBar.setTextColor(backgroundLight ? Color.BLACK : Color.WHITE);
            // Alpha 0x0F (15 of 255, about 6%) gives a faint dark tint on light surfaces and a
            // faint light tint on dark ones.
            pathBar.setBackgroundColor(backgroundLight ? 0x0F000000 : 0x0FFFFFFF);
            pathBar.setBackgroundLight(backgroundLight);
            pathBar.setLowContrastIcons(false);
        }

        // rebuild reads the container for the catalog background and for a newly created inner
        // list.
        markDirty();
    }

    public void setDisplayFoldersOnly(boolean displayFoldersOnly) {
        this.displayFoldersOnly = displayFoldersOnly;
        markDirty();
    }

    public void setDisplayHidden(boolean displayHidden) {
        this.displayHidden = displayHidden;
        markDirty();
    }

    public void setDisplayLocalBookmarks(boolean displayLocalBookmarks) {
        this.displayLocalBookmarks = displayLocalBookmarks;
        markDirty();
    }

    /**
     * The set is kept by reference and handed to the inner list on every rebuild.
     */
    public void setDisplayMediaTypes(Set<String> s) {
        displayMediaTypes = s;
        markDirty();
    }

    public void setDisplayRoot(boolean displayRoot) {
        this.displayRoot = displayRoot;
        markDirty();
    }

    /**
     * Listener setters do not mark the view dirty because the forwarders read these fields when
     * they fire.
     */
    public void setOnFileSelectActionListener(ActionListener<FileNode> fileSelectListener) {
        this.fileSelectListener = fileSelectListener;
    }

    public void setOnPathChangeActionListener(ActionListener<FilePath> pathChangeListener) {
        this.pathChangeListener = pathChangeListener;
    }

    /**
     * A null path always becomes the base path, which may itself be null and so show the catalog.
     * With base [A,B], [A] falls back because 1 < 2, [A,C] falls back because it does not start
     * with the base, and [A,B,C] is kept.
     */
    public void setPath(FilePath path) {
        // Paths outside the base path fall back to the base path.
        if(path == null || (basePath != null && (path.size() < basePath.size() || !path.startsWith(basePath)))) {
            this.path = basePath;
        } else {
            this.path = path;
        }
        markDirty();
    }
}
