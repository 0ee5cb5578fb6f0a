/*
 * Hosts a text editor screen: it loads a document from a FileNode extra or a content URI on a
 * background task, shows it in an EditTextView inside a zoomable container, and saves it through
 * SaveTask behind a progress dialog. A pulldown menu bar and a swappable action-mode bar sit above
 * the editor, with an optional overlay view (find bar or shortcut toolbar) inserted below it. The
 * task field holds the current load and secondaryTask the current save, and a save is refused
 * while a load is still running. Actions that would lose edits go through confirmDiscardChanges,
 * which carries a continuation to run after saving or discarding. Results from worker threads
 * reach the views by posting through the handler.
 */
package nextapp.fx.ui.textedit;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.error.ArchiveException;
import app.core3.IntPair;
import app.core2.CountMap;
import app.drawable.ColorUtil;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import interaction.InteractiveTaskThread;
import items.BasicItem;
import items.ClickableItem;
import items.ContextItem;
import items.DescribedItem;
import items.Divider;
import items.ItemGroup;
import items.PopupMenuView;
import items.Section;
import items.TaggedStateItem;
import items.ViewItem;
import app.launch.ActivityLauncher;
import meta.FileMeta;
import app.mime.MimeTypes;
import app.mime.MountTable;
import node.ActionableNode;
import node.ContainerNode;
import node.FileNode;
import node.SpecialNode;
import node.Titled;
import app.viewer.NumberPickerDialog;
import app.popup.PopupMenuFactory;
import app.recent.RecentItems;
import app.res.Strings;
import app.task.CancelException;
import app.task.TaskThread;
import app.text.SpanText;
import app.ui.layout.ShadowView;
import app.ui.layout.ThemeBuilder;
import app.ui.util.SystemUiUtil;
import app.ui.util.ToastUtil;
import app.ui.util.ViewUtil;
import app.card.ZoomBase;

import nextapp.fx.ui.activitysupport.BaseActivity;
import nextapp.fx.ui.res.ActionIcons;
import nextapp.fx.ui.viewer.NumberEntryDialog;
import nextapp.fx.ui.widget.ActionBarDialog;
import nextapp.fx.ui.widget.DialogUtil;
import nextapp.fx.ui.widget.MessageUtil;

import java.io.IOException;
import java.io.InputStream;

public class EditorActivity extends BaseActivity {
    private static final String ACTION_PREFS = "nextapp.fx.ui.fxsystem.TextEditPrefActivity";
    private static final String ACTION_EXEC = "nextapp.fx.ui.viewer.ExecActivity";
    /**
     * Request code for the preferences activity; onActivityResult matches on it to decide whether
     * the theme must be rebuilt.
     */
    private static final int ACTIVITY_REQUEST_PREFS = 1005;

    /**
     * Limits for the zoom preview copy: at most MAX_CATCHUP characters are copied, taking up to
     * SEQ_EXTRA characters past the last visible one. For example, visible offsets 20000 to 30000
     * give an end of 31000, which is cut back to 25000.
     */
    private static final int MAX_CATCHUP = 5000;
    private static final int SEQ_EXTRA = 1000;

    private ContainerNode currentFolder;
    private FileNode file;

    private LinearLayout contentLayout;

    /**
     * Latest system window insets, set in onApplyInsets and read by the padding, margin and
     * shadow-bounds code.
     */
    private final Rect contentPadding = new Rect();

    /**
     * Holds the running save task, kept apart from task (the load) so that startSecondaryTask can
     * refuse a save while a load runs.
     */
    private InteractiveTaskThread secondaryTask;

    private boolean lightTheme;
    private Resources resources;

    protected PopupMenuView pulldownBar;
    private PopupMenuView actionModeBar;

    /**
     * The view shown below the editor: the find bar or other overlay, or the shortcut toolbar when
     * nothing else is set. Null when neither is shown.
     */
    private View extraView;
    /**
     * Non-null only between the first zoom event and the final one; it is a disabled copy of the
     * visible text that is resized in place of the editor.
     */
    private EditText sequenceOverlay;
    /**
     * Selection and visible range captured when the zoom preview starts, used to restore the
     * editor once the final zoom size is applied.
     */
    private SelectionState selectionState = null;
    private ShadowView insetsView;
    private ZoomBase zoomView;
    protected Handler handler;
    EditTextView editor;

    String encoding;
    FileMeta fileMeta;
    private InteractiveTaskThread task;

    private int backgroundColor;
    /**
     * The model shown in the action-mode bar, or null when the pulldown bar is shown instead.
     */
    private ItemGroup activeMenu;

    /**
     * True when the pulldown bar is hidden; this changes the editor's top padding and the shadow
     * bounds.
     */
    private boolean barsHidden = false;
    private TaggedStateItem shortcutsItem;
    private TaggedStateItem autoCorrectItem;
    private TaggedStateItem lineWrapItem;
    private TaggedStateItem characterItem;
    /**
     * Set by setFile from the MIME type of the file name; buildMenu adds the Play item only when
     * it is true.
     */
    private boolean shellScript;

