/*
 * Shows a file's raw bytes in a zoomable hex view, with an action-bar menu for scrolling, jumping
 * to an offset, font size and color scheme. onCreate builds the menu model and views, shows
 * progress, and starts loadData on a task thread. loadData reads the stream into memory up to a
 * size cap and posts showContent through handler, which swaps the view into contentFrame and hands
 * it the bytes. Color and font settings are applied by applyColorScheme, which both dialogs call
 * after saving a choice. contentInsets is shared between onInsetsUpdated and the shadow host that
 * createInsetsProvider returns.
 */
package nextapp.fx.ui.viewer;

import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.Log;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.popup.PopupMenuFactory;

import app.card.ZoomBase;

import app.error.ArchiveException;

import app.task.CancelException;

import app.ui.layout.ShadowView;

import app.res.Strings;

import interaction.InteractiveTaskThread;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import app.viewer.HexViewer;
import app.viewer.NumberPickerDialog;

import nextapp.fx.ui.activitysupport.TitleItem;
import nextapp.fx.ui.res.ActionIcons;
import nextapp.fx.ui.widget.ActionBarDialog;
import nextapp.fx.ui.widget.MessageUtil;

import viewer.FileViewerActivity;

import app.core2.CountMap;
import app.core2.Preferences;

import app.ui.util.ViewUtil;

import app.core3.ObjectUtils;

import items.ActivatableItem;
import items.BasicItem;
import items.ClickableItem;
import items.PopupMenuView;
import items.Section;
import items.Spacer;
import items.TaggedStateItem;

import app.drawable.ColorUtil;
import app.drawable.ColorBarDrawable;

public class BinaryViewerActivity extends FileViewerActivity {
    /**
     * The read cap is the larger of 5 MiB and one eighth of the maximum heap: a 256 MiB heap
     * allows 32 MiB, while a 32 MiB heap still gets the 5 MiB floor.
     */
    private static final int MAX_DISPLAY_BYTES = (int) Math.max(5l << 20, Runtime.getRuntime().maxMemory() / 8);

    /**
     * Whole file content, possibly cut at the cap; set by loadData and passed to dataView in
     * showContent.
     */
    private byte[] data;
    private HexViewer dataView;
    private ZoomBase zoomView;
    /**
     * Set by loadData when the cap was exceeded; showContent then shows a notice.
     */
    private boolean truncated;
    private final Rect contentInsets = new Rect();

    public BinaryViewerActivity() {
        super();
        truncated = false;
    }

    private void showContent() {
        // Clearing contentFrame removes whatever occupied it during loading before the zoom view,
        // which holds dataView, goes in.
        contentFrame.removeAllViews();
        contentFrame.addView(zoomView);
        dataView.setData(data);
        if (truncated) {
            MessageUtil.showInfoResource(this, Strings.binaryFileTruncated);
        }
    }

    private void onZoomChanged(ZoomBase.ZoomPhase phase, int zoom) {
        // Scrolling is locked from the INITIAL to the FINAL phase, so the view does not scroll
        // while the font changes under the gesture; other phases only resize.
        if (phase == ZoomBase.ZoomPhase.INITIAL) {
            dataView.setScrollLocked(true);
        }
        // The zoom value is divided by 10 before settings adjusts the stored font size, and the
        // returned sp size is applied and laid out at once.
        int fontSizeSp = settings.adjustBinaryViewFontSize(zoom / 10);
        dataView.setFontSize(fontSizeSp);
        dataView.rebuildLayout();
        if (phase == ZoomBase.ZoomPhase.FINAL) {
            dataView.setScrollLocked(false);
        }
    }

