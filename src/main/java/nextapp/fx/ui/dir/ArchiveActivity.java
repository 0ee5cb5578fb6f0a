/*
 * Runs a three-tab screen for packing a set of nodes into an archive inside a target container:
 * format and name, compression level, and a list of the chosen items. The inputs come from the
 * launching intent, and the screen closes at once if they are missing. Picking a format stores it
 * in selectedFormat and refreshes both settings pages, which rename the output and enable or
 * disable the level and encryption controls. Confirming reads every control on the UI thread and
 * starts a background thread that builds the matching job. The screen then returns the new
 * operation's id and closes.
 */
package nextapp.fx.ui.dir;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.archive.ArchiveJob;
import app.archive.SevenZipJob;
import app.archive.ZipJob;

import app.card.CircleProgressView;
import app.card.ColorSwatch;
import app.card.FlowLayout;
import app.card.IconTextCard;
import app.card.RangeSeekRow;

import app.core2.ViewMode;
import app.core3.ObjectUtils;
import app.fileitem.DirectoryView;
import app.operation.OperationSummary;
import app.operation.Task;
import app.pager.Page;
import app.pager.ScrollListener;
import app.pager.ScrollPage;
import app.scan.FilePathUtil;
import app.task.CancelException;
import app.ui.layout.ThemeBuilder;
import app.ui.util.Fonts;
import app.ui.util.ToastUtil;
import app.ui.util.ViewUtil;
import archive.ArchiveFormat;
import app.error.ArchiveException;
import interaction.InteractiveTaskThread;
import items.BasicItem;
import items.ClickableItem;
import items.Section;
import transfer.ListTransfer;
import app.res.ColorIds;
import app.res.Plurals;
import app.res.Strings;
import node.BaseNode;
import node.ContainerNode;
import node.FileNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import nextapp.fx.dirimpl.file.FileDirectoryCatalog;
import nextapp.fx.operation.OperationRegistry;
import nextapp.fx.res.MediaTypeDescriptor;
import nextapp.fx.ui.activitysupport.TitleItem;
import nextapp.fx.ui.res.ActionIcons;
import nextapp.fx.ui.res.ItemIcons;
import nextapp.fx.ui.tabactivity.BaseTabActivity;
import nextapp.fx.ui.widget.MessageUtil;

public class ArchiveActivity extends BaseTabActivity {
    /**
     * Suffixes stripped from a name before the new extension is added. Iteration follows insertion
     * order, so compound suffixes such as tar.gz must stay ahead of their tails such as gz;
     * otherwise "photos.tar.gz" would lose only ".gz" and become "photos.tar.zip".
     */
    private static final Collection<String> ARCHIVE_EXTENSIONS;

    static {
        List<String> tmp = new ArrayList<String>();
        tmp.add("tar.gz");
        tmp.add("tar.bz2");
        tmp.add("tar.z");
        tmp.add("tar.xz");
        tmp.add("tbz2");
        tmp.add("tgz");
        tmp.add("tz");
        tmp.add("zip");
        tmp.add("tar");
        tmp.add("gz");
        tmp.add("z");
        tmp.add("bz2");
        tmp.add("7z");
        ARCHIVE_EXTENSIONS = Collections.unmodifiableCollection(tmp);
    }

    /**
     * Both pages stay null until onCreate builds them, and setFormat checks for that before
     * refreshing.
     */
    private FormatPage formatPage;
    private LevelPage levelPage;

    /**
     * Items to archive, from ListTransfer; loadArguments only accepts a non-empty list.
     */
    private List<BaseNode> nodes;
    private ContainerNode targetContainer;

    /**
     * Set only when exactly one item is selected and it is a FileNode; otherwise null.
     */
    private FileNode singleFile;
    private BaseNode singleNode;
    private String defaultName;
    private ArchiveFormat defaultFormat;

    /**
     * Read by both pages' refresh methods and by startArchive, which rejects null.
     */
    private ArchiveFormat selectedFormat;

