/*
 * Wraps one data-view cell: it holds the bound value, a content view and an optional overlay view,
 * and swaps its background between a default and a selected drawable. Clicks, long clicks and the
 * D-pad centre or Enter key are routed to the action and context listeners, with key presses timed
 * against the system long-press timeout to choose between them. Selection and focus overlays are
 * painted over the children after they draw.
 */
package nextapp.maui.ui.dataview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import app.drawable.DrawableUtil;

import listener.ActionListener;
import listener.ContextListener;

public class CellView<T> extends FrameLayout {

    private ActionListener<T> actionListener;
    private boolean actionable;
    private boolean cellSelectionEnabled;
    private ContextListener<T> contextListener;
    private CellIconEffectListener<T> iconEffectListener;
    private View contentView;
    private Drawable defaultBackground;
    private Drawable focusedOverlayBackground;
    /**
     * pressTime and keyPressed are set by the first key down of a press; longPressFired stops a
     * held key from firing the context listener more than once.
     */
    private long pressTime = 0L;
    private boolean keyPressed = false;
    private boolean longPressFired = false;
    /**
     * Stays -1 until package code assigns a position through setListIndex.
     */
    private int listIndex = -1;
    private View overlayView;
    private Drawable selectedBackground;
    private Drawable selectedOverlayBackground;
    private boolean selected;
    private T value;

    @SuppressLint("ClickableViewAccessibility")
    public CellView(Context context) {
        super(context);
        setFocusable(true);

        setOnClickListener(this::onCellClick);
        setOnLongClickListener(this::onCellLongClick);

        updateState();
    }

    /**
     * The icon effect fires only with a non-null value and takes its bounds from getEffectBounds;
     * the action listener is called even when the value is null.
     */
    private synchronized void notifyAction() {
        T value = getValue();
        if (value != null && iconEffectListener != null) {
            Rect rect = new Rect();
            getEffectBounds(rect);
            iconEffectListener.onIconEffect(value, rect);
        }
        if (actionListener != null) {
            actionListener.onAction(value);
        }
    }

    /**
     * Always returns true, so a long click counts as handled even with no listener or a null
     * value.
     */
    private synchronized boolean notifyContext() {
        ContextListener<T> contextListener = getOnContextListener();
        T value = getValue();
        if (contextListener != null && value != null) {
            contextListener.onContext(value);
        }
        return true;
    }

    private void onCellClick(View view) {
        notifyAction();
    }

    private boolean onCellLongClick(View v) {
        return notifyContext();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (selectedOverlayBackground != null && selected) {
            selectedOverlayBackground.setBounds(canvas.getClipBounds());
            selectedOverlayBackground.draw(canvas);
        }

        if (focusedOverlayBackground != null && isFocused()) {
            focusedOverlayBackground.setBounds(canvas.getClipBounds());
            focusedOverlayBackground.draw(canvas);
        }
    }

    public View getContentView() {
        return contentView;
    }

    public View getInstalledContentView() {
        // Unlike getContentView, this fails with IllegalStateException when setContentView has not
        // been called.
        if (contentView == null) {
            throw new IllegalStateException( "Attempt to retrieve ContentView from CellView which has not been configured.");
        }
        return contentView;
    }

    int getListIndex() {
        return listIndex;
    }

    public ActionListener<T> getOnActionListener() {
        return actionListener;
    }

    public ContextListener<T> getOnContextListener() {
        return contextListener;
    }

    public T getValue() {
        return value;
    }

    public void getEffectBounds(Rect rect) {
        // The base cell reports an empty rectangle at the origin; subclasses can override this to
        // report the icon area.
        rect.set(0, 0, 0, 0);
    }

    public boolean isCellSelected() {
        return selected;
    }

    public boolean isActionable() {
        return actionable;
    }

    public void updateState() {
        setState(selected ? CellState.SELECTED : CellState.DEFAULT);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        // A content view that copies its parent's state shows focus itself, so it has to redraw
        // when focus moves.
        if (contentView != null && contentView.isDuplicateParentStateEnabled()) {
            contentView.invalidate();
        }
    }