    /**
     * Back key handling in priority order: close an open pulldown, then the secondary menu, then
     * an overlay other than the shortcut toolbar, then ask before discarding unsaved edits.
     * Returning false leaves the key unconsumed for a clean document with nothing open.
     */
    @Override
    public boolean onBackKey(int keyCode, KeyEvent event) {
        if (pulldownBar.dismiss()) {
            return true;
        }
        if (activeMenu != null) {
            setSecondaryMenu(null);
            return true;
        } else {
            if (isOverlayShown()) {
                setOverlayView(null);
                return true;
            }
            if (editor.isDocumentDirty()) {
                confirmDiscardChanges(EditorActivity.this::finish);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Does nothing while a secondary menu is shown; if the bars were hidden, the first press only
     * reveals them, and only a later press opens the pulldown.
     */
    @Override
    public void onMenuKeyUp(int keyCode, KeyEvent event) {
        if (activeMenu != null) {
            return;
        }
        if (pulldownBar.dismiss()) {
            return;
        }

        if (setBarsHidden(false)) {
            return;
        }

        pulldownBar.focusAndShow();
    }

    /**
     * Only the preferences activity is handled; result code 2 from it leads to a full theme
     * rebuild.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        if (requestCode == ACTIVITY_REQUEST_PREFS) {
            if (resultCode == 2) {
                applyTheme2();
            }
        }
    }

    /**
     * Rebuilds the pulldown items after a configuration change.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        pulldownBar.rebuildItems();
    }

    /**
     * Order matters here: zoomView must exist before createEditor adds the editor to it,
     * showProgress then swaps the editor out for a spinner until a document is shown, and
     * applyTheme2 creates both menu bars. The insets listener is installed only after that,
     * because onApplyInsets sets margins on both bars.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        resources = getResources();

        FrameLayout rootLayout = new FrameLayout(this);
        setContentView(rootLayout);

        contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setClipChildren(false);
        rootLayout.addView(contentLayout);

        // Shadow overlay over the whole frame, tinted with the editor background. Its bounds are
        // the system insets, with the top taken from the measured height of the pulldown bar
        // whenever the bars are visible.
        rootLayout.addView(insetsView = new ShadowView(this, new ShadowView.ShadowHost() {

            @Override
            public int getPrimaryColor() {
                return 0;
            }

            @Override
            public int getTintColor() {
                return EditorActivity.this.backgroundColor;
            }

            @Override
            public Rect getHostBounds() {
                Rect rect = new Rect(EditorActivity.this.contentPadding);
                EditorActivity.this.pulldownBar.measure(
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                if (!EditorActivity.this.barsHidden) {
                    rect.top = EditorActivity.this.pulldownBar.getMeasuredHeight();
                }
                return rect;
            }

            @Override
            public boolean isShadowVisible() {
                return true;
            }
        }));

        zoomView = new ZoomBase(this);
        zoomView.setZoomEnabled(true);
        zoomView.setOnZoomListener(this::onZoomChanged);
        zoomView.setLayoutParams(ViewUtil.linearLayoutParamsWeighted(true, true, 1));

        // The editor is created before the theme so that setInputDisabled and applyPreferences
        // find it in place.
        createEditor();
        showProgress();
        applyTheme2();

        ViewCompat.setOnApplyWindowInsetsListener(contentLayout, this::onApplyInsets);

        processIntent(getIntent());
    }

    /**
     * Cancels any running load before the activity goes away.
     */
    @Override
    protected void onDestroy() {
        setTask(null);
        super.onDestroy();
    }

    /**
     * With unsaved edits, a new intent that names a file or URI first asks to save or discard. An
     * intent with no content just toasts the name of the document already open and keeps it.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (editor.isDocumentDirty()) {
            if (hasIntentContent(intent)) {
                confirmDiscardChanges(() -> processIntent(intent));
            } else {
                ToastUtil.showToast(this, getString(Strings.EDITING_DOCUMENT,
                        FileDisplayNames.getDisplayName(this, file)));
            }
        } else {
            processIntent(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        applyPreferences();
    }

    @Override
    public boolean onSearchRequested() {
        showFindBar();
        return true;
    }

    /**
     * Rebuilds the window colors and both menu bars from the editor color scheme. The theme counts
     * as light when the average channel of the background is above 127, so white (255) is light
     * and a dark gray (64) is dark. The status bar and both bars use the background mixed 0.1
     * toward black on a light theme or toward white on a dark one.
     */
    private void applyTheme2() {
        CountMap colorScheme = lifecycle.resolveLightEditorColors();
        backgroundColor = colorScheme.getCount("background");
        lightTheme = ColorUtil.averageChannel(backgroundColor) > 127;

        Rect popupInset = new Rect(contentPadding.left, contentPadding.top, contentPadding.right, 0);

        Window window = getWindow();
        int statusBarColor = ColorUtil.interpolate(backgroundColor, lightTheme ? 0xFF000000 : 0xFFFFFFFF, 0.1f, false);
        window.setStatusBarColor(statusBarColor);
        window.setNavigationBarColor(backgroundColor);
        SystemUiUtil.setLightStatusBar(window, lightTheme);
        SystemUiUtil.setLightNavigationBar(window, lightTheme);

        PopupMenuFactory popupBarFactory = new PopupMenuFactory(this, lifecycle);
        pulldownBar = popupBarFactory.buildMenu(PopupMenuFactory.PopupStyle.ACTIVITY_PULLDOWN, contentLayout, lightTheme ? 2 : 1);
        pulldownBar.setBackgroundColor(statusBarColor);
        pulldownBar.setCellMargins(popupInset, popupInset);
        popupBarFactory.applyGridStyle(pulldownBar);
        pulldownBar.setOnMenuActiveListener(this::setInputDisabled);
        pulldownBar.setLayoutParams(ViewUtil.linearLayoutParams(true, false));
        // buildMenu fills the new pulldownBar, so it must run after the bar is created and before
        // it is shown.
        buildMenu();

        actionModeBar = popupBarFactory.buildMenu(PopupMenuFactory.PopupStyle.ACTIVITY_ACTION_MODE, contentLayout, !lightTheme ? 1 : 2);
        actionModeBar.setBackgroundColor(statusBarColor);
        actionModeBar.setCellMargins(popupInset, popupInset);
        popupBarFactory.applyCompactStyle(actionModeBar);
        actionModeBar.setLayoutParams(ViewUtil.linearLayoutParams(true, false));
        actionModeBar.setVisibility(View.GONE);

        // Clearing contentLayout also drops the old overlay view. Bars and zoomView are re-added
        // first because setOverlayView inserts its view right after zoomView and adds nothing when
        // zoomView is absent.
        contentLayout.removeAllViews();
        contentLayout.addView(pulldownBar);
        contentLayout.addView(actionModeBar);
        contentLayout.addView(zoomView);

        setOverlayView(null);

        insetsView.updateGradient();
    }

    /**
     * Each zoom step updates the preview copy, and the FINAL phase forces the new size onto the
     * editor itself.
     */
    private void onZoomChanged(ZoomBase.ZoomPhase phase, int zoom) {
        updateSequenceOverlay(zoom, phase == ZoomBase.ZoomPhase.FINAL);
    }

    /**
     * Wired to the pulldown's menu-active listener: editor input is turned off while the menu is
     * active and back on when it closes.
     */
    private void setInputDisabled(boolean disabled) {
        if (editor != null) {
            editor.setAllowInput(!disabled);
        }
    }

    /**
     * Builds the editor, hooks dirty-state, control-key and back-key callbacks, and adds it to
     * zoomView. Padding is set now using whatever insets are known and is reapplied when insets
     * arrive.
     */
    @SuppressLint("RtlHardcoded")
    private void createEditor() {
        editor = new EditTextView(this);
        updateTextPadding();
        editor.setOnDirtyStateChangeListener(this::onDirtyStateChanged);
        editor.setAutoScrollRate(settings.getTypingScrollRateNormal(), settings.getTypingScrollRateExtreme());
        editor.setOnControlCommandListener(this::onControlCommand);
        editor.setOnBackKeyListener(this::onEditorBackKey);
        editor.setGravity(Gravity.LEFT | Gravity.TOP);
        zoomView.addView(editor);
    }

    /**
     * The editor's own back key first closes a secondary menu, then reveals hidden bars. The
     * return value reports whether either happened.
     */
    private boolean onEditorBackKey() {
        if (setSecondaryMenu(null)) {
            return true;
        }
        return setBarsHidden(false);
    }

    /**
     * Builds the pulldown model. The root holds, in order, a title item, the hide-bars button and
     * the View, Edit and File sections. It is rebuilt on each setFile, so the title and the
     * shell-only Play item follow the current file. The toggle items take their initial state from
     * settings, and their handlers write the item state back to settings.
     */
    private void buildMenu() {
        Section menuFile = new Section(null, ActionIcons.getIconAlt(resources, "action_overflow", lightTheme));
        menuFile.setSelectedIndex(2);
        menuFile.addItem(new BasicItem(resources.getString(Strings.NEW_DOCUMENT), ActionIcons.getIconAlt(resources, "action_new", lifecycle.lightIcon), this::onNewAction));
        menuFile.addItem(new BasicItem(resources.getString(Strings.OPEN_DOCUMENT), ActionIcons.getIconAlt(resources, "action_open", lifecycle.lightIcon), this::onOpenAction));
        menuFile.addItem(new BasicItem(resources.getString(Strings.SAVE), ActionIcons.getIconAlt(resources, "action_save", lifecycle.lightIcon), this::onSaveAction));
        menuFile.addItem(new BasicItem(resources.getString(Strings.SAVE_AS), ActionIcons.getIconAlt(resources, "action_save_as", lifecycle.lightIcon), this::onSaveAsAction));
        menuFile.addItem(new BasicItem(resources.getString(Strings.DETAILS), ActionIcons.getIconAlt(resources, "action_details", lifecycle.lightIcon), this::onDetailsAction));
        if (shellScript) {
            menuFile.addItem(new Divider());
            menuFile.addItem(new BasicItem(
                    resources.getString(Strings.PLAY),
                    ActionIcons.getIconAlt(resources, "action_play", lifecycle.lightIcon),
                    this::onPlayAction));
        }

        Section menuEdit = new Section(null, ActionIcons.getIconAlt(resources, "action_edit", lightTheme));
        menuEdit.setSelectedIndex(2);
        menuEdit.addItem(new BasicItem(resources.getString(Strings.HISTORY), ActionIcons.getIconAlt(resources, "action_history", lifecycle.lightIcon), this::onHistoryAction));
        menuEdit.addItem(new BasicItem(resources.getString(Strings.SEARCH), ActionIcons.getIconAlt(resources, "action_search", lifecycle.lightIcon), this::onSearchAction));
        menuEdit.addItem(new BasicItem(resources.getString(Strings.CUT), ActionIcons.getIconAlt(resources, "action_cut", lifecycle.lightIcon), this::onCutAction));
        menuEdit.addItem(new BasicItem(resources.getString(Strings.COPY), ActionIcons.getIconAlt(resources, "action_copy", lifecycle.lightIcon), this::onCopyAction));
        menuEdit.addItem(new BasicItem(resources.getString(Strings.DELETE), ActionIcons.getIconAlt(resources, "action_delete", lifecycle.lightIcon), this::onDeleteAction));
        menuEdit.addItem(new BasicItem(resources.getString(Strings.PASTE), ActionIcons.getIconAlt(resources, "action_paste", lifecycle.lightIcon), this::onPasteAction));
        menuEdit.addItem(new BasicItem(resources.getString(Strings.SELECT_NONE), ActionIcons.getIconAlt(resources, "action_select_empty", lifecycle.lightIcon), this::onClearSelectionAction));
        menuEdit.addItem(new BasicItem(resources.getString(Strings.SELECT_ALL), ActionIcons.getIconAlt(resources, "action_text_select_all", lifecycle.lightIcon), this::onSelectAllAction));
        menuEdit.addItem(new BasicItem(resources.getString(Strings.CURSOR_START), ActionIcons.getIconAlt(resources, "action_arrow_up_limit", lifecycle.lightIcon), this::onCursorStartAction));
        menuEdit.addItem(new BasicItem(resources.getString(Strings.JUMP_TO), ActionIcons.getIconAlt(resources, "action_arrow_jump", lifecycle.lightIcon), this::onGoToAction));
        menuEdit.addItem(new BasicItem(resources.getString(Strings.CURSOR_END), ActionIcons.getIconAlt(resources, "action_arrow_down_limit", lifecycle.lightIcon), this::onCursorEndAction));

        Section menuView = new Section(null, ActionIcons.getIconAlt(resources, "action_view", lightTheme));
        menuView.setSelectedIndex(2);

        autoCorrectItem = new TaggedStateItem(
                resources.getString(Strings.AUTO_CORRECT),
                ActionIcons.getIconAlt(resources, "action_autocorrect", lifecycle.lightIcon),
                null,
                true,
                this::onAutoCorrectAction);
        autoCorrectItem.setSelected(settings.isTextEditCorrections());
        menuView.addItem(autoCorrectItem);

        lineWrapItem = new TaggedStateItem(
                resources.getString(Strings.LINE_WRAP),
                ActionIcons.getIconAlt(resources, "action_line_wrap", lifecycle.lightIcon),
                null,
                true,
                this::onLineWrapAction);
        lineWrapItem.setSelected(settings.isTextViewLineWrap());
        menuView.addItem(lineWrapItem);

        BasicItem sizeItem = new BasicItem(
                resources.getString(Strings.TEXT_SIZE),
                ActionIcons.getIconAlt(resources, "action_size", lifecycle.lightIcon),
                this::onSizeAction);
        sizeItem.setChecked(true);
        menuView.addItem(sizeItem);

        characterItem = new TaggedStateItem(
                resources.getString(Strings.CHARACTER_MAP),
                ActionIcons.getIconAlt(resources, "action_character", lifecycle.lightIcon),
                null,
                true,
                this::onCharacterAction
        );
        characterItem.setSelected(settings.isTextViewFixedFont());
        menuView.addItem(characterItem);

        BasicItem colorsItem = new BasicItem(
                resources.getString(Strings.THEME),
                ActionIcons.getIconAlt(resources, "action_theme", lifecycle.lightIcon),
                this::showSettings);
        colorsItem.setChecked(true);
        menuView.addItem(colorsItem);

        shortcutsItem = new TaggedStateItem(
                resources.getString(Strings.SHORTCUTS),
                ActionIcons.getIconAlt(resources, "action_editor_shortcuts", lifecycle.lightIcon),
                null,
                true,
                this::onShortcutsAction);
        shortcutsItem.setSelected(settings.isTextEditShortcutBar());
        menuView.addItem(shortcutsItem);

        menuView.addItem(new BasicItem(
                resources.getString(Strings.SETTINGS),
                ActionIcons.getIconAlt(resources, "action_settings", lifecycle.lightIcon),
                this::onPrefsAction));

        // Title entry computed on demand: the subtitle is Unsaved while the editor is dirty, Saved
        // when a file is set, and empty for a clean new document.
        DescribedItem titleItem = new DescribedItem() {

            @Override
            public boolean isVisible() {
                return true;
            }

            @Override
            public CharSequence getTitle() {
                return SpanText.capitalWords(FileDisplayNames.getDisplayName(EditorActivity.this, EditorActivity.this.file));
            }

            @Override
            public Drawable getIcon() {
                return ActionIcons.getIconAlt(EditorActivity.this.resources, "action_edit_file", EditorActivity.this.lightTheme);
            }

            @Override
            public CharSequence getSubtitle() {
                EditTextView editor = EditorActivity.this.editor;
                if (editor != null && editor.isDocumentDirty()) {
                    return EditorActivity.this.resources.getString(Strings.UNSAVED);
                }
                return EditorActivity.this.file == null ? "" : EditorActivity.this.resources.getString(Strings.SAVED);
            }
        };

        // Has no label; its action hides the pulldown bar by way of setBarsHidden(true).
        BasicItem resetItem = new BasicItem(null,
                ActionIcons.getIconAlt(resources, "action_zoom_actual", lightTheme),
                this::onZoomAction);

        Section root = new Section();
        root.addItem(titleItem);
        root.addItem(resetItem);
        root.addItem(menuView);
        root.addItem(menuEdit);
        root.addItem(menuFile);

        pulldownBar.setReducedHorizontalPadding(true);
        pulldownBar.setModel(root);
    }

    private void onOpenAction(ClickableItem item) {
        openDocument();
    }

    private void openDocument() {
        if (editor.isDocumentDirty()) {
            confirmDiscardChanges(this::showOpenDialog);
        } else {
            showOpenDialog();
        }
    }

    private void onSaveAction(ClickableItem item) {
        saveDocument(null);
    }

    /**
     * A document with no file goes through Save As; otherwise it is written in place.
     * finalCallback, which may be null, runs only after a successful save.
     */
    private void saveDocument(Callback finalCallback) {
        if (file == null) {
            showSaveAsDialog(finalCallback);
        } else {
            saveWithProgress(file, finalCallback);
        }
    }

    /**
     * The dialog starts in currentFolder, and a chosen file is loaded with a null encoding.
     */
    private void showOpenDialog() {
        FileSelectDialog pathSelectDialog = new FileSelectDialog(this);
        pathSelectDialog.setPath(currentFolder);
        pathSelectDialog.setListener(this::openFileInBackground);
        pathSelectDialog.show();
    }

    /**
     * Snapshot of the editor taken when a zoom gesture starts: selection, scroll offset, and the
     * character offsets under the top-left and bottom-right corners. Negative offsets are clamped
     * to 0. If the lookup throws, the offsets stay at 0, or only visibleEnd stays 0 when the
     * second lookup fails.
     */
    private static class SelectionState {
        private final int selectionStart;
        private final int selectionEnd;
        private final IntPair scrollPosition;
        private final int visibleStart;
        private final int visibleEnd;

        private SelectionState(EditTextView editor) {
            this.selectionStart = editor.getSelectionStart();
            this.selectionEnd = editor.getSelectionEnd();
            this.scrollPosition = new IntPair(editor.getScrollX(), editor.getScrollY());

            int visibleStart = 0;
            int visibleEnd = 0;
            try {
                visibleStart = editor.getOffsetForPosition(0, 0);
                visibleStart = Math.max(0, visibleStart);
                visibleEnd = editor.getOffsetForPosition(editor.getWidth(), editor.getHeight());
                visibleEnd = Math.max(0, visibleEnd);
            } catch (IndexOutOfBoundsException iobe) {
                Log.e("nextapp.fx", "Text analysis error.", iobe);
            }

            this.visibleStart = visibleStart;
            this.visibleEnd = visibleEnd;
        }

    }

    /**
     * Sides get a quarter of lifecycle.spacing plus the side insets, so spacing 16 with a 24 px
     * left inset gives 28 px. The top inset is added only while the bars are hidden, because the
     * visible pulldown bar already sits above the editor. The bottom inset is always applied.
     */
    private void updateTextPadding() {
        EditText editor = this.editor;
        if (editor == null) {
            return;
        }

        int spacing = lifecycle.spacing;
        int quarterSpacing = spacing / 4;
        editor.setPadding(
                quarterSpacing + contentPadding.left,
                (barsHidden ? contentPadding.top : 0),
                spacing / 4 + contentPadding.right,
                contentPadding.bottom);
    }

    /**
     * Progress dialog for a save. A Cancel tap only closes it once the task has finished or
     * failed. A long press on Cancel marks it finished and cancels the task, so the next tap can
     * close it.
     */
    class ProgressDialog extends ActionBarDialog {
        private TaskThread taskHandle;
        private boolean finished = false;
        private final LinearLayout contentLayout;
        private final ProgressBar progressBar;
        private long lastUpdate = 0;

        private ProgressDialog() {
            super(EditorActivity.this, ActionBarDialog.DialogType.DEFAULT);
            setHeader(Strings.PROGRESS_TITLE);
            Section menu = new Section();
            BasicItem item = new BasicItem(EditorActivity.this.getString(Strings.CANCEL), null, this::onCancelAction);
            item.setContextListener(this::onStopAction);
            menu.addItem(item);
            setMenuModel(menu);

            this.contentLayout = getDefaultContentLayout();

            progressBar = new ProgressBar(EditorActivity.this, null, android.R.attr.progressBarStyleHorizontal);
            // Progress positions are shown against a maximum of 1000.
            progressBar.setMax(1000);

            contentLayout.addView(progressBar);
        }

        /**
         * Shared by the Cancel tap and the back button: the dialog stays open with a still-running
         * toast until finished is set.
         */
        private void attemptDismiss() {
            if (finished) {
                dismiss();
            } else {
                ToastUtil.showToastResource(EditorActivity.this, Strings.STILL_RUNNING);
            }
        }

        private void onCancelAction(ClickableItem clickableItem) {
            attemptDismiss();
        }

        private void onStopAction(ContextItem contextItem) {
            finished = true;

            TaskThread handle = taskHandle;
            if (handle != null) {
                handle.cancel();
            }
        }

        private void setTaskHandle(TaskThread taskHandle) {
            this.taskHandle = taskHandle;
        }

        @Override
        public void onBackPressed() {
            attemptDismiss();
        }

        private void showErrorView(int message) {
            contentLayout.removeAllViews();
            contentLayout.addView(lifecycle.createTextView(ThemeBuilder.TextStyle.WINDOW_ERROR, message));
        }

        private void updateProgress(int position) {
            progressBar.setProgress(position);
        }

        /**
         * May be called from the save thread; finished is set so the dialog can then be dismissed,
         * and the error view is swapped in on the UI thread.
         */
        final void onError(final int message) {
            finished = true;
            EditorActivity.this.handler.post(() -> showErrorView(message));
        }

        /**
         * Throttled to one posted update per 500 ms. lastUpdate starts at 0, so the first call
         * always passes, while calls 200 ms after the last update are dropped.
         */
        final void onProgress(final int position) {
            if (System.currentTimeMillis() - lastUpdate < 500) {
                return;
            }
            lastUpdate = System.currentTimeMillis();
            EditorActivity.this.handler.post(() -> updateProgress(position));
        }
    }

    /**
     * Opens the color scheme dialog; closing it reapplies preferences and rebuilds the theme.
     */
    private void showSettings(ClickableItem item) {
        ColorSchemeDialog colorSchemeDialog = new ColorSchemeDialog(this);
        colorSchemeDialog.setDismissListener(this::onSettingsChanged);
        colorSchemeDialog.show();
    }

    /**
     * The pulldown is dismissed first because applyTheme2 replaces the bar.
     */
    private void onSettingsChanged() {
        pulldownBar.dismiss();
        applyPreferences();
        applyTheme2();
    }

    // Refreshes the menu so the title's saved/unsaved state is current.
    private void onDirtyStateChanged(boolean dirty) {
        pulldownBar.rebuildItems();
    }

    /**
     * copyOrCutSelection receives a different pair of flags for each action: cut passes true,true,
     * copy false,true, and delete true,false.
     */
    private void onCutAction(ClickableItem item) {
        editor.copyOrCutSelection(true, true);
    }

    private void onCopyAction(ClickableItem item) {
        editor.copyOrCutSelection(false, true);
    }

    private void onDeleteAction(ClickableItem item) {
        editor.copyOrCutSelection(true, false);
    }

    private void onPasteAction(ClickableItem item) {
        editor.pasteFromClipboard();
    }

    private void onNewAction(ClickableItem item) {
        newDocument();
    }

    /**
     * Asks to save or discard first when the document is dirty; resetDocument runs only after that
     * choice.
     */
    private void newDocument() {
        if (editor.isDocumentDirty()) {
            confirmDiscardChanges(this::resetDocument);
        } else {
            resetDocument();
        }
    }

    /**
     * Stores the toggle's current state in settings, and applyPreferences pushes it to the editor.
     */
    private void onAutoCorrectAction(ClickableItem item) {
        settings.setTextEditCorrections(autoCorrectItem.isSelected());
        applyPreferences();
    }

    private void onSaveAsAction(ClickableItem item) {
        showSaveAsDialog(null);
    }

    private void onUndoAction(ClickableItem item) {
        editor.undo();
    }

    private void onRedoAction(ClickableItem item) {
        editor.redo();
    }

    private void onLineWrapAction(ClickableItem item) {
        settings.setTextViewLineWrap(lineWrapItem.isSelected());
        applyPreferences();
    }

    private void onShortcutsAction(ClickableItem item) {
        settings.setTextEditShortcutBar(shortcutsItem.isSelected());
        applyPreferences();
    }

    private void onGoToAction(ClickableItem item) {
        showGoToDialog();
    }

    private void showGoToDialog() {
        NumberEntryDialog gotoDialog = new NumberEntryDialog(this);
        gotoDialog.setListener(this::goToLine);
        gotoDialog.show();
    }

    private void goToLine(int line) {
        editor.goToLine(line);
    }

    private void onSearchAction(ClickableItem item) {
        showFindBar();
    }

    /**
     * Shows a find bar as the secondary menu: a close button, a single-line search field, and
     * previous and next buttons. The IME search action or Enter searches forward. The field takes
     * focus once the menu is shown.
     */
    private void showFindBar() {
        LinearLayout editArea = TextEditViews.createLayout(this);
        int spacing = lifecycle.spacing;
        editArea.setPadding(0, (spacing / 5), 0, (spacing / 5) + 1);

        final EditText findText = TextEditViews.createEditText(this);
        findText.setLayoutParams(ViewUtil.linearLayoutParamsWeighted(true, true, 1));
        findText.setHint(Strings.SEARCH_HINT);
        findText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        findText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_SEARCH);
        findText.setSingleLine();
        findText.setOnEditorActionListener((view, actionId, keyEvent) -> onEditorAction(findText, view, actionId, keyEvent));

        editArea.addView(findText);

        Section action = new Section();
        action.addItem(new BasicItem(null, ActionIcons.getIconAlt(resources, "action_x", lightTheme), this::onCloseMenuAction));
        action.addItem(new ViewItem() {

            @Override
            public boolean isVisible() {
                return true;
            }

            @Override
            public View getView() {
                return editArea;
            }

            @Override
            public boolean isDismissable() {
                return true;
            }

            @Override
            public boolean isPressed() {
                return false;
            }
        });

        action.addItem(new BasicItem(null, ActionIcons.getIconAlt(resources, "action_arrow_left", lightTheme), a -> onFindPrevious(findText, a)));
        action.addItem(new BasicItem(null, ActionIcons.getIconAlt(resources, "action_arrow_right", lightTheme), a -> onFindNext(findText, a)));

        setSecondaryMenu(action);
        findText.requestFocus();
    }

    /**
     * Always returns true, so every editor action from the search field is consumed, including
     * ones that do not search.
     */
    private boolean onEditorAction(EditText findText, TextView textView, int actionId, KeyEvent keyEvent) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH
                || (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN
                && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            findText(String.valueOf(findText.getText()), false);
        }
        return true;
    }

    private void onCloseMenuAction(ClickableItem a) {
        setSecondaryMenu(null);
    }

    private void onFindPrevious(EditText findText, ClickableItem a) {
        findText(String.valueOf(findText.getText()), true);
    }

    private void onFindNext(EditText findText, ClickableItem a) {
        findText(String.valueOf(findText.getText()), false);
    }

    /**
     * Case-insensitive search that wraps around. Forward searching starts at the selection end and
     * backward searching at one before the selection start; if nothing is found from there, it
     * searches again from the far end of the text. For "abcabc" and "bc", a forward search from
     * selection end 3 selects 4..6, the next wraps from 6 to index 0 and selects 1..3, and a
     * backward search from selection start 4 starts at 3 and selects 1..3.
     */
    private void findText(String value, boolean backwards) {
        String lowerCaseFind = value.toLowerCase();
        String lowerCaseSearch = String.valueOf(editor.getText()).toLowerCase();
        int end = lowerCaseSearch.length();
        int findLength = lowerCaseFind.length();

        // An empty query does nothing at all, while an empty document reports not found.
        if (findLength == 0) {
            return;
        }

        if (end == 0) {
            ToastUtil.showToastResource(this, Strings.NOT_FOUND);
            return;
        }

        int start;
        if (backwards) {
            start = editor.getSelectionStart() - 1;
            if (start < 0) {
                start = end - 1;
            }
        } else {
            start = editor.getSelectionEnd();
            if (start > end - 1) {
                start = 0;
            }
        }

        // Keeps start within 0..end-1 whatever the selection is.
        start = Math.max(0, Math.min(end - 1, start));

        int position = backwards ? lowerCaseSearch.lastIndexOf(lowerCaseFind, start) : lowerCaseSearch.indexOf(lowerCaseFind, start);
        if (position == -1) {
            position = backwards ? lowerCaseSearch.lastIndexOf(lowerCaseFind) : lowerCaseSearch.indexOf(lowerCaseFind);
        }
        if (position == -1) {
            ToastUtil.showToastResource(this, Strings.NOT_FOUND);
        } else {
            editor.setSelection(position, position + findLength);
            editor.requestFocus();
        }
    }

    private void onSelectAllAction(ClickableItem item) {
        editor.selectAllText();
    }

    private void onClearSelectionAction(ClickableItem item) {
        editor.collapseToSelectionStart();
    }

    private void onCursorStartAction(ClickableItem item) {
        editor.goToLine(0);
    }

    private void onCursorEndAction(ClickableItem item) {
        editor.goToLine(-1);
    }

    /**
     * Walks back from position to just after the previous CR or LF, or to 0 when none is found.
     * For "ab\ncd" and position 4, it checks index 3 ('c') and index 2 ('\n') and returns 3.
     */
    private int findLineStart(CharSequence text, int position) {
        while (position > 0) {
            position--;
            char c = text.charAt(position);
            if (c == '\n' || c == '\r') {
                return position + 1;
            }
        }
        return 0;
    }

    // While zooming, a lightweight copy of the visible text is scaled instead of the editor;
    // on the final zoom phase the size is applied to the editor and the copy removed.
    @SuppressLint("RtlHardcoded")
    private synchronized void updateSequenceOverlay(int zoom, boolean force) {
        // Nothing to preview while the editor is not attached to a parent, for example while the
        // loading spinner is shown.
        if (editor == null || editor.getParent() == null) {
            return;
        }

        boolean lineWrap = settings.isTextViewLineWrap();

        // The copy is built only once per gesture; a forced final call with no copy returns, so
        // there is nothing to restore.
        if (sequenceOverlay == null) {
            if (force) {
                return;
            }

            SelectionState state = new SelectionState(editor);

            CharSequence text = editor.getText();
            int textStart;
            // With line wrap off, the copy starts at the beginning of the logical line, so
            // horizontal scrolling keeps the same column offset.
            if (lineWrap) {
                textStart = state.visibleStart;
            } else {
                textStart = findLineStart(text, state.visibleStart);
            }
            int textEnd = Math.min(state.visibleEnd + SEQ_EXTRA, text.length());
            if (textEnd - textStart > MAX_CATCHUP) {
                textEnd = textStart + MAX_CATCHUP;
            }
            int textLength = text.length();
            // Clamping keeps subSequence valid even if the snapshot offsets fall outside the
            // current text.
            textStart = Math.max(0, Math.min(textLength, textStart));
            textEnd = Math.max(textStart, Math.min(textLength, textEnd));
            text = text.subSequence(textStart, textEnd);

            sequenceOverlay = new EditText(this);
            sequenceOverlay.setGravity(Gravity.LEFT | Gravity.TOP);
            sequenceOverlay.setEnabled(false);
            sequenceOverlay.setPadding(editor.getPaddingLeft(), editor.getPaddingTop(), editor.getPaddingRight(), editor.getPaddingBottom());
            sequenceOverlay.setText(text);
            CountMap colorScheme = editor.getColorScheme();
            if (colorScheme != null) {
                sequenceOverlay.setTextColor(colorScheme.getCount("foregroundText"));
            }
            sequenceOverlay.setTypeface(editor.getTypeface());
            sequenceOverlay.setHorizontallyScrolling(!settings.isTextViewLineWrap());

            editor.setVisibility(View.GONE);
            zoomView.addView(sequenceOverlay);

            // The selection is shifted into the copy's coordinates and clamped to its length. For
            // textStart 1000 and selection 1200..1210, the copy selects 200..210.
            int selectionEnd = text.length();
            sequenceOverlay.setSelection(
                    Math.max(0, Math.min(selectionEnd, state.selectionStart - textStart)),
                    Math.max(0, Math.min(selectionEnd, state.selectionEnd - textStart)));
            sequenceOverlay.setScrollX(state.scrollPosition.first);
            selectionState = state;
        }

        // The zoom value is divided by 10 before settings adjusts it into a font size, so zoom 150
        // passes 15.
        int textSize = settings.adjustTextViewFontSize(zoom / 10);
        sequenceOverlay.setTextSize(textSize);
        // On the final phase, the line height is read from the copy at the new size before the
        // copy is removed. The editor then gets the same size back with the saved selection and is
        // scrolled by that height times the number of lines before the first visible character.
        if (force) {
            int lineHeight = sequenceOverlay.getLineHeight();
            zoomView.removeView(sequenceOverlay);
            sequenceOverlay = null;
            editor.setTextSize(textSize);
            editor.setVisibility(View.VISIBLE);
            if (selectionState != null) {
                editor.setSelection(selectionState.selectionStart, selectionState.selectionEnd);
                int lines = countLinesBefore(editor.getText(), selectionState.visibleStart);
                if (lines != -1) {
                    editor.setScrollY(lineHeight * lines);
                }
            }
        }
    }

    /**
     * Counts line breaks before position as the larger of the CR and LF counts, so CRLF, LF-only
     * and CR-only text each count one per line. For "a\r\nb\r\nc" and position 6, both counts are
     * 2 and it returns 2. Returns -1 when position is at or past the end of the text.
     */
    private int countLinesBefore(CharSequence text, int position) {
        try {
            if (position >= text.length()) {
                return -1;
            }

            int crCount = 0;
            int lfCount = 0;
            for (int x = 0; x < position; x++) {
                char c = text.charAt(x);
                if (c == 0x0A) {
                    lfCount++;
                } else if (c == 0x0D) {
                    crCount++;
                }
            }
            return Math.max(crCount, lfCount);
        } catch (IndexOutOfBoundsException iobe) {
            Log.e("nextapp.fx", "Unexpected index error.", iobe);
            return -1;
        }
    }

    private void onDetailsAction(ClickableItem item) {
        showDetails();
    }

    private void showDetails() {
        FileStatisticsDialog dialog = new FileStatisticsDialog(this, file, FileDisplayNames.getDisplayName(this, file), editor);
        dialog.show();
    }

    private void onPlayAction(ClickableItem item) {
        runScript();
    }

    private void onHistoryAction(ClickableItem item) {
        showEditMenu();
    }

    /**
     * Shows a secondary menu with close, Undo and Redo.
     */
    private void showEditMenu() {
        Section section = new Section();
        section.addItem(new BasicItem(null, ActionIcons.getIconAlt(resources, "action_x", lightTheme), this::onDismissMenuAction));
        section.addItem(new Divider());
        section.addItem(new BasicItem(resources.getString(Strings.UNDO), ActionIcons.getIconAlt(resources, "action_undo", lightTheme), this::onUndoAction));
        section.addItem(new BasicItem(resources.getString(Strings.REDO), ActionIcons.getIconAlt(resources, "action_redo", lightTheme), this::onRedoAction));
        setSecondaryMenu(section);
    }

    private void onDismissMenuAction(ClickableItem item) {
        setSecondaryMenu(null);
    }

    private void onZoomAction(ClickableItem item) {
        setBarsHidden(true);
    }

    /**
     * The picker starts at the stored font size, and the value it returns is saved and applied
     * through applyPreferences.
     */
    private void onSizeAction(ClickableItem item) {
        new NumberPickerDialog(this, settings.getTextViewFontSize()) {

            @Override
            public void onValueSelected(int value) {
                settings.setTextViewFontSize(value);
                EditorActivity.this.applyPreferences();
            }
        }.show();
    }

    private void onCharacterAction(ClickableItem item) {
        settings.setTextViewFixedFont(characterItem.isSelected());
        applyPreferences();
    }

    private boolean onControlCommand(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_F:
                showFindBar();
                return true;
            case KeyEvent.KEYCODE_L:
                showGoToDialog();
                return true;
            case KeyEvent.KEYCODE_I:
                showDetails();
                return true;
            case KeyEvent.KEYCODE_N:
                newDocument();
                return true;
            case KeyEvent.KEYCODE_O:
                openDocument();
                return true;
            case KeyEvent.KEYCODE_S:
                saveDocument(null);
                return true;
        }

        return false;
    }