    /**
     * Compares two sequences one char at a time, so the password text is never copied into String
     * objects. Sequences of different length are unequal without any chars being read.
     */
    private static boolean charSequencesEqual(CharSequence cs1, CharSequence cs2) {
        int length = cs1.length();
        if (length != cs2.length()) return false;
        for (int i = 0; i < length; i++) {
            if (cs1.charAt(i) != cs2.charAt(i)) return false;
        }
        return true;
    }

    private void dismissPanel() {
        // Page 2 lists the selected items.
        setCurrentTab(2);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without valid nodes and a target there is nothing to show, so the activity closes before
        // any view is built.
        if (!loadArguments()) {
            finish();
            return;
        }

        setCurrentTab(0);

        // Both pages read defaultName, singleFile and nodes in their constructors, so they must be
        // built after loadArguments succeeds.
        formatPage = new FormatPage(headerScrollHost);
        levelPage = new LevelPage(headerScrollHost);

        BaseTabActivity.TabPagerAdapter adapter = new BaseTabActivity.TabPagerAdapter();
        adapter.addPage(formatPage);
        adapter.addPage(levelPage);
        adapter.addPage(new BrowserPage());
        setTabAdapter(adapter);

        CircleProgressView confirmButton = lifecycle.createAnchoredFloatingButton();

        Drawable check = ActionIcons.getIcon(resources, "action_check", false);
        confirmButton.setIcon(check);
        confirmButton.setOnClickListener(this::onConfirmClick);
        rootLayout2.addView(confirmButton);

        // Runs only after both pages exist, so the first format takes effect: its swatch is
        // checked, the name gets its extension, and the level controls are set.
        setFormat(defaultFormat);

        Section actionListModel = new Section();

        BasicItem backItem = new BasicItem(null, ActionIcons.getIcon(resources, "action_arrow_left", isCompactLayout()), this::onBackClick);
        actionListModel.addItem(backItem);

        TitleItem titleItem = new TitleItem(resources.getString(Strings.d2));
        actionListModel.addItem(titleItem);

        mainView.setModel(actionListModel);
    }

    private void onBackClick(ClickableItem item) {
        finish();
    }

    private void onConfirmClick(View view) {
        startArchive();
    }

    /**
     * Needs the extras to name a stored node list and a target container. A missing bundle, id,
     * list or target, or an empty list, shows a toast and returns false.
     */
    private boolean loadArguments() {
        Bundle args = getIntent().getExtras();
        if (args != null) {
            String nodesId = args.getString("nextapp.fx.intent.extra.EXTRA_NODES_LTS_ID");
            if (nodesId != null) {
                //noinspection unchecked
                this.nodes = (List<BaseNode>) ListTransfer.get(nodesId);
                this.targetContainer = (ContainerNode) args.getParcelable("nextapp.fx.intent.extra.TARGET_CONTAINER");
                if (this.nodes != null && nodes.size() != 0 && this.targetContainer != null) {
                    BaseNode singleResource = null;
                    if (nodes.size() == 1) {
                        singleResource = nodes.iterator().next();
                    }

                    this.singleNode = singleResource;
                    // FormatPage uses singleFile to offer the single-stream formats (GZIP, BZIP2, XZ)
                    // and to pick an icon from the MIME type.
                    this.singleFile = (singleResource instanceof FileNode ? (FileNode) singleResource : null);

                    // More than one item gives the generic base name "Archive"; a single item
                    // gives its own name, which buildArchiveName later re-suffixes.
                    this.defaultName = (singleResource == null ? "Archive" : singleResource.getName());

                    // ZIP is the default only when the target is a FileDirectoryCatalog whose
                    // backing file reports it can be written; any other target gets TAR_GZIP.
                    this.defaultFormat = (targetContainer instanceof FileDirectoryCatalog &&
                            ((FileDirectoryCatalog) targetContainer).getFile().canWrite() ?
                            ArchiveFormat.ZIP : ArchiveFormat.TAR_GZIP);

                    return true;
                }
            }
        }
        ToastUtil.showToastResource(this, Strings.Q6);
        return false;
    }

