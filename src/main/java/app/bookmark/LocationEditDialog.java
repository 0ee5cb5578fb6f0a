/*
 * Dialog for editing a bookmark or group record. It has one or two tabs, and each tab builds a
 * page of path, icon, summary and title editors that write back into the shared record once the
 * confirm action validates the current tab. The first tab's page also lets the user pick a parent
 * group; choosing the new-group entry opens a nested dialog for a fresh group record, whose
 * listener refills the spinner. A second tab, shown only for visible non-group bookmarks, installs
 * the record as a shortcut instead of storing it. The changed flag, set by paging, decides which
 * of the two save paths runs.
 */
package app.bookmark;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import app.pager.Page;
import app.pager.PageAdapter;

import app.bookmark2.BookmarkStore;

import app.ui.layout.ThemeBuilder;
import app.ui.operation.ResultListener;
import app.ui.util.IdSequence;
import app.ui.util.ToastUtil;
import app.ui.util.ViewUtil;

import app.key.Key;

import listener.ActionListener;

import androidx.viewpager.widget.ViewPager;

import nextapp.fx.ui.pager.android.TabStrip;
import nextapp.fx.ui.res.Theme;
import nextapp.fx.ui.widget.ActionBarDialog;

import app.res.Strings;

import app.icons.DefaultFolderNames;
import app.icons.FolderNameSource;

import java.util.ArrayList;
import java.util.List;

public class LocationEditDialog extends ActionBarDialog {
    private final Context context;
    /**
     * Name suggestions offered by the icon picker. The constructor replaces these with a
     * NamePrompt when the bookmark's resolver suggests a label.
     */
    private FolderNameSource suggestionCollection = new DefaultFolderNames();
    /**
     * Edited in place: a valid page copies its inputs into this record before save stores or
     * installs it.
     */
    private final bookmarks.Bookmark bookmark;
    /**
     * True for group records, which get one tab and no group spinner.
     */
    private final boolean groupEntry;
    private final Resources resources;
    private final ThemeBuilder theme;
    /**
     * Set only on nested new-group dialogs. It receives the saved record's timestamp so the parent
     * dialog can select the new group.
     */
    private ActionListener<Long> groupListener;
    /**
     * Called with 0 after a store save, but not after a shortcut install.
     */
    private ResultListener resultListener;
    /**
     * True while a tab other than the first is selected, which makes save install a shortcut
     * instead of storing the record.
     */
    private boolean changed = false;
    /**
     * Parent group id that validation writes into the record's position. It starts at -1, the key
     * of the none entry, and is updated from the group spinner's selection.
     */
    private long selectedGroupId = -1;
    /**
     * The tab whose page isValid checks; it starts at the first tab and then follows the pager.
     */
    private LocationEditDialog.TabSpec currentTab;

    public LocationEditDialog(final Context context, final bookmarks.Bookmark bookmark) {
        super(context, DialogType.DEFAULT);
        this.context = context;
        this.bookmark = bookmark;
        this.resources = context.getResources();
        this.theme = ThemeBuilder.from(context);
        this.groupEntry = bookmark.getLocation() == bookmarks.Bookmark.LocationType.GROUP;

        // For example, a visible local bookmark gets 2 tabs, while a hidden bookmark or any group
        // gets 1.
        int tabCount = bookmark.isVisible() && !groupEntry ? 2 : 1;

        // A non-null suggestion seeds the icon picker's names; each resolver registered in
        // Bookmark returns null here, so the default names stay.
        String suggestion = Bookmark.resolveLabel(context, bookmark);
        if(suggestion != null) {
            suggestionCollection = new NamePrompt(this, suggestion);
        }

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);

        final PageAdapter pageAdapter = new PageAdapter();
        LocationEditDialog.TabSpec page = new RootTab(this, Strings.tab_bookmark);
        pageAdapter.addPage(page);
        // The pager opens on this page, so currentTab has to be set here rather than left to a
        // page-change event.
        currentTab = page;
        if(tabCount > 1) {
            pageAdapter.addPage(new LocalTab(this, Strings.tab_shortcut));
        }

        // Two tabs share one header; with a single tab, visibility and whether the record is a
        // group pick one of four headers.
        setHeader(tabCount > 1 ? Strings.header_bookmark_tabs : (
                bookmark.isVisible() ?
                        (groupEntry ? Strings.header_group_visible : Strings.header_bookmark_visible) :
                        (groupEntry ? Strings.header_group_hidden : Strings.header_bookmark_hidden)
        ));

