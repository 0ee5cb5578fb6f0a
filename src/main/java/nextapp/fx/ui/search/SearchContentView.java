/*
 * Builds and runs the search form: a query field, two option checkboxes, rows for active criteria,
 * tiles for criteria not yet set, and a floating search button. onResume resolves the target
 * catalog from the content path, then restores the query options from the window model or creates
 * new ones, and rebuilds the form. Bit flags from the catalog's getCount() decide which checkboxes
 * appear, which criteria are offered, whether a query is required and how the result location is
 * chosen. Criterion pickers edit the shared FileListOptions and call back into refreshViews.
 * performSearch saves the options on the window model and opens a result path built from the
 * target.
 */
package nextapp.fx.ui.search;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.card.CircleProgressView;
import app.card.FlowLayout;
import app.card.ListItemView;
import app.catalog.Catalog;
import app.catalog.FileListOptions;
import app.catalog.IndexProvider;
import app.catalog.ManagedCatalog;
import app.core.CatalogIds;
import app.core2.Preferences;
import app.text.SpanText;
import app.ui.layout.ThemeBuilder;
import app.ui.util.ViewUtil;
import app.error.FilePath;
import items.BasicItem;
import items.ClickableItem;
import items.Divider;
import items.Section;
import items.SimpleTitleItem;
import app.res.Strings;
import nextapp.fx.ui.content.AbstractContentManager;
import nextapp.fx.ui.content.AbstractContentView;
import nextapp.fx.ui.content.ActionLocation;
import nextapp.fx.ui.content.ContentActivity;
import nextapp.fx.ui.content.ContentRequest;
import nextapp.fx.ui.content.MenuContributions;
import nextapp.fx.ui.content.WindowModel;
import nextapp.fx.ui.res.ActionIcons;
import nextapp.fx.ui.res.ItemIcons;
import nextapp.fx.ui.widget.ActionBarDialog;
import nextapp.fx.ui.widget.MessageUtil;
import settings.SettingsDialog;

public class SearchContentView extends SortMenuBase {

    public static class Manager extends AbstractContentManager {

        @Override
        public boolean isPathSupported(FilePath path) {
            return CatalogIds.searchCatalog.equals(path.last());
        }

        @Override
        public AbstractContentView createView(ContentActivity activity) {
            return new SearchContentView(activity);
        }

        @Override
        public boolean accepts(Object target) {
            return true;
        }

        @Override
        public String getTitle(ContentActivity activity, Object target) {
            return "action_search";
        }

        @Override
        public String getSummary(ContentActivity activity, ContentRequest contentRequest) {
            return activity.getString(Strings.searchTitle);
        }

        @Override
        public String getDisplayName(ContentActivity activity, Object target) {
            return activity.getString(Strings.searchTitle);
        }

        @Override
        public String getDetail(ContentActivity activity, ContentRequest contentRequest) {
            return "search";
        }

        @Override
        public String getContentTitle(ContentActivity context, ContentRequest contentRequest, WindowModel windowModel) {
            return null;
        }
    }

    /**
     * Shared by all instances. Their order sets the order of criterion rows and tiles, and each
     * criterion's getId() bit is tested against the catalog flags in SearchTypeLayout.populate.
     */
    static final SearchCriterion[] searchTypes = new SearchCriterion[]{
            new FolderCriterion(),
            new KindCriterion(),
            new DateCriterion(),
            new SizeSearchOption()
    };

    /**
     * Replaced in every onResume. The checkboxes, sort items and pickers all change whichever
     * object is current at that moment.
     */
    private FileListOptions searchQuery = new FileListOptions();

    /**
     * Null until the first onResume; refreshViews, populate and performSearch check for that.
     */
    private Catalog searchTarget;

    /**
     * Handed to every criterion picker so that a changed criterion rebuilds the form.
     */
    private final FilterAppliedListener refreshCallback = () -> refreshViews();

    private final Resources resources;

    private final CircleProgressView searchButton;
    private final ListItemView titleView;
    private final EditText queryInput;
    private final CheckBox firstOptionBox;
    private final CheckBox secondOptionBox;
    private final LinearLayout searchTypeContainer;
    /**
     * Wraps the status view with the handler; passed to IndexStatusDialog, which gives it the
     * index tasks to run.
     */
    private final ResultActionListener progressListener;
    private final SearchTypeLayout searchTypesLayout;
    private final SearchProgressView statusView;