    /**
     * Removes at most one known suffix, matched without regard to case but cut from the original
     * text, then appends the new extension. For example "Report.TAR.GZ" with "zip" loses seven
     * chars and gives "Report.zip". "notes" gives "notes.zip", and a trailing dot is reused, so
     * "notes." gives "notes.zip".
     */
    private static String buildArchiveName(String baseName, String extension) {
        String lcName = baseName.toLowerCase();

        for (String ae : ARCHIVE_EXTENSIONS) {
            if (lcName.endsWith("." + ae)) {
                baseName = baseName.substring(0, baseName.length() - ae.length() - 1);
                break;
            }
        }

        if (baseName.endsWith(".")) {
            return baseName + extension;
        } else {
            return baseName + "." + extension;
        }
    }

    /**
     * Single entry point for format changes. Each refresh re-derives UI state from selectedFormat,
     * so calling it again with the same format is harmless.
     */
    private void setFormat(ArchiveFormat format) {
        this.selectedFormat = format;
        if(formatPage != null) {
            formatPage.refreshFormat();
        }

        if(levelPage != null) {
            levelPage.refreshLevel();
        }
    }

    /**
     * All control values are read here on the UI thread and passed to the worker as finals,
     * because the activity finishes right after the thread starts.
     */
    private void startArchive() {
        final ArchiveFormat format = selectedFormat;
        if (format == null) {
            MessageUtil.showErrorResource(this, Strings.P6);
            return;
        }

        final String name = formatPage.nameField.getText().toString();
        final int keySize = formatPage.selectedKeySize();

        final boolean store = levelPage.storeCheck.isChecked();
        final int level = levelPage.levelSlider.getValue();

        char[] password = null;
        // Formats with the listable flag need a password of at least three chars, entered the same
        // way in both fields. Either failure shows an error and leaves the screen open.
        if (format.listable) {
            if (formatPage.passwordField.getText().length() < 3) {
                MessageUtil.showErrorResource(this, Strings.h2);
                return;
            } else if (!charSequencesEqual(formatPage.passwordField.getText(), formatPage.confirmField.getText())) {
                MessageUtil.showErrorResource(this, Strings.g2);
                return;
            } else {
                // The password is copied to a char array and both fields are cleared, so the text
                // stays only in the array handed to the job.
                password = toCharArray(formatPage.passwordField.getText());
                formatPage.passwordField.setText("");
                formatPage.confirmField.setText("");
            }
        }

        final char[] taskPassword = password;

        String progressMessage = resources.getString(Strings.ab);
        // The summary is created here rather than on the worker thread so its id can go back to
        // the caller before the job exists.
        final OperationSummary summary = new OperationSummary(progressMessage, null, "archive", true);
        new InteractiveTaskThread(this, getClass(), Strings.ji, () -> runArchive(format, store, level, name, keySize, taskPassword, summary)).start();

        Intent resultIntent = new Intent();
        resultIntent.putExtra("nextapp.xf.intent.extra.OPERATION_ID", summary.getId());
        // Result code 9 carries the operation id so the caller can track the archive job running
        // in the background.
        setResult(9, resultIntent);

        finish();
    }

