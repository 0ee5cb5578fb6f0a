/*
 * Extends EditText with undo and redo, a dirty flag for unsaved changes, a fast-scroll bar,
 * auto-indent on Enter, a read-only mode, volume-key caret moves and a margin kept below the
 * caret. A TextWatcher snapshots the text each change replaces and pushes the before and after
 * text onto undoStack, clearing redoStack. Undo and redo pop an entry from one stack, write it
 * into the text and push it onto the other, with recordingSuppressed set so the watcher does not
 * record those edits. Any change marks the view dirty; clearDirty remembers the top undo entry,
 * and returning to that entry by undo or redo clears the flag again.
 */
package nextapp.fx.ui.textedit;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Layout;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import app.core3.StorageCompat;
import app.core2.CountMap;
import app.text.ClipboardHelper;
import app.text.TextFormat;
import app.ui.layout.ThemeBuilder;
import app.ui.util.Fonts;
import app.ui.util.ViewUtil;

import nextapp.maui.ui.scroll.ScrollBar;

public class EditTextView extends EditText {
    interface BackKeyListener {
        boolean onBackKey();
    }

    interface ControlCommandListener {
        boolean handleControlCommand(int keyCode);
    }

    interface DirtyStateListener {
        void onDirtyStateChanged(boolean dirty);
    }

    /**
     * True after any text change until clearDirty or a return to the saved history point;
     * listeners hear only transitions.
     */
    private boolean dirty;

    private BackKeyListener backKeyListener;
    private DirtyStateListener dirtyStateListener;
    private ControlCommandListener controlCommandListener;

    /**
     * Only the undo stack merges typing runs; redo entries are replayed one at a time, as they
     * were undone.
     */
    private final EditHistoryStack undoStack = new EditHistoryStack(true);
    private final EditHistoryStack redoStack = new EditHistoryStack(false);
    /**
     * Top undo entry at the last clearDirty, compared by identity; while it is null,
     * refreshDirtyState does nothing.
     */
    private EditHistoryEntry savedEntry = null;

    private CountMap colorScheme = null;
    /**
     * Set around undo, redo and loading so the watcher leaves history alone.
     */
    private boolean recordingSuppressed = false;
    private boolean lineWrap = true;
    private boolean dpadRemapped = false;
    private boolean dpadInverted = false;
    private boolean allowInput = true;
    private boolean autoIndent = false;
    private boolean typefaceLight = false;
    private boolean typefaceFixed = false;
    private int autoScrollRate = 0;
    private int autoScrollRateExtreme = 0;
    private final Rect clipBounds = new Rect();

