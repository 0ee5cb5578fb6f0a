package nextapp.fx.ui.viewer;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;

import bars.SystemBars;

import app.meltetec.BinaryXmlParser;

import app.card.ZoomBase;

import app.charset2.EncodingDetectingStream;

import color.ColorScheme;
import color.ColorSchemes;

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
import nextapp.fx.ui.widget.ToastUtil;

import app.res.Strings;

import app.task.CancelException;

import app.viewer.LineNumberedTextView;
import app.viewer.NumberPickerDialog;

import app.ui.util.ViewUtil;

import viewer.FileViewerActivity;

/**
 * Shows a file as lines of text in a zoomable view that can show line numbers. The file is loaded
 * on a background task. Menu toggles write straight to the viewer settings and then reapply them.
 */
public class TextViewerActivity extends FileViewerActivity {
    private LineNumberedTextView textView;
    private ZoomBase zoomLayout;
    private TaggedStateItem characterItem;
    private TaggedStateItem countItem;
    /**
     * Stays null until a load finishes its read loop. The scroll and go-to-line actions do nothing
     * while it is null.
     */
    private List<String> lines;

    private boolean truncated = false;
    private boolean charsetFallback = false;
    private String encoding = null;

    /**
     * The system bar host returns this same Rect instance. onContentInsetsChanged updates it in
     * place, so the host always sees the latest insets.
     */
    private final Rect contentInsets3 = new Rect();

    private void showSizeDialog(ClickableItem item) {
        // The picker opens at the current font size. Choosing a value stores it and reapplies
        // every setting.
        new NumberPickerDialog(this, appSettings.getTextViewerFontSize()) {
            @Override
            public void onValueSelected(int value) {
                settings.setTextViewerFontSize(value);
                TextViewerActivity.this.applySettings();
            }
        }.show();
    }

    private void toggleLineNumbers(ClickableItem item) {
        appSettings.setTextViewerLineNumbers(countItem.isSelected());
        applySettings();
    }

    private void showColorSchemeDialog(ClickableItem item) {
        new ColorSchemeDialog().show();
    }

    /**
     * Reading happens on the task thread. loadText hands the result back to the UI thread through
     * handler.
     */
    private synchronized void loadContent() {
        launchTask(new InteractiveTaskThread(this, getClass(), Strings.task_load_text, () -> loadText()));
    }

    /**
     * Decodes an Android binary XML document into its textual form.
     */
    private static Reader createBinaryXmlReader(InputStream stream) throws CancelException, IOException {
        String text;
        try {
            // Any RuntimeException from the parser is rethrown as IOException. loadText then
            // reports it as an ordinary read error.
            text = new BinaryXmlParser(stream).toString();
        } catch (RuntimeException e) {
            Log.w("nextapp.fx", "Binary XML reader failure.", e);
            throw new IOException("Binary XML reader failure: " + e);
        }
        return new StringReader(text);
    }

    private void updateSystemBars() {
        systemBars.setHost(createSystemBarHost());
    }

    private void applySettings() {
        ColorScheme colors = appUi.getTextColors();
        int background = colors.getColor("background");
        // A brightness of 128 or more marks the background as light. For example, a white
        // background counts as light and a black one does not.
        setLightBackground(ColorUtil.getBrightness(background) >= 128);
        contentLayout.setBackgroundColor(background);
        textView.setColorScheme(colors);
        textView.setFixedFont(appSettings.isTextViewerFixedFont());
        textView.setLineNumbersEnabled(appSettings.isTextViewerLineNumbers());
        textView.setFontSize(appSettings.getTextViewerFontSize());
        // Called last, so a single relayout picks up the color, font and line-number changes
        // together.
        textView.updateLayout();
    }

    private void displayContent() {
        // Replaces whatever the content layout held with the zoom container. Because it touches
        // views, it must run on the UI thread.
        contentLayout.removeAllViews();
        contentLayout.addView(zoomLayout);
        textView.setLines(lines);
        if (charsetFallback) {
            ToastUtil.showMessage(this, getString(Strings.text_viewer_unsupported_charset, encoding));
        }
        if (truncated) {
            ToastUtil.showWarning(this, Strings.text_viewer_truncated);
        }
    }

