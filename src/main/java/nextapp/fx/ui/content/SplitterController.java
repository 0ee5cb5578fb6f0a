/*
 * Turns a vertical drag on the splitter into split-view commands. startGesture creates a
 * SplitGesture from the touch-down point and the geometry, then tells the listener. Later events
 * pass through onInterceptTouch and, once the drag is judged vertical, onTouchEvent; both feed
 * onDrag and drop the gesture when it finishes. While the finger moves, its offset is mapped to an
 * action (split, resize, close one pane, flip) and a preview band with a label is drawn through
 * draw(). On ACTION_UP the action is committed by calling the SplitListener.
 */
package nextapp.fx.ui.content;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import app.res.DrawableIds;
import app.res.Strings;
import app.ui.layout.ThemeBuilder;
import app.ui.util.ViewUtil;
import nextapp.fx.ui.res.Theme;

class SplitterController {
    interface SplitListener {
        void closeFirst();

        void closeSecond();

        void flip();

        void onGestureStart();

        void setSplitPosition(int position);
    }

    /**
     * Each action carries the string resource shown as its label while dragging. A value of 0, as
     * for NONE and RESIZE, means no label is drawn.
     */
    private enum SplitAction {
        NONE(0), SPLIT(Strings.splitterSplit), RESIZE(0), CLOSE_FIRST(Strings.splitterClose), CLOSE_SECOND(Strings.splitterClose), FLIP(Strings.splitterFlip), FLIP_NEW(Strings.splitterFlipNew);

        private final int labelRes;

        SplitAction(int labelRes) {
            this.labelRes = labelRes;
        }
    }

    /**
     * State for one touch sequence, discarded once finished is set. vertical stays false until the
     * drag leaves the touch slop at a steep enough angle.
     */
    private class SplitGesture {
        private SplitAction action;
        private Drawable background;
        private final int downX;
        private final int downY;
        private final Paint paint;
        private final Rect bounds;
        private final SplitterOverlay overlay;
        private final int height;
        private boolean vertical;
        private final int viewHeight;
        private boolean finished;
        private final int splitY;
        /**
         * The preview band's top is baseY + splitY + the drag offset, where baseY is the
         * translationY and splitY the split position passed to startGesture.
         */
        private final int baseY;
        private final RectF textRect;

        private SplitGesture(MotionEvent event, int baseY, int splitY, int height) {
            vertical = false;
            finished = false;
            this.paint = new Paint();
            action = SplitAction.NONE;
            overlay = new SplitterOverlay();
            this.height = height;
            this.splitY = splitY;
            this.baseY = baseY;

            downX = (int) event.getX();
            downY = (int) event.getY();

            textRect = new RectF();
            // The overlay and the band span the container's full width; only their vertical extent
            // changes while dragging.
            overlay.bounds.right = container.getWidth();

            bounds = new Rect(0, 0, container.getWidth(), height);
            viewHeight = container.getHeight();
        }

        /**
         * Nothing but the label is drawn until updatePreview creates the background on the first
         * vertical move. The background is clipped to the band.
         */
        private void drawOverlay(Canvas canvas) {
            if (background != null) {
                overlay.draw(canvas);

                canvas.save();
                canvas.clipRect(bounds);
                background.setBounds(bounds);
                background.draw(canvas);
                canvas.restore();
            }

            int labelRes = action.labelRes;
            if (labelRes != 0) {
                String message = resources.getString(labelRes).toUpperCase();
                int textWidth = (int) paint.measureText(message);
                // The text is 1.4 spacing units tall with half a unit of padding. With spacing 20
                // that gives 28 px of text in a box 48 px tall.
                int textHeight = settings.spacing * 14 / 10;
                int paddingX = settings.spacing / 2;
                int paddingY = settings.spacing / 2;
                int baseX = settings.spacing / 2;
                // This local baseY shadows the field and centers the label box on the band. For a
                // band 60 tall at top 100 with spacing 20, it is 100 + 16 − 10 = 106, and the box
                // ends at 154, centered on 130.
                int baseY = bounds.top + ((height - textHeight) / 2) - paddingY;

                textRect.set(baseX, baseY, baseX + textWidth + paddingX * 2, baseY + textHeight + paddingY * 2);
                paint.setColor(0xFFFFFFFF);
                canvas.drawRoundRect(textRect, settings.spacing / 3f, settings.spacing / 3f, paint);

                paint.setTextSize(textHeight);
                paint.setFlags(Paint.ANTI_ALIAS_FLAG);
                paint.setFakeBoldText(true);
                paint.setColor(0xFF000000);
                canvas.drawText(message, baseX + paddingX, baseY + paddingY + textHeight, paint);
            }
        }

