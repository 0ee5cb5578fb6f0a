/*
 * Shows one image full screen and lets the user page through the other images in the same folder.
 * The image to open comes from the intent and is resolved in onResume, which rebuilds the whole
 * view tree. Each load runs on a task thread: first an optional quick preview from an existing
 * thumbnail, then a full decode, a GIF animation or an EXIF-rotated bitmap. Results are posted
 * back to the UI thread and dropped when a newer load has started since. An optional zoom
 * transition animates the image in and out, and the toolbar fades out on a timer. A screen-off
 * broadcast switches the viewer into a restricted mode that removes file actions.
 */
package nextapp.fx.ui.viewer.image;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Movie;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.exifinterface.media.ExifInterface;

import app.error.ArchiveException;
import app.error.Image;
import app.error.ImageSourceFactory;

import app.util2.StreamSource;

import node.FileNode;
import node.NamedFile;
import node.NodeSorter;

import app.core3.IntPair;

import app.ui.dialog2.ShareDialog;

import app.launch.ActivityLauncher;
import app.mime.MimeTypes;
import app.media.ExifHelper;
import app.media.ThumbnailLoader;
import app.popup.PopupMenuFactory;
import app.task.CancelException;
import app.media2.ThumbnailInfo;
import app.ui.layout.ShadowView;
import app.ui.layout.TransitionBounds;
import app.ui.util.SystemUiUtil;
import app.ui.util.ToastUtil;
import app.ui.util.ViewUtil;
import app.dirlist.CatalogFactory;
import app.res.Strings;

import interaction.InteractiveTaskThread;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import nextapp.fx.ui.activitysupport.ContentActivity;
import nextapp.fx.ui.activitysupport.TitleItem;
import nextapp.fx.ui.animation.ViewAnimations;
import nextapp.fx.ui.res.ActionIcons;
import nextapp.fx.ui.widget.MessageUtil;

import viewer.FileViewerActivity;

import items.BasicItem;
import items.ClickableItem;
import items.Divider;
import items.Section;
import items.SimpleTitleItem;
import items.Spacer;
import items.TaggedStateItem;

import image.decode.GifHeaderChecker;
import image.decode.ImageDecodeException;
import image.decode.ImageDecoder;
import image.decode.ImageDecoder2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;

@SuppressLint("ClickableViewAccessibility")
public class ImageViewerActivity extends FileViewerActivity {
    /**
     * The image now shown. buildLayout, applyImage and onImageShown set it, and onNewIntent clears
     * it so that resolveSource reads the new intent.
     */
    private ImageSource currentSource;
    /**
     * The folder's images as delivered by SiblingImageLoader. Listener positions index into this
     * array, so it stays null until the first load completes and loadSiblings succeeds.
     */
    private FileNode[] siblings;
    /**
     * The node whose folder supplies the sibling list. It is null for URI sources, which makes
     * loadSiblings set loadBlocked.
     */
    private FileNode initialNode;
    private View overlayView;
    private ProgressBar progressBar;
    private ImageDisplay imageDisplay;
    private PresentationController presentationController;

    private ImageNavigationPad panControl;
    private boolean panControlVisible;
    private ZoomTransition transition;
    /**
     * A full-resolution result that arrived while the zoom transition was running. The
     * transition's completion callback applies it once and then clears it.
     */
    private ImageDecoder2.ImageResult pendingImage;
    /**
     * Width and height of the full image as read during the preview path. isOversized uses it to
     * decide whether the zoom transition is kept.
     */
    private IntPair imageSize;
    /**
     * EXIF data of the current JPEG, read in loadImageContent before the static decode so that
     * exifRotation can orient the bitmap.
     */
    @SuppressLint("ExifInterface")
    private ExifInterface exifData;
    /**
     * Incremented by every loadImageContent call. Each posted result carries the value it started
     * with and is applied only if that value is still current. For example, if load A takes 5 and
     * a swipe starts load B with 6, A's late result is dropped.
     */
    private int loadSerial = 0;
    /**
     * Set once the sibling list has arrived, so loadSiblings runs at most once per layout.
     * buildLayout resets it.
     */
    private boolean siblingsLoaded = false;
    /**
     * After the first animated transition-in, later calls to startTransition show the image
     * directly instead of animating again.
     */
    private boolean transitionActive = false;
    /**
     * Makes repeated back presses during a transition exit start only one transitionOut.
     */
    private boolean backPressed = false;
    /**
     * True when the current GIF was found to be animated. It switches the load to Movie decoding
     * and disables the rotate menu items.
     */
    private boolean animated;
    private boolean chromeVisible = true;
    private boolean sortDescending = false;
    /**
     * Stops sibling loading. It is set in restricted mode, for http/https URIs, when there is no
     * initial node, or when siblings are unavailable.
     */
    private boolean loadBlocked = false;
    /**
     * Set by the screen-off receiver. Guards cut, copy, share and delete at once. The later
     * buildLayout and buildMenu calls also lock panning, skip the transition bounds and leave the
     * file actions out of the menu.
     */
    private boolean restricted = false;

    private final Rect bounds = new Rect();

    private NodeSorter.SortMode sortOrder = NodeSorter.SortMode.NAME;

    /**
     * A single Runnable instance, so that removeCallbacks in cancelChromeHide can find what
     * scheduleChromeHide posted.
     */
    private final Runnable hideChromeTask = this::autoHideChrome;