    /**
     * Pushes every editor setting and the color scheme onto the editor. It ends by resetting the
     * overlay, so the shortcut toolbar appears or disappears to match the setting, and any find
     * bar or other overlay is closed.
     */
    private void applyPreferences() {
        CountMap colorScheme = lifecycle.resolveLightEditorColors();

        int background = colorScheme.getCount("background");
        contentLayout.setBackgroundColor(background);

        editor.setAutoIndent(settings.isTextEditAutoIndent());
        editor.setCorrectionsEnabled(settings.isTextEditCorrections());
        editor.setColorScheme(colorScheme);
        editor.setTypefaceFixed(settings.isTextViewFixedFont());
        editor.setTypefaceLight(settings.isTextViewLightFont());
        editor.setTextSize(settings.getTextViewFontSize());
        editor.setLineWrap(settings.isTextViewLineWrap());

        setOverlayView(null);
    }

    /**
     * Save from the discard prompt: the continuation is passed on, so the pending action (open,
     * new, run) runs only once the save completes.
     */
    private void onConfirmSave(final Callback finalCallback, ActionBarDialog dialog, ClickableItem clickableItem) {
        saveDocument(finalCallback);
        dialog.dismiss();
    }

    /**
     * Discard from the prompt: runs the pending action without saving.
     */
    private static void onConfirmDelete(ActionBarDialog dialog, final Callback finalCallback, ClickableItem clickableItem) {
        dialog.dismiss();
        if (finalCallback != null) {
            finalCallback.run();
        }
    }