    private void onZoom(ZoomBase.ZoomPhase phase, int value) {
        if (phase == ZoomBase.ZoomPhase.INITIAL) {
            // Scrolling stays locked from the first zoom phase to the final one. This keeps the
            // position steady while the font size changes during the gesture.
            textView.setScrollLocked(true);
        }
        // The zoom value is divided by 10 before it is stored. For example, 140 gives 14. The size
        // that settings returns is the one applied, not the raw quotient.
        int fontSize = appSettings.updateTextViewerFontSize(value / 10);
        textView.setFontSize(fontSize);
        textView.updateLayout();
        if (phase == ZoomBase.ZoomPhase.FINAL) {
            textView.setScrollLocked(false);
        }
    }

    /**
     * Binary XML is detected from the leading bytes before any decoder is chosen. The caller gets
     * no load result on a null stream, a read error or OutOfMemoryError. Each of these shows an
     * error and returns before displayContent is posted.
     */
    private void loadText() {
        BufferedReader reader = null;
        try {
            List<String> list = new ArrayList<>();
            InputStream in = openInputStream();
            if (in == null) {
                showError(Strings.text_viewer_error_read);
                return;
            }
            EncodingDetectingStream stream = new EncodingDetectingStream(in);
            Reader baseReader;
            // The media type check only looks at the bytes the detecting stream has already
            // examined. The same stream is then passed to whichever reader is chosen.
            if ("x/x-android-binary-xml".equals(MediaTypeDetector.detect(stream.getLeadingBytes()))) {
                baseReader = createBinaryXmlReader(stream);
            } else {
                if ((encoding = stream.getEncoding()) == null) {
                    // When no encoding is detected, the text is read as UTF-8 without any notice
                    // to the user.
                    encoding = "UTF-8";
                }
                if (!Charset.isSupported(encoding)) {
                    // An encoding name the runtime cannot decode also falls back to UTF-8. Setting
                    // the flag makes displayContent show a toast.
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
                // The +1 counts the line terminator that readLine strips. For example, "abc" uses
                // 4 of the 5242880 budget.
                charCount += line.length() + 1;
                // Both limits are checked after the line is added. The line that crosses a limit
                // is kept, plus one marker line. The line limit therefore keeps 51201 file lines.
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
            // Assigned only after the loop ends. A CancelException skips this assignment but still
            // falls through to posting displayContent.
            lines = list;
        } catch (CancelException e) {
            // Display whatever has been loaded.
        } catch (ArchiveException | IOException e) {
            showError(Strings.text_viewer_error_read);
            return;
        } catch (OutOfMemoryError e) {
            Log.w("nextapp.fx", "Out of memory attempting to display text file.", e);
            showError(Strings.text_viewer_error_out_of_memory);
            return;
        } finally {
            // The reader is null if the failure came before it was created. A close failure is
            // only logged, so it cannot change the outcome of the read.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.w("nextapp.fx", "Error closing reader.", e);
                }
            }
        }
        // The view must be updated on the UI thread.
        handler.post(() -> displayContent());
    }

    private void onClose(ClickableItem item) {
        finish();
    }

    private void onEdit(ClickableItem item) {
        Intent intent = new Intent();
        // The editor is addressed by class name. The viewer closes only if prepareIntent accepts
        // the intent; otherwise it stays open and shows an error toast.
        intent.setClassName(this, "nextapp.fx.ui.textedit.EditorActivity");
        if (prepareIntent(intent)) {
            finish();
            ActivityLauncher.start(this, intent);
        } else {
            ToastUtil.showError(this, Strings.error_open_editor);
        }
    }

    private void scrollToTop(ClickableItem item) {
        if (lines == null) {
            return;
        }
        textView.scrollToTop();
    }

    private void scrollToBottom(ClickableItem item) {
        if (lines == null) {
            return;
        }
        textView.scrollToBottom();
    }