        /**
         * With two or more windows, the splitter position is added so the offset becomes absolute.
         * Within getSplitterMaxSize() of the top edge the action closes the first pane, near the
         * bottom it closes the second pane or flips, and elsewhere it resizes or splits. Example:
         * container 1000, edge 100, one window, baseY 0, height 40. An offset of 50 gives NONE,
         * 500 gives SPLIT, and 900 gives FLIP or FLIP_NEW because 900 + 40 > 900.
         */
        private SplitAction resolveAction(int offset) {
            boolean split = container.getWindowCount() >= 2;
            if (split) {
                offset += container.getSplitterPosition();
            }

            int containerSize = container.getHeight();

            int edgeSize = container.getSplitterMaxSize();

            if (offset < edgeSize) {
                return split ? SplitAction.CLOSE_FIRST : SplitAction.NONE;
            } else if ((offset + height + baseY) > containerSize - edgeSize) {
                // Without a split, the action is FLIP when the content model holds more than one
                // item, else FLIP_NEW.
                return split ? SplitAction.CLOSE_SECOND : (container.getContentModel().getCount() > 1 ? SplitAction.FLIP : SplitAction.FLIP_NEW);
            } else {
                return split ? SplitAction.RESIZE : SplitAction.SPLIT;
            }
        }

        private void onDrag(MotionEvent event) {
            // Ends the gesture unless hasNoFocusedContent() returns true; a second pointer also
            // ends it.
            if (!container.hasNoFocusedContent()) {
                finished = true;
                return;
            }
            if (event.getPointerCount() > 1) {
                finished = true;
                return;
            }

            // Once the drag is vertical, the action field is re-resolved from the Y offset on
            // every event before the event type is handled.
            if (vertical) {
                int offset = (int) (event.getY() - downY);
                action = resolveAction(offset);

                // This local int shadows the SplitAction field for the rest of the block.
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_MOVE:
                        updatePreview(offset);
                        return;
                    case MotionEvent.ACTION_UP:
                        commit(offset);
                        return;
                    case MotionEvent.ACTION_CANCEL:
                        // Cancel ends the gesture without calling the listener; it falls into
                        // default only to return.
                        finished = true;
                    default:
                        return;
                }
            }

            // Before the direction is known, up or cancel ends the gesture, and movement within
            // touchSlop is ignored.
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    finished = true;
                    return;
                default:
                    float distance = ViewUtil.distanceBetween(downX, downY, event.getX(), event.getY());
                    if (distance < touchSlop) {
                        return;
                    }
                    // Only a mostly vertical drag starts a split gesture.
                    float angle = ViewUtil.angleBetween(downX, downY, event.getX(), event.getY());
                    // Angles between 60 and 120 degrees, of either sign, count as vertical. Any
                    // other direction beyond the slop ends the gesture, so onInterceptTouch
                    // returns false and leaves the touch to other handlers.
                    if ((angle > 60 && angle < 120) || (angle < -60 && angle > -120)) {
                        vertical = true;
                        return;
                    }