    /**
     * Runs on the InteractiveTaskThread. It stops early when ActionRunner.executeSingle reports
     * false for the target.
     */
    private void runArchive(ArchiveFormat format, boolean store, int level, String name, int keySize, char[] password, OperationSummary summary) {
        if (!ActionRunner.executeSingle(this, handler, targetContainer)) return;

        Task task;
        switch (format) {
            case ZIP: {
                // Checking "store" turns the chosen level into 0 for both ZIP variants. Plain ZIP
                // gets no password and a key size of -1.
                task = new ZipJob(nodes, format, store ? 0 : level, targetContainer, name, null, -1);
                break;
            }

            case ZIP_AES: {
                // Saving the key size as the default means the next FormatPage preselects it: 128
                // maps to spinner position 1.
                settings.setEncryptionAesDefaultStrength(keySize);
                task = new ZipJob(nodes, format, store ? 0 : level, targetContainer, name, password, keySize);
                break;
            }

            case SEVENZIP: {
                // 7z takes neither a level nor the store flag.
                task = new SevenZipJob(nodes, targetContainer, name);
                break;
            }

            default: {
                // Tar and single-stream formats get the slider level unchanged; the store flag is
                // not passed on.
                task = new ArchiveJob(nodes, format, level, targetContainer, name);
                break;
            }
        }
        summary.addTask(task);

        OperationRegistry.launchOperation(this, summary, false);
    }

    private static char[] toCharArray(CharSequence cs) {
        int length = cs.length();
        char[] out = new char[length];
        for (int i = 0; i < length; i++) out[i] = cs.charAt(i);
        return out;
    }

    @Override
    public boolean onBackKey(int keyCode, KeyEvent event) {
        // Back from the level or browser tab returns to the format tab and is consumed; only on
        // tab 0 does it reach the base class.
        if (getCurrentTabIndex() != 0) {
            setCurrentTab(0);
            return true;
        }
        return super.onBackKey(keyCode, event);
    }

    /**
     * Read-only card view of the selected nodes with no parent folder, shown as the third tab.
     */
    private class BrowserPage implements Page {
        private final DirectoryView browser;

        private BrowserPage() {
            browser = new DirectoryView(ArchiveActivity.this);
            browser.setViewMode(ViewMode.CARD);
            browser.setContainer(ThemeBuilder.Surface.WINDOW);

            BaseNode[] nodes = new BaseNode[ArchiveActivity.this.nodes.size()];
            ArchiveActivity.this.nodes.toArray(nodes);
            browser.setFolder(null, nodes);
        }

        @Override
        public CharSequence getTitle() {
            return resources.getString(Strings.b2);
        }

        @Override
        public View getView() {
            return browser;
        }

        @Override
        public void saveScrollPosition() {
        }

        @Override
        public void applyPadding(Rect systemInset) {
            // The top inset includes the collapsing header's height so the first card is not
            // hidden under it.
            int activeTopInset = systemInset.top + headerScrollHost.getTopInset();
            browser.setSystemInsets(new Rect(systemInset.left, activeTopInset, systemInset.right, systemInset.bottom));
        }
    }

    /**
     * First tab: summary card, output name, format swatches and the encryption fields.
     * startArchive reads nameField, passwordField, confirmField and keySizeSpinner directly.
     */
    private class FormatPage extends ScrollPage {
        private final View.OnClickListener clickListener;
        private final EditText nameField;
        private final FlowLayout formatGrid;
        private final Spinner keySizeSpinner;
        private final EditText passwordField;
        private final EditText confirmField;
        private final LinearLayout encryptionLayout;

