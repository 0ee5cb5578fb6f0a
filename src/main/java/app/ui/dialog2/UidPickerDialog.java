/*
 * Dialog for choosing a numeric user ID, or a group ID when gidMode is set, from three swipeable
 * tabs: a sorted list of known IDs, a fixed grid of the 1000 application IDs from 10000 with their
 * installed packages, and a numeric entry field. The tabs are pages of a view pager under a tab
 * strip, and each builds its view from one of this class's inner views. Picking a cell, or
 * confirming the entry field, passes an ArchiveEntryName to the PickerListener and dismisses the
 * dialog. The action menu is rebuilt on each page change, and an initial selection picks the
 * starting tab and is highlighted or prefilled.
 */
package app.ui.dialog2;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.card.IconTextCard;
import app.util2.ArchiveEntryName;
import app.device.UserIds;
import app.pager.Page;
import app.pager.PageAdapter;
import app.res.Strings;
import app.res.Styles;
import app.ui.layout.ThemeBuilder;
import app.ui.util.IdSequence;
import app.ui.util.ViewUtil;
import nextapp.fx.ui.res.Theme;
import nextapp.fx.ui.pager.android.TabStrip;
import androidx.viewpager.widget.ViewPager;
import nextapp.maui.ui.dataview.CellRenderer;
import nextapp.maui.ui.dataview.CellView;
import nextapp.maui.ui.dataview.DataGridView;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class UidPickerDialog
extends nextapp.fx.ui.widget.ActionBarDialog {
    private final Resources resources;
    private final PackageManager packageManager;
    private final PageAdapter tabAdapter;
    /**
     * May be null; when set it chooses the starting tab, is highlighted in both lists and prefills
     * the entry field.
     */
    private final ArchiveEntryName initialSelection;
    /**
     * Only changes texts such as titles, prompts and the UID/GID prefix; the same IDs are listed
     * either way.
     */
    private final boolean gidMode;
    private final Context context;
    private PickerListener listener;
    private final ThemeBuilder appearance;

    public UidPickerDialog(Context context, boolean gidMode, ArchiveEntryName initialSelection) {
        super(context, nextapp.fx.ui.widget.ActionBarDialog.DialogType.DEFAULT);
        this.context = context;
        this.gidMode = gidMode;
        this.initialSelection = initialSelection;
        this.packageManager = context.getPackageManager();
        this.appearance = ThemeBuilder.from(context);
        this.setHeader(gidMode ? Strings.GROUP_PICKER_TITLE : Strings.USER_PICKER_TITLE);
        this.setMaximized(true);
        // Must be set before the tabs below are built, because each PickerTab constructor reads
        // its label from these resources.
        this.resources = context.getResources();
        LinearLayout ll = new LinearLayout(context);
        // 1 is LinearLayout.VERTICAL, placing the tab strip above the pager.
        ll.setOrientation(1);
        this.tabAdapter = new PageAdapter();
        // Page order matters: index 0 known IDs, 1 application IDs, 2 manual entry, as used by
        // setCurrentItem below; only manual entry is given a confirm callback.
        this.tabAdapter.addPage(new UidListTab(this, Strings.KNOWN_IDS_TAB, false));
        this.tabAdapter.addPage(new AppUidListTab(this, Strings.APP_IDS_TAB, false));
        this.tabAdapter.addPage(new ManualEntryTab(this, Strings.MANUAL_ENTRY_TAB, true));
        TabStrip tabBar = new TabStrip(context);
        tabBar.setBackgroundColor(this.appearance.actionBarColor(this.resources, true));
        // Text and indicator are opaque black (0xFF000000) on a light action bar and white (-1,
        // 0xFFFFFFFF) otherwise.
        int t = this.appearance.palette.getFlag(Theme.ThemeFlag.actionBarBackgroundLight) ?
                -16777216 : -1;
        tabBar.setTextColor(t);
        tabBar.setTabIndicatorColor(t);
        tabBar.setDrawFullUnderline(false);
        final ViewPager pager = new ViewPager(context);
        pager.setLayoutParams(ViewUtil.linearLayoutParamsWeighted(true, true, 1));
        pager.setId(IdSequence.nextId());
        pager.setAdapter(this.tabAdapter);
        // Each page change rebuilds the menu for the new tab; the setCurrentItem calls below reach
        // updateMenu through this listener.
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){

            @Override
            public void onPageSelected(int position) {
                UidPickerDialog.this.updateMenu(position);
            }
        });
        tabBar.setTargetPager(pager);
        ll.addView(tabBar);
        ll.addView(pager);
        this.setContentLayout(ll);
        // The menu for tab 0 is set up front, since the pager starts there and the listener fires
        // only on a change.
        this.updateMenu(0);
        // Starting tab: application IDs whose offset from 10000 is below 1000 open tab 1, e.g.
        // 10042 gives offset 42; system IDs stay on tab 0; any other ID, including an application
        // ID of 11000 or more, opens manual entry.
        if (initialSelection != null) {
            switch (UserIds.categorize(initialSelection)) {
                case APPLICATION: {
                    if (initialSelection.rank - 10000 < 1000) {
                        pager.setCurrentItem(1);
                        return;
                    }
                    break;
                }
                case SYSTEM: {
                    // System IDs stay on tab 0; the return skips the manual-entry switch below.
                    this.updateMenu(0);
                    return;
                }
                default: {
                    break;
                }
            }
            pager.setCurrentItem(2);
        }
    }

    /**
     * Tabs with a callback get a confirm action that runs the tab's onAction, plus cancel.
     * Other tabs get only cancel, because picking a cell already selects and closes.
     */
    private void updateMenu(int position) {
        // The confirm action calls onAction on the tab captured here.
        PickerTab tab = (PickerTab)this.tabAdapter.getPage(position);
        if (tab.hasCallback) {
            this.setMenuModel(new nextapp.fx.ui.widget.ActionBarDialog.ConfigurableActionMenuModel(this.context){

                @Override
                public void performFirstAction() {
                    tab.onAction();
                }

                @Override
                public void performSecondAction() {
                    UidPickerDialog.this.cancel();
                }
            });
        } else {
            this.setMenuModel(new nextapp.fx.ui.widget.ActionBarDialog.PrimaryActionMenuModel(this.context){

                @Override
                public void performAction() {
                    UidPickerDialog.this.cancel();
                }
            });
        }
    }

    /**
     * May be null; a pick then just closes the dialog.
     */
    public void setListener(PickerListener listener) {
        this.listener = listener;
    }

    /**
     * Base for the three pages; resolves its title once at construction and supplies no-op padding
     * and scroll hooks. onAction does nothing unless a tab overrides it, and the menu calls it
     * only for tabs built with hasCallback true.
     */
    abstract class PickerTab
    implements Page {
        private final CharSequence label;
        private final boolean hasCallback;

        PickerTab(int labelResId, boolean hasCallback) {
            this.label = UidPickerDialog.this.resources.getString(labelResId);
            this.hasCallback = hasCallback;
        }

        @Override
        public CharSequence getTitle() {
            return this.label;
        }

        void onAction() {
        }

        @Override
        public void applyPadding(Rect padding) {
        }

        @Override
        public void saveScrollPosition() {
        }
    }

    /**
     * Manual entry form: a numeric field of up to 10 characters plus a line showing the package
     * manager's name for the typed UID.
     */
    class ManualEntryView
    extends ScrollView {
        private final EditText editor;

        ManualEntryView() {
            super(UidPickerDialog.this.context);
            LinearLayout ll = new LinearLayout(UidPickerDialog.this.context);
            ll.setPadding(UidPickerDialog.this.appearance.baseSize, UidPickerDialog.this.appearance.baseSize, UidPickerDialog.this.appearance.baseSize, UidPickerDialog.this.appearance.baseSize);
            ll.setOrientation(1);
            this.addView(ll);
            ll.addView(UidPickerDialog.this.appearance.createTextView(ThemeBuilder.TextStyle.WINDOW_TEXT, UidPickerDialog.this.gidMode ? Strings.GROUP_ENTRY_PROMPT : Strings.USER_ENTRY_PROMPT));
            this.editor = new EditText(UidPickerDialog.this.context);
            this.editor.setSingleLine();
            // 2 is InputType.TYPE_CLASS_NUMBER, so the keyboard offers digits.
            this.editor.setInputType(2);
            // Ten digits cover every positive int; larger typed values fail parseInt and just
            // clear the name line.
            this.editor.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
            this.editor.setSelectAllOnFocus(true);
            ll.addView(this.editor);
            final TextView nameView = UidPickerDialog.this.appearance.createDefaultTextView(ThemeBuilder.TextStyle.WINDOW_TEXT, null);
            nameView.setPadding(0, UidPickerDialog.this.appearance.baseSize, 0, 0);
            ll.addView(nameView);
            this.editor.addTextChangedListener(new TextWatcher(){

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Reads the whole field on each change: text like "1000" shows the name the
                    // package manager reports for UID 1000, while empty or unparseable text, such
                    // as an out-of-range number, clears the line.
                    String text = ManualEntryView.this.editor.getText().toString();
                    try {
                        int uid = Integer.parseInt(text);
                        nameView.setText(UidPickerDialog.this.packageManager.getNameForUid(uid));
                    }
                    catch (NumberFormatException e) {
                        nameView.setText(null);
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            // Prefilled after the watcher is attached, so the name line is filled for the initial
            // ID at once.
            if (UidPickerDialog.this.initialSelection != null) {
                this.editor.setText(String.valueOf(UidPickerDialog.this.initialSelection.rank));
            }
        }

        /**
         * Blank input does nothing and keeps the dialog open; otherwise the trimmed text is
         * converted by UserIds.fromName, reported, and the dialog closes.
         */
        void submit() {
            String value = this.editor.getText().toString().trim();
            if (value.length() == 0) {
                return;
            }
            ArchiveEntryName archiveEntryName = UserIds.fromName(value);
            if (UidPickerDialog.this.listener != null) {
                UidPickerDialog.this.listener.onSelected(archiveEntryName);
            }
            UidPickerDialog.this.dismiss();
        }
    }

    /**
     * Fixed grid of 1000 cells for application IDs 10000 to 10999, shown whether or not any
     * package uses them.
     */
    class AppUidListView
    extends DataGridView<ArchiveEntryName> {
        AppUidListView() {
            super(UidPickerDialog.this.context, null, Styles.DEFAULT_CELL_STYLE);
            CellRenderer<ArchiveEntryName> renderer;
            UidPickerDialog.this.appearance.applyScrollHandleColor(this);
            // Spacing and padding are fractions of the theme's base size; UidListView uses the
            // same values.
            this.setCellSpacingHorizontal(UidPickerDialog.this.appearance.baseSize / 6);
            this.setCellSpacingVertical(UidPickerDialog.this.appearance.baseSize / 8);
            this.setPadding(UidPickerDialog.this.appearance.baseSize / 2, UidPickerDialog.this.appearance.baseSize / 4, UidPickerDialog.this.appearance.baseSize, UidPickerDialog.this.appearance.baseSize / 4);
            renderer = new CellRenderer<ArchiveEntryName>(){

                @Override
                public CellView<ArchiveEntryName> getCellView() {
                    CellView v = new CellView(UidPickerDialog.this.context);
                    IconTextCard c = UidPickerDialog.this.appearance.createCard(ThemeBuilder.Surface.WINDOW);
                    c.setDuplicateParentStateEnabled(true);
                    v.setFocusable(true);
                    v.setContentView(c);
                    return v;
                }

                @Override
                public void bindCell(int position, CellView<ArchiveEntryName> view) {
                    // Positions map to application UIDs starting at 10000.
                    ArchiveEntryName item = UserIds.fromUid(position + 10000);
                    // For example position 5 binds 10005; the value stored in the cell is what
                    // onAppPicked receives.
                    view.setValue(item);
                    IconTextCard card = (IconTextCard)view.getInstalledContentView();
                    // The card for the initial selection is styled as selected, all others as
                    // unselected.
                    if (UidPickerDialog.this.initialSelection != null && UidPickerDialog.this.initialSelection.equals(item)) {
                        UidPickerDialog.this.appearance.styleCard(card, ThemeBuilder.Surface.WINDOW, true);
                    } else {
                        UidPickerDialog.this.appearance.styleCard(card, ThemeBuilder.Surface.WINDOW, false);
                    }
                    card.setTitle(item.label);
                    card.setLine2Text((UidPickerDialog.this.gidMode ? "GID " : "UID ") + item.rank);
                    // Only the first package sharing the UID supplies the label and icon; with no
                    // package the card says so and shows no icon.
                    String[] packageNames = UidPickerDialog.this.packageManager.getPackagesForUid(item.rank);
                    if (packageNames == null || packageNames.length == 0) {
                        card.setLine1Text(Strings.NO_PACKAGES_FOR_ID);
                        card.setIcon(null);
                    } else {
                        CharSequence title = null;
                        Drawable icon = null;
                        try {
                            PackageInfo packageInfo = UidPickerDialog.this.packageManager.getPackageInfo(packageNames[0], 0);
                            ApplicationInfo a = packageInfo.applicationInfo;
                            if (a != null) {
                                title = a.loadLabel(UidPickerDialog.this.packageManager);
                                icon = packageInfo.applicationInfo.loadIcon(UidPickerDialog.this.packageManager);
                            }
                        }
                        catch (PackageManager.NameNotFoundException e) {
                            // Leave label and icon unset.
                        }
                        if (title != null) {
                            card.setLine1Text(title + " (" + packageNames[0] + ')');
                        } else {
                            card.setLine1Text(packageNames[0]);
                        }
                        card.setIcon(icon);
                    }
                }

                @Override
                public void clear() {
                }

                @Override
                public int getCount() {
                    // Always 1000 cells, matching the offset range checked when the dialog picks
                    // its starting tab.
                    return 1000;
                }
            };
            this.setRenderer(renderer);
            this.setLayoutParams(ViewUtil.linearLayoutParamsWeighted(true, true, 1));
            this.setOnActionListener(item -> AppUidListView.this.onAppPicked(item));
            // Scrolls to the initial application ID after layout through post, for offsets 1 to
            // 999 only; e.g. UID 10250 scrolls to position 250.
            if (UidPickerDialog.this.initialSelection != null) {
                final int position = UidPickerDialog.this.initialSelection.rank - 10000;
                if (position > 0 && position < 1000) {
                    this.post(new Runnable(){

                        @Override
                        public void run() {
                            AppUidListView.this.scrollTo(position);
                        }
                    });
                }
            }
        }

        /**
         * Reports the cell's stored value, then closes the dialog even when no listener is set.
         */
        private void onAppPicked(ArchiveEntryName name) {
            if (UidPickerDialog.this.listener != null) {
                UidPickerDialog.this.listener.onSelected(name);
            }
            UidPickerDialog.this.dismiss();
        }

        private void scrollTo(int position) {
            this.scrollToPosition(position);
        }
    }

    /**
     * Grid of the IDs that UserIds knows of, deduplicated and ascending by passing them through a
     * TreeSet, e.g. {1000, 0, 1000} lists 0 then 1000.
     */
    class UidListView
    extends DataGridView<ArchiveEntryName> {
        UidListView() {
            super(UidPickerDialog.this.context, null, Styles.DEFAULT_CELL_STYLE);
            CellRenderer<ArchiveEntryName> renderer;
            UidPickerDialog.this.appearance.applyScrollHandleColor(this);
            final List sortedUids = new ArrayList<Integer>(new TreeSet<Integer>(UserIds.getUids()));
            this.setCellSpacingHorizontal(UidPickerDialog.this.appearance.baseSize / 6);
            this.setCellSpacingVertical(UidPickerDialog.this.appearance.baseSize / 8);
            this.setPadding(UidPickerDialog.this.appearance.baseSize / 2, UidPickerDialog.this.appearance.baseSize / 4, UidPickerDialog.this.appearance.baseSize, UidPickerDialog.this.appearance.baseSize / 4);
            renderer = new CellRenderer<ArchiveEntryName>(){

                @Override
                public CellView<ArchiveEntryName> getCellView() {
                    CellView v = new CellView(UidPickerDialog.this.context);
                    IconTextCard c = UidPickerDialog.this.appearance.createCard(ThemeBuilder.Surface.WINDOW);
                    c.setIconVisible(false);
                    c.setDuplicateParentStateEnabled(true);
                    v.setFocusable(true);
                    v.setContentView(c);
                    return v;
                }

                @Override
                public void bindCell(int position, CellView<ArchiveEntryName> view) {
                    // Position indexes the sorted list, so cells follow numeric order.
                    ArchiveEntryName item = UserIds.fromUid((Integer)sortedUids.get(position));
                    view.setValue(item);
                    IconTextCard card = (IconTextCard)view.getInstalledContentView();
                    if (UidPickerDialog.this.initialSelection != null && UidPickerDialog.this.initialSelection.equals(item)) {
                        UidPickerDialog.this.appearance.styleCard(card, ThemeBuilder.Surface.WINDOW, true);
                    } else {
                        UidPickerDialog.this.appearance.styleCard(card, ThemeBuilder.Surface.WINDOW, false);
                    }
                    card.setTitle(item.label);
                    // Unlike the application grid, cards here have no icon and show only the label
                    // and the "UID n" or "GID n" line.
                    card.setLine1Text((UidPickerDialog.this.gidMode ? "GID " : "UID ") + item.rank);
                }

                @Override
                public void clear() {
                }

                @Override
                public int getCount() {
                    return sortedUids.size();
                }
            };
            this.setRenderer(renderer);
            this.setLayoutParams(ViewUtil.linearLayoutParamsWeighted(true, true, 1));
            this.setOnActionListener(item -> UidListView.this.onUidPicked(item));
            if (UidPickerDialog.this.initialSelection != null) {
                // indexOf boxes the rank to Integer and compares by value; an ID not in the list
                // gives -1 and no scroll.
                final int position = sortedUids.indexOf(UidPickerDialog.this.initialSelection.rank);
                if (position != -1) {
                    this.post(new Runnable(){

                        @Override
                        public void run() {
                            UidListView.this.scrollTo(position);
                        }
                    });
                }
            }
        }

        /**
         * Reports the cell's stored value, then closes the dialog even when no listener is set.
         */
        private void onUidPicked(ArchiveEntryName name) {
            if (UidPickerDialog.this.listener != null) {
                UidPickerDialog.this.listener.onSelected(name);
            }
            UidPickerDialog.this.dismiss();
        }

        private void scrollTo(int position) {
            this.scrollToPosition(position);
        }
    }

    /**
     * Receives the chosen ID once; the dialog is dismissed right after.
     */
    public static interface PickerListener {
        public void onSelected(ArchiveEntryName entry);
    }
}
