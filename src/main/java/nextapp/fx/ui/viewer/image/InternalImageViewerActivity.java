/*
 * An image viewer activity that adds nothing to ImageViewerActivity.
 */
package nextapp.fx.ui.viewer.image;

public class InternalImageViewerActivity extends ImageViewerActivity  {
}
