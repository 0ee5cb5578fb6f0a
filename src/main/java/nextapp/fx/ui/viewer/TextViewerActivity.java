/*
 * Displays a file's text in a line-numbered, zoomable view. onCreate builds the action-bar menus
 * and views, shows progress, then starts loadText as a task through setCopyThread. loadText
 * detects Android binary XML or the text encoding and reads lines up to fixed line and character
 * limits. It stores them in lines and sets the truncated and fallback flags, then posts
 * displayContent to handler to swap in the text and show notices. Scroll and go-to-line actions do
 * nothing while lines is still null. Font, line-number and color choices are saved in settings and
 * pushed to the view by applySettings, which reapplies every setting and rebinds.
 */
package nextapp.fx.ui.viewer;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;

import app.ui.layout.ShadowView;

import app.meltetec.BinaryXmlParser;

import app.card.ZoomBase;

import app.charset2.EncodingDetectingStream;

import app.core2.CountMap;
import app.core2.Preferences;

import app.core3.ObjectUtils;

import app.drawable.ColorBarDrawable;
import app.drawable.ColorUtil;

import app.error.ArchiveException;

import interaction.InteractiveTaskThread;

import items.BasicItem;
import items.ClickableItem;
import items.Divider;
import items.Section;
import items.TaggedStateItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import app.launch.ActivityLauncher;

import app.mime.MediaTypeDetector;

import nextapp.fx.ui.activitysupport.TitleItem;
import nextapp.fx.ui.res.ActionIcons;
import nextapp.fx.ui.widget.ActionBarDialog;
import app.ui.util.ToastUtil;

import app.res.Strings;

import app.task.CancelException;

import app.viewer.LineNumberedTextView;
import app.viewer.NumberPickerDialog;

import app.ui.util.ViewUtil;

import viewer.FileViewerActivity;

public class TextViewerActivity extends FileViewerActivity {
    private LineNumberedTextView textView;
    private ZoomBase zoomLayout;
    /**
     * Kept as fields because the fixed-font and line-number handlers read these items' selected
     * state when saving the preference.
     */
    private TaggedStateItem characterItem;
    private TaggedStateItem countItem;
    /**
     * Null until loadText finishes reading; the scroll and go-to-line actions check it so they do
     * nothing before content exists.
     */
    private List<String> lines;

    /**
     * Set by loadText and read by displayContent to decide which toasts to show; encoding holds
     * the charset name used to decode the text.
     */
    private boolean truncated = false;
    private boolean charsetFallback = false;
    private String encoding = null;

    /**
     * The system bar host returns this same Rect instance. onInsetsUpdated updates it in
     * place, so the host always sees the latest insets.
     */
    private final Rect contentInsets3 = new Rect();

    private void showSizeDialog(ClickableItem item) {
        // Opens a picker seeded with the stored font size; a chosen value is saved and
        // applySettings redraws with it.
        new NumberPickerDialog(this, settings.getTextViewFontSize()) {
            @Override
            public void onValueSelected(int value) {
                settings.setTextViewFontSize(value);
                TextViewerActivity.this.applySettings();
            }
        }.show();
    }

    private void toggleLineNumbers(ClickableItem item) {
        // The preference takes the item's selected state, then applySettings pushes it to the
        // view.
        settings.setTextViewLineNumbers(countItem.isSelected());
        applySettings();
    }

    private void showColorSchemeDialog(ClickableItem item) {
        new ColorSchemeDialog().show();
    }

    private synchronized void loadContent() {
        // Runs loadText as an interactive task registered through setCopyThread; loadText itself
        // posts the display step through handler.
        setCopyThread(new InteractiveTaskThread(this, getClass(), Strings.task_load_text, () -> loadText()));
    }

    /**
     * Decodes an Android binary XML document into its textual form.
     */
    private static Reader createBinaryXmlReader(InputStream stream) throws CancelException, IOException {
        String text;
        try {
            text = new BinaryXmlParser(stream).toString();
        } catch (RuntimeException e) {
            Log.w("nextapp.fx", "Binary XML reader failure.", e);
            throw new IOException("Binary XML reader failure: " + e);
        }
        return new StringReader(text);
    }

    private void updateSystemBars() {
        // Installing a freshly built host makes the system bar view take its colors from the
        // current scheme; selectScheme calls this after a scheme change.
        insetsView.setHost(createInsetsProvider());
    }