    /**
     * Replaces the view below the editor. Null means the default: the shortcut toolbar when that
     * setting is on, otherwise nothing. The view is inserted directly after zoomView; if zoomView
     * is not a child of contentLayout, extraView is still recorded but not added.
     */
    private void setOverlayView(View overlayView) {
        if (extraView != null) {
            contentLayout.removeView(extraView);
        }

        if (overlayView == null) {
            if (settings.isTextEditShortcutBar()) {
                overlayView = createKeyboardPad();
            }
        }

        extraView = overlayView;

        if (overlayView != null) {
            updateOverlayLayout();

            int index = contentLayout.indexOfChild(zoomView);
            if (index == -1) {
                return;
            }
            index++;
            contentLayout.addView(overlayView, index);
        }
    }

    /**
     * Returns whether the state actually changed, which callers use to decide whether a key press
     * was consumed. Hiding is refused while a secondary menu is shown.
     */
    private boolean setBarsHidden(boolean barsHidden) {
        if (this.barsHidden == barsHidden) {
            return false;
        }
        if (barsHidden && activeMenu != null) {
            return false;
        }
        this.barsHidden = barsHidden;
        pulldownBar.setVisibility(barsHidden ? View.GONE : View.VISIBLE);
        updateTextPadding();

        insetsView.updateGradient();
        return true;
    }