    private void goToLine(int line) {
        textView.scrollToLine(line);
    }

    private void showGoToLineDialog(ClickableItem item) {
        if (lines == null) {
            return;
        }
        NumberEntryDialog dialog = new NumberEntryDialog(this);
        // Limits how many digits can be typed, not the value itself. For example, 1234 lines
        // allows up to 4 digits, so 9999 can still be entered.
        dialog.setMaxValue(lines.size());
        dialog.setListener(line -> goToLine(line));
        dialog.show();
    }

    private void toggleFixedFont(ClickableItem item) {
        appSettings.setTextViewerFixedFont(characterItem.isSelected());
        applySettings();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Resources res = getResources();
        Section model = new Section();
        String fileName = getFileName();
        // A null, empty or whitespace-only file name falls back to the generic viewer title.
        String title = fileName == null || fileName.trim().length() == 0 ? res.getString(Strings.text_viewer_title) : fileName;
        model.addItem(new BasicItem(null, ActionIcons.getIcon(res, "action_arrow_left", appUi.actionBarIconColor),
                item -> onClose(item)));
        model.addItem(new TitleItem(title));
        model.addItem(new BasicItem(null, ActionIcons.getIcon(res, "action_edit_file", appUi.actionBarIconColor),
                item -> onEdit(item)));
        Section overflowModel = new Section(null, ActionIcons.getIcon(res, "action_overflow", appUi.actionBarIconColor));
        model.addItem(overflowModel);
        overflowModel.addItem(new BasicItem(res.getString(Strings.menu_item_top),
                ActionIcons.getIcon(res, "action_arrow_up_limit", appUi.menuIconColor),
                item -> scrollToTop(item)));
        overflowModel.addItem(new BasicItem(res.getString(Strings.menu_item_bottom),
                ActionIcons.getIcon(res, "action_arrow_down_limit", appUi.menuIconColor),
                item -> scrollToBottom(item)));
        overflowModel.addItem(new BasicItem(res.getString(Strings.menu_item_go_to_line),
                ActionIcons.getIcon(res, "action_arrow_jump", appUi.menuIconColor),
                item -> showGoToLineDialog(item)));
        overflowModel.addItem(new Divider());
        (characterItem = new TaggedStateItem(res.getString(Strings.menu_item_fixed_font),
                ActionIcons.getIcon(res, "action_character", appUi.menuIconColor),
                item -> toggleFixedFont(item))).setSelected(appSettings.isTextViewerFixedFont());
        // characterItem and countItem are kept in fields because their toggle handlers read the
        // selected state back from them.
        overflowModel.addItem(characterItem);
        overflowModel.addItem(new BasicItem(res.getString(Strings.menu_item_text_size),
                ActionIcons.getIcon(res, "action_size", appUi.menuIconColor),
                item -> showSizeDialog(item)));
        overflowModel.addItem(new Divider());
        (countItem = new TaggedStateItem(res.getString(Strings.menu_item_line_numbers),
                ActionIcons.getIcon(res, "action_count", appUi.menuIconColor),
                item -> toggleLineNumbers(item))).setSelected(appSettings.isTextViewerLineNumbers());
        overflowModel.addItem(countItem);
        overflowModel.addItem(new BasicItem(res.getString(Strings.menu_item_color_scheme),
                ActionIcons.getIcon(res, "action_color", appUi.menuIconColor),
                item -> showColorSchemeDialog(item)));
        actionBar.setModel(model);
        (zoomLayout = new ZoomBase(this)).setZoomEnabled(true);
        zoomLayout.setOnZoomListener((phase, value) -> onZoom(phase, value));
        zoomLayout.setLayoutParams(ViewUtil.frameLayoutParams(true, true));
        (textView = new LineNumberedTextView(this)).setClipToPadding(false);
        registerContentView(textView);
        // Settings are applied before the view is attached and before loading starts, so the first
        // layout already uses the stored font and colors.
        applySettings();
        zoomLayout.addView(textView);
        initContentLayout();
        // Must come after initContentLayout, because displayContent later replaces the content
        // layout's children.
        loadContent();
    }