    public SearchContentView(ContentActivity activity) {
        super(activity);

        Handler handler = new Handler();
        resources = activity.getResources();

        // 10sp converted to pixels, used for padding and the top margins below.
        int em = ViewUtil.spToPx(activity, 10);

        LinearLayout columnLayout = new LinearLayout(activity);
        columnLayout.setOrientation(LinearLayout.VERTICAL);
        setMainView(columnLayout);

        FrameLayout listFrame = new FrameLayout(activity);
        // The weight lets the list frame fill the height left over by the status bar added below
        // it.
        listFrame.setLayoutParams(ViewUtil.linearLayoutParamsWeighted(true, true, 1));
        setSystemInsetsView(listFrame);
        columnLayout.addView(listFrame);

        ScrollView scrollView = ui.createScrollView(ThemeBuilder.Surface.CONTENT);
        listFrame.addView(scrollView);

        searchButton = ui.createAnchoredFloatingButton();
        searchButton.setIcon(ActionIcons.getIconAlt(resources, "action_search", false));
        searchButton.setOnClickListener(this::onSearchButtonClick);
        // Added to the frame after the scroll view, so the button is drawn above the scrolling
        // form.
        listFrame.addView(searchButton);

        LinearLayout mainLayout = new LinearLayout(activity);
        mainLayout.setPadding(em, em, em, em);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(mainLayout);

        titleView = new ListItemView(activity);
        titleView.setTextColor(ui.contentTextColor);
        titleView.setPadding(em, em, em, em);
        mainLayout.addView(titleView);

        LinearLayout queryLayout = new LinearLayout(activity);
        queryLayout.setLayoutParams(ViewUtil.linearLayoutParams(true, false));
        mainLayout.addView(queryLayout);

        queryInput = ui.createInputEditTextFor(ThemeBuilder.Surface.CONTENT);
        queryInput.setHint(Strings.searchQueryHint);
        queryInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        queryInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        queryInput.setSingleLine();
        queryInput.setLayoutParams(ViewUtil.linearLayoutParamsTopMargin(true, em));
        queryInput.setOnEditorActionListener(this::onEditorAction);
        queryLayout.addView(queryInput);

        firstOptionBox = ui.createCheckBoxFromResource(ThemeBuilder.Surface.CONTENT, Strings.searchShowHiddenOption);
        firstOptionBox.setOnCheckedChangeListener(this::onFirstOptionChecked);
        mainLayout.addView(firstOptionBox);

        secondOptionBox = ui.createCheckBoxFromResource(ThemeBuilder.Surface.CONTENT, Strings.searchFoldersFirstOption);
        secondOptionBox.setOnCheckedChangeListener(this::onSecondOptionChecked);
        mainLayout.addView(secondOptionBox);

        searchTypeContainer = new LinearLayout(activity);
        searchTypeContainer.setOrientation(LinearLayout.VERTICAL);
        searchTypeContainer.setLayoutParams(ViewUtil.linearLayoutParamsTopMargin(true, em));
        mainLayout.addView(searchTypeContainer);

        LinearLayout searchTypeRow = new LinearLayout(activity);
        searchTypeRow.setLayoutParams(ViewUtil.linearLayoutParamsTopMargin(true, em));
        mainLayout.addView(searchTypeRow);

        searchTypesLayout = new SearchTypeLayout();
        searchTypeRow.addView(searchTypesLayout);

        mainLayout.addView(searchButton.createSpacer(ui.halfSpacing()));

        statusView = new SearchProgressView(activity);
        // Hidden at first; onResume registers it as a listener on the catalog.
        statusView.setVisibility(View.GONE);
        statusView.setLayoutParams(ViewUtil.linearLayoutParams(true, false));
        columnLayout.addView(statusView);

        this.progressListener = new ThrottledSearchRunner(handler, statusView);
    }