    /**
     * The shortcut toolbar does not count as an overlay here, so the back key never removes it.
     */
    private boolean isOverlayShown() {
        return extraView != null && !(extraView instanceof TextEditToolbar);
    }

    /**
     * Stores the system insets and reapplies them to the editor padding, the cell margins of both
     * bars, the shadow and the overlay margins. The insets are returned unconsumed.
     */
    private WindowInsetsCompat onApplyInsets(View view, WindowInsetsCompat insets) {
        contentPadding.set(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
        updateTextPadding();

        Rect popupInset = new Rect(contentPadding.left, contentPadding.top, contentPadding.right, 0);
        pulldownBar.setCellMargins(popupInset, popupInset);
        actionModeBar.setCellMargins(popupInset, popupInset);

        insetsView.updateGradient();

        updateOverlayLayout();

        return insets;
    }

    /**
     * The overlay is laid out full width, with margins matching the left, right and bottom insets.
     */
    private void updateOverlayLayout() {
        if (extraView == null) {
            return;
        }

        LinearLayout.LayoutParams overlayParams = ViewUtil.linearLayoutParams(true, false);
        overlayParams.setMargins(contentPadding.left, 0, contentPadding.right, contentPadding.bottom);
        extraView.setLayoutParams(overlayParams);
    }

    private TextEditToolbar createKeyboardPad() {
        TextEditToolbar toolbar = new TextEditToolbar(this);
        toolbar.setActionListener(this::onOverlayCommand);
        return toolbar;
    }

    /**
     * Maps toolbar buttons to cursor moves and undo/redo; any other action is ignored.
     */
    private void onOverlayCommand(TextEditToolbar.ToolbarAction action) {
        switch (action) {
            case CURSOR_UP:
                editor.moveVertical(true);
                break;
            case CURSOR_DOWN:
                editor.moveVertical(false);
                break;
            case CURSOR_LEFT:
                editor.moveHorizontal(true);
                break;
            case CURSOR_RIGHT:
                editor.moveHorizontal(false);
                break;
            case UNDO:
                editor.undo();
                break;
            case REDO:
                editor.redo();
                break;
            default:
                break;
        }
    }

    /**
     * Clearing zoomView removes the loading spinner, and then the editor is re-added. The text
     * goes in through setTextWithoutHistory and the dirty flag is cleared, so a freshly loaded
     * document counts as unmodified with the cursor at 0.
     */
    private void displayDocument(TextFileHelper.TextData decodedText) {
        zoomView.removeAllViews();

        editor.setTextWithoutHistory(decodedText.text);
        editor.clearDirty();

        zoomView.addView(editor);
        editor.requestFocus();
        editor.setSelection(0);
    }

    /**
     * The read-only notice appears only when the file is read-only and the warning setting is on.
     */
    private void onDocumentLoaded(TextFileHelper.TextData decodedText, boolean readOnly) {
        displayDocument(decodedText);
        if (settings.isTextEditWarningReadOnly() && readOnly) {
            MessageUtil.showInfoResource(this, Strings.READ_ONLY_WARNING);
        }
    }

    /**
     * The shell flag needs a Titled node whose name maps to application/x-sh or text/x-sh;
     * mimeType is assigned in the first comparison and reused in the second. currentFolder changes
     * only for a non-null file, so a new document keeps the last folder for later dialogs.
     * fileMeta is taken from a SpecialNode's group, owner and mode.
     */
    private void setFile(FileNode file) {
        String mimeType;
        this.shellScript = file != null && file instanceof Titled
                && ("application/x-sh".equals(mimeType = MimeTypes.getMimeType(file.getName()))
                || "text/x-sh".equals(mimeType));
        if (file != null) {
            currentFolder = file.getParent();
        }
        this.file = file;
        if (file instanceof SpecialNode) {
            SpecialNode sn = (SpecialNode) file;
            fileMeta = new FileMeta(sn.getGroup(), sn.getOwner(), sn.getMode());
        }
        buildMenu();
    }

    private void onPrefsAction(ClickableItem item) {
        startActivityForResult(new Intent().setClassName(this, ACTION_PREFS), ACTIVITY_REQUEST_PREFS);
    }

    /**
     * Asks whether to save or discard changes to the current document. Save routes through
     * saveDocument with the continuation and discard runs it directly; if the dialog is closed
     * without a choice, the continuation never runs.
     */
    private void confirmDiscardChanges(final Callback finalCallback) {
        ActionBarDialog dialog = new ActionBarDialog(EditorActivity.this, ActionBarDialog.DialogType.DEFAULT_WITH_CLOSE);
        boolean lightPopup = dialog.isBackgroundLight();
        dialog.setHeader(Strings.SAVE_CHANGES_HEADER);
        dialog.setDescription(resources.getString(Strings.SAVE_CHANGES_PROMPT,
                FileDisplayNames.getDisplayName(EditorActivity.this, file)));
        Section menu = new Section();
        menu.addItem(new BasicItem(resources.getString(Strings.SAVE),
                ActionIcons.getIconAlt(resources, "action_save", lightPopup),
                a -> onConfirmSave(finalCallback, dialog, a)));

        menu.addItem(new BasicItem(resources.getString(Strings.DELETE_CONFIRM),
                ActionIcons.getIconAlt(resources, "action_delete", lightPopup),
                a -> onConfirmDelete(dialog, finalCallback, a)));

        dialog.setMenuModel(menu);

        dialog.show();
    }

    /**
     * After Save As, the chosen file becomes the current one (title, folder, shell flag) before
     * the continuation runs.
     */
    private void finishSave(FileNode finalFile, Callback finalCallback) {
        setFile(finalFile);
        if (finalCallback != null) {
            finalCallback.run();
        }
    }

    /**
     * The dialog starts at the current file or, for a new document, the current folder, with the
     * current encoding. The encoding chosen there is kept before saving, and finishSave makes the
     * target the current file once writing completes.
     */
    private void showSaveAsDialog(final Callback finalCallback) {
        EncodingEditor encodingEditor = new EncodingEditor(this);
        encodingEditor.setSelection(file == null ? currentFolder : file);
        encodingEditor.setEncoding(encoding);
        encodingEditor.setListener(selectedFile -> {
            encoding = encodingEditor.getEncoding();
            saveWithProgress(selectedFile, () -> finishSave(selectedFile, finalCallback));
        });

        encodingEditor.show();
    }

    /**
     * prepareForSave runs on the UI thread before the task starts. The save starts only when no
     * load is running; otherwise the dialog shows a busy error and can be dismissed.
     */
    private void saveWithProgress(FileNode target, Callback finalCallback) {
        editor.prepareForSave();
        ProgressDialog progressDialog = new ProgressDialog();
        SaveTask saveTask = new SaveTask(this, this, getClass(), Strings.SAVING, target, progressDialog, finalCallback);
        progressDialog.setTaskHandle(saveTask);
        progressDialog.show();
        if (!startSecondaryTask(saveTask)) {
            progressDialog.onError(Strings.TASK_BUSY);
        }
    }

    /**
     * Runs the current shell script in the exec activity only when it is saved and clean.
     * Otherwise it asks to confirm, saves, and calls itself again as the continuation. By then
     * onSaveFinished has cleared the dirty flag and, after Save As, finishSave has set the file,
     * so the second call launches.
     */
    private void runScript() {
        if (file == null || editor.isDocumentDirty()) {
            DialogUtil.showConfirmation(this, Strings.RUN_CONFIRM_TITLE, Strings.RUN_CONFIRM_MESSAGE, 0,
                    this::onRunConfirmed);
        } else {
            Intent exec = new Intent();
            exec.setClassName(this, ACTION_EXEC);
            exec.putExtra("nextapp.fx.intent.extra.ITEM", file);
            ActivityLauncher.launch(this, exec);
        }
    }

    private void onRunConfirmed(boolean confirmed) {
        if (confirmed) {
            saveDocument(this::runScript);
        }
    }

    /**
     * Continuation passed through the discard, save and Save As flows.
     */
    interface Callback {
        void run();
    }

    /**
     * Replaces zoomView's children (the editor included) with a spinner; displayDocument puts the
     * editor back.
     */
    protected void showProgress() {
        zoomView.removeAllViews();

        FrameLayout progressLayout = new FrameLayout(this);

        zoomView.addView(progressLayout);

        ProgressBar progressBar = new ProgressBar(this);
        final FrameLayout.LayoutParams progressLayoutParams = ViewUtil.frameLayoutParams(false, false);
        progressLayoutParams.gravity = Gravity.CENTER;
        progressBar.setLayoutParams(progressLayoutParams);
        zoomView.addView(progressBar);
    }

    /**
     * Shows model in the action-mode bar in place of the pulldown, or restores the pulldown when
     * model is null, resetting the action bar to an empty section. Returns false when the model is
     * already active, so a second null call reports that nothing changed.
     */
    private boolean setSecondaryMenu(ItemGroup model) {
        if (activeMenu == model) {
            return false;
        }
        activeMenu = model;

        if (model == null) {
            actionModeBar.setVisibility(View.GONE);
            pulldownBar.setVisibility(View.VISIBLE);
            Section model2 = new Section();
            actionModeBar.setModel(model2);
        } else {
            actionModeBar.setModel(model);
            pulldownBar.setVisibility(View.GONE);
            actionModeBar.setVisibility(View.VISIBLE);
        }
        return true;
    }

    private static Uri getUriFromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }
        return intent.getData();
    }

    /**
     * Returns the item extra only when it is a FileNode; any other extra value gives null.
     */
    private static FileNode getItemFromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return null;
        }
        if (extras.get("nextapp.fx.intent.extra.ITEM") instanceof FileNode) {
            return (FileNode) extras.get("nextapp.fx.intent.extra.ITEM");
        }
        return null;
    }

    private static boolean hasIntentContent(Intent intent) {
        return getUriFromIntent(intent) != null || getItemFromIntent(intent) != null;
    }

    /**
     * Precedence: a FileNode extra, then the data URI, otherwise a new empty document. The toasts
     * run after setFile has already been applied synchronously, so they name the document being
     * loaded.
     */
    private void processIntent(Intent intent) {
        FileNode item = getItemFromIntent(intent);
        if (item != null) {
            openFileInBackground(item, null);
            ToastUtil.showToast(this, getString(Strings.EDITING_DOCUMENT, FileDisplayNames.getDisplayName(this, file)));
            return;
        }
        Uri uri = getUriFromIntent(intent);
        if (uri != null) {
            openUri(uri);
            ToastUtil.showToast(this, getString(Strings.EDITING_DOCUMENT, FileDisplayNames.getDisplayName(this, file)));
            return;
        }
        ToastUtil.showToast(this, getString(Strings.EDITING_NEW_DOCUMENT));
        resetDocument();
    }

    /**
     * Resets to an untitled, clean UTF-8 document; setFile(null) also rebuilds the menu without
     * the Play item.
     */
    private synchronized void resetDocument() {
        setFile(null);
        encoding = "UTF-8";
        editor.clearDirty();
        displayDocument(new TextFileHelper.TextData("", "UTF-8"));
    }

    /**
     * setFile runs first so the menu title and any toast already show the new file while it loads.
     * setTask cancels any load still running. A null encoding is passed through to readText, and
     * the encoding actually used is taken from the decoded result.
     */
    private synchronized void openFileInBackground(FileNode item, String itemEncoding) {
        setFile(item);
        showProgress();
        editor.clearDirty();
        setTask(new InteractiveTaskThread(this, getClass(), Strings.LOADING, () -> loadFile(item, itemEncoding)));
    }

    /**
     * A URI that maps to a FileNode is loaded as that file, so later saves write back to it.
     * Otherwise the content is streamed through the content resolver and file stays null, so a
     * save goes through Save As.
     */
    private synchronized void openUri(Uri uri) {
        setFile(TextFileHelper.getFileFromUri(this, uri));
        FileNode file = this.file;
        if (file != null) {
            openFileInBackground(file, null);
            return;
        }
        setTask(new InteractiveTaskThread(this, getClass(), Strings.LOADING, () -> loadUri(uri)));
    }

    // Runs on the task thread; the task is cleared when loading ends, whether or not it succeeds.
    private void loadFile(FileNode item, String itemEncoding) {
        try {
            // The read-only state is worked out before reading so it can be passed to the
            // UI-thread callback.
            boolean readOnly = item.isReadOnly() || isReadOnlyFile(item);
            TextFileHelper.TextData decodedText = TextFileHelper.readText(item.openInputStream2(this), itemEncoding);
            encoding = decodedText.charset;
            // The recent entry records the requested encoding, which may be null, not the detected
            // one.
            RecentItems.add(this, item, itemEncoding);
            handler.post(() -> onDocumentLoaded(decodedText, readOnly));
        } catch (IOException e) {
            handler.post(() -> showLoadError(e));
            clearTask();
            return;
        } catch (CancelException e) {
            clearTask();
            return;
        } catch (ArchiveException e) {
            handler.post(this::showLoadFailure);
            clearTask();
            return;
        }
        clearTask();
    }

    // Runs on the task thread; the task is cleared when loading ends, whether or not it succeeds.
    private void loadUri(Uri uri) {
        InputStream in;
        try {
            in = getContentResolver().openInputStream(uri);
        } catch (IOException e) {
            handler.post(() -> showLoadError(e));
            clearTask();
            return;
        } catch (RuntimeException e) {
            handler.post(() -> showLoadError(e));
            clearTask();
            return;
        }
        try {
            TextFileHelper.TextData decodedText = TextFileHelper.readText(in, null);
            encoding = decodedText.charset;
            handler.post(() -> displayDocument(decodedText));
        } catch (IOException e) {
            handler.post(() -> showLoadError(e));
            clearTask();
            return;
        } catch (SecurityException e) {
            handler.post(() -> showPermissionError(e));
            clearTask();
            return;
        }
        clearTask();
    }

    // Clears only the calling thread's own task, so a load cancelled by setTask does not clear its successor.
    private synchronized void clearTask() {
        if (task == Thread.currentThread()) {
            task = null;
        }
    }

    private void showLoadFailure() {
        MessageUtil.showErrorResource(this, Strings.GENERIC_ERROR);
    }

    /**
     * A TextFileHelper.ReadLimitException gets the too-large message; any other exception gets the
     * generic error.
     */
    private void showLoadError(Exception e) {
        MessageUtil.showErrorResource(this, e instanceof TextFileHelper.ReadLimitException
                ? Strings.LOAD_ERROR_TOO_LARGE
                : Strings.GENERIC_ERROR);
    }

    private void showPermissionError(SecurityException e) {
        MessageUtil.showErrorResource(this, Strings.PERMISSION_DENIED);
    }

    /**
     * Only an ActionableNode can be read-only here, and only when its mount entry is marked
     * read-only.
     */
    private boolean isReadOnlyFile(FileNode item) throws ArchiveException, CancelException {
        if (!(item instanceof ActionableNode)) {
            return false;
        }
        ActionableNode actionableNode = (ActionableNode) item;
        MountTable.MountEntry mountEntry = actionableNode.getPreview(this);
        return mountEntry != null && mountEntry.isReadOnly();
    }

    /**
     * Cancels the current load before starting the new one. Passing null only cancels. It is
     * synchronized with clearTask, so a finishing load cannot clear a newer task.
     */
    protected synchronized void setTask(InteractiveTaskThread newTask) {
        TaskThread current = task;
        if (current != null) {
            current.cancel();
            task = null;
        }
        task = newTask;
        if (newTask != null) {
            newTask.start();
        }
    }

    // Does not start while a primary task is running; replaces any previous secondary task.
    protected synchronized boolean startSecondaryTask(InteractiveTaskThread newTask) {
        if (task != null) {
            return false;
        }
        TaskThread current = secondaryTask;
        if (current != null) {
            current.cancel();
            secondaryTask = null;
        }
        secondaryTask = newTask;
        if (newTask != null) {
            newTask.start();
        }
        return true;
    }
}
