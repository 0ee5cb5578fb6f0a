/*
 * A full-screen dialog for browsing to a JPEG or PNG file and previewing it before confirming. One
 * content frame holds, in turn, a catalog list for an empty path, a file list filtered to the
 * supported media types, or an image view filled by a background decode. setPath drives browsing
 * through updateView, and a file selection switches to the preview through showImage. The primary
 * menu action passes the previewed item's title to the result listener and dismisses; Back moves
 * up the path bar before closing.
 */
package dialogs;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.error.ArchiveException;
import app.error.FilePath;
import app.res.Strings;
import app.task.CancelException;
import app.task.TaskThread;
import app.ui.dialog2.FileListView;
import app.ui.layout.ThemeBuilder;
import app.ui.util.ViewUtil;
import app.util2.StreamSource;
import image.decode.ImageDecoder2;

import node.FileNode;
import node.NamedFile;
import node.Titled;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import listener.ActionListener;

import nextapp.fx.ui.widget.ActionBarDialog;
import nextapp.fx.ui.widget.PathBar;
import nextapp.maui.ui.imageview.TouchImageDisplay;

public class ImagePreviewDialog extends ActionBarDialog {

    /**
     * Handed to the inner file list so only files of these media types are listed.
     */
    private static final Collection<String> supportedMediaTypes;

    static {
        Set<String> s = new HashSet<String>();
        s.add("image/jpeg");
        s.add("image/png");
        supportedMediaTypes = Collections.unmodifiableCollection(s);
    }

    private Bitmap bitmap;
    /**
     * Not cleared when browsing again; updateView disables the primary action instead.
     */
    private NamedFile currentItem;
    private final Context context;
    private final FrameLayout contentFrame;
    private FileListView fileList;
    /**
     * Created on the thread that builds the dialog, so posted results run on that thread rather
     * than on the decoding thread.
     */
    private final Handler handler;
    private FilePath path;
    private final PathBar pathView;
    private final ConfigurableActionMenuModel menuModel;
    private ActionListener<String> resultListener = null;
    /**
     * Catalog, list and path bar navigation all end in setPath, which rebuilds the content.
     */
    private final ActionListener<FilePath> pathChangeListener = (x) -> setPath(x);
    private final ActionListener<FileNode> fileSelectListener = (x) -> handleSelection(x);

    public ImagePreviewDialog(Context context) {
        super(context, DialogType.DEFAULT_WITH_CLOSE);
        handler = new Handler();
        this.context = context;

        LinearLayout contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setLayoutParams(ViewUtil.linearLayoutParamsWeighted(true, true, 1));

        pathView = new PathBar(context);
        ui.styleNavigationItem(pathView, ThemeBuilder.Surface.WINDOW);
        pathView.setLayoutParams(ViewUtil.linearLayoutParams(true, false));
        pathView.setOnSelectListener((x) -> setPath(x));
        contentLayout.addView(pathView);

        contentFrame = new FrameLayout(context);
        contentFrame.setLayoutParams(ViewUtil.linearLayoutParams(true, true));
        contentLayout.addView(contentFrame);

        setContentLayout(contentLayout);

        // The first action reports a title only when an item was previewed and a listener is set,
        // but it always dismisses. The second action cancels.
        menuModel = new ConfigurableActionMenuModel(context) {
            @Override
            public void performFirstAction() {
                String selectedPath = getSelectedPath();
                if(selectedPath != null && resultListener != null) {
                    resultListener.onAction(selectedPath);
                }
                ImagePreviewDialog.this.dismiss();
            }

            @Override
            public void performSecondAction() {
                ImagePreviewDialog.this.cancel();
            }
        };
        setMenuModel(menuModel);
    }

    private synchronized void recycleBitmap() {
        if(bitmap == null) {
            return;
        }
        bitmap.recycle();
        bitmap = null;
    }

    /**
     * Selections that are not NamedFile are ignored, so no preview starts for them.
     */
    private void handleSelection(FileNode item) {
        if(!(item instanceof NamedFile)) {
            return;
        }
        showImage((NamedFile) item);
    }

    /**
     * Any exception, checked or not, is wrapped so the stream source reports failures as
     * IOException.
     */
    private InputStream openStream(NamedFile item) throws IOException {
        try {
            return item.openInputStream2(context);
        } catch(Exception e) {
            // openInputStream2 declares nothing but may throw CancelException or ArchiveException.
            throw new IOException(e);
        }
    }