    private void applySettings() {
        CountMap colors = lifecycle.resolveLightEditorColors();
        int background = colors.getCount("background");
        // The background counts as light when its average channel is at least 128, the middle of
        // the 0–255 range; e.g. white gives 255 (light) and 0x202020 gives 32 (dark).
        setLightBackground(ColorUtil.averageChannel(background) >= 128);
        contentFrame.setBackgroundColor(background);
        textView.setColorScheme(colors);
        textView.setFixedFont(settings.isTextViewFixedFont());
        textView.setLineNumbersEnabled(settings.isTextViewLineNumbers());
        textView.setFontSize(settings.getTextViewFontSize());
        // Every setting is reapplied before a single rebind, so any one change can call this
        // method.
        textView.rebindInPlace();
    }

    private void displayContent() {
        // Removes the progress view shown by onCreate and puts the zoom container in its place.
        contentFrame.removeAllViews();
        contentFrame.addView(zoomLayout);
        textView.setLines(lines);
        if (charsetFallback) {
            ToastUtil.showToast(this, getString(Strings.text_viewer_unsupported_charset, encoding));
        }
        if (truncated) {
            ToastUtil.showToastResource(this, Strings.text_viewer_truncated);
        }
    }

    private void onZoom(ZoomBase.ZoomPhase phase, int value) {
        // Scrolling is locked for the span of a pinch, from the INITIAL phase to the FINAL one, so
        // the text doesn't move while its size changes.
        if (phase == ZoomBase.ZoomPhase.INITIAL) {
            textView.setScrollLocked(true);
        }
        // The zoom value is scaled down by integer division, e.g. 25 becomes 2 and 9 becomes 0;
        // the size adjustTextViewFontSize returns is what the view then uses.
        int fontSize = settings.adjustTextViewFontSize(value / 10);
        textView.setFontSize(fontSize);
        textView.rebindInPlace();
        if (phase == ZoomBase.ZoomPhase.FINAL) {
            textView.setScrollLocked(false);
        }
    }

    private void loadText() {
        BufferedReader reader = null;
        try {
            List<String> list = new ArrayList<>();
            InputStream in = openInputStream();
            // With no stream a warning is shown and displayContent is never posted.
            if (in == null) {
                showWarningResource(Strings.text_viewer_error_read);
                return;
            }
            EncodingDetectingStream stream = new EncodingDetectingStream(in);
            Reader baseReader;
            // Detection reads the wrapper's buffered bytes, so the stream is wrapped before this
            // check; binary XML skips charset handling entirely.
            if ("x/x-android-binary-xml".equals(MediaTypeDetector.detectFromBytes(stream.getBuffer()))) {
                baseReader = createBinaryXmlReader(stream);
            } else {
                // An undetected encoding defaults to UTF-8; a detected but unsupported name also
                // falls back to UTF-8 and sets charsetFallback for the toast.
                if ((encoding = stream.getEncoding()) == null) {
                    encoding = "UTF-8";
                }
                if (!Charset.isSupported(encoding)) {
                    charsetFallback = true;
                    encoding = "UTF-8";
                }
                baseReader = new InputStreamReader(stream, encoding);
            }
            reader = new BufferedReader(baseReader);
            int charCount = 0;
            int lineCount = 0;
            // Reading stops once the line or character limit is exceeded.
            String line;
            while ((line = reader.readLine()) != null) {
                list.add(line);
                // Each line counts its length plus one for the line break that readLine strips.
                charCount += line.length() + 1;
                // Limits are checked after the line is added, so the line that crosses a limit is
                // kept, followed by a marker line; e.g. the 51201st line is stored before the
                // line-count marker ends the loop.
                if (++lineCount > 51200) {
                    truncated = true;
                    list.add("--- EXCEEDED MAXIMUM LINE COUNT (51200)");
                    break;
                }
                if (charCount > 5242880) {
                    truncated = true;
                    list.add("--- EXCEEDED MAXIMUM CHARACTER COUNT (5242880)");
                    break;
                }
            }
            lines = list;
        } catch (CancelException e) {
            // Display whatever has been loaded.
        } catch (ArchiveException | IOException e) {
            // Read errors, including a failed binary XML parse, show a warning and return without
            // posting displayContent.
            showWarningResource(Strings.text_viewer_error_read);
            return;
        } catch (OutOfMemoryError e) {
            // An out-of-memory failure while reading gets its own message and, like the other
            // failures, skips the display step.
            Log.w("nextapp.fx", "Out of memory attempting to display text file.", e);
            showWarningResource(Strings.text_viewer_error_out_of_memory);
            return;
        } finally {
            if (reader != null) {
                try {
                    // Close failures are only logged, since the lines have already been read by
                    // this point.
                    reader.close();
                } catch (IOException e) {
                    Log.w("nextapp.fx", "Error closing reader.", e);
                }
            }
        }
        // Reached on success and after a cancel; view changes are posted through handler rather
        // than made here.
        handler.post(() -> displayContent());
    }

    private void onClose(ClickableItem item) {
        finish();
    }