                    finished = true;
                    return;
            }
        }

        /**
         * Moves the band to follow the finger and builds the layered background once.
         */
        private void updatePreview(int offset) {
            bounds.top = baseY + splitY + offset;
            bounds.bottom = baseY + splitY + offset + this.height;
            if (background == null) {
                // A white base for translucent or non-light themes, otherwise the theme's header
                // background color.
                int baseColor = settings.palette.getFlag(Theme.ThemeFlag.translucent) || !settings.palette.getFlag(Theme.ThemeFlag.light) ? 0xFFFFFFFF : settings.palette.getColor(resources, Theme.ThemeColor.headerBackground);
                Drawable[] backgroundLayers = new Drawable[2];
                backgroundLayers[0] = resources.getDrawable(DrawableIds.splitterPreview);
                // Keeps the RGB bits and caps the alpha byte at 0x3F, so the tint lies about a
                // quarter opaque over the splitter preview drawable.
                backgroundLayers[1] = new ColorDrawable(baseColor & 0x3FFFFFFF);

                background = new LayerDrawable(backgroundLayers);
            }
            // For close actions, the overlay covers the pane that would close: everything above
            // the band's start, or from there to the bottom of the container.
            switch (action) {
                case CLOSE_FIRST:
                    overlay.visible = true;
                    overlay.bounds.top = 0;
                    overlay.bounds.bottom = baseY + splitY;
                    break;
                case CLOSE_SECOND:
                    overlay.visible = true;
                    overlay.bounds.top = baseY + splitY;
                    overlay.bounds.bottom = viewHeight;
                    break;
                default:
                    overlay.visible = false;
                    break;
            }

            // Redrawing the hosting view reaches drawOverlay through draw().
            view.invalidate();
        }

        /**
         * Runs on ACTION_UP with the action resolved from that same event. With two or more
         * children, the splitter position is added to baseY + offset; for example, baseY 0,
         * splitter at 400 and offset −50 pass 350 to setSplitPosition.
         */
        private void commit(int offset) {
            finished = true;
            boolean split = container.getChildCount() >= 2;
            int totalOffset = split ? baseY + offset + container.getSplitterPosition() : baseY + offset;
            switch (action) {
                case CLOSE_FIRST:
                    listener.closeFirst();
                    break;
                case CLOSE_SECOND:
                    listener.closeSecond();
                    break;
                case SPLIT:
                    listener.setSplitPosition(totalOffset);
                    break;
                case FLIP:
                case FLIP_NEW:
                    listener.flip();
                    break;
                case RESIZE:
                    listener.setSplitPosition(totalOffset);
                    // Besides setting the position, RESIZE re-lays out the view.
                    view.requestLayout();
                    break;
                case NONE:
                    // Only redraws. Once the finished gesture is dropped, that redraw no longer
                    // shows the preview.
                    view.invalidate();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Null when no gesture is active; each startGesture call replaces it.
     */
    private SplitGesture gesture;
    private final ContentSplitLayout container;
    private final View view;
    private final ThemeBuilder settings;
    private final SplitListener listener;
    private final Resources resources;
    /**
     * The minimum drag distance in pixels before a direction is judged, from the platform's scaled
     * touch slop.
     */
    private final int touchSlop;

    SplitterController(ContentActivity context, View view, ContentSplitLayout container, SplitListener listener) {
        this.container = container;
        this.view = view;
        this.settings = context.get();
        this.listener = listener;
        this.resources = context.getResources();
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    void draw(Canvas canvas) {
        if (gesture != null) {
            gesture.drawOverlay(canvas);
        }
    }

    boolean hasGesture() {
        return gesture != null;
    }

    /**
     * Returns true only after the drag is judged vertical, so the caller takes over the events.
     * Clears the gesture and returns false once it finishes.
     */
    boolean onInterceptTouch(MotionEvent event) {
        if (gesture == null){
            return false;
        }
        gesture.onDrag(event);
        if (gesture.finished) {
            gesture = null;
            return false;
        }
        return gesture.vertical;
    }

    /**
     * Consumes events only for a vertical gesture, and still returns true for the event that ends
     * it.
     */
    boolean onTouchEvent(MotionEvent event) {
        if (gesture == null || !gesture.vertical) {
            return false;
        }
        gesture.onDrag(event);
        if (gesture.finished) {
            gesture = null;
        }
        return true;
    }

    /**
     * The event's coordinates become the reference for all later offsets and for the slop test.
     * The listener is told before any movement is processed.
     */
    void startGesture(MotionEvent event, int translationY, int splitPosition, int splitterHeight) {
        gesture = new SplitGesture(event, translationY, splitPosition, splitterHeight);
        this.listener.onGestureStart();
    }
}