    /**
     * A decode that yields no bitmap clears the view instead of leaving a stale image.
     */
    private static void showBitmap(ImageDecoder2.ImageResult imageResult, TouchImageDisplay view) {
        if(imageResult.bitmap == null) {
            view.setImageNull();
        } else {
            view.setImageBitmap(imageResult.bitmap);
        }
    }

    /**
     * Runs on the task thread: the decode happens here and only the result is posted to the
     * handler. An IOException is only logged, so the image view stays empty.
     */
    private void loadBitmap(StreamSource streamSource, final TouchImageDisplay view) {
        try {
            final ImageDecoder2.ImageResult imageResult = ImageDecoder2.loadSampled(context, streamSource, 1, 4, 1f, 0);
            handler.post(() -> showBitmap(imageResult, view));
        } catch(IOException e) {
            Log.w("nextapp.fx", "Unable to load bitmap.", e);
        }
    }

    /**
     * Browsing has no image picked, so the confirm action is disabled before the content is
     * swapped.
     */
    private void updateView() {
        recycleBitmap();
        pathView.setPath(path);

        menuModel.setPrimaryEnabled(false);

        // The empty-path case drops the file list and builds a fresh catalog view with roots
        // shown.
        if(path == null || path.size() == 0) {
            contentFrame.removeAllViews();
            if(fileList != null) {
                fileList.reset();
                fileList = null;
            }
            CatalogListView catalogView = new CatalogListView(context);
            catalogView.setBackgroundLight(ui.light);
            catalogView.setShowRoots(true);
            catalogView.setListener(pathChangeListener);
            contentFrame.addView(catalogView);
        } else {
            // The list is created only when coming from the catalog or preview state; otherwise
            // only its path changes.
            if(fileList == null) {
                contentFrame.removeAllViews();
                fileList = new FileListView(getContext());
                fileList.setContainer(ThemeBuilder.Surface.WINDOW);
                fileList.setDisplayMediaTypes(supportedMediaTypes);
                fileList.setOnPathChangeActionListener(pathChangeListener);
                fileList.setOnFileSelectActionListener(fileSelectListener);
                fileList.setLayoutParams(ViewUtil.frameLayoutParams(true, true));
                contentFrame.addView(fileList);
            }

            fileList.setPath(path);
        }
        update();
    }

    /**
     * Clearing fileList here matches removing the frame's children, so the next updateView builds
     * a new list instead of reusing a detached one.
     */
    private void showImage(final NamedFile item) {
        currentItem = item;
        recycleBitmap();
        menuModel.setPrimaryEnabled(true);
        fileList = null;
        contentFrame.removeAllViews();
        final Class<?> clazz = ImagePreviewDialog.class;

        // The view is added right away and filled later, once the background decode posts its
        // result.
        final TouchImageDisplay view = new TouchImageDisplay(context);
        StreamSource streamSource = () -> openStream(item);

        // Decoding runs on a separate TaskThread, labeled with the load-image string, so the
        // calling thread is not blocked.
        TaskThread taskThread = new TaskThread(clazz, context.getString(Strings.task_load_image), () ->loadBitmap( streamSource, view));
        taskThread.start();

        contentFrame.addView(view);
        update();
    }

    @Override
    public void dismiss() {
        recycleBitmap();
        super.dismiss();
    }

    /**
     * Returns the previewed item's title rather than a path, or null if nothing has been previewed
     * yet.
     */
    String getSelectedPath() {
        Titled titled = currentItem;
        return titled == null ? null : currentItem.getTitle();
    }

    public void setResultListener(ActionListener<String> resultListener) {
        this.resultListener = resultListener;
    }

    /**
     * Back moves up one level in the path bar, and closes the dialog at the top.
     */
    @Override
    public  void onBackPressed() {
        if (!pathView.navigateUp()) {
            super.onBackPressed();
        }
    }

    /**
     * No clamping is done; a null or empty path shows the catalog list.
     */
    public void setPath(FilePath path) {
        this.path = path;
        updateView();
    }

    @Override
    public void show() {
        // Copying the current attributes keeps every other window setting; only the width and
        // height are forced to fill the screen.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        final Window w = getWindow();
        if(w != null) {
            layoutParams.copyFrom(w.getAttributes());
        }
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        super.show();
        getWindow().setAttributes(layoutParams);
    }
}