    private final TextWatcher textWatcher = new TextWatcher() {
        private int selectionEndBefore;
        private int selectionStartBefore;
        private String previousText;

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Runs before each change and keeps the count characters about to be replaced, plus
            // the selection, for the entry built in onTextChanged.
            previousText = String.valueOf(s.subSequence(start, start + count));
            selectionStartBefore = getSelectionStart();
            selectionEndBefore = getSelectionEnd();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!ready) {
                return;
            }
            // Marks dirty even for suppressed changes; undo and redo then call refreshDirtyState,
            // which may clear it again.
            setDirty(true);
            if (recordingSuppressed) {
                return;
            }
            // No snapshot from beforeTextChanged exists for this change, so there is nothing to
            // record.
            if (previousText == null) {
                return;
            }
            String currentText = String.valueOf(s.subSequence(start, start + count));
            // A replacement that leaves the text as it was, such as an edit the read-only filter
            // turned back, is not recorded.
            if (!previousText.equals(currentText)) {
                EditHistoryEntry historyEntry = new EditHistoryEntry(start, previousText, currentText, selectionStartBefore, selectionEndBefore);
                undoStack.push(historyEntry);
                // A new edit makes the undone entries meaningless, so the redo history is dropped.
                redoStack.reset(false);
            }
            // Cleared so that each change needs its own before-snapshot.
            previousText = null;
        }
    };

    /**
     * A single filter sends every edit through filterInput, which reads allowInput at the moment
     * of the edit.
     */
    private final InputFilter [] inputFilters = new InputFilter[] {
            (source, sourceStart, sourceEnd, dest, destStart, destEnd) -> filterInput(source, sourceStart, sourceEnd, dest, destStart, destEnd)
    };

    private final Handler handler = new Handler();
    private final ScrollBar scrollBar;
    private final Runnable hideScrollBarTask;
    private final ClipboardHelper clipboard;
    private final boolean ready;

    public EditTextView(Context context) {
        this(context, null);
    }

    public EditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ThemeBuilder theme = ThemeBuilder.from(context);

        this.scrollBar = new ScrollBar(context, new ScrollBarCallback());
        scrollBar.setFastScrollEnabled(true);
        scrollBar.setLabelSource(new ScrollBar.FastScrollLabelSource() {
            private final Rect rect = new Rect();

            @Override
            public String getFastScrollLabel() {
                // The label is the 1-based line at the offset under x 0 and rect.top. With
                // wrapping on it counts the newline characters before that offset, so wrapped rows
                // do not raise the number. Without wrapping each layout line is a text line, and a
                // missing layout or a bad offset shows "-".
                int offset = getOffsetForPosition(0, rect.top);
                int line = 0;

                if(lineWrap) {
                    line = TextFormat.countChar(getText(), '\n', 0, offset);
                } else {
                    try {
                        line = getLayout().getLineForOffset(offset);
                    } catch(RuntimeException e) {
                        return "-";
                    }
                }
                line++;
                return String.valueOf(line);
            }

            @Override
            public String getFastScrollLabelMeasureText() {
                return null;
            }

            @Override
            public ScrollBar.LabelDecorator getFastScrollLabelDecorator() {
                return null;
            }
        });
        // Redraws the bar with false as its first argument; onScrollChanged schedules this a
        // second after scrolling to hide the bar.
        this.hideScrollBarTask = () -> scrollBar.update(false, computeVerticalScrollRange(), computeVerticalScrollOffset(), computeVerticalScrollExtent());
        scrollBar.setThumbColor(theme.trimAccentColor());

        // 2sp in pixels; each side gets twice this, while top and bottom get none.
        int padding = ViewUtil.spToPx(context, 2);

        setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        this.clipboard = new ClipboardHelper(context);
        ready = true;

        addTextChangedListener(textWatcher);
        setWidth(400);
        setHeight(400);
        setPadding(2 * padding, 0, 2 * padding, 0);
        setFilters(inputFilters);
        setVerticalScrollBarEnabled(false);
        // Autofill exclusion is only available from API 26.
        if(StorageCompat.sdkInt >= 26) {
            disableAutofill();
        }
    }

    /**
     * Clamps only against the text length, so an offset saved before the text shrank does not
     * throw.
     */
    private void setSelectionClamped(int location) {
        int length = getEditableText().length();
        location = Math.min(length, location);
        setSelection(location);
    }

    private void setSelectionRangeClamped(int start, int end) {
        int length = getEditableText().length();
        start = Math.min(length, start);
        end = Math.min(length, end);
        setSelection(start, end);
    }

    private void updateTypeface() {
        // A fixed-width face wins over the light face; with neither, plain sans serif is used.
        Typeface typeface = typefaceFixed ? Typeface.MONOSPACE : (typefaceLight ? Fonts.light : Typeface.SANS_SERIF);
        setTypeface(typeface);
    }

    /**
     * Only ever clears the flag, when undo or redo has brought the undo stack back to the entry
     * that was on top at the last clearDirty. Example: save, type "ab" as one merged entry, undo
     * it, and the saved entry is on top again, so the document is clean.
     */
    private void refreshDirtyState() {
        if(savedEntry == null) {
            return;
        }
        EditHistoryEntry topEntry = undoStack.peek();
        if(topEntry == savedEntry) {
            setDirty(false);
        }
    }

    private void setDirty(boolean dirty) {
        if(!dirty) {
            // Closing the top first means typing after a save starts a new entry instead of
            // growing the saved one, so the saved point keeps the text it had.
            undoStack.closeTop();
            savedEntry = undoStack.peek();
        }
        // The close and the saved-point update above run on every call; the listener hears only
        // real changes.
        if(this.dirty == dirty) {
            return;
        }
        this.dirty = dirty;
        if(dirtyStateListener != null) {
            dirtyStateListener.onDirtyStateChanged(dirty);
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void disableAutofill() {
        setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
    }

    // While input is disallowed, every edit is replaced by the text it would overwrite.
    private CharSequence filterInput(CharSequence source, int sourceStart, int sourceEnd, Spanned dest, int destStart, int destEnd) {
        if(!allowInput) {
            return dest.subSequence(destStart, destEnd);
        }
        return null;
    }

    public void clearDirty() {
        setDirty(false);
    }

    public CountMap getColorScheme() {
        return colorScheme;
    }

    public boolean isDocumentDirty() {
        return dirty;
    }

    public void markDirty() {
        setDirty(true);
    }

    /**
     * Reapplies the last undone change through the entry's undo method, which writes its added
     * text back. The entry returns to the undo stack and the caret lands after the reapplied text,
     * so index 4 with added "xyz" puts it at 7.
     */
    void redo() {
        recordingSuppressed = true;
        try {
            EditHistoryEntry redoEntry = redoStack.pop();
            if (redoEntry == null) {
                return;
            }
            redoEntry.undo(getEditableText());
            // The entry was closed when it was undone, so this push stores it separately and also
            // closes the current top.
            undoStack.push(redoEntry);
            int selectionIndex = redoEntry.getIndex() + redoEntry.getAdded().length();
            selectionIndex = Math.max(0, Math.min(getEditableText().length(), selectionIndex));
            setSelectionClamped(selectionIndex);
        } finally {
            recordingSuppressed = false;
        }
        // Runs only after a successful redo, because the early return leaves the method before
        // this line.
        refreshDirtyState();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scroll bar sees touches first; one it consumes never reaches text selection.
        if(scrollBar.handleTouchEvent(event)) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    void selectAllText() {
        int length = getEditableText().length();
        setSelection(0, length);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        int range = computeVerticalScrollRange();
        int extent = computeVerticalScrollExtent();
        int offset = computeVerticalScrollOffset();
        scrollBar.update(true, range, offset, extent);
        // Hide the scroll bar one second after scrolling stops.
        handler.removeCallbacks(hideScrollBarTask);
        handler.postDelayed(hideScrollBarTask, 1000);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.getClipBounds(clipBounds);
        super.onDraw(canvas);
        scrollBar.draw(canvas);
    }

    public void setAutoIndent(boolean autoIndent) {
        this.autoIndent = autoIndent;
    }

    /**
     * Lines kept visible below the cursor when the view follows it: normal while the cursor is
     * still on screen, extreme once it has gone past the bottom edge. Zero leaves it to EditText.
     */
    public void setAutoScrollRate(int normal, int extreme) {
        this.autoScrollRate = normal;
        this.autoScrollRateExtreme = extreme;
    }

    /**
     * Lets EditText scroll first, then adds the margin. Example: a 1000px view, 50px lines, rate
     * 3, scrollY 0 and a caret line bottom of 980 is still on screen, so 3 lines apply. Since 980
     * + 150 exceeds 1000, the view scrolls to 130 unless the layout ends sooner. This step only
     * scrolls down, never up.
     */
    @Override
    public boolean bringPointIntoView(int offset) {
        Layout layout = getLayout();
        int viewHeight = getHeight() - getExtendedPaddingTop() - getExtendedPaddingBottom();
        // With no layout yet, no margin set or no visible height, plain EditText behaviour
        // applies.
        if(layout == null || autoScrollRate <= 0 || viewHeight <= 0) {
            return super.bringPointIntoView(offset);
        }
        int lineBottom = layout.getLineBottom(layout.getLineForOffset(offset));
        int lineHeight = getLineHeight();
        // The cursor already past the bottom edge takes the extreme margin, one near it the normal.
        int lines = lineBottom > getScrollY() + viewHeight ? autoScrollRateExtreme : autoScrollRate;
        boolean scrolled = super.bringPointIntoView(offset);
        int visibleBottom = getScrollY() + viewHeight;
        if(lineBottom + lines * lineHeight > visibleBottom) {
            // Caps the target so the view never scrolls past the end of the text.
            int target = Math.min(lineBottom + lines * lineHeight - viewHeight, layout.getHeight() - viewHeight);
            if(target > getScrollY()) {
                scrollTo(getScrollX(), target);
                return true;
            }
        }
        return scrolled;
    }

    /**
     * Closes the open undo entry, so the text being saved is a distinct point in the history.
     */
    public void prepareForSave() {
        undoStack.closeTop();
    }

    public void moveHorizontal(boolean left) {
        // Sends a lone key-down through normal key dispatch, as a D-pad press would.
        int keyCode = left ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT;;
        dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    public void moveVertical(boolean up) {
        int keyCode = up ? KeyEvent.KEYCODE_DPAD_UP : KeyEvent.KEYCODE_DPAD_DOWN;;
        dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With auto-indent on, Enter is consumed here and never reaches EditText's own newline
        // handling.
        if(keyCode == KeyEvent.KEYCODE_ENTER && autoIndent) {
            insertNewlineWithIndent();
            return true;
        }

        // Volume up moves left and volume down moves right, swapped when inverted; the volume keys
        // do nothing else while remapped.
        if(dpadRemapped) {
            if(keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                moveHorizontal(!dpadInverted);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                moveHorizontal(dpadInverted);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Runs before the input method gets the key, so the listener can claim Back first.
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && backKeyListener != null) {
            if(backKeyListener.onBackKey()) {
                return true;
            }
        }
        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    public boolean onKeyShortcut(int keyCode, KeyEvent event) {
        boolean handled;
        // Z undoes and Y redoes, and both count as handled even with nothing to undo; other
        // shortcuts go to the listener before EditText.
        switch(keyCode) {
            case KeyEvent.KEYCODE_Y:
                redo();
                handled = true;
                break;
            case KeyEvent.KEYCODE_Z:
                undo();
                handled = true;
                break;
            default:
                if(controlCommandListener != null && controlCommandListener.handleControlCommand(keyCode)) {
                    handled = true;
                } else {
                    handled = super.onKeyShortcut(keyCode, event);
                }
        }
        return handled;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Without wrapping, and with an exact size from the parent, the view takes that size as
        // given and skips EditText's own measuring.
        if(!lineWrap) {
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            if(widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY) {
                int widthSize = MeasureSpec.getSize(widthMeasureSpec);
                int heightSize = MeasureSpec.getSize(heightMeasureSpec);
                setMeasuredDimension(widthSize, heightSize);
                return;
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Example: on the line "\t  foo" with the caret after "foo", the text gains "\n\t  ". Only
     * whitespace before the caret is copied, and a selection is replaced. The edit passes through
     * the watcher, so it is undone as one closed entry.
     */
    public void insertNewlineWithIndent() {
        Editable text = getEditableText();
        if(text == null) {
            return;
        }

        int cursorPosition = Math.min(getSelectionStart(), getSelectionEnd());
        int selectionEnd = Math.max(getSelectionStart(), getSelectionEnd());

        int startOfLine = 0;
        // Scans back from the caret to the previous line break, or to the start of the text.
        for(int i = cursorPosition - 1; i >= 0; i--) {
            char c = text.charAt(i);
            if(c == '\n' || c == '\r') {
                startOfLine = i + 1;
                break;
            }
        }

        int endOfIndent = startOfLine;
        for(int i = startOfLine; i < cursorPosition; i++) {
            char ci = text.charAt(i);
            if((ci == ' ') || (ci == '\t')) {
                endOfIndent++;
                continue;
            }
            break;
        }

        CharSequence newIndent = text.subSequence(startOfLine, endOfIndent);
        StringBuilder newText = new StringBuilder();
        newText.append("\n");
        newText.append(newIndent);
        text.replace(cursorPosition, selectionEnd, newText);
    }

    /**
     * Numbers are 1-based layout lines, so with wrapping on each wrapped row counts. Zero goes to
     * the start, and a number past the last line goes to the end of the text.
     */
    void goToLine(int line) {
        Editable text = getEditableText();
        if(text == null) {
            return;
        }
        Layout textLayout = getLayout();
        if(textLayout == null) {
            return;
        }

        if(line > textLayout.getLineCount()) {
            line = -1;
        }
        // An index outside the layout leaves the selection as it was.
        try {
            if (line == 0) {
                setSelection(0);
            } else if(line == -1) {
                setSelection(text.length());
            } else {
                line--;
                int position = textLayout.getLineStart(line);
                if (position != -1) {
                    setSelectionClamped(position);
                }
            }
        } catch(IndexOutOfBoundsException e) {
            // Fail gracefully.
        }
    }

    void collapseToSelectionStart() {
        setSelectionClamped(getSelectionStart());
    }

    /**
     * Accepts the selection in either direction, and a bare caret or no selection does nothing.
     * The two flags are independent: copy alone leaves the text alone, and delete alone removes
     * without touching the clipboard. The deletion passes through the watcher, so it can be
     * undone.
     */
    void copyOrCutSelection(boolean delete, boolean copy) {
        Editable text = getEditableText();
        if(text == null) {
            return;
        }

        int selectionStart = getSelectionStart();
        int selectionEnd = getSelectionEnd();
        if(selectionStart == -1 || selectionEnd == -1) {
            return;
        }
        if(selectionStart == selectionEnd) {
            return;
        }
        if(selectionStart > selectionEnd) {
            int swapTemp = selectionEnd;
            selectionEnd = selectionStart;
            selectionStart = swapTemp;
        }
        if(copy) {
            clipboard.setText(text.subSequence(selectionStart, selectionEnd));
        }
        if(delete) {
            text.delete(selectionStart, selectionEnd);
        }
    }

    /**
     * With only a caret the clip is inserted there; a selection is replaced. An empty clipboard
     * changes nothing.
     */
    void pasteFromClipboard() {
        Editable text = getEditableText();
        if(text == null) {
            return;
        }

        int selectionStart = getSelectionStart();
        int selectionEnd = getSelectionEnd();
        if(selectionStart == -1) {
            return;
        }
        if(selectionStart > selectionEnd) {
            int swapTemp = selectionEnd;
            selectionEnd = selectionStart;
            selectionStart = swapTemp;
        }

        CharSequence clipText = clipboard.getText();
        if(clipText.length() > 0) {
            text.replace(selectionStart, selectionEnd, clipText);
        }
    }

    /**
     * Also hides the caret; while input is off, the filter turns every edit back.
     */
    public void setAllowInput(boolean allowInput) {
        this.allowInput = allowInput;
        setCursorVisible(allowInput);
    }

    /**
     * Reads "foregroundText" and "background" from the map as colour values and applies them at
     * once; the map is kept for getColorScheme.
     */
    public void setColorScheme(CountMap colorScheme) {
        this.colorScheme = colorScheme;
        int foreground = colorScheme.getCount("foregroundText");
        int background = colorScheme.getCount("background");
        setTextColor(foreground);
        setBackgroundColor(background);
    }

    public void setCorrectionsEnabled(boolean enabled) {
        // Without corrections, the input type also carries the no-suggestions flag.
        int inputType = enabled
                ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        setInputType(inputType);
    }

    public void setDpadRemap(boolean enabled, boolean inverted) {
        this.dpadRemapped = enabled;
        this.dpadInverted = inverted;
    }

    /**
     * Wrapping also decides how the fast-scroll label counts lines and whether onMeasure takes an
     * exact size as given.
     */
    public void setLineWrap(boolean lineWrap) {
        this.lineWrap = lineWrap;
        setHorizontallyScrolling(!lineWrap);
    }

    public void setOnBackKeyListener(BackKeyListener listener) {
        this.backKeyListener = listener;
    }

    public void setOnControlCommandListener(ControlCommandListener listener) {
        this.controlCommandListener = listener;
    }

    public void setOnDirtyStateChangeListener(DirtyStateListener listener) {
        this.dirtyStateListener = listener;
    }

    public void setTypefaceFixed(boolean enabled) {
        this.typefaceFixed = enabled;
        updateTypeface();
    }

    public void setTypefaceLight(boolean enabled) {
        this.typefaceLight = enabled;
        updateTypeface();
    }

    /**
     * Loads text without history: undo resets to the marker so it cannot reach past the loaded
     * text, and redo is emptied. The change still marks the view dirty, and the flag stays set
     * until clearDirty.
     */
    void setTextWithoutHistory(CharSequence text) {
        recordingSuppressed = true;
        try {
            setText(text);

            undoStack.reset(true);
            redoStack.reset(false);
        } finally {
            recordingSuppressed = false;
        }
    }

    /**
     * Reverts the last change through the entry's redo method, which writes the removed text back
     * and closes the entry; the entry then moves to the redo stack. The selection from before the
     * change is restored, clamped to the text, with its end never before its start. With only the
     * marker left, pop returns null and nothing happens.
     */
    void undo() {
        recordingSuppressed = true;
        try {
            EditHistoryEntry undoEntry = undoStack.pop();
            if (undoEntry == null) {
                return;
            }
            undoEntry.redo(getEditableText());
            redoStack.push(undoEntry);


            int length = getEditableText().length();
            int selectionStart = undoEntry.getSelectionStart();
            selectionStart = Math.max(0, Math.min(length, selectionStart));
            int selectionEnd = undoEntry.getSelectionEnd();
            selectionEnd = Math.max(selectionStart, Math.min(length, selectionEnd));
            setSelectionRangeClamped(selectionStart, selectionEnd);
        } finally {
            recordingSuppressed = false;
        }
        refreshDirtyState();
    }

    private class ScrollBarCallback implements ScrollBar.ScrollCallbacks {

        @Override
        public void setScroll(float value) {
            int extent = computeVerticalScrollExtent();
            int range = computeVerticalScrollRange();

            // Maps a fraction of the scrollable distance to a pixel offset. Example: range 5000
            // and extent 1000 leave 4000 to scroll, so 0.5 goes to 2000. Horizontal scroll is
            // reset to 0.
            int position = (int)(value * (range - extent));
            scrollTo(0, position);
        }

        @Override
        public void invalidate() {
            EditTextView.this.invalidate();
        }
    }
}