        final ViewPager pagerView = new ViewPager(context);
        LinearLayout.LayoutParams layoutParams = ViewUtil.linearLayoutParamsWeighted(true, true, 1);
        pagerView.setLayoutParams(layoutParams);
        pagerView.setId(IdSequence.nextId());
        pagerView.setAdapter(pageAdapter);
        // The tab strip and page listener exist only when there are two pages; with one page,
        // currentTab and changed keep their initial values.
        if(pageAdapter.getCount() > 1) {
            TabStrip tabStrip = new TabStrip(context);
            tabStrip.setBackgroundColor(theme.actionBarColor(resources, true));
            int fontColor = theme.palette.getFlag(Theme.ThemeFlag.actionBarBackgroundLight) ? Color.BLACK : Color.WHITE;
            tabStrip.setTextColor(fontColor);
            tabStrip.setTabIndicatorColor(fontColor);
            tabStrip.setDrawFullUnderline(false);
            tabStrip.setTargetPager(pagerView);
            content.addView(tabStrip);
            pagerView.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    currentTab = (LocationEditDialog.TabSpec) pageAdapter.getPage(position);
                    // Compared by identity with the first tab, so selecting any other tab means
                    // save will install a shortcut.
                    changed = currentTab != page;
                }
            });
        }

        content.addView(pagerView);

        setContentLayout(content);

        setMenuModel(new ActionBarDialog.ConfigurableActionMenuModel(context) {
            @Override
            public void performSecondAction() {
                cancel();
            }

            @Override
            public void performFirstAction() {
                // isValid also copies the inputs into the record, so save must run after it; an
                // invalid or blocked page leaves the dialog open.
                if(isValid()) {
                    dismiss();
                    save();
                }
            }
        });
    }

    /**
     * Exactly one of two paths runs. If a non-first tab is selected, the record becomes a shortcut
     * and the result listener is not called; otherwise it is stored and the result listener gets
     * 0. The group listener runs in both cases, receiving the record's timestamp.
     */
    private void save() {
        if(changed) {
            ShortcutUtils.installBookmark(context, bookmark);
        } else {
            new BookmarkStore(context).save(bookmark);
            ResultListener resultListenerCopy = resultListener;
            if(resultListenerCopy != null) {
                resultListenerCopy.onResult(0);
            }
        }

        ActionListener<Long> groupListenerCopy = groupListener;
        if(groupListenerCopy != null) {
            groupListenerCopy.onAction(bookmark.getTimestamp());
        }
    }

    /**
     * Shows the saved toast; show2 attaches this as the result listener, so it runs after a store
     * save.
     */
    private static void showMessage(Context context, int resultCode) {
        ToastUtil.showToastResource(context, Strings.bookmark_saved);
    }

    private void setGroupListener(ActionListener<Long> groupListener) {
        this.groupListener = groupListener;
    }

    private void setResultListener(ResultListener resultListener) {
        this.resultListener = resultListener;
    }

    /**
     * Entry point for top-level edits: it sets no group listener, and a store save shows the saved
     * toast.
     */
    public static void show2(final Context context, final bookmarks.Bookmark bookmark) {
        LocationEditDialog rootEditDialog = new LocationEditDialog(context, bookmark);
        rootEditDialog.setResultListener(resultCode -> LocationEditDialog.showMessage(context, resultCode));
        rootEditDialog.show();
    }

    /**
     * Returns false when no tab is current, when the current tab's page was never built, or when
     * that page is invalid or blocked.
     */
    private boolean isValid() {
        if(currentTab == null) {
            return false;
        }

        return currentTab.isPageValid();
    }

    /**
     * Pager page that builds its TabPage in getView and keeps the last page built, so validation
     * reads the most recently created view.
     */
    abstract class TabSpec implements Page {
        private final int titleRes;
        private TabPage page;

        TabSpec(int titleRes) {
            this.titleRes = titleRes;
        }

        @Override
        public CharSequence getTitle() {
            return resources.getString(titleRes);
        }

        @Override
        public void saveScrollPosition() {
            // Not applicable.
        }

        @Override
        public void applyPadding(Rect base) {
            // Not applicable.
        }

        abstract TabPage createPage();

        @Override
        public final View getView() {
            // Each call builds a fresh page and replaces the stored one, and isPageValid then uses
            // the latest.
            return page = createPage();
        }

        private boolean isPageValid() {
            // A tab whose view was never requested counts as invalid.
            return page != null && page.isValid();
        }
    }

    /**
     * Scrolling form of labelled rows. Subclasses add content through the onBuildHeader and
     * onBuild hooks, and may block the page or replace buildLayout.
     */
    abstract class TabPage extends ScrollView {
        final LinearLayout contentLayout;
        private ColorSelectorView titleItem;
        private EditText pathEditor;
        private EditText summaryEditor;
        private IconPickerView iconChooser;

        /**
         * buildLayout runs inside this constructor, and a subclass's field initializers run only
         * after it returns. A subclass field given an initializer would therefore overwrite
         * whatever the hooks assigned; GroupTab's spinner field has no initializer.
         */
        private TabPage() {
            super(context);

            contentLayout = new LinearLayout(context);
            contentLayout.setOrientation(LinearLayout.VERTICAL);
            // Horizontal padding is the theme base size, and vertical padding is half of it.
            contentLayout.setPadding(theme.baseSize, theme.baseSize / 2, theme.baseSize, theme.baseSize / 2);

            addView(contentLayout);

            buildLayout();
        }

        /**
         * Called once, after the header and before location path construction.
         */
        void onBuild() {
        }

        /**
         * Called once, before location path construction.
         */
        void onBuildHeader() {
        }

        /**
         * Adds a prompt label with top spacing followed by the child, so rows appear in the order
         * of the calls.
         */
        public void addRow(int labelRes, View child) {
            TextView label = theme.createTextView(ThemeBuilder.TextStyle.WINDOW_PROMPT, labelRes);
            label.setLayoutParams(ViewUtil.linearLayoutParamsTopMargin(true, theme.spacing));

            contentLayout.addView(label);
            contentLayout.addView(child);
        }

        @SuppressWarnings("ConstantConditions")
        private void saveName() {
            iconChooser.setOverlay(String.valueOf(summaryEditor.getText()), titleItem.getSpec());
        }

        @SuppressWarnings("ConstantConditions")
        private void saveLocation() {
            titleItem.setIconSpec(iconChooser.getIconName(), String.valueOf(summaryEditor.getText()));
        }

        /**
         * Returns true if this tab page should not be used.  This should be used when the contents
         * of the page would not be functional.
         *
         * @return true if this tab page is blocked, false if it should be used normally.
         */
        boolean isBlocked() {
            return false;
        }

        @SuppressWarnings("ConstantConditions")
        private boolean isValid() {
            if(isBlocked()) {
                return false;
            }

            // A null path text becomes an empty string, whereas a null summary text stays null.
            bookmark.setPath(pathEditor.getText() == null ? "" : pathEditor.getText().toString());
            bookmark.setSummary(summaryEditor.getText() == null ? null : summaryEditor.getText().toString());

            String iconString = iconChooser.getIconName();
            bookmark.setDetail(titleItem.getSpec());
            // selectedGroupId is a dialog field, so every page writes the same group choice.
            bookmark.setPosition(selectedGroupId);
            // The picker's default-network marker is stored as a null label; any other name is
            // stored unchanged.
            if("__DEFAULT_NETWORK__".equals(iconString)) {
                bookmark.setLabel(null);
            } else {
                bookmark.setLabel(iconString);
            }

            return true;
        }

        /**
         * The order fixes the layout: the header hook, then the build hook (the group spinner on
         * the first tab), then the path, icon, summary and title rows.
         */
        void buildLayout() {
            onBuildHeader();

            onBuild();

            pathEditor = new EditText(context);
            pathEditor.setSingleLine(true);
            pathEditor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            pathEditor.setLayoutParams(ViewUtil.linearLayoutParams(true, false));
            pathEditor.setText(bookmark.getPath());
            addRow(Strings.prompt_path, pathEditor);

            iconChooser = new IconPickerView(context, theme);
            iconChooser.setSource(suggestionCollection);
            iconChooser.setIconName(bookmark.getLabel());
            addRow(Strings.prompt_icon, iconChooser);

            summaryEditor = new EditText(context);
            summaryEditor.setSingleLine(true);
            summaryEditor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            summaryEditor.setLayoutParams(ViewUtil.linearLayoutParams(true, false));
            summaryEditor.setText(bookmark.getSummary());
            addRow(Strings.prompt_summary, summaryEditor);

            titleItem = new ColorSelectorView(context, theme);
            titleItem.setSelectedSpec(bookmark.getDetail());
            titleItem.setIconSpec(null, bookmark.getSummary());
            addRow(Strings.prompt_title, titleItem);

            // Syncs the picker and title once with the loaded values; the listeners are attached
            // only at the end, so none of them fire during this setup.
            iconChooser.setOverlay(String.valueOf(summaryEditor.getText()), titleItem.getSpec());
            titleItem.setIconSpec(iconChooser.getIconName(), String.valueOf(summaryEditor.getText()));

            // Every summary edit refreshes both the icon overlay and the title's icon spec with
            // the new text.
            summaryEditor.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    iconChooser.setOverlay(String.valueOf(s), titleItem.getSpec());
                    titleItem.setIconSpec(iconChooser.getIconName(), String.valueOf(s));

                }
            });

            titleItem.setListener(TabPage.this::saveName);
            iconChooser.setListener(TabPage.this::saveLocation);
        }
    }

    /**
     * The first tab's page: it adds a note for local and network bookmarks and, for non-group
     * records, a group spinner.
     */
    class GroupTab extends TabPage {
        private Spinner groupSpinner;

        @Override
        void onBuild() {
            if(!groupEntry) {
                groupSpinner = new Spinner(context);
                addRow(Strings.prompt_group, groupSpinner);
                // The second argument is false here, because groupEntry was computed from the same
                // test.
                populateGroups(bookmark.getPosition(), bookmark.getLocation() == bookmarks.Bookmark.LocationType.GROUP);
            }
        }

        /**
         * Builds the spinner entries: none (key -1), then, unless nestedLoop is set, the new-group
         * entry and each stored group keyed by its timestamp. The entry whose key equals position
         * is preselected, and none is chosen when nothing matches. For example, a position equal
         * to the second listed group's timestamp selects index 3.
         */
        private void populateGroups(long position, boolean nestedLoop) {
            Resources resources = context.getResources();

            BookmarkStore bookmarkStore = new BookmarkStore(context);
            int selectedPosition = 0;
            List<Key<Long>> groupKeys = new ArrayList<>();
            groupKeys.add(Key.ofLong(-1L, resources.getString(Strings.group_none)));

            if(!nestedLoop) {
                groupKeys.add(Key.ofLong(-9223372036854775806L, resources.getString(Strings.group_new)));

                // Group entries start after none and new, at index 2.
                int index = groupKeys.size();
                for(bookmarks.Bookmark bookmark : bookmarkStore.listGroups()) {
                    if(position == bookmark.getTimestamp()) {
                        selectedPosition = index;
                    }
                    // The full timestamp is stored as the long key, so it matches later comparisons
                    // against the group's timestamp.
                    groupKeys.add(Key.ofLong(bookmark.getTimestamp(), resources.getString(Strings.group_item, bookmark.getPath())));
                    index++;
                }
            }

            // Non-null when called from onBuild, and repopulate reuses the same spinner.
            if(groupSpinner != null) {
                ArrayAdapter<Key<Long>> groupAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, groupKeys);
                groupAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                groupSpinner.setAdapter(groupAdapter);
                groupSpinner.setSelection(selectedPosition);
                groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        Key<Long> selectedGroup = groupKeys.get(position);
                        // For the new-group entry, the spinner resets to none and a nested dialog
                        // opens for a fresh group record. When that dialog stores the group, its
                        // listener receives the group's timestamp.
                        if (selectedGroup.value == -9223372036854775806L) {
                            groupSpinner.setSelection(0);
                            bookmarks.Bookmark group = new bookmarks.Bookmark(bookmarks.Bookmark.LocationType.GROUP);
                            LocationEditDialog groupEditDialog = new LocationEditDialog(context, group);
                            groupEditDialog.setGroupListener(listener -> repopulate(nestedLoop, listener));
                            groupEditDialog.show();
                        } else {
                            // Other negative keys are ignored and leave selectedGroupId unchanged;
                            // -1 means no group.
                            if (selectedGroup.value != -1L && selectedGroup.value < 0) {
                                return;
                            }

                            selectedGroupId = selectedGroup.value;
                        }
                    }

                    // Selects the new group's id and rebuilds the entries with it as position. The
                    // nested dialog stored the group before calling back, so the new group is
                    // listed and preselected.
                    private void repopulate(boolean nestedLoop, Long listener) {
                        if (listener == null) {
                            return;
                        }

                        selectedGroupId = listener;
                        populateGroups(listener, nestedLoop);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }
        }

        @Override
        void onBuildHeader() {
            int msgId;
            switch(bookmark.getLocation()) {
                case LOCAL:
                    msgId = Strings.local_bookmark_note;
                    break;
                case NETWORK:
                    msgId = Strings.network_bookmark_note;
                    break;
                default:
                    return;
            }

            TextView tv = theme.createTextView(ThemeBuilder.TextStyle.WINDOW_TEXT, msgId);
            tv.setLayoutParams(ViewUtil.linearLayoutParamsTopMargin(true, theme.spacing));

            contentLayout.addView(tv);
        }
    }

    /**
     * The second tab's page. When shortcuts are unsupported it shows a notice, builds no editors
     * and blocks validation.
     */
    class PermissionTab extends TabPage {
        @Override
        boolean isBlocked() {
            return !ShortcutUtils.isShortcutSupported(context);
        }

        @Override
        void buildLayout() {
            // Here isBlocked also makes isValid return false before any editor is read, so the
            // editors left null are never touched.
            if(isBlocked()) {
                TextView tv = theme.createTextView(
                        ThemeBuilder.TextStyle.WINDOW_TEXT,
                        Strings.shortcuts_not_supported);
                contentLayout.addView(tv);
                return;
            }

            super.buildLayout();
        }
    }
}