    /**
     * Only the first screen-off has an effect: restricted is set on that call, so later broadcasts
     * skip the block. The optional wake follows the settings flag.
     */
    private final BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!restricted) {
                ImageViewerActivity.this.markRestricted();
                if (settings.isWakeOnScreenOff()) {
                    ImageViewerActivity.this.wakeScreen();
                }
            }
        }
    };

    /**
     * Paging callbacks. onImageSelected loads with mode 1, which gives a preview only for a page
     * that is not yet visible. onImageShown loads with mode 2, which skips the preview and does
     * the full decode for the page that became visible.
     */
    private final ImageDisplay.ImageDisplayListener displayListener = new ImageDisplay.ImageDisplayListener() {
        @Override
        public void onImageSelected(ImageDisplay imageDisplay, int position) {
            // Positions come from the display's pager, so they are checked against the sibling
            // array, which may still be null or shorter.
            if (siblings == null || position >= siblings.length) {
                Log.e("nextapp.fx", "Error invalid sibling: " + position + " of " + (siblings == null ? "null" : siblings.length));
            } else {
                // Only NamedFile nodes can go through the thumbnail preview path. Any other node
                // just gets the empty indicator.
                if (siblings[position] instanceof NamedFile) {
                    ImageSource imageSource = new ImageSource(siblings[position]);
                    ImageViewerActivity.this.loadImageAsync(imageDisplay, imageSource, 1);
                } else {
                    imageDisplay.setEmptyIndicatorEnabled(true);
                }
            }
        }

        @Override
        public void onDismiss() {
            ImageViewerActivity.this.cancelChromeHide();
            ImageViewerActivity.this.setChromeVisible(true);
            mainView.requestFocus();
        }

        @Override
        public void onImageShown(ImageDisplay imageDisplay, int position) {
            if (siblings != null && position < siblings.length) {
                // Swiping to another page drops the zoom transition, so close and back then finish
                // directly instead of zooming out to the original bounds.
                transition = null;
                ImageViewerActivity.this.imageDisplay = imageDisplay;
                currentSource = new ImageSource(siblings[position]);
                loadImageAsync(imageDisplay, currentSource, 2);
            } else {
                Log.e("nextapp.fx", "Error invalid sibling: " + position + " of " + (siblings == null ? "null" : siblings.length));
            }
        }
    };

    /**
     * One controller is shared by all toolbar fades. exitWithTransition cancels it so a running
     * fade does not compete with the exit animation.
     */
    private final ViewAnimations.AnimationController animator = ViewAnimations.createController();
    private boolean menuActive = false;

    /**
     * The rotate and zoom handlers ignore the clicked item and do nothing while no display exists,
     * such as after a missing-content warning.
     */
    private void rotateLeft(ClickableItem clickableItem) {
        if (imageDisplay != null) {
            ImageDisplay imageDisplay = ImageViewerActivity.this.imageDisplay;
            imageDisplay.rotate(true);
        }
    }

    private void rotateRight(ClickableItem clickableItem) {
        if (imageDisplay != null) {
            ImageDisplay imageDisplay = ImageViewerActivity.this.imageDisplay;
            imageDisplay.rotate(false);
        }
    }

    private void zoomFill(ClickableItem clickableItem) {
        if (imageDisplay != null) {
            ImageDisplay imageDisplay = ImageViewerActivity.this.imageDisplay;
            imageDisplay.zoomFill();
        }
    }

    private void zoomFit(ClickableItem clickableItem) {
        if (imageDisplay != null) {
            ImageDisplay imageDisplay = ImageViewerActivity.this.imageDisplay;
            imageDisplay.zoomFit();
        }
    }

    private void zoomActual(ClickableItem clickableItem) {
        if (imageDisplay != null) {
            ImageDisplay imageDisplay = ImageViewerActivity.this.imageDisplay;
            imageDisplay.zoomActual();
        }
    }

    private void cut(ClickableItem clickableItem) {
        copyToClipboard(false);
    }

    private void copy(ClickableItem clickableItem) {
        copyToClipboard(true);
    }

    private void delete(ClickableItem clickableItem) {
        deleteCurrent();
    }

    private void share(ClickableItem clickableItem) {
        addToCollection();
    }

    /**
     * While the menu is open the toolbar is forced visible and the hide timer cancelled. On close,
     * a short 1200 ms hide is scheduled. The rotate items are refreshed on each open because
     * animated can change between images.
     */
    private void onMenuActiveChanged(BasicItem rotateLeft, BasicItem rotateRight, boolean active) {
        menuActive = active;
        if (menuActive) {
            setChromeVisible(true);
            cancelChromeHide();
        } else {
            scheduleChromeHide(false);
        }
        if (active) {
            rotateLeft.setEnabled(!this.animated);
            rotateRight.setEnabled(!this.animated);
        }
    }

    /**
     * Closing animates back to the source bounds only when a transition still exists. Otherwise
     * the activity just finishes.
     */
    private void closeOrExit(ClickableItem clickableItem) {
        if (transition == null) {
            finish();
        } else {
            exitWithTransition(imageDisplay);
        }
    }

    private void onTargetAction(ClickableItem clickableItem) {
        showNavPad();
    }

    /**
     * The item's selected state decides whether the presentation display is used. On enable, the
     * current image is pushed to it straight away.
     */
    private void toggleRemoteMirror(TaggedStateItem taggedItem, ClickableItem ignored) {
        presentationController.setPresentationEnabled(taggedItem.isSelected());
        if (imageDisplay != null && taggedItem.isSelected()) {
            imageDisplay.updateRemote();
        }
    }

    private void showProgressIndicator() {
        setProgressVisible(true);
    }

    private void hideProgressIndicator() {
        setProgressVisible(false);
    }

    /**
     * Siblings are fetched only after the first image has loaded, so the visible image is not
     * delayed by the folder listing.
     */
    private void onLoadComplete(ImageDisplay imageDisplay) {
        loadSiblings(imageDisplay);
    }

    /**
     * Runs on the InteractiveTaskThread. A node from a remote catalog without a URI goes through
     * loadFromFile, with the spinner replacing the display during the read. All other sources
     * decode directly. onLoadComplete is posted only when no exception escaped.
     */
    private void loadImage(ImageSource imageSource, ImageDisplay imageDisplay, int imageLoadMode) {
        try {
            if (imageSource.uri == null && imageSource.node != null && imageSource.node.getCatalog().getKind().isRemote()) {
                handler.post(this::showProgressIndicator);
                loadFromFile(imageDisplay, imageSource, imageLoadMode);
                handler.post(this::hideProgressIndicator);
            } else {
                loadImageContent(imageDisplay, imageSource, imageLoadMode);
            }
            handler.post(() -> onLoadComplete(imageDisplay));
        } catch (ArchiveException e) {
            showWarningMessage(e.describe(this));
        } catch (CancelException e2) {
            showWarningResource(Strings.ERROR_IMAGE_LOAD);
        }
    }

    /**
     * Any failure to open, checked or not, is rethrown as an IOException carrying only the message
     * text. decodeImage then reports it as a read error.
     */
    private static InputStream openStream(FileNode fileNode, Context context) throws IOException {
        try {
            return fileNode.openInputStream2(context);
        } catch (Exception exception) {
            throw new IOException(exception.toString());
        }
    }

    /**
     * Runs from the delayed hide timer. An open menu keeps the toolbar shown. The timer is not
     * rescheduled here; onMenuActiveChanged schedules it again on close.
     */
    private void autoHideChrome() {
        if (menuActive) {
            return;
        }
        setChromeVisible(false);
    }

    /**
     * The viewer always asks for the full, non-compact layout.
     */
    @Override
    protected boolean isCompactLayout() {
        return false;
    }

    @Override
    protected void postWarning(CharSequence charSequence, String str, ContentActivity.RetryAction retryAction) {
        super.postWarning(charSequence, str, retryAction);
        // Run the set method on the UI thread.
        handler.post(this::setBlackBackground);
    }

    /**
     * Warnings replace the image area, so the frame is painted black to keep the viewer's dark
     * background behind the message.
     */
    private void setBlackBackground() {
        contentFrame.setBackgroundColor(Color.BLACK);
    }

    /**
     * The thumbnail loader's callback may fire off the UI thread, so onEmpty is posted through the
     * handler.
     */
    private static void postCallback(Handler handler, LoadCallback loadCallback) {
        handler.post(loadCallback::onEmpty);
    }

    /**
     * Back first closes the navigation pad. With no transition it falls through to the default
     * handling. Otherwise it starts the zoom-out exit once and consumes every further press.
     */
    @Override
    public boolean onBackKey(int i, KeyEvent keyEvent) {
        if (panControlVisible) {
            hideNavPad();
            return true;
        } else if (transition == null) {
            return super.onBackKey(i, keyEvent);
        } else {
            if (backPressed) {
                return true;
            }
            backPressed = true;
            exitWithTransition(imageDisplay);
            return true;
        }
    }

    /**
     * Runs when the toolbar fade ends. Only the hidden case changes the status bar here; the
     * visible case is handled before the fade starts in setChromeVisible.
     */
    private void updateStatusBar(boolean visible) {
        if (!visible) {
            SystemUiUtil.setLightStatusBar(getWindow(), true);
        }
    }

    /**
     * After a rotation or resize the zoom transition is dropped, so exits finish directly instead
     * of animating toward bounds taken under the old configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        transition = null;
    }

    /**
     * Only paths whose MIME type is image/jpeg are read. Other types and IO failures give null,
     * which exifRotation turns into 0 degrees.
     */
    private static ExifInterface readExif(String filePath) {
        String mimeType = MimeTypes.getMimeType(filePath);
        if (!"image/jpeg".equals(mimeType)) {
            return null;
        }
        try {
            return ExifHelper.readExif(StreamSource.SourceFactory.fromPath(filePath));
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        Window window = getWindow();
        window.addFlags(1 << 19); // WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
        window.addFlags(1 << 22); // WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
        window.addFlags(1 << 21); // WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON

        // Created before super.onCreate so that onStart and ImageDisplayView find it non-null.
        this.presentationController = new PresentationController(this);

        setAlternateTheme(true);
        super.onCreate(bundle);
        // The popup menu view becomes the toolbar. buildLayout later adds it on top of the image,
        // with a translucent dark background and white text.
        setMainView(new PopupMenuFactory(this, get()).createMenu(PopupMenuFactory.PopupStyle.ACTIVITY, contentFrame));
        mainView.setTextColor(Color.WHITE);
        mainView.setBackgroundColor(0x2f000000);
        setLightBackground(Boolean.FALSE);
        if (restricted) {
            loadBlocked = true;
        }
        if (bundle != null) {
            // On a restored instance a pre-draw listener is attached that always lets drawing
            // proceed.
            contentFrame.getViewTreeObserver().addOnPreDrawListener(ImageViewerActivity::allowDraw);
        }
        // Registered here and unregistered in onDestroy, so the receiver lives as long as the
        // activity.
        registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        // The toolbar starts visible and fades after the short 1200 ms delay.
        scheduleChromeHide(false);
    }

    private static boolean allowDraw() {
        return true;
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(screenOffReceiver);
        super.onDestroy();
    }

    /**
     * The insets area has no primary color and no shadow. It is tinted with the window background
     * and reports the bounds field as the host area.
     */
    @Override
    protected ShadowView.ShadowHost createInsetsProvider() {
        return new ShadowView.ShadowHost() {
            @Override
            public int getPrimaryColor() {
                return 0;
            }

            @Override
            public int getTintColor() {
                return lifecycle.windowBackgroundColor();
            }

            @Override
            public Rect getHostBounds() {
                return bounds;
            }

            @Override
            public boolean isShadowVisible() {
                return false;
            }
        };
    }

    /**
     * A null display means the layout failed or the page is gone, so nothing is started. The load
     * itself runs through an InteractiveTaskThread handed to setCopyThread.
     */
    private void loadImageAsync(ImageDisplay imageDisplay, ImageSource imageSource, int mode) {
        if (imageDisplay == null) {
            return;
        }
        setCopyThread(new InteractiveTaskThread(this, getClass(), Strings.TASK_LOAD_IMAGE, () -> loadImage(imageSource, imageDisplay, mode)));
    }

    /**
     * loadMode is a bit set. With bit 2 clear, a thumbnail preview is requested for NamedFile
     * nodes. With bit 1 set, the method returns after that request. So mode 0 gives a preview and
     * then a full load, mode 1 a preview only, and mode 2 a full load only. The serial is taken
     * before any work, so both the preview and the full result are checked against later loads.
     */
    private void loadImageContent(ImageDisplay imageDisplay, ImageSource imageSource, int loadMode) throws ArchiveException {
        int serial = ++loadSerial;
        if (imageSource.uri == null && imageSource.node == null) {
            showWarningResource(Strings.ERROR_IMAGE_LOAD);
            return;
        }
        if ((loadMode & 2) == 0 && imageSource.node instanceof NamedFile) {
            loadPreview(this, handler, (NamedFile) imageSource.node, new LoadCallback() {
                @Override
                public void onLoaded(ImageDecoder2.ImageResult loadResult, IntPair intPair) {
                    // A preview is applied only if no newer load began while the thumbnail was
                    // decoding. It also records the full image's size for isOversized.
                    if (serial == loadSerial) {
                        imageSize = intPair;
                        applyImage(imageDisplay, imageSource, loadResult, true);
                    }
                }

                @Override
                public void onEmpty() {
                }
            });
        }
        if ((loadMode & 1) != 0) {
            return;
        }
        // The EXIF read needs a filesystem path or title. If there is none, exifData keeps the
        // value from the previous image.
        String resolvePath = imageSource.resolvePath();
        if (resolvePath != null) {
            exifData = readExif(resolvePath);
        }
        // Reset for every full load so a previous GIF does not force Movie decoding. Only GIF
        // nodes are checked by reading their header. An IO error falls back to a static decode,
        // while any other exception ends the load silently.
        animated = false;
        if (imageSource.node != null && "image/gif".equals(imageSource.node.getMimeType())) {
            try (InputStream openInputStream = imageSource.node.openInputStream2(this)) {
                animated = GifHeaderChecker.isAnimatedGif(openInputStream);
            } catch (IOException e) {
                Log.w("nextapp.fx", "Failed to test if GIF is animated.", e);
            } catch (Exception e2) {
                return;
            }
        }
        if (animated) {
            loadAnimatedImage(imageDisplay, imageSource, serial);
        } else {
            loadStaticImage(imageDisplay, imageSource, serial);
        }
    }

    /**
     * The spinner and the image display are mutually exclusive: showing one sets the other to
     * GONE.
     */
    private void setProgressVisible(boolean visible) {
        View view = imageDisplay;
        if (view != null) {
            view.setVisibility(visible ? View.GONE : View.VISIBLE);
        }
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Does nothing without a transition. The first call animates in, and every later call just
     * shows the display directly. When the animation completes, any full image parked in
     * pendingImage is applied without the preview flag.
     */
    private void startTransition(final ImageDisplay imageDisplay, final ImageSource res) {
        ZoomTransition zoomTransition = transition;
        if (zoomTransition == null) {
            return;
        }
        if (transitionActive) {
            zoomTransition.showDirect(imageDisplay);
            return;
        }
        transitionActive = true;

        zoomTransition.transitionIn(imageDisplay, new ZoomTransition.TransitionListener() {
            @Override
            public void onTransitionFailed() {
            }

            @Override
            public void onTransitionComplete() {
                ImageDecoder2.ImageResult loadResult = pendingImage;
                pendingImage = null;
                if (loadResult != null) {
                    applyImage(imageDisplay, res, loadResult, false);
                }
            }
        });

    }

    /**
     * The decoder reopens the node through openStream as often as it needs. Any IOException is
     * logged and rethrown as an ArchiveException read error, which loadImage turns into a warning.
     */
    private static ImageDecoder2.ImageResult decodeImage(Context context, FileNode fileNode, int exifRotation) throws ArchiveException {
        StreamSource streamSource = () -> openStream(fileNode, context);
        try {
            return ImageDecoder2.loadSampled(context, streamSource, 1, 4, 1.0f, exifRotation);
        } catch (IOException e) {
            Log.d("nextapp.fx", "Failed to retrieve image.", e);
            throw ArchiveException.readError(e, null);
        }
    }

    /**
     * The toolbar fade and hide timer are stopped first so they do not run during the zoom-out.
     * The activity finishes whether the animation completes or fails. Only on completion is the
     * default window animation suppressed, since the zoom already closed the view.
     */
    private void exitWithTransition(ImageDisplay imageDisplay) {
        ZoomTransition zoomTransition = transition;
        if (zoomTransition == null) {
            return;
        }
        animator.cancelCurrent();
        cancelChromeHide();
        zoomTransition.transitionOut(imageDisplay, new ZoomTransition.TransitionListener() {
            @Override
            public void onTransitionFailed() {
                ImageViewerActivity.this.finish();
            }

            @Override
            public void onTransitionComplete() {
                ImageViewerActivity.this.finish();
                ImageViewerActivity.this.overridePendingTransition(0, 0);
            }
        });
    }

    /**
     * Runs once per layout and not while loading is blocked. Without an initial node it blocks
     * further attempts. On success it stores the array and tells the display its index and count,
     * which enables paging. On failure it blocks retries.
     */
    private void loadSiblings(ImageDisplay imageDisplay) {
        if (siblingsLoaded) {
            return;
        }
        if (loadBlocked || imageDisplay == null) {
            return;
        }
        FileNode fileNode = initialNode;
        if (fileNode == null) {
            loadBlocked = true;
        } else {
            SiblingImageLoader.loadSiblingsAsync(this, fileNode, sortOrder, sortDescending, new SiblingImageLoader.SiblingsCallback() {
                @Override
                public void onSiblingsLoaded(FileNode[] fileNodeArr, int i) {
                    ImageViewerActivity.this.siblings = fileNodeArr;
                    imageDisplay.setPosition(i, fileNodeArr.length);
                    siblingsLoaded = true;
                }

                @Override
                public void onSiblingsUnavailable() {
                    ImageViewerActivity.this.loadBlocked = true;
                }
            });
        }
    }

    /**
     * The pad is created lazily and added to the content frame at the bottom-start corner.
     * buildLayout sets panControl to null because removeAllViews detaches it.
     */
    private void ensureNavPad() {
        if (panControl != null) {
            return;
        }
        panControl = new ImageNavigationPad(this);
        panControl.setNavigationListener(action -> ImageViewerActivity.this.onPanDirection(action));
        FrameLayout.LayoutParams panParams = ViewUtil.frameLayoutParams(false, false);
        panParams.gravity = Gravity.BOTTOM | Gravity.START;
        panParams.setMargins(lifecycle.spacing, lifecycle.spacing, lifecycle.spacing, lifecycle.spacing);
        panControl.setLayoutParams(panParams);
        contentFrame.addView(panControl);
    }

    /**
     * Focus moves to the pad so key navigation drives it. onBackKey checks panControlVisible to
     * close it.
     */
    private void showNavPad() {
        ensureNavPad();
        panControl.setVisibility(View.VISIBLE);
        panControlVisible = true;
        panControl.requestFocus();
    }

    /**
     * Clearing currentSource makes the onResume rebuild resolve the new intent instead of reusing
     * the old image.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        currentSource = null;
        setIntent(intent);
    }

    /**
     * A paused viewer forgets its transition, so returning later never replays the zoom.
     */
    @Override
    protected void onPause() {
        transition = null;
        super.onPause();
    }

    /**
     * Every resume rebuilds the whole view tree and reloads the current image from scratch.
     */
    @Override
    protected void onResume() {
        super.onResume();
        buildLayout();
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (presentationController != null) {
            presentationController.start();
        }
    }

    /**
     * Stopped before super.onStop, mirroring onStart, which starts it after super.onStart.
     */
    @Override
    protected void onStop() {
        if (presentationController != null) {
            presentationController.stop();
        }

        super.onStop();
    }

    /**
     * A display page whose taps show the toolbar and schedule the longer 3000 ms hide. Each new
     * page is created through createInstance and wired to the presentation mirror in its
     * constructor.
     */
    private class ImageDisplayView extends ImageDisplay {
        ImageDisplayView(Context context, FrameLayout frameLayout, ImageDisplayListener imageDisplayListener) {
            super(context, frameLayout, imageDisplayListener);
            setOnClickListener(view -> ImageDisplayView.this.onDisplayClicked(view));
            if (presentationController != null) {
                setRemoteMirrorProvider(presentationController.targetProvider);
            }
        }

        private void onDisplayClicked(View view) {
            setChromeVisible(true);
            scheduleChromeHide(true);
        }

        @Override
        protected ImageDisplay createInstance(Context context, FrameLayout frameLayout, ImageDisplayListener imageDisplayListener) {
            setRemoteMirrorProvider(null);
            return new ImageDisplayView(context, frameLayout, imageDisplayListener);
        }
    }

    /**
     * The source is taken, in order, from the current source, the intent's node item, or the
     * intent's URI. A file URI is turned into a catalog item so node-based features work. Other
     * schemes stay raw URIs. A null result makes buildLayout show a no-content warning.
     */
    private ImageSource resolveSource() {
        if (currentSource != null) {
            return currentSource;
        }
        FileNode intent = getItem();
        if (intent != null) {
            return new ImageSource(intent);
        }
        Uri data = getUri();
        if (data != null) {
            if ("file".equals(data.getScheme())) {
                String path = data.getPath();
                if (path == null) {
                    return null;
                }
                try {
                    return new ImageSource(CatalogFactory.getFileItem(this, path));
                } catch (ArchiveException e) {
                    Log.w("nextapp.fx", "Unable to retrieve file from path: " + data.getPath());
                    return null;
                }
            }
            return new ImageSource(data);
        }
        return null;
    }

    private void hideNavPad() {
        if (panControl == null) {
            return;
        }
        panControl.setVisibility(View.GONE);
        panControlVisible = false;
    }

    /**
     * Child views are added in stacking order: black overlay, spinner, image display, then the
     * toolbar on top. The pad is reset because removeAllViews discards it. Sort settings come from
     * the settings unless the intent says it was opened from the image viewer, which forces
     * newest-first by date. A transition is built only when the intent carries bounds and the
     * viewer is not restricted, and its views start hidden. The final load uses mode 0, so a
     * preview and then the full image.
     */
    private void buildLayout() {
        contentFrame.removeAllViews();
        panControl = null;
        panControlVisible = false;
        overlayView = new View(this);
        overlayView.setBackgroundColor(Color.BLACK);
        contentFrame.addView(overlayView);
        progressBar = new ProgressBar(this);
        FrameLayout.LayoutParams progressParams = ViewUtil.frameLayoutParams(false, false);
        progressParams.gravity = Gravity.CENTER;
        progressBar.setLayoutParams(progressParams);
        progressBar.setVisibility(View.GONE);
        contentFrame.addView(progressBar);
        ImageSource source = resolveSource();
        if (source == null) {
            showWarningResource(Strings.ERROR_NO_CONTENT);
            return;
        }
        currentSource = source;
        ImageDisplayView imageDisplayView = new ImageDisplayView(this, contentFrame, displayListener);
        if (restricted) {
            imageDisplayView.setLockHorizontal(true);
            imageDisplayView.setLockVertical(true);
        }
        imageDisplayView.setLayoutParams(ViewUtil.frameLayoutParams(true, true));
        contentFrame.addView(imageDisplayView);
        imageDisplay = imageDisplayView;
        FrameLayout.LayoutParams paramsMain = ViewUtil.frameLayoutParams(true, false);
        paramsMain.gravity = Gravity.TOP;
        mainView.setLayoutParams(paramsMain);
        contentFrame.addView(mainView);
        boolean openedFromViewer = false;
        TransitionBounds transitionBounds = null;
        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                if (!restricted) {
                    transitionBounds = TransitionBounds.fromIntent(intent);
                }
                if (extras.getBoolean("nextapp.fx.intent.extra.OPENED_FROM_IMAGE_VIEWER", false)) {
                    openedFromViewer = true;
                    sortDescending = true;
                    sortOrder = NodeSorter.SortMode.DATE;
                }
            }
        }

        if (!openedFromViewer) {
            sortOrder = NodeSorter.SortMode.fromOrdinal(settings.getFileSortOrder());
            sortDescending = settings.isFileSortDescending();
        }
        if (transitionBounds != null) {
            transition = new ZoomTransition(transitionBounds, contentFrame, overlayView, mainView, insetsView, getWindow());
            transition.hideViews();
        }
        initialNode = source.node;
        siblingsLoaded = false;
        buildMenu();
        loadImageAsync(imageDisplay, source, 0);
    }

    /**
     * Builds the toolbar model: a back button, a title, an optional target button, and an overflow
     * section. The overflow holds the presentation toggle, details, rotate and zoom items, and,
     * when not restricted, cut, copy, delete and share. The two rotate items are kept in locals so
     * the menu listener can enable or disable them on each open.
     */
    private void buildMenu() {
        Resources resources = getResources();
        Section section = new Section();
        section.addItem(new BasicItem(null, ActionIcons.getIcon(resources, "action_arrow_left", false), this::closeOrExit));
        section.addItem(new TitleItem(resources.getString(Strings.TITLE_ACTIONS)));
        if (settings.isTargetEnabled()) {
            section.addItem(new BasicItem(resources.getString(Strings.ACTION_TARGET), ActionIcons.getIcon(resources, "action_target", false), this::onTargetAction));
        }
        Section overlow = new Section(null, ActionIcons.getIcon(resources, "action_overflow", false));
        if (!restricted) {
            if (presentationController != null && presentationController.isPresentationActive()) {
                TaggedStateItem taggedStateItem = new TaggedStateItem(resources.getString(Strings.ACTION_DISPLAY), ActionIcons.getIcon(resources, "action_display", lifecycle.light), null, false, null);
                taggedStateItem.setClickListener(clickableItem -> ImageViewerActivity.this.toggleRemoteMirror(taggedStateItem, clickableItem));
                taggedStateItem.setSelected(settings.isImageCastEnabled());
                overlow.addItem(taggedStateItem);
            }
        }
        // Details are offered only when the source is not remote and the viewer is not restricted.
        if (!restricted && !isRemoteSource()) {
            overlow.addItem(new BasicItem(resources.getString(Strings.ACTION_DETAILS), ActionIcons.getIcon(resources, "action_details", lifecycle.light), this::showDetails));
        }
        overlow.addItem(new SimpleTitleItem(resources.getString(Strings.TITLE_ROTATE)));
        BasicItem basicItem = new BasicItem(resources.getString(Strings.ACTION_ROTATE_LEFT), ActionIcons.getIcon(resources, "action_rotate_left", lifecycle.light), this::rotateLeft);
        overlow.addItem(basicItem);
        overlow.addItem(new Spacer());
        BasicItem basicItem2 = new BasicItem(resources.getString(Strings.ACTION_ROTATE_RIGHT), ActionIcons.getIcon(resources, "action_rotate_right", lifecycle.light), this::rotateRight);
        overlow.addItem(basicItem2);
        overlow.addItem(new SimpleTitleItem(resources.getString(Strings.TITLE_ZOOM)));
        overlow.addItem(new BasicItem(resources.getString(Strings.ACTION_ZOOM_FILL), ActionIcons.getIcon(resources, "action_zoom_fill", lifecycle.light), this::zoomFill));
        overlow.addItem(new Spacer());
        overlow.addItem(new BasicItem(resources.getString(Strings.ACTION_ZOOM_FIT), ActionIcons.getIcon(resources, "action_zoom_fit", lifecycle.light), this::zoomFit));
        overlow.addItem(new Divider());
        overlow.addItem(new BasicItem(resources.getString(Strings.ACTION_ZOOM_ACTUAL), ActionIcons.getIcon(resources, "action_zoom_actual", lifecycle.light), this::zoomActual));
        overlow.addItem(new SimpleTitleItem(null));
        if (!restricted) {
            overlow.addItem(new BasicItem(resources.getString(Strings.ACTION_CUT), ActionIcons.getIcon(resources, "action_cut", lifecycle.light), this::cut));
            overlow.addItem(new Spacer());
            overlow.addItem(new BasicItem(resources.getString(Strings.ACTION_COPY), ActionIcons.getIcon(resources, "action_copy", lifecycle.light), this::copy));
            overlow.addItem(new BasicItem(resources.getString(Strings.ACTION_DELETE), ActionIcons.getIcon(resources, "action_delete", lifecycle.light), this::delete));
            overlow.addItem(new Spacer());
            overlow.addItem(new BasicItem(resources.getString(Strings.ACTION_SHARE), ActionIcons.getIcon(resources, "action_share", lifecycle.light), this::share));
        }
        section.addItem(overlow);
        mainView.setOnMenuActiveListener(active -> ImageViewerActivity.this.onMenuActiveChanged(basicItem, basicItem2, active));
        mainView.setModel(section);
    }

    /**
     * Skipped when the page is destroyed or already holds a full bitmap. Previews are also skipped
     * once the page has side-loaded content. If the image is not oversized, the transition is
     * dropped and the overlay made opaque. While a transition runs, a full result is parked in
     * pendingImage and a preview is discarded. Otherwise the bitmap is applied, touch is off until
     * the transition finishes, and a pending transition is started.
     */
    private void applyImage(final ImageDisplay imageDisplay, final ImageSource imageSource, ImageDecoder2.ImageResult loadResult, boolean isPreview) {
        if (imageDisplay.isDestroyed()) {
            return;
        }
        if (imageDisplay.isBitmapLoaded()) {
            return;
        }
        if (isPreview && imageDisplay.isSideLoaded()) {
            return;
        }

        currentSource = imageSource;
        pendingImage = null;
        if (!isOversized()) {
            transition = null;
            overlayView.setAlpha(1);
        }

        // Read after the isOversized check, so a dropped transition takes this branch as null.
        ZoomTransition zoomTransition = transition;
        if (zoomTransition != null && zoomTransition.transitionRunning) {
            if (!isPreview) {
                pendingImage = loadResult;
            }
        } else {
            if (zoomTransition != null && !zoomTransition.transitionFinished) {
                imageDisplay.setTouchEnabled(false);
            }
            imageDisplay.setPrescale(loadResult.scale);
            Bitmap bitmap = loadResult.bitmap;
            // A result with no bitmap clears the page instead of showing a stale image.
            if (bitmap == null) {
                imageDisplay.reset();
            } else {
                imageDisplay.setBitmap(bitmap, isPreview);
            }
            if (!isPreview) {
                imageDisplay.setEmptyIndicatorEnabled(true);
            }
            if (zoomTransition == null || zoomTransition.transitionFinished) {
                return;
            }
            startTransition(imageDisplay, imageSource);
        }
    }

    private void applyMovie(ImageDisplay imageDisplay, Movie movie) {
        imageDisplay.setMovie(movie);
    }

    /**
     * Replaces any pending hide. The delay is 3000 ms after a tap and 1200 ms otherwise.
     */
    private void scheduleChromeHide(boolean z) {
        cancelChromeHide();
        this.handler.postDelayed(this.hideChromeTask, z ? 3000L : 1200L);
    }

    private void cancelChromeHide() {
        this.handler.removeCallbacks(this.hideChromeTask);
    }

    /**
     * A repeated request with the same state is ignored. When showing, the status bar is switched
     * before the fade. When hiding, it is switched by updateStatusBar after the 250 ms fade of the
     * toolbar and insets views.
     */
    private void setChromeVisible(boolean visible) {
        if (chromeVisible == visible) {
            return;
        }
        chromeVisible = visible;
        if (visible) {
            SystemUiUtil.setLightStatusBar(getWindow(), false);
        }
        ViewAnimations.fadeViews(250L, animator, Arrays.asList(new View[]{mainView, insetsView}), !visible, () -> updateStatusBar(visible));
    }

    /**
     * Compares eight times the image size with the screen in pixels. Example: on a 1080x1920
     * screen, a 200x150 image gives 1600 >= 1080, so it is oversized and the transition is kept. A
     * 100x100 image gives 800, which is below both, so it is not. Without a known size the answer
     * is false.
     */
    private boolean isOversized() {
        if (imageSize == null) {
            return false;
        }
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        float f = imageSize.first * 8.0f;
        float f2 = imageSize.second * 8.0f;
        return f >= ((float) displayMetrics.widthPixels) || f2 >= ((float) displayMetrics.heightPixels);
    }

    /**
     * Each pad action pans by 50 units on one axis or zooms by 20. Up and left are the negative
     * directions. Any other action is ignored.
     */
    private void onPanDirection(ImageNavigationPad.NavAction navAction) {
        switch (navAction) {
            case DOWN:
                imageDisplay.pan(0.0f, 50.0f);
                return;
            case LEFT:
                imageDisplay.pan(-50.0f, 0.0f);
                return;
            case RIGHT:
                imageDisplay.pan(50.0f, 0.0f);
                return;
            case UP:
                imageDisplay.pan(0.0f, -50.0f);
                return;
            case ZOOM_IN:
                imageDisplay.zoomIn(20.0f);
                return;
            case ZOOM_OUT:
                imageDisplay.zoomOut(20.0f);
                return;
            default:
        }
    }

    private static void notifyLoaded(LoadCallback loadCallback, ImageDecoder2.ImageResult result, IntPair intPair) {
        loadCallback.onLoaded(result, intPair);
    }

    /**
     * Runs on the task thread. EXIF rotation comes from exifData read just before. A URI source
     * marks http/https as blocking sibling loading. A memory-limited decode shows a warning whose
     * action rebuilds the layout. A missing bitmap shows a load error. IO and security failures
     * map to their own warnings. A good result is posted together with the serial captured at the
     * start of the load.
     */
    private void loadStaticImage(ImageDisplay display, final ImageSource source, final int serial) throws ArchiveException {
        Context context = this;
        ImageDecoder2.ImageResult result;
        int failedResource;
        int exifRotation = exifRotation(exifData);

        try {
            if (source.uri != null) {
                String scheme = source.uri.getScheme();
                if ("http".equals(scheme) || "https".equals(scheme)) {
                    loadBlocked = true;
                }
                result = ImageDecoder2.loadImage(this, source.uri, 1, 8, 1.0f, exifRotation);
            } else if (source.node != null) {
                result = decodeImage(context, source.node, exifRotation);
            } else {
                throw ArchiveException.notFound(null, null);
            }
            if (result.memoryLimited) {
                showWarningResourceAction(Strings.WARNING_LOAD_LIMIT, "action_warning", () -> buildLayout());
                return;
            } else if (result.bitmap == null) {
                showWarningResource(Strings.ERROR_IMAGE_LOAD);
                return;
            } else {
                handler.post(() -> applyImageIfCurrent(serial, display, source, result));
                return;
            }
        } catch (IOException e) {
            Log.w("nextapp.fx", "Error loading image.", e);
            failedResource = Strings.ERROR_IMAGE_LOAD;

        } catch (SecurityException e2) {
            Log.w("nextapp.fx", "Error loading image.", e2);
            failedResource = Strings.ERROR_SECURITY;

        }
        showWarningResource(failedResource);
    }

    /**
     * Applies a posted static result only while its load is still the newest one.
     */
    private void applyImageIfCurrent(final int serial, final ImageDisplay display, final ImageSource source, final ImageDecoder2.ImageResult result) {
        if (serial == loadSerial) {
            applyImage(display, source, result, false);
        }
    }

    /**
     * Acquires a wake lock tagged with the package name, with a 5000 ms timeout, and then releases
     * it. A missing PowerManager makes this a no-op.
     */
    private void wakeScreen() {
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        if (powerManager == null) {
            return;
        }
        @SuppressWarnings("deprecation")
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(268435466, getPackageName() + ":TempWakeup");
        wakeLock.acquire(5000L);
        wakeLock.release();
    }

    /**
     * Maps the EXIF Orientation tag to degrees: 3 becomes 180, 6 becomes 90, 8 becomes 270. Every
     * other value, including a missing tag read as 0, gives 0.
     */
    private static int exifRotation(ExifInterface exifInterface) {
        if (exifInterface == null) {
            return 0;
        }
        int d = exifInterface.getAttributeInt("Orientation", 0);
        if (d == 3) {
            return 180;
        }
        if (d == 6) {
            return 90;
        }
        if (d == 8) {
            return 270;
        }
        return 0;
    }

    /**
     * Used for remote catalog nodes. A readability failure shows an access warning and stops.
     * Otherwise it continues with the same load mode as a local load.
     */
    private void loadFromFile(ImageDisplay imageDisplay, ImageSource imageSource, int i) throws ArchiveException, CancelException {
        if (imageSource.node == null) {
            throw ArchiveException.notFound(null, null);
        }
        try {
            ensureReadable(imageSource.node, -1L);
        } catch (ReadException e) {
            showWarningResource(Strings.ERROR_ACCESS);
            return;
        }
        loadImageContent(imageDisplay, imageSource, i);
    }

    /**
     * Null for URI sources, which makes cut, copy, share and delete show a toast instead of
     * acting.
     */
    private FileNode currentNode() {
        ImageSource imageSource = currentSource;
        if (imageSource == null) {
            return null;
        }
        return imageSource.node;
    }

    /**
     * Decodes the whole GIF stream into a Movie. A security failure shows a warning, while any
     * other failure ends silently. The result is posted with its serial so that a newer load wins.
     */
    private void loadAnimatedImage(ImageDisplay imageDisplay, ImageSource imageSource, int serial) {
        if (imageSource.node == null) {
            return;
        }
        Movie decodeStream;
        try (InputStream inputStream = imageSource.node.openInputStream2(this)) {

            decodeStream = Movie.decodeStream(inputStream);
        } catch (SecurityException e) {
            Log.w("nextapp.fx", "Error loading image.", e);
            showWarningResource(Strings.ERROR_SECURITY);
            return;
        } catch (Exception e2) {
            return;
        }
        handler.post(() -> applyMovieIfCurrent(serial, imageDisplay, decodeStream));
    }

    private void applyMovieIfCurrent(final int serial, final ImageDisplay display, final Movie movie) {
        if (serial == loadSerial) {
            applyMovie(display, movie);
        }
    }

    /**
     * Also blocks sibling loading. Layout-level effects such as the trimmed menu and locked
     * panning appear only at the next buildLayout.
     */
    private void markRestricted() {
        restricted = true;
        loadBlocked = true;
    }

    /**
     * Sends the current node to the app's clipboard through a local broadcast. isCopy chooses
     * between copy and cut.
     */
    private void copyToClipboard(boolean isCopy) {
        if (restricted) {
            return;
        }
        FileNode currentNode = currentNode();
        if (currentNode == null) {
            ToastUtil.showToastResource(this, Strings.MESSAGE_NOTHING_TO_COPY);
            return;
        }
        Intent intent = new Intent("nextapp.fx.intent.action.ACTION_CLIPBOARD_SET");
        intent.putExtra("nextapp.fx.intent.extra.NODE", currentNode);
        intent.putExtra("nextapp.fx.intent.extra.CLIPBOARD_ACTION", isCopy ? "copy" : "cut");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Opens the share dialog for the current node as a one-element collection.
     */
    private void addToCollection() {
        if (restricted) {
            return;
        }
        FileNode currentNode = currentNode();
        if (currentNode == null) {
            ToastUtil.showToastResource(this, Strings.MESSAGE_NOTHING_TO_COPY);
        } else {
            ShareDialog.showShareDialog(this, Collections.singleton(currentNode));
        }
    }

    /**
     * Sends a delete request for the current node by local broadcast and closes the viewer right
     * after sending it.
     */
    private void deleteCurrent() {
        if (restricted) {
            return;
        }
        FileNode currentNode = currentNode();
        if (currentNode == null) {
            ToastUtil.showToastResource(this, Strings.MESSAGE_NO_SELECTION);
            return;
        }
        Intent intent = new Intent("nextapp.fx.intent.action.ACTION_DELETE_REQUEST");
        intent.putExtra("nextapp.fx.intent.extra.NODE", currentNode);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        finish();
    }

    /**
     * Launches the details screen for the current node. For a URI source it first turns the URI's
     * path into a catalog item. A missing path or URI does nothing, and a lookup failure shows an
     * error.
     */
    private void showDetails(ClickableItem clickableItem) {
        FileNode fileNode;
        ImageSource imageSource = currentSource;
        if (imageSource == null) {
            return;
        }
        try {
            Intent intent = new Intent();
            intent.setClassName(this, "nextapp.fx.ui.details.DetailsActivity");
            if (imageSource.node != null) {
                fileNode = imageSource.node;
            } else if (imageSource.uri == null) {
                return;
            } else {
                String path = imageSource.uri.getPath();
                if (path == null) {
                    return;
                }
                fileNode = CatalogFactory.getFileItem(this, path);
            }
            intent.putExtra("nextapp.fx.intent.extra.NODE", fileNode);
            intent.putExtra("nextapp.fx.intent.extra.OPENED_FROM_VIEWER", true);
            ActivityLauncher.launch(this, intent);
        } catch (ArchiveException e) {
            MessageUtil.showErrorText(this, e.describe(this));
        }
    }

    /**
     * An image to show, either a URI or a catalog node. Each constructor sets one field and leaves
     * the other null, and the loaders test them in that order.
     */
    private static class ImageSource {
        private final Uri uri;
        private final FileNode node;

        private ImageSource(Uri uri) {
            this.uri = uri;
            this.node = null;
        }

        private ImageSource(FileNode fileNode) {
            this.node = fileNode;
            this.uri = null;
        }

        /**
         * Returns the absolute path for a file URI whose file exists, and null for any other
         * scheme, a missing path or a missing file.
         */
        private static String fileUriPath(Uri uri) {
            if (!"file".equals(uri.getScheme())) {
                return null;
            }
            String path = uri.getPath();
            if (path == null) {
                return null;
            }
            File file = new File(path);
            if (!file.exists()) {
                return null;
            }
            return file.getAbsolutePath();
        }

        /**
         * For NamedFile nodes this returns getTitle, which readExif then uses both for the MIME
         * lookup and to open the file. Other node types give null.
         */
        private static String nodePath(FileNode fileNode) {
            if (!(fileNode instanceof NamedFile)) {
                return null;
            }
            return ((NamedFile) fileNode).getTitle();
        }

        private String resolvePath() {
            Uri uri = this.uri;
            if (uri != null) {
                return fileUriPath(uri);
            }
            FileNode fileNode = this.node;
            if (fileNode != null) {
                return nodePath(fileNode);
            }
            return null;
        }
    }

    /**
     * Delivery of a preview result with the full image's dimensions, or a notice that the
     * thumbnail loader fired its callback.
     */
    private interface LoadCallback {
        void onLoaded(ImageDecoder2.ImageResult loadResult, IntPair intPair);

        void onEmpty();
    }

    /**
     * Asks the thumbnail loader for an existing thumbnail. When one is returned now, the preview
     * is decoded on the calling thread. The loader's own callback only posts onEmpty.
     */
    private static void loadPreview(Context context, Handler handler, Image image, LoadCallback callback) {
        ThumbnailInfo thumbnailInfo = ThumbnailLoader
                .create(context, image)
                .withGeneration()
                .withTouch()
                .withExistingOnly()
                .setCallback(() -> {
                    postCallback(handler, callback);
        }).load();
        if (thumbnailInfo != null) {
            buildPreview(context, handler, image, thumbnailInfo, callback);
        }
    }

    /**
     * Reads the full image's dimensions, then decodes the thumbnail using the full width divided
     * by the thumbnail's kind value as the scale argument; for example, 4000 / 250 gives 16.0. The
     * result and dimensions are posted to the UI thread. Errors are only logged, so the callback
     * is never called in that case.
     */
    private static void buildPreview(Context context, Handler handler, Image image, ThumbnailInfo thumbnailInfo, final LoadCallback loadCallback) {
        try {
            final IntPair pair = ImageDecoder.readDimensions(ImageSourceFactory.createLoader(context, image));
            final ImageDecoder2.ImageResult load = ImageDecoder2.loadSampled(context, CatalogFactory.getStreamSource(context, thumbnailInfo.name), 1, 4, (float) pair.first / thumbnailInfo.kind, 0);
            handler.post(() -> notifyLoaded(loadCallback, load, pair));
        } catch (IOException | ImageDecodeException e) {
            Log.w("nextapp.fx", "Error loading preview container", e);
        }
    }
}