    // Check for action/context hits from keypad.

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Held keys send repeated key-down events: the first records the press time, later ones
        // fire the context listener once the hold reaches the long-press timeout. With a 500 ms
        // timeout, a repeat 600 ms after the press fires it and sets longPressFired.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                if (keyPressed) {
                    if (!longPressFired) {
                        long t = SystemClock.elapsedRealtime() - pressTime;
                        if (t >= ViewConfiguration.getLongPressTimeout()) {
                            longPressFired = true;
                            notifyContext();
                        }
                    }
                } else {
                    longPressFired = false;
                    keyPressed = true;
                    pressTime = SystemClock.elapsedRealtime();
                }
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // If the long press already fired, the release only resets state. Otherwise the hold time
        // decides: at or above the timeout the context listener runs, below it the action
        // listener. A key-up with no matching key-down leaves t at 0 and counts as a click.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                long t = 0L;
                if (longPressFired) {
                    pressTime = 0L;
                    longPressFired = false;
                    keyPressed = false;
                } else {
                    if (keyPressed) {
                        t = SystemClock.elapsedRealtime() - pressTime;
                        keyPressed = false;
                    }
                    if (t >= ViewConfiguration
                            .getLongPressTimeout()) {
                        notifyContext();
                    } else {
                        notifyAction();
                    }
                }
                return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setSelected(boolean selected, boolean enableActions) {
        // A cell is actionable only while selected with actions enabled; the background is
        // refreshed straight away.
        this.selected = selected;
        actionable = selected && enableActions;
        updateState();
    }

    public void setCellSelectionEnabled(boolean cellSelectionEnabled) {
        this.cellSelectionEnabled = cellSelectionEnabled;
    }

    public void setContentView(View view) {
        if (contentView != null) {
            removeView(contentView);
        }
        // Index 0 keeps the content view below any overlay.
        addView(view, 0);
        contentView = view;
    }

    public void setDefaultBackground(Drawable background) {
        // Applies on the next updateState or setSelected call; the current background is not
        // changed here.
        defaultBackground = background;
    }

    public void setFocusedOverlayBackground(Drawable background) {
        focusedOverlayBackground = background;
        invalidate();
    }

    void setListIndex(int listIndex) {
        this.listIndex = listIndex;
    }

    public void setOnActionListener(ActionListener<T> actionListener) {
        this.actionListener = actionListener;
    }

    public void setOnContextListener(ContextListener<T> contextListener) {
        this.contextListener = contextListener;
    }

    public void setOnIconEffectActionListener(CellIconEffectListener<T> iconEffectListener) {
        this.iconEffectListener = iconEffectListener;
    }

    public void setOverlayView(View overlay) {
        if (overlayView != null) {
            removeView(overlayView);
        }
        // The overlay goes directly above the content view; a null overlay only removes the old
        // one.
        if (overlay != null) {
            if (contentView != null) {
                int index = indexOfChild(contentView);
                if (index != -1) {
                    addView(overlay, index + 1);
                } else {
                    addView(overlay);
                }
            } else {
                addView(overlay);
            }
        }
        overlayView = overlay;
    }

    public void setSelectedBackground(Drawable background) {
        selectedBackground = background;
    }

    public void setSelectedOverlayBackground(Drawable background) {
        selectedOverlayBackground = background;
        invalidate();
    }

    protected void setState(CellState state) {
        // A null drawable for the state clears the background; otherwise the background is the
        // result of DrawableUtil.copy on the stored drawable rather than the stored instance.
        switch (state) {
            case SELECTED:
                if (selectedBackground == null) {
                    setBackground(null);
                } else {
                    setBackground(DrawableUtil.copy(selectedBackground, getResources()));
                }
                break;
            case DEFAULT:
            default:
                if (defaultBackground == null) {
                    setBackground(null);
                } else {
                    setBackground(DrawableUtil.copy(defaultBackground, getResources()));
                }
                break;
        }
        invalidate();
    }

    public void setValue(T value) {
        this.value = value;
        // The value is also stored as the view tag.
        setTag(value);
    }

    interface CellIconEffectListener<T> {
        void onIconEffect(T value, Rect bounds);
    }

    public enum CellState {
        DEFAULT,
        SELECTED
    }
}