    @Override
    protected void onContentInsetsChanged(Rect rect) {
        // Stored so that getInsets on the system bar host returns these values.
        contentInsets3.set(rect);
        super.onContentInsetsChanged(rect);
        textView.setContentInsets(rect);
    }

    @Override
    protected SystemBars.Host createSystemBarHost() {
        return new SystemBars.Host() {
            @Override
            public int getBarColor() {
                return TextViewerActivity.this.appUi.getSystemBarColor(TextViewerActivity.this.barMode, true);
            }

            @Override
            public int getBackgroundColor() {
                return TextViewerActivity.this.appUi.getTextColors().getColor("background");
            }

            @Override
            public Rect getInsets() {
                // Returns the live field rather than a copy, so later inset changes are visible
                // through it.
                return TextViewerActivity.this.contentInsets3;
            }

            @Override
            public boolean isOverlay() {
                return true;
            }
        };
    }

    /**
     * Menu of color schemes. Each row's swatch shows that scheme's text and background colors,
     * plus the index color when line numbers are on. The scheme in use is marked as selected.
     */
    private class ColorSchemeDialog extends ActionBarDialog {
        private final int swatchSize = ViewUtil.dpToPx(TextViewerActivity.this, 10);
        private final ColorScheme currentScheme = settings.getTextViewerColorScheme();

        private ColorSchemeDialog() {
            super(TextViewerActivity.this, ActionBarDialog.DialogType.MENU);
            setHeader(TextViewerActivity.this.getResources().getString(Strings.color_scheme_title));
            Section model = new Section();
            // A null scheme means the UI's default text colors, and it is stored as null.
            addSchemeItem(model, Strings.color_scheme_default, null);
            model.addItem(new Divider());
            addSchemeItem(model, Strings.color_scheme_light, ColorSchemes.LIGHT);
            addSchemeItem(model, Strings.color_scheme_dark, ColorSchemes.DARK);
            model.addItem(new Divider());
            addSchemeItem(model, Strings.color_scheme_soft_light, ColorSchemes.SOFT_LIGHT);
            addSchemeItem(model, Strings.color_scheme_soft_dark, ColorSchemes.SOFT_DARK);
            model.addItem(new Divider());
            addSchemeItem(model, Strings.color_scheme_high_contrast_light, ColorSchemes.HIGH_CONTRAST_LIGHT);
            addSchemeItem(model, Strings.color_scheme_high_contrast_dark, ColorSchemes.HIGH_CONTRAST_DARK);
            setMenuModel(model);
        }

        private void addSchemeItem(Section model, int titleId, ColorScheme scheme) {
            ColorBarDrawable icon = new ColorBarDrawable();
            int size = swatchSize;
            // Each swatch is a square twice the 10dp swatch size on each side.
            icon.setSize(size * 2, size * 2);
            ColorScheme colors;
            if (scheme == null) {
                colors = ui.getDefaultTextColors();
            } else {
                colors = scheme;
            }
            if (settings.isTextViewerLineNumbers()) {
                icon.setColors(new int[]{colors.getColor("foregroundIndex"), colors.getColor("foregroundText"),
                        colors.getColor("background")});
            } else {
                icon.setColors(new int[]{colors.getColor("foregroundText"), colors.getColor("background")});
            }
            TaggedStateItem item = new TaggedStateItem(TextViewerActivity.this.getString(titleId), icon,
                    clicked -> selectScheme(scheme, clicked));
            // ObjectUtils.equal lets a null default scheme match a null current scheme.
            if (ObjectUtils.equal(scheme, currentScheme)) {
                item.setSelected(true);
            }
            model.addItem(item);
        }

        private void selectScheme(ColorScheme scheme, ClickableItem item) {
            settings.setTextViewerColorScheme(scheme);
            TextViewerActivity.this.applySettings();
            // The system bars are refreshed because their background color comes from the text
            // colors.
            TextViewerActivity.this.updateSystemBars();
            dismiss();
        }
    }
}