        private FormatPage(ScrollListener scrollListener) {
            super(ArchiveActivity.this, scrollListener);
            this.clickListener = this::onFormatClick;

            IconTextCard iconCard = lifecycle.createCard(ThemeBuilder.Surface.WINDOW);
            iconCard.setLine1Text(Strings.i2);
            // Tapping the summary card jumps to the browser tab listing the selected items.
            iconCard.setOnClickListener(this::onPromptClick);
            String label;
            // Several items or a single non-file node get the folder icon; a single file gets an
            // icon chosen by its MIME type's category. The title is a count for several items and
            // the name for one.
            if (singleFile == null) {
                Drawable icon = ItemIcons.getIcon(resources, "folder");
                iconCard.setIcon(icon);

                if (singleNode == null) {
                    label = resources.getQuantityString(Plurals.c, nodes.size(), nodes.size());
                } else {
                    label = singleNode.getName();
                }
            } else {
                Drawable icon = ItemIcons.getIcon(resources, MediaTypeDescriptor.forMimeType(singleFile.getMimeType()).category);
                iconCard.setIcon(icon);

                label = singleFile.getName();
            }
            iconCard.setTitle(label);
            content.addView(iconCard);

            TextView name = lifecycle.createTextView(ThemeBuilder.TextStyle.WINDOW_PROMPT, Strings.sd);
            LinearLayout.LayoutParams nameParams = ViewUtil.linearLayoutParamsTopMargin(false, lifecycle.smallSize);
            name.setLayoutParams(nameParams);
            content.addView(name);

            nameField = new EditText(ArchiveActivity.this);
            nameField.setText(defaultName);
            nameField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            nameField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            nameField.setSingleLine(true);
            content.addView(nameField);

            formatGrid = new FlowLayout(ArchiveActivity.this);
            LinearLayout.LayoutParams formatGridLayoutParams =
                    ViewUtil.linearLayoutParamsTopMargin(false, lifecycle.smallSize);
            formatGridLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            formatGrid.setLayoutParams(formatGridLayoutParams);
            formatGrid.setChildSpacing(lifecycle.baseSize);
            formatGrid.setRowSpacing(lifecycle.baseSize);

            formatGrid.addView(createFormatButton(ArchiveFormat.ZIP, Strings.v2, null, ColorIds.D0));
            formatGrid.addView(createFormatButton(ArchiveFormat.ZIP_AES, Strings.v2, ActionIcons.getIcon(resources, "action_lock", false), ColorIds.E0));
            formatGrid.addView(createFormatButton(ArchiveFormat.TAR_GZIP, Strings.s2, null, ColorIds.F0));
            formatGrid.addView(createFormatButton(ArchiveFormat.TAR_BZIP2, Strings.r2, null, ColorIds.G0));
            formatGrid.addView(createFormatButton(ArchiveFormat.TAR_XZ, Strings.t2, null, ColorIds.H0));
            formatGrid.addView(createFormatButton(ArchiveFormat.TAR, Strings.q2, null, ColorIds.I0));
            formatGrid.addView(createFormatButton(ArchiveFormat.SEVENZIP, Strings.n2, null, ColorIds.J0));

            // The single-stream formats are offered only for one file, since they compress one
            // stream rather than a collection.
            if (singleFile != null) {
                formatGrid.addView(createFormatButton(ArchiveFormat.GZIP, Strings.p2, null, ColorIds.K0));
                formatGrid.addView(createFormatButton(ArchiveFormat.BZIP2, Strings.o2, null, ColorIds.L0));
                formatGrid.addView(createFormatButton(ArchiveFormat.XZ, Strings.u2, null, ColorIds.M0));
            }

            content.addView(formatGrid);

            encryptionLayout = new LinearLayout(ArchiveActivity.this);
            encryptionLayout.setLayoutParams(ViewUtil.linearLayoutParamsTopMargin(true, lifecycle.largeSize));
            encryptionLayout.setOrientation(LinearLayout.VERTICAL);
            // Starts hidden; refreshFormat shows it whenever the selected format is listable.
            encryptionLayout.setVisibility(View.GONE);
            content.addView(encryptionLayout);

            TextView keySizeLabel = lifecycle.createTextView(ThemeBuilder.TextStyle.WINDOW_PROMPT, Strings.rd);

            encryptionLayout.addView(keySizeLabel);

            keySizeSpinner = new Spinner(ArchiveActivity.this);
            String[] keySizeItems = {resources.getString(Strings.f2), resources.getString(Strings.e2)};
            ArrayAdapter<String> keySizeAdapter =
                    new ArrayAdapter<>(ArchiveActivity.this, android.R.layout.simple_spinner_item, keySizeItems);
            keySizeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            keySizeSpinner.setAdapter(keySizeAdapter);
            // A saved default of 128 selects position 1; any other value selects position 0,
            // matching selectedKeySize.
            boolean warnOnLarge = settings.getEncryptionAesDefaultStrength() == 128;
            keySizeSpinner.setSelection(warnOnLarge ? 1 : 0);
            encryptionLayout.addView(keySizeSpinner);

            TextView enterPasswordPrompt = lifecycle.createTextView(ThemeBuilder.TextStyle.WINDOW_PROMPT, Strings.td);

            encryptionLayout.addView(enterPasswordPrompt);

            passwordField = lifecycle.createPasswordEditText();
            encryptionLayout.addView(passwordField);

            TextView confirmPasswordPrompt = lifecycle.createTextView(ThemeBuilder.TextStyle.WINDOW_PROMPT, Strings.ud);
            encryptionLayout.addView(confirmPasswordPrompt);

            confirmField = lifecycle.createPasswordEditText();
            encryptionLayout.addView(confirmField);
        }