    private void performSearch() {
        if (searchTarget == null) {
            MessageUtil.showErrorResource(activity, Strings.searchNoTargetError);
            return;
        }
        // The query may be null here. It is checked below only when the catalog requires one.
        String query = this.queryInput.getText() == null ? null : String.valueOf(queryInput.getText());
        // With flag 0x1000000 set, an empty or blank query stops the search: for example "   "
        // trims to length 0 and shows the error.
        if ((searchTarget.getCount() & 0x1000000) != 0) {
            if (query == null || query.trim().length() == 0) {
                MessageUtil.showErrorResource(activity, Strings.searchQueryRequiredError);
                return;
            }
        }

        // Without that flag, a null or blank query is stored as is.
        searchQuery.setQuery(query);

        WindowModel windowModel = getWindowModel();
        if (windowModel != null) {
            // Stored on the window model so that onResume restores the same options when the view
            // returns.
            SearchNavigator.setSearchQuery(windowModel, searchQuery);
        }
        InputMethodManager inputMethodManager = (InputMethodManager) this.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            // HIDE_NOT_ALWAYS hides the keyboard unless it was opened explicitly by the user.
            inputMethodManager.hideSoftInputFromWindow(queryInput.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        FilePath target;
        // Without flag 0x10, the current path is cut at its last IndexProvider element; with no
        // such element an error is shown and nothing opens. With the flag, the query's location
        // wins, falling back to the catalog's root.
        if ((searchTarget.getCount() & 0x10) == 0) {
            FilePath currentPath = getContentModel().getItem();
            int parentIndexPosition = currentPath.lastIndexOfType(IndexProvider.class);
            if (parentIndexPosition == -1) {
                MessageUtil.showErrorResource(this.activity, Strings.searchNoIndexError);
                return;
            }
            target = currentPath.range(0, parentIndexPosition + 1);
        } else if (searchQuery.getLocation() == null) {
            target = searchTarget.getRootLocation();
        } else {
            target = searchQuery.getLocation();
        }
        FilePath resultBase;
        // A null target gives a result path made of the two catalog ids alone; otherwise the ids
        // are appended to the target.
        if (target == null) {
            resultBase = new FilePath(new Object[]{CatalogIds.searchCatalog, CatalogIds.searchResultCatalog});
        } else {
            resultBase = new FilePath(target, new Object[]{CatalogIds.searchCatalog, CatalogIds.searchResultCatalog});
        }
        openPath(resultBase);
    }

    private void onSearchButtonClick(View view) {
        performSearch();
    }

    /**
     * Triggers on the IME search action or on an Enter key-down, so the key-up of the same press
     * does not search twice. It returns true for every action, so all editor actions are consumed.
     */
    private boolean onEditorAction(TextView textView, int action, KeyEvent keyEvent) {
        if (action == EditorInfo.IME_ACTION_SEARCH || (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            performSearch();
        }
        return true;
    }

    /**
     * Writes straight into the current query; nothing else on the form depends on it, so no
     * refresh follows.
     */
    private void onFirstOptionChecked(CompoundButton compoundButton, boolean checked) {
        searchQuery.setShowHidden(checked);
    }

    private void onSecondOptionChecked(CompoundButton compoundButton, boolean checked) {
        searchQuery.setFoldersFirst(checked);
    }

    /**
     * Shown on each resume for a local catalog until the dialog's applyPreferences sets the
     * dismissed flag.
     */
    private void showIndexPrompt() {
        if (searchTarget != null && searchTarget.isLocal() && !settings.isIndexPromptDismissed()) {
            SettingsDialog settingsDialog = new SettingsDialog(activity, Strings.indexPromptTitle, ActionBarDialog.DialogType.DEFAULT_MODAL) {
                @Override
                protected void applyPreferences(Preferences settings) {
                    settings.setIndexPromptDismissed(true);
                }

                @Override
                protected void populateContent(LinearLayout contentLayout) {
                    TextView textView = ui.createTextView(ThemeBuilder.TextStyle.WINDOW_TEXT, Strings.indexPromptMessage);
                    contentLayout.addView(textView);
                }
            };
            settingsDialog.show();
        }
    }

    /**
     * Rebuilds the form from searchQuery and searchTarget; it is called after any criterion
     * change, so it leaves the typed query text alone (onResume sets it from searchQuery).
     */
    private void refreshViews() {
        // Cleared before the null check, so with no target the criteria area stays empty.
        searchTypeContainer.removeAllViews();

        if (titleView == null || searchTarget == null) {
            return;
        }

        String resourceLabel = searchTarget.getPath();
        // The icon is looked up from the catalog's path string; a null path gives no icon.
        titleView.setIconDrawable(resourceLabel == null ? null : ItemIcons.getIcon(resources, resourceLabel), false);
        titleView.setTitle(SpanText.capitalWords(searchTarget.getSummary(activity)));
        titleView.setTitleSize(15f);
        titleView.setContentGravity(Gravity.CENTER_VERTICAL);
        titleView.setLine1Text(searchTarget.getTitle(activity));

        // If setChecked changes the state, the check listeners fire and write the same value back
        // into searchQuery.
        firstOptionBox.setChecked(searchQuery.isShowHidden());
        secondOptionBox.setChecked(searchQuery.isFoldersFirst());

        boolean topItem = true;
        // Rows are made only for criteria with a summary, that is, ones already set. Unlike the
        // tiles, rows are not filtered by the catalog's flag bits.
        for (SearchCriterion criterion : searchTypes) {
            String summary = criterion.getSummary(activity, searchQuery);
            if (summary != null) {
                ActionRowView row = new ActionRowView(activity, ui, criterion.getName(), criterion.getActionKey(), summary, new ActionRowView.ActionListener() {
                    @Override
                    public void onRowSelected() {
                        // The picker edits searchQuery itself and then calls refreshCallback to
                        // rebuild the form.
                        criterion.showPicker(activity, searchTarget, searchQuery, refreshCallback);
                    }

                    @Override
                    public void onCloseRequested() {
                        // The criterion is cleared, then the form is rebuilt at once, which drops
                        // this row and brings back its tile.
                        criterion.clearFilter(activity, searchQuery);
                        refreshViews();
                    }
                });
                // The first row has no top margin; each later row gets a quarter of baseSize.
                row.setLayoutParams(ViewUtil.linearLayoutParamsTopMargin(true, topItem ? 0 : ui.baseSize / 4));
                topItem = false;
                searchTypeContainer.addView(row);
            }
        }

        searchTypesLayout.populate();
    }

    @Override
    protected void onResume() {
        super.onResume();

        FilePath filePath = getContentModel().getItem();
        // The target is resolved again on each resume from the current content path, and the
        // status view is added to it as a listener.
        this.searchTarget = SearchNavigator.resolveSearchBackend(activity, filePath);
        this.searchTarget.addListener(statusView);

        // Flags 0x1000 and 0x2000 decide whether each checkbox is shown at all.
        firstOptionBox.setVisibility((searchTarget.getCount() & 0x1000) == 0 ? View.GONE : View.VISIBLE);
        secondOptionBox.setVisibility((searchTarget.getCount() & 0x2000) == 0 ? View.GONE : View.VISIBLE);

        WindowModel windowModel = getWindowModel();
        FileListOptions options = windowModel == null ? null : SearchNavigator.getSearchQuery(windowModel);
        // With no saved window state, a new query starts; if the path contains an index and the
        // catalog allows locations (bit 0x10), the folder the search was opened from (the path
        // without this search catalog) becomes the initial search location.
        if (options == null) {
            options = new FileListOptions();
            if (filePath.lastIndexOfType(IndexProvider.class) != -1) {
                if ((searchTarget.getCount() & 0x10) != 0) {
                    options.setLocation(filePath.getParent());
                }
            }
        }
        // The restored or new options become current before the form and the query text are filled
        // from them.
        this.searchQuery = options;
        queryInput.setText(searchQuery.getQuery());

        refreshViews();
        // Runs after refreshViews, once searchTarget is set for this resume.
        showIndexPrompt();
    }

    @Override
    protected MenuContributions getMenuContributions() {
        return new MenuContributions(this.activity) {
            @Override
            public boolean isMenuEnabled() {
                return false;
            }

            private void showIndexStatus(ClickableItem item) {
                // The menu item that opens this dialog is added only while searchTarget is a
                // ManagedCatalog.
                IndexStatusDialog dialog = new IndexStatusDialog(activity, (ManagedCatalog) searchTarget, progressListener);
                dialog.show();
            }

            @Override
            protected void populateActions(Section actions, Section overflow, ActionLocation location) {
                // The sort items act on the searchQuery that is current when the menu is built.
                addSortItems(actions, searchQuery);

                actions.addItem(new SimpleTitleItem(null));

                if (searchTarget instanceof ManagedCatalog) {
                    overflow.addItem(new BasicItem(resources.getString(Strings.menuDetails), ActionIcons.getIconAlt(resources, "action_details", backgroundLight), this::showIndexStatus));
                    actions.addItem(new Divider());
                }
            }
        };
    }

    @Override
    protected void onDrawerSlide(float progress) {
        // The floating button flips in step with the drawer's slide progress.
        ui.setFlipProgress(searchButton, progress);
    }

    /**
     * Shows the criteria that can still be added, as tappable tiles. It reads the outer view's
     * searchQuery and target, and uses refreshCallback.
     */
    private class SearchTypeLayout extends LinearLayout {

        public SearchTypeLayout() {
            super(SearchContentView.this.activity);
            this.setOrientation(VERTICAL);
        }

        private void launchSearchType(SearchCriterion searchType, Catalog target, View view) {
            searchType.showPicker(activity, target, searchQuery, refreshCallback);
        }

        private void populate() {
            removeAllViews();

            // A local copy is captured by the tile click lambdas, so each tile opens its picker
            // for the target it was built with.
            Catalog searchTarget = SearchContentView.this.searchTarget;

            if (searchTarget == null) {
                return;
            }

            int searchTargetStatus = searchTarget.getCount();
            boolean itemsRemaining = false;

            TextView topLabel = ui.createTextView(ThemeBuilder.TextStyle.CONTENT_TEXT_LIGHT, Strings.searchCriteriaHeader);
            addView(topLabel);

            FlowLayout flowLayout = new FlowLayout(activity);
            flowLayout.setChildSpacing(ui.baseSize);
            flowLayout.setLayoutParams(ViewUtil.linearLayoutParamsTopMargin(true, ui.baseSize / 2));
            addView(flowLayout);
            for (SearchCriterion criterion : SearchContentView.searchTypes) {
                // getId() is used as a bit mask. For example, id 0x4 against flags 0x14 leaves
                // 0x4, so the tile is kept; against 0x10 it gives 0, so it is skipped.
                if ((criterion.getId() & searchTargetStatus) == 0) {
                    continue;
                }
                String summary = criterion.getSummary(activity, searchQuery);
                // Criteria that already have a summary appear as rows in refreshViews, not as
                // tiles here.
                if (summary != null) {
                    continue;
                }
                itemsRemaining = true;
                LinearLayout typeLayout = new LinearLayout(activity);
                typeLayout.setFocusable(true);
                typeLayout.setBackground(ui.createBackground(ThemeBuilder.Surface.CONTENT, ThemeBuilder.BackgroundStyle.DEFAULT));
                typeLayout.setOrientation(LinearLayout.VERTICAL);
                flowLayout.addView(typeLayout);

                ImageView imageView = new ImageView(activity);
                 imageView.setImageDrawable(ActionIcons.getIconAlt(resources, criterion.getActionKey(), SearchContentView.this.ui.contentLight));
                 imageView.setPadding(ui.baseSize, 0, ui.baseSize, 0);
                 LinearLayout.LayoutParams iconParams = ViewUtil.linearLayoutParams(false, false);
                 iconParams.gravity = Gravity.CENTER_HORIZONTAL;
                 imageView.setLayoutParams(iconParams);
                typeLayout.addView(imageView);

                TextView textView = ui.createTextView(ThemeBuilder.TextStyle.CONTENT_TEXT_LIGHT, criterion.getName());
                LinearLayout.LayoutParams textViewParams = ViewUtil.linearLayoutParams(false, false);
                textViewParams.gravity = Gravity.CENTER_HORIZONTAL;
                textView.setLayoutParams(textViewParams);
                typeLayout.addView(textView);

                typeLayout.setOnClickListener(view -> launchSearchType(criterion, searchTarget, view));
            }

            // With no tiles at all, the whole layout, header included, is hidden.
            setVisibility(itemsRemaining ? VISIBLE : GONE);
        }
    }
}