    /**
     * Runs on the task thread started by loadDataAsync and reads in 4096-byte chunks into memory.
     * I/O, archive and out-of-memory failures show a warning and return without setting data.
     * Cancellation keeps the bytes read so far and still shows them.
     */
    private void loadData() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = null;
        try {
            in = openInputStream();
            if (in == null) {
                showWarningResource(Strings.errorReadingFile);
                return;
            }
            byte[] buffer = new byte[4096];
            int bytesRead = 0;
            int l;
            while ((l = in.read(buffer)) != -1) {
                out.write(buffer, 0, l);
                // The running total is checked after each chunk is written, so data can exceed the
                // cap by up to one chunk. With the 5,242,880-byte cap and full reads, 1280 chunks
                // reach exactly the cap and the loop continues; the 1281st makes 5,246,976 bytes,
                // sets truncated and stops.
                if ((bytesRead += l) > MAX_DISPLAY_BYTES) {
                    truncated = true;
                    break;
                }
            }
        } catch (CancelException e) {
            // Display whatever was read before cancellation.
        } catch (IOException e) {
            showWarningResource(Strings.errorReadingFile);
            return;
        } catch (ArchiveException e) {
            showWarningResource(Strings.errorReadingFile);
            return;
        } catch (OutOfMemoryError e) {
            Log.w("nextapp.fx", "Out of memory attempting to display binary file.", e);
            showWarningResource(Strings.errorOutOfMemory);
            return;
        } finally {
            // The stream is closed on every exit, including the early returns, and a close failure
            // is only logged.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.w("nextapp.fx", "Error closing input.", e);
                }
            }
        }

        // toByteArray makes a second copy of the buffered bytes, so memory can run out here even
        // after reading succeeded.
        try {
            out.close();
            data = out.toByteArray();
        } catch (IOException e) {
            showWarningResource(Strings.errorReadingFile);
            return;
        } catch (OutOfMemoryError e) {
            Log.w("nextapp.fx", "Out of memory attempting to display binary file.", e);
            showWarningResource(Strings.errorOutOfMemory);
            return;
        }

        // The view update is posted through handler instead of running on the loading thread.
        handler.post(() -> showContent());
    }

    @Override
    protected void onInsetsUpdated(Rect insets) {
        // The insets are copied into contentInsets, which the shadow host returns as its bounds,
        // before the superclass and dataView receive them.
        contentInsets.set(insets);
        super.onInsetsUpdated(insets);
        dataView.setContentInsets(insets);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Resources res = getResources();

        Section contentSection = new Section();
        String title = getItemName();
        if (title == null) {
            title = res.getString(Strings.untitled);
        }

        // Action-bar icons use lifecycle.actionBarLight, while the overflow entries below use
        // lifecycle.light.
        contentSection.addItem(new BasicItem(null, ActionIcons.getIconAlt(res,
                "action_arrow_left", lifecycle.actionBarLight), this::onBackAction));

        contentSection.addItem(new TitleItem(title));

        Section overflowSection = new Section(null, ActionIcons.getIconAlt(res,
                "action_overflow", lifecycle.actionBarLight));
        contentSection.addItem(overflowSection);

        overflowSection.addItem(new BasicItem(res.getString(Strings.menuScrollToTop),
                ActionIcons.getIconAlt(res,
                "action_arrow_up_limit", lifecycle.light), this::onScrollTopAction));

        overflowSection.addItem(new BasicItem(res.getString(Strings.menuScrollToBottom),
                ActionIcons.getIconAlt(res,
                        "action_arrow_down_limit", lifecycle.light), this::onScrollBottomAction));

        overflowSection.addItem(new BasicItem(res.getString(Strings.menuGoTo),
                ActionIcons.getIconAlt(res,
                        "action_arrow_jump", lifecycle.light), this::onGotoAction));

        overflowSection.addItem(new Spacer());

        overflowSection.addItem(new BasicItem(res.getString(Strings.menuFontSize),
                ActionIcons.getIconAlt(res,
                        "action_size", lifecycle.light), this::onSizeAction));

        overflowSection.addItem(new BasicItem(res.getString(Strings.menuColors),
                ActionIcons.getIconAlt(res,
                        "action_color", lifecycle.light), this::onColorAction));

        mainView.setModel(contentSection);

        zoomView = new ZoomBase(this);
        zoomView.setZoomEnabled(true);
        // Zoom gestures on zoomView report their phases to onZoomChanged, which resizes the hex
        // font of the dataView nested inside.
        zoomView.setOnZoomListener((phase, zoom) -> onZoomChanged(phase, zoom));
        zoomView.setLayoutParams(ViewUtil.frameLayoutParams(true, true));

        dataView = new HexViewer(this);
        dataView.setClipToPadding(false);

        // dataView must exist before setInsetView and applyColorScheme use it, and before
        // loadDataAsync can lead to showContent.
        setInsetView(dataView);
        applyColorScheme();

        zoomView.addView(dataView);

        // Progress stays in contentFrame until showContent clears it; a failed load never posts
        // showContent.
        showProgress();

        loadDataAsync();
    }

    @Override
    protected ShadowView.ShadowHost createInsetsProvider() {
        return new ShadowView.ShadowHost() {
            @Override
            public int getPrimaryColor() {
                return BinaryViewerActivity.this.lifecycle.actionBarColor(BinaryViewerActivity.this.resources, true);
            }

            @Override
            public int getTintColor() {
                // The tint is read from the current editor colors on each call rather than cached.
                return BinaryViewerActivity.this.lifecycle.resolveEditorColors().getCount("background");
            }

            @Override
            public Rect getHostBounds() {
                return contentInsets;
            }

            @Override
            public boolean isShadowVisible() {
                return true;
            }
        };
    }

    private void onBackAction(ClickableItem clickableItem) {
        finish();
    }

    private void onScrollTopAction(ClickableItem clickableItem) {
        dataView.scrollToStart();
    }

    private void onScrollBottomAction(ClickableItem clickableItem) {
        dataView.scrollToEnd();
    }

    private void onGotoAction(ClickableItem clickableItem) {
        GotoOffsetDialog dialog = new GotoOffsetDialog();
        dialog.show();
    }

    private void onSizeAction(ClickableItem clickableItem) {
        // The picker opens at the stored font size; a chosen value is saved, then applied through
        // applyColorScheme, which reads the size back from settings.
        new NumberPickerDialog(this, settings.getBinaryViewFontSize()) {
            @Override
            public void onValueSelected(int value) {
                settings.setBinaryViewFontSize(value);
                BinaryViewerActivity.this.applyColorScheme();
            }
        }.show();
    }

    private void onColorAction(ClickableItem clickableItem) {
        ColorSchemeDialog dialog = new ColorSchemeDialog();
        dialog.show();
    }

    private synchronized void loadDataAsync() {
        // loadData runs on this task thread, which is why it posts showContent back through
        // handler.
        InteractiveTaskThread taskThread = new InteractiveTaskThread(BinaryViewerActivity.this, getClass(),
                Strings.taskLoading, this::loadData);
        setCopyThread(taskThread);
    }

    private void updateMenuHost() {
        // Installs a fresh shadow host so the insets view uses a host built after the latest
        // scheme change.
        insetsView.setHost(createInsetsProvider());
    }

    private void applyColorScheme() {
        CountMap colorSchemePrefs = lifecycle.resolveEditorColors();
        int backgroundColor = colorSchemePrefs.getCount("background");
        // An average channel of 128 or more counts as a light background, e.g. 200 is light and
        // 100 is dark.
        setLightBackground(ColorUtil.averageChannel(backgroundColor) >= 128);
        contentFrame.setBackgroundColor(backgroundColor);
        dataView.setColorScheme(colorSchemePrefs);
        // The font size is re-applied here too, so one call refreshes both colors and size before
        // rebuildLayout.
        dataView.setFontSize(settings.getBinaryViewFontSize());
        dataView.rebuildLayout();
    }

    /**
     * Menu dialog listing the default entry plus six preset schemes, each with a four-color
     * swatch, with the stored scheme marked as selected.
     */
    private class ColorSchemeDialog extends ActionBarDialog {
        private final int padding = ViewUtil.spToPx(BinaryViewerActivity.this, 10);
        private final CountMap currentScheme;

        /**
         * The default entry passes null as its scheme: its swatch is drawn from
         * ui.editorSyntaxColors(), but null itself is what gets compared with currentScheme and
         * saved when chosen.
         */
        private void addSchemeItem(Section section, int titleId, final CountMap scheme) {
            ColorBarDrawable sd = new ColorBarDrawable();
            // The swatch is a square two padding units wide, i.e. 20sp converted to pixels.
            sd.setSize(padding * 2, padding * 2);
            CountMap schemeToDraw = scheme;
            if (schemeToDraw == null) {
                // Default scheme
                schemeToDraw = ui.editorSyntaxColors();
            }
            // Swatch colors in order: the index, hex and text foregrounds, then the background.
            int[] colors = new int[4];
            colors[0] = schemeToDraw.getCount("foregroundIndex");
            colors[1] = schemeToDraw.getCount("foregroundHex");
            colors[2] = schemeToDraw.getCount("foregroundText");
            colors[3] = schemeToDraw.getCount("background");
            sd.setColors(colors);
            TaggedStateItem item = new TaggedStateItem(BinaryViewerActivity.this.getString(titleId),
                    sd, ci -> onSchemeSelected(scheme, ci));
            if (ObjectUtils.objectsEqual(scheme, currentScheme)) {
                item.setSelected(true);
            }
            section.addItem(item);
        }

        private ColorSchemeDialog() {
            super(BinaryViewerActivity.this, DialogType.MENU);
            // Read once when the dialog opens and used only to mark the selected entry.
            currentScheme = settings.getBinaryViewColors();
            setHeader(BinaryViewerActivity.this.getResources().getString(Strings.colorSchemeTitle));
            Section section = new Section();
            addSchemeItem(section, Strings.colorSchemeDefault, null);
            section.addItem(new Spacer());
            addSchemeItem(section, Strings.colorSchemeFirst, Preferences.SCHEME_ORANGE_ON_BLACK);
            addSchemeItem(section, Strings.colorSchemeSecond, Preferences.SCHEME_GREEN_ON_BLACK);
            section.addItem(new Spacer());
            addSchemeItem(section, Strings.colorSchemeThird, Preferences.SCHEME_WHITE_ON_BLACK);
            addSchemeItem(section, Strings.colorSchemeFourth, Preferences.SCHEME_WHITE_ON_BLUE);
            section.addItem(new Spacer());
            addSchemeItem(section, Strings.colorSchemeFifth, Preferences.SCHEME_BLACK_ON_WHITE);
            addSchemeItem(section, Strings.colorSchemeSixth, Preferences.SCHEME_GRAY_ON_WHITE);
            setMenuModel(section);
        }

        private void onSchemeSelected(final CountMap scheme, final ClickableItem ci) {
            // Saving comes first; then applyColorScheme repaints the viewer and updateMenuHost
            // replaces the shadow host before the dialog closes.
            settings.saveBinaryViewColors(scheme);
            applyColorScheme();
            updateMenuHost();
            dismiss();
        }
    }

    /**
     * Dialog for entering a hex byte offset on an on-screen keypad. The field's input type is
     * TYPE_NULL, so its text changes through the keypad, backspace and clear items, and Go scrolls
     * dataView to the parsed offset.
     */
    private class GotoOffsetDialog extends ActionBarDialog {
        private final EditText hexInput;

        /**
         * Inserts the pressed key's title at the caret, or replaces the selection. Min and max are
         * taken because a selection made backwards has its start after its end; the field's input
         * filters still apply to these edits.
         */
        private final ClickableItem.ClickListener insertListener = (ClickableItem item) -> {
            BasicItem basicItem = (BasicItem) item;
            CharSequence insert = basicItem.getTitle();
            Editable editable = GotoOffsetDialog.this.hexInput.getEditableText();
            int start = Math.min(GotoOffsetDialog.this.hexInput.getSelectionStart(),
                    GotoOffsetDialog.this.hexInput.getSelectionEnd());
            int end = Math.max(GotoOffsetDialog.this.hexInput.getSelectionStart(),
                    GotoOffsetDialog.this.hexInput.getSelectionEnd());
            if (start == end) {
                editable.insert(start, insert);
            } else {
                editable.replace(start, end, insert);
            }
        };

        private BasicItem createHexKey(int value) {
            // Key labels are upper-case hex digits, e.g. 0xA gives "A"; filterHexInput lower-cases
            // before checking, so these labels pass.
            return new BasicItem(Integer.toString(value, 16).toUpperCase(), null, insertListener);
        }

        /**
         * Follows the InputFilter contract, where returning null keeps the change and returning ""
         * drops it. So inserting "1F" is accepted, while "1G" is rejected as a whole rather than
         * stripped to "1".
         */
        private static CharSequence filterHexInput(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            for (int ix = 0, l = source.length(); ix < l; ix++) {
                char c = Character.toLowerCase(source.charAt(ix));
                if ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f')) {
                    continue;
                }
                return "";
            }
            return null;
        }

        private GotoOffsetDialog() {
            super(BinaryViewerActivity.this, DialogType.DEFAULT_WITH_CLOSE);

            Resources res = BinaryViewerActivity.this.getResources();

            setHeader(res.getString(Strings.goToOffsetTitle));

            hexInput = new EditText(BinaryViewerActivity.this);
            hexInput.setInputType(InputType.TYPE_NULL);
            hexInput.setSingleLine(true);

            InputFilter[] inputFilters = new InputFilter[2];
            // The field holds at most dataView.getIndexLength() characters; the length filter runs
            // before the hex check.
            inputFilters[0] = new InputFilter.LengthFilter(dataView.getIndexLength());
            inputFilters[1] = (CharSequence source, int start, int end, Spanned dest, int dstart, int dend) ->
                    filterHexInput(source, start, end, dest, dstart, dend);
            hexInput.setFilters(inputFilters);

            hexInput.setLayoutParams(ViewUtil.linearLayoutParams(true, false));
            setDescription(hexInput);

            LinearLayout basicLayout = new LinearLayout(BinaryViewerActivity.this);

            TextView spacerTextView = new TextView(BinaryViewerActivity.this);
            basicLayout.addView(spacerTextView);

            Section section = new Section();
            section.setSelectedIndex(4);
            // Keys are added four at a time, from C–F down to 0–3.
            section.addItem(createHexKey(0xC));
            section.addItem(createHexKey(0xD));
            section.addItem(createHexKey(0xE));
            section.addItem(createHexKey(0xF));

            section.addItem(createHexKey(0x8));
            section.addItem(createHexKey(0x9));
            section.addItem(createHexKey(0xA));
            section.addItem(createHexKey(0xB));

            section.addItem(createHexKey(0x4));
            section.addItem(createHexKey(0x5));
            section.addItem(createHexKey(0x6));
            section.addItem(createHexKey(0x7));

            section.addItem(createHexKey(0x0));
            section.addItem(createHexKey(0x1));
            section.addItem(createHexKey(0x2));
            section.addItem(createHexKey(0x3));

            PopupMenuFactory popupMenuFactory = new PopupMenuFactory(BinaryViewerActivity.this,
                    BinaryViewerActivity.this.get());
            PopupMenuView pmv = popupMenuFactory.createMenu(PopupMenuFactory.PopupStyle.MENU_DIALOG, basicLayout);
            pmv.setModel(section);

            basicLayout.addView(pmv);

            setContentLayout(basicLayout);

            Section menuModel = new Section();
            // Go parses the field; backspace deletes on click, and its activation listener clears
            // the whole field.
            menuModel.addItem(new BasicItem(res.getString(Strings.actionGo),
                    null, this::onGotoConfirmed));
            BasicItem backspaceItem = new BasicItem(res.getString(Strings.actionBackspace),
                    null, this::onBackspace);
            backspaceItem.setActivationListener(this::onClear);
            menuModel.addItem(backspaceItem);

            setMenuModel(menuModel);
        }

        private void onGotoConfirmed(ClickableItem item) {
            // The dialog is dismissed before parsing, so an unparsable entry just closes it.
            dismiss();
            try {
                // The text is parsed as base 16, so "FF" scrolls to byte 255; empty text or a
                // value above Integer.MAX_VALUE throws NumberFormatException and nothing scrolls.
                int offset = Integer.valueOf(hexInput.getText().toString(), 16);
                dataView.scrollToByte(offset);
            } catch (NumberFormatException e) {
                // Ignore.
            }
        }

        private void onBackspace(ClickableItem item) {
            Editable editable = hexInput.getEditableText();
            int start = Math.min(hexInput.getSelectionStart(), hexInput.getSelectionEnd());
            int end = Math.max(hexInput.getSelectionStart(), hexInput.getSelectionEnd());
            // With no selection, the character before the caret is removed, or the first character
            // when the caret is at 0 and text exists; a selection is deleted as a whole.
            if (start == end) {
                if (start > 0) {
                    editable.delete(start - 1, start);
                } else if (hexInput.length() > 0) {
                    editable.delete(0, 1);
                }
            } else {
                editable.delete(start, end);
            }
        }

        private void onClear(ActivatableItem event) {
            hexInput.setText("");
        }
    }
}
