/*
 * Shows the contents of one directory as a selectable list and reports the user's choices through
 * two listeners. Setting a path triggers a refresh, which cancels any load still running, shows a
 * placeholder and loads the directory's children on a background task thread. The worker asks for
 * children with flags built from the display options, drops files whose MIME type is not in the
 * optional media-type set, sorts by name, and posts the result back through a handler to update
 * the viewer. Opening a folder only reports its path; this view does not move there itself.
 */
package app.ui.dialog2;

import android.content.Context;
import android.os.Handler;
import android.widget.LinearLayout;

import app.core2.Preferences;
import listener.ActionListener;
import app.error.ArchiveException;
import app.error.FilePath;
import app.mime.MimeTypes;
import app.res.Strings;
import app.scan.FilePathUtil;
import app.task.CancelException;
import app.ui.layout.ThemeBuilder;
import app.ui.util.ViewUtil;
import interaction.InteractiveTaskThread;
import node.BaseNode;
import node.ContainerNode;
import node.FileNode;
import node.NodeSorter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

public class FileListView
extends LinearLayout {
    /**
     * Current directory; a path that does not resolve to a directory makes refresh show an error
     * state instead of loading.
     */
    private FilePath path;
    private final DirectoryViewer browserView;
    private final Preferences prefs;
    private ActionListener<FileNode> fileListener;
    private ActionListener<FilePath> pathListener;
    private boolean foldersOnly = false;
    private boolean showHidden = false;
    /**
     * MIME types that non-folder items must match; null turns filtering off, so every child
     * returned by the node is shown.
     */
    private Collection<String> mediaTypeFilter = null;
    /**
     * The running load, if any; kept so a newer refresh can cancel it before starting its own.
     */
    private InteractiveTaskThread loadThread;
    /**
     * Bound to the thread that builds the view, normally the UI thread, so results posted from the
     * loader reach the viewer there.
     */
    private final Handler handler = new Handler();

    public FileListView(Context context) {
        super(context);
        this.prefs = Preferences.getInstance(context);
        this.browserView = new DirectoryViewer(context);
        this.browserView.setLayoutParams(ViewUtil.frameLayoutParams(true, true));
        this.browserView.setOnOperationListener(new DirectoryViewer.OperationListener(){

            @Override
            public void onItemSelected(BaseNode item, boolean checked) {
            }

            @Override
            public void onOperation(DirectoryViewer.OperationType type, Collection<BaseNode> items) {
                switch (type) {
                    case REFRESH_ALL: {
                        FileListView.this.refresh();
                        break;
                    }
                    case DEFAULT: {
                        // The default action acts only on a single item; no items or several items
                        // are ignored.
                        if (items == null || items.size() != 1) break;
                        BaseNode item = items.iterator().next();
                        if (item instanceof ContainerNode) {
                            // Folders are only reported; this view keeps its path until setPath is
                            // called.
                            FileListView.this.notifyPathChanged(item.getPath());
                            break;
                        }
                        if (!(item instanceof FileNode)) break;
                        FileListView.this.notifyFileSelected((FileNode)item);
                    }
                }
            }
        });
        this.addView(this.browserView);
    }

    private synchronized void refresh() {
        // A previous load is cancelled before a new one starts, since both would post into the
        // same viewer.
        if (this.loadThread != null) {
            this.loadThread.cancel();
            this.loadThread = null;
        }
        this.browserView.schedulePlaceholder();
        // Resolved on the calling thread; the worker only reads the container's children.
        final ContainerNode container = FilePathUtil.findDirectory(this.path);
        // An unresolvable path shows an error state with no exception attached and starts no load.
        if (container == null) {
            this.browserView.setContentError(null);
            return;
        }
        this.loadThread = new InteractiveTaskThread(this.getContext(), FileListView.class, Strings.FILE_LIST_LOAD_TASK, new Runnable(){

            @Override
            public void run() {
                FileListView.this.loadItems(container);
            }
        });
        this.loadThread.start();
    }

    private BaseNode[] filterItems(BaseNode[] items) {
        // With no media filter the input array itself is returned, so the later sort also reorders
        // items; showItems reads only its length.
        if (this.mediaTypeFilter == null) {
            return items;
        }
        ArrayList<BaseNode> filteredList = new ArrayList<BaseNode>();
        for (BaseNode item : items) {
            // Containers always pass; other items pass only when their name maps to a known MIME
            // type that is in the set.
            if (!(item instanceof ContainerNode)) {
                String m = MimeTypes.getMimeType(item.getName());
                if (m == null) continue;
                if (!this.mediaTypeFilter.contains(m)) continue;
            }
            filteredList.add(item);
        }
        BaseNode[] filtered = new BaseNode[filteredList.size()];
        filteredList.toArray(filtered);
        return filtered;
    }

    /**
     * Picks the empty state: when nothing remains and either only folders were asked for or the
     * directory is empty, NO_ITEMS; when files existed but all failed the media filter,
     * NO_SUPPORTED_ITEMS. For example three text files under an image-only filter give filtered 0,
     * items 3, hence NO_SUPPORTED_ITEMS.
     */
    private void showItems(BaseNode[] filtered, BaseNode[] items, ContainerNode container) {
        if (filtered.length == 0) {
            if (this.foldersOnly || items.length == 0) {
                this.browserView.setContentEmpty(DirectoryViewer.ContentState.NO_ITEMS);
            } else {
                this.browserView.setContentEmpty(DirectoryViewer.ContentState.NO_SUPPORTED_ITEMS);
            }
        } else {
            this.browserView.setContent(container.getPath(), filtered, false);
        }
    }

    private void showError(ArchiveException e) {
        this.browserView.setContentError(e);
    }

    /**
     * Runs on the task thread; reading children and sorting stay off the UI thread, and every
     * viewer update is posted back through the handler.
     */
    private void loadItems(ContainerNode container) {
        try {
            // Base flag 1 is always set; foldersOnly adds 8 and showHidden adds 2, so both options
            // together give 1 | 8 | 2 = 11.
            int filter = 1;
            if (this.foldersOnly) {
                filter |= 8;
            }
            if (this.showHidden) {
                filter |= 2;
            }
            final BaseNode[] items = container.getChildren(this.getContext(), filter);
            final BaseNode[] filtered = this.filterItems(items);
            // Sorted by name, with folders first when the user's preference is set.
            NodeSorter.sort(filtered, NodeSorter.SortMode.NAME, false, this.prefs.isFileViewFoldersFirst());
            this.handler.post(new Runnable(){

                @Override
                public void run() {
                    FileListView.this.showItems(filtered, items, container);
                }
            });
        }
        catch (CancelException cancelException) {
            // Cancelled by a newer refresh, whose load replaces the placeholder.
        }
        catch (ArchiveException e) {
            this.handler.post(new Runnable(){

                @Override
                public void run() {
                    FileListView.this.showError(e);
                }
            });
        }
    }

    private void notifyFileSelected(FileNode entry) {
        if (this.fileListener != null) {
            this.fileListener.onAction(entry);
        }
    }

    private void notifyPathChanged(FilePath path) {
        if (this.pathListener != null) {
            this.pathListener.onAction(path);
        }
    }

    /**
     * Resolves the directory again on each call, so it follows the current path and may return
     * null when that path does not resolve.
     */
    public ContainerNode getCollection() {
        return FilePathUtil.findDirectory(this.path);
    }

    public void reset() {
        this.browserView.clearSelection();
    }

    public void setContainer(ThemeBuilder.Surface container) {
        this.browserView.setContainer(container);
    }

    /**
     * Display options only take effect at the next refresh, for example through setPath.
     */
    public void setDisplayFoldersOnly(boolean foldersOnly) {
        this.foldersOnly = foldersOnly;
    }

    public void setDisplayHidden(boolean showHidden) {
        this.showHidden = showHidden;
    }

    /**
     * Copies the types into a hash set for fast lookups, so later changes to the caller's
     * collection have no effect; null turns filtering off.
     */
    public void setDisplayMediaTypes(Collection<String> mediaTypes) {
        if (mediaTypes == null) {
            this.mediaTypeFilter = null;
        } else {
            this.mediaTypeFilter = new HashSet<String>(mediaTypes);
        }
    }

    public void setOnFileSelectActionListener(ActionListener<FileNode> listener) {
        this.fileListener = listener;
    }

    public void setOnPathChangeActionListener(ActionListener<FilePath> listener) {
        this.pathListener = listener;
    }

    /**
     * Assigning a path always reloads, even when it equals the current one.
     */
    public void setPath(FilePath path) {
        this.path = path;
        this.refresh();
    }
}