        /**
         * Position 1 gives 128 and any other position, including none selected, gives 256.
         */
        private int selectedKeySize() {
            return keySizeSpinner.getSelectedItemPosition() == 1 ? 128 : 256;
        }

        private ColorSwatch createFormatButton(ArchiveFormat archiveFormat, int textRid, Drawable iconOverlay, int colorRid) {
            ColorSwatch swatch = lifecycle.createSelectionIndicator();
            swatch.setSize(lifecycle.baseSize * 4);
            swatch.setIconSizeRatio(1f);
            // The tag carries the format, which onFormatClick reads back and refreshFormat
            // compares with selectedFormat to decide the checked state.
            swatch.setTag(archiveFormat);
            swatch.setOnClickListener(clickListener);

            int color = resources.getColor(colorRid);
            swatch.setColor(color);

            Drawable icon = new LabelDrawable(resources.getString(textRid), iconOverlay);
            swatch.setIcon(icon);

            return swatch;
        }

        @Override
        public CharSequence getTitle() {
            return resources.getString(Strings.c2);
        }

        private void onFormatClick(View v) {
            ArchiveFormat format = (ArchiveFormat) v.getTag();
            setFormat(format);
        }

        private void onPromptClick(View view) {
            dismissPanel();
        }

        @Override
        public View getView() {
            return scrollView;
        }

        /**
         * Checks only the swatch whose tag equals selectedFormat and re-suffixes whatever name the
         * user has typed. Because known suffixes are stripped first, switching formats replaces
         * the previous extension instead of stacking them.
         */
        private void refreshFormat() {
            int c = formatGrid.getChildCount();
            for (int i = 0; i < c; i++) {
                View v = formatGrid.getChildAt(i);
                if (!(v instanceof ColorSwatch)) continue;
                ((ColorSwatch) v).setChecked(ObjectUtils.objectsEqual(v.getTag(), selectedFormat));
            }

            String archiveName = buildArchiveName(String.valueOf(nameField.getText()), selectedFormat.extension);
            String defaultName;
            try {
                // Asks for a name not already taken in the target. A cancelled lookup falls back
                // quietly to the unadjusted name, an ArchiveException also shows a toast, and a
                // null result is replaced below.
                defaultName = FilePathUtil.findAvailableName(ArchiveActivity.this, targetContainer, archiveName);
            } catch (CancelException e) {
                defaultName = archiveName;
            } catch (ArchiveException e) {
                Log.w("nextapp.fx", "Error resolving default file name.", e);
                ToastUtil.showToastResource(ArchiveActivity.this, Strings.Q6);
                defaultName = archiveName;
            }
            nameField.setText(defaultName != null ? defaultName : archiveName);

            encryptionLayout.setVisibility((selectedFormat.listable ? View.VISIBLE : View.GONE));
        }

        @Override
        public void saveScrollPosition() {
        }
    }

    /**
     * Draws a format's label right-aligned in the lower part of a swatch, one row per
     * '+'-separated part, with an optional icon right above the text block.
     */
    private static class LabelDrawable extends Drawable {
        private final String label;
        private final Paint paint;
        private final Drawable icon;