    private void onEdit(ClickableItem item) {
        Intent intent = new Intent();
        // The editor is addressed by class name; if the item can't be attached as an extra, the
        // viewer stays open and a toast reports it.
        intent.setClassName(this, "nextapp.fx.ui.textedit.EditorActivity");
        if (addItemExtra(intent)) {
            // The viewer finishes before launching the editor, so the editor takes its place.
            finish();
            ActivityLauncher.launch(this, intent);
        } else {
            ToastUtil.showToastResource(this, Strings.error_open_editor);
        }
    }

    private void scrollToTop(ClickableItem item) {
        if (lines == null) {
            return;
        }
        textView.scrollToStart();
    }

    private void scrollToBottom(ClickableItem item) {
        if (lines == null) {
            return;
        }
        textView.scrollToEnd();
    }

    private void goToLine(int line) {
        textView.scrollToLine(line);
    }

    private void showGoToLineDialog(ClickableItem item) {
        if (lines == null) {
            return;
        }
        NumberEntryDialog dialog = new NumberEntryDialog(this);
        // The entry field accepts as many digits as the line count has, e.g. 1500 lines allow four
        // digits.
        dialog.setMaxValue(lines.size());
        // The typed number is passed straight to scrollToLine.
        dialog.setListener(line -> goToLine(line));
        dialog.show();
    }

    private void toggleFixedFont(ClickableItem item) {
        settings.setTextViewFixedFont(characterItem.isSelected());
        applySettings();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Resources res = getResources();
        Section model = new Section();
        String fileName = getItemName();
        // Falls back to the generic title when the item has no name or only whitespace.
        String title = fileName == null || fileName.trim().length() == 0 ? res.getString(Strings.text_viewer_title) : fileName;
        // Action-bar icons follow the action bar's light flag, while overflow entries follow the
        // general light flag.
        model.addItem(new BasicItem(null, ActionIcons.getIcon(res, "action_arrow_left", lifecycle.actionBarLight),
                item -> onClose(item)));
        model.addItem(new TitleItem(title));
        model.addItem(new BasicItem(null, ActionIcons.getIcon(res, "action_edit_file", lifecycle.actionBarLight),
                item -> onEdit(item)));
        Section overflowModel = new Section(null, ActionIcons.getIcon(res, "action_overflow", lifecycle.actionBarLight));
        model.addItem(overflowModel);
        overflowModel.addItem(new BasicItem(res.getString(Strings.menu_item_top),
                ActionIcons.getIcon(res, "action_arrow_up_limit", lifecycle.light),
                item -> scrollToTop(item)));
        overflowModel.addItem(new BasicItem(res.getString(Strings.menu_item_bottom),
                ActionIcons.getIcon(res, "action_arrow_down_limit", lifecycle.light),
                item -> scrollToBottom(item)));
        overflowModel.addItem(new BasicItem(res.getString(Strings.menu_item_go_to_line),
                ActionIcons.getIcon(res, "action_arrow_jump", lifecycle.light),
                item -> showGoToLineDialog(item)));
        overflowModel.addItem(new Divider());
        (characterItem = new TaggedStateItem(res.getString(Strings.menu_item_fixed_font),
                ActionIcons.getIcon(res, "action_character", lifecycle.light),
                item -> toggleFixedFont(item))).setSelected(settings.isTextViewFixedFont());
        // characterItem starts selected to match the stored fixed-font preference, as countItem
        // does for line numbers.
        overflowModel.addItem(characterItem);
        overflowModel.addItem(new BasicItem(res.getString(Strings.menu_item_text_size),
                ActionIcons.getIcon(res, "action_size", lifecycle.light),
                item -> showSizeDialog(item)));
        overflowModel.addItem(new Divider());
        (countItem = new TaggedStateItem(res.getString(Strings.menu_item_line_numbers),
                ActionIcons.getIcon(res, "action_count", lifecycle.light),
                item -> toggleLineNumbers(item))).setSelected(settings.isTextViewLineNumbers());
        overflowModel.addItem(countItem);
        overflowModel.addItem(new BasicItem(res.getString(Strings.menu_item_color_scheme),
                ActionIcons.getIcon(res, "action_color", lifecycle.light),
                item -> showColorSchemeDialog(item)));
        mainView.setModel(model);
        (zoomLayout = new ZoomBase(this)).setZoomEnabled(true);
        // Pinch zoom feeds onZoom with its phase and value.
        zoomLayout.setOnZoomListener((phase, value) -> onZoom(phase, value));
        zoomLayout.setLayoutParams(ViewUtil.frameLayoutParams(true, true));
        (textView = new LineNumberedTextView(this)).setClipToPadding(false);
        setInsetView(textView);
        // Settings are applied before the view is attached and before any text loads, so the first
        // draw uses the stored font and colors.
        applySettings();
        zoomLayout.addView(textView);
        showProgress();
        // Must come after showProgress, because displayContent later replaces the content
        // layout's children.
        loadContent();
    }