        private LabelDrawable(String label, Drawable icon) {
            this.label = label;
            this.icon = icon;
            this.paint = new Paint();
        }

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            int width = bounds.width();
            int height = bounds.height();

            float textHeight;
            if (label == null) {
                // With no label the icon's bottom edge sits at 80% of the height.
                textHeight = 0.8f * height;
            } else {
                String[] lines = label.split("\\+");
                // The text block's top edge: each row takes 20% of the height and the last
                // baseline sits at 80%. For height 100 and two rows, y is 40, the baselines are 60
                // and 80, and the text size is 25.
                float y = (0.8f - lines.length * 0.2f) * height;
                paint.setTextSize(height / 4f);
                paint.setColor(0xFFFFFFFF);

                paint.setTypeface(Fonts.label);
                for (int i = 0; i < lines.length; i++) {
                    float textWidth = paint.measureText(lines[i]);
                    // Rows are right-aligned at 90% of the width by subtracting each measured text
                    // width.
                    canvas.drawText(lines[i], 0.9f * width - textWidth, (0.8f - (lines.length - i - 1) * 0.2f) * height, paint);
                }
                textHeight = y;
            }
            if (icon != null) {
                // The icon fills 60% to 90% of the width and the 30% of the height ending at
                // textHeight. Continuing the two-row example, that is 10 to 40.
                icon.setBounds((int) (0.6f * width), (int)(textHeight - 0.3f * height), (int)(0.9f * width), (int)textHeight);
                icon.draw(canvas);
            }
        }

        /**
         * Alpha and color filters are ignored, so the label always draws in opaque white.
         */
        @Override
        public void setAlpha(int alpha) {}

        @Override
        public void setColorFilter(ColorFilter cf) {}

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Second tab: compression level slider from 1 to 9 and a store-only checkbox that disables the
     * slider while checked.
     */
    private class LevelPage extends ScrollPage {
        private final RangeSeekRow levelSlider;
        private final CheckBox storeCheck;

        private LevelPage(ScrollListener scrollListener) {
            super(ArchiveActivity.this, scrollListener);

            TextView ctl = lifecycle.createTextView(ThemeBuilder.TextStyle.WINDOW_PROMPT, Strings.k2);
            content.addView(ctl);

            levelSlider = new RangeSeekRow(ArchiveActivity.this);
            levelSlider.setBackgroundLight(lifecycle.light);
            levelSlider.setCurrentValueVisible(true);
            levelSlider.setRange(1, 9);
            levelSlider.setLabelsFromResources(Strings.m2, Strings.l2);
            content.addView(levelSlider);

            storeCheck = lifecycle.createCheckBoxFromResource(ThemeBuilder.Surface.WINDOW, Strings.j2);
            storeCheck.setOnCheckedChangeListener(this::onStoreChanged);
            content.addView(storeCheck);
        }

        private void onStoreChanged(CompoundButton buttonView, boolean isChecked) {
            levelSlider.setEnabled(!isChecked);
        }

        @Override
        public CharSequence getTitle() {
            return resources.getString(Strings.a2);
        }

        @Override
        public View getView() {
            return scrollView;
        }

        @Override
        public void saveScrollPosition() {
        }

        private void refreshLevel() {
            // The store option is shown only for streamable formats and is unchecked on every
            // format change. Unchecking can fire onStoreChanged, which is why the slider's enabled
            // state is set after it.
            storeCheck.setVisibility(selectedFormat.streamable ? View.VISIBLE : View.GONE);
            storeCheck.setChecked(false);
            // A category of -1 locks the slider at 5. Any other category becomes the slider's
            // starting value.
            if (selectedFormat.category == -1) {
                levelSlider.setEnabled(false);
                levelSlider.setValue(5);
            } else {
                levelSlider.setEnabled(true);
                levelSlider.setValue(selectedFormat.category);
            }
        }
    }
}