    @Override
    protected void onInsetsUpdated(Rect rect) {
        // Stored so that getHostBounds on the system bar host returns these values.
        contentInsets3.set(rect);
        super.onInsetsUpdated(rect);
        textView.setContentInsets(rect);
    }

    @Override
    protected ShadowView.ShadowHost createInsetsProvider() {
        // The getters query the lifecycle each time they are called rather than caching colors.
        return new ShadowView.ShadowHost() {
            @Override
            public int getPrimaryColor() {
                return TextViewerActivity.this.lifecycle.actionBarColor(TextViewerActivity.this.resources, true);
            }

            @Override
            public int getTintColor() {
                // The tint follows the editor background, the same color applySettings gives the
                // content frame.
                return TextViewerActivity.this.lifecycle.resolveLightEditorColors().getCount("background");
            }

            @Override
            public Rect getHostBounds() {
                return TextViewerActivity.this.contentInsets3;
            }

            @Override
            public boolean isShadowVisible() {
                return true;
            }
        };
    }

    /**
     * Lists preset color schemes as toggle items and marks the stored one; choosing one saves it,
     * reapplies settings and system bars, then closes.
     */
    private class ColorSchemeDialog extends ActionBarDialog {
        /**
         * Swatch edge of 10dp; each icon is drawn at twice that.
         */
        private final int swatchSize = ViewUtil.dpToPx(TextViewerActivity.this, 10);
        /**
         * Read once when the dialog is built and used only to mark the current choice.
         */
        private final CountMap currentScheme = settings.getTextViewColors();

        private ColorSchemeDialog() {
            super(TextViewerActivity.this, ActionBarDialog.DialogType.MENU);
            setHeader(TextViewerActivity.this.getResources().getString(Strings.color_scheme_title));
            Section model = new Section();
            // A null scheme stands for the default: its swatch previews ui.lightEditorColors, but
            // null is what selectScheme saves.
            addSchemeItem(model, Strings.color_scheme_default, null);
            model.addItem(new Divider());
            addSchemeItem(model, Strings.color_scheme_light, Preferences.SCHEME_BLACK_ON_WHITE_GREEN);
            addSchemeItem(model, Strings.color_scheme_dark, Preferences.SCHEME_WHITE_ON_BLACK_COMPACT);
            model.addItem(new Divider());
            addSchemeItem(model, Strings.color_scheme_soft_light, Preferences.SCHEME_GRAY_ON_WHITE_COMPACT);
            addSchemeItem(model, Strings.color_scheme_soft_dark, Preferences.SCHEME_DARK_SLATE);
            model.addItem(new Divider());
            addSchemeItem(model, Strings.color_scheme_high_contrast_light, Preferences.SCHEME_LIGHT_SLATE);
            addSchemeItem(model, Strings.color_scheme_high_contrast_dark, Preferences.SCHEME_GREEN_ON_BLACK_COMPACT);
            setMenuModel(model);
        }

        private void addSchemeItem(Section model, int titleId, CountMap scheme) {
            ColorBarDrawable icon = new ColorBarDrawable();
            int size = swatchSize;
            icon.setSize(size * 2, size * 2);
            CountMap colors;
            if (scheme == null) {
                colors = ui.lightEditorColors();
            } else {
                colors = scheme;
            }
            // The swatch mirrors the view: with line numbers on, it adds the index color, giving
            // three bars instead of two.
            if (settings.isTextViewLineNumbers()) {
                icon.setColors(new int[]{colors.getCount("foregroundIndex"), colors.getCount("foregroundText"),
                        colors.getCount("background")});
            } else {
                icon.setColors(new int[]{colors.getCount("foregroundText"), colors.getCount("background")});
            }
            TaggedStateItem item = new TaggedStateItem(TextViewerActivity.this.getString(titleId), icon,
                    clicked -> selectScheme(scheme, clicked));
            // ObjectUtils.objectsEqual lets a null default scheme match a null current scheme.
            if (ObjectUtils.objectsEqual(scheme, currentScheme)) {
                item.setSelected(true);
            }
            model.addItem(item);
        }

        private void selectScheme(CountMap scheme, ClickableItem item) {
            // Saves the scheme, reapplies the text view settings, refreshes the system bar host,
            // then closes the dialog.
            settings.saveTextViewColors(scheme);
            TextViewerActivity.this.applySettings();
            TextViewerActivity.this.updateSystemBars();
            dismiss();
        }
    }
}
