/*
 * Builds a two-tab settings screen where the user picks which home items and which storage volumes
 * appear on the home screen. onCreate fills the tab adapter with an items page and a catalogs
 * page, then gives the top bar a close button and a title. Each page is a scrolling vertical list
 * whose rows pair a CheckBox with a clickable view that flips the box. The box's change listener
 * writes the choice to settings. Unchecking goes through a confirmation dialog for every volume
 * and for items without flag 2, and the box is restored if the user declines.
 */
package nextapp.fx.ui.homecontent;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.mime.StorageVolumes;
import app.mime.VolumeInfo;
import app.pager.ScrollListener;
import app.core2.Preferences;
import app.ui.dialog2.CatalogItemView;
import app.ui.layout.ThemeBuilder;
import app.ui.util.ViewUtil;

import app.res.Strings;

import items.BasicItem;
import items.ClickableItem;
import items.Section;

import nextapp.fx.dirimpl.file.FileCatalog;
import nextapp.fx.ui.activitysupport.TitleItem;
import nextapp.fx.ui.homemodel.HomeItem;
import nextapp.fx.ui.homemodel.HomeRegistry;
import nextapp.fx.ui.homemodel.HomeSection;
import nextapp.fx.ui.res.ActionIcons;
import nextapp.fx.ui.res.ItemIcons;
import nextapp.fx.ui.tabactivity.BaseTabActivity;
import nextapp.fx.ui.tabactivity.TabPage;
import nextapp.fx.ui.widget.DialogUtil;
import nextapp.fx.ui.widget.ListItemView;
import ui.action.ActionSelectorView;

public class HomeCustomizeActivity extends BaseTabActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setCurrentTab(0);

        // Pages are shown in the order they are added, so the items tab comes before the catalogs
        // tab.
        TabPagerAdapter pageList = new TabPagerAdapter();
        pageList.addPage(new ItemSection(headerScrollHost));
        pageList.addPage(new CatalogSection(headerScrollHost));

        setTabAdapter(pageList);

        Section section = new Section();
        // The close entry has no label, only a back-arrow icon; tapping it ends the activity
        // through closeActivity.
        BasicItem closeItem = new BasicItem(null, ActionIcons.getIconAlt(resources, "action_arrow_left", isActionBarLight()),
                item -> closeActivity(item));
        section.addItem(closeItem);

        TitleItem titleItem = new TitleItem(resources.getString(Strings.homeCustomizeTitle));
        section.addItem(titleItem);

        // The close entry comes before the title, so the bar shows the back arrow followed by the
        // screen title.
        mainView.setModel(section);
    }

    private void closeActivity(ClickableItem item) {
        finish();
    }

    /**
     * Tab that wraps a CatalogPage, which lists storage volumes.
     */
    private class CatalogSection extends TabPage {
        private CatalogSection(ScrollListener scrollListener) {
            super(HomeCustomizeActivity.this, scrollListener);
            addPageView(new CatalogPage());
        }

        @Override
        public CharSequence getTitle() {
            return resources.getString(Strings.homeCustomizeTabCatalogs);
        }
    }

    /**
     * Tab that wraps an ItemPage, which lists customizable home items grouped by section.
     */
    private class ItemSection extends TabPage {
        private ItemSection(ScrollListener scrollListener) {
            super(HomeCustomizeActivity.this, scrollListener);
            addPageView(new ItemPage());
        }

        @Override
        public CharSequence getTitle() {
            return resources.getString(Strings.homeCustomizeTabItems);
        }
    }

    /**
     * Walks every registered section and lists only items with flag 4, under that section's
     * header.
     */
    private class ItemPage extends PromptScrollPage {
        private ItemPage() {
            super();
            addPrompt(Strings.homeCustomizePromptItems);

            for (HomeSection section : HomeRegistry.getSections()) {
                // Adds the header lazily, so a section with no flag-4 items gets no header, and a
                // section with several gets it once. For example, with items flagged 0, 4 and 6,
                // the header appears just before the flag-4 item, and the flag-6 item follows it
                // under the same header.
                boolean sectionHeaderAdded = false;
                for (HomeItem item : section.getItems(null)) {
                    // Only items carrying flag 4 are offered for customization.
                    if ((item.getFlags() & 4) == 0) {
                        continue;
                    }
                    if (!sectionHeaderAdded) {
                        TextView sectionTitle = lifecycle.createDefaultTextView(ThemeBuilder.TextStyle.WINDOW_HEADER, section.getTitle(resources));
                        container.addView(sectionTitle);
                        sectionHeaderAdded = true;
                    }
                    addItem(item);
                }
            }
        }

        /**
         * Adds one row: a checkbox seeded from settings, beside an ActionSelectorView showing the
         * item's title, icon and description.
         */
        public void addItem(HomeItem item) {
            LinearLayout linearLayout = new LinearLayout(HomeCustomizeActivity.this);
            container.addView(linearLayout);

            // Items without flag 2 ask for confirmation before being hidden.
            boolean requireConfirmationOnUncheck = 0 == (item.getFlags() & 2);

            final CheckBox checkBox = new CheckBox(HomeCustomizeActivity.this);
            checkBox.setChecked(settings.isHomeScreen(item.getKey(), requireConfirmationOnUncheck));
            LinearLayout.LayoutParams checkboxParams = ViewUtil.linearLayoutParams(false, false);
            checkboxParams.gravity = Gravity.CENTER_VERTICAL;
            checkBox.setLayoutParams(checkboxParams);
            linearLayout.addView(checkBox);

            ActionSelectorView actionSelectorView = new ActionSelectorView(HomeCustomizeActivity.this);
            actionSelectorView.setBackgroundLight(lifecycle.light);
            actionSelectorView.setTitle(item.getTitle(resources, Preferences.HomeScreenIndexDisplayMode.SECTION));
            actionSelectorView.setIcon(ItemIcons.getIcon(resources, item.getIconName()));
            actionSelectorView.setDescription(item.getDescription(resources));
            // Tapping anywhere on the description flips the box, which fires the same change
            // listener as a direct tap on the box.
            actionSelectorView.setOnClickListener(view -> toggleBox(checkBox, view));
            checkBox.setOnCheckedChangeListener((compoundButton, checked) -> onItemToggled(requireConfirmationOnUncheck, checkBox, item, compoundButton, checked));

            linearLayout.addView(actionSelectorView);
        }

        private static void toggleBox(CheckBox box, View view) {
            box.setChecked(!box.isChecked());
        }

        /**
         * On an uncheck that needs confirmation, the box already shows unchecked while the dialog
         * is open, and nothing is saved until the dialog answers. In every other case the value is
         * saved right away. Calling setChecked(b) with the state the box already has does not fire
         * the listener again.
         */
        private void onItemToggled(boolean requireConfirmationOnUncheck, CheckBox checkBox, HomeItem item, CompoundButton compoundButton, boolean b) {
            if (requireConfirmationOnUncheck && !b) {
                DialogUtil.showConfirmation(HomeCustomizeActivity.this, Strings.confirmDisableTitle, Strings.homeCustomizeConfirmHideItem, Strings.homeCustomizeConfirmHideAction, result -> onItemUnchecked(checkBox, item, result));
            } else {
                checkBox.setChecked(b);
                settings.setHomeScreen(item.getKey(), b);
            }
        }

        /**
         * If the user confirms, the hidden state is saved; setChecked(false) changes nothing
         * visible. If the user declines, setChecked(true) fires the change listener with true,
         * which takes the else branch of onItemToggled and saves true again.
         */
        private void onItemUnchecked(CheckBox checkBox, HomeItem item, boolean result) {
            if (result) {
                checkBox.setChecked(false);
                settings.setHomeScreen(item.getKey(), false);
            } else {
                checkBox.setChecked(true);
            }
        }
    }

    /**
     * Lists one row per storage volume from StorageVolumes, then adds an "all catalogs" checkbox
     * at the end.
     */
    private class CatalogPage extends PromptScrollPage {
        private CatalogPage() {
            super();
            addPrompt(Strings.homeCustomizePromptCatalogs);

            for(final VolumeInfo volumeInfo : StorageVolumes.getInstance(HomeCustomizeActivity.this).getVolumes()) {
                LinearLayout linearLayout = new LinearLayout(HomeCustomizeActivity.this);
                container.addView(linearLayout);

                final CheckBox checkBox = new CheckBox(HomeCustomizeActivity.this);
                checkBox.setChecked(settings.isHomeScreenFilesystem(volumeInfo.path, true));
                LinearLayout.LayoutParams checkboxParams = ViewUtil.linearLayoutParams(false, false);
                checkboxParams.gravity = Gravity.CENTER_VERTICAL;
                checkBox.setLayoutParams(checkboxParams);
                linearLayout.addView(checkBox);

                FileCatalog catalog = new FileCatalog(HomeCustomizeActivity.this, volumeInfo);
                // Each row displays a FileCatalog built for its volume, in description mode and
                // matching the theme's light setting.
                CatalogItemView itemView = new CatalogItemView(HomeCustomizeActivity.this, catalog, true, false, ListItemView.Mode.DESCRIPTION, lifecycle.light);

                itemView.setOnClickListener(v -> toggleBox(checkBox, v));
                checkBox.setOnCheckedChangeListener((compoundButton, b) -> onCatalogToggled(checkBox, volumeInfo, compoundButton, b));

                linearLayout.addView(itemView);
            }

            // The "all catalogs" box is independent of the per-volume boxes. Toggling it saves
            // only the all-catalogs setting, changes no row, and asks no confirmation.
            final CheckBox allBox = new CheckBox(HomeCustomizeActivity.this);
            allBox.setText(Strings.homeCustomizeAllCatalogs);
            allBox.setChecked(settings.isAllCatalogsEnabled());
            LinearLayout.LayoutParams checkboxParams = ViewUtil.linearLayoutParamsTopMargin(false, lifecycle.spacing);
            allBox.setLayoutParams(checkboxParams);
            allBox.setOnCheckedChangeListener((compoundButton, b) -> onAllToggled(compoundButton, b));
            container.addView(allBox);
        }

        private static void toggleBox(CheckBox box, View view) {
            box.setChecked(!box.isChecked());
        }

        /**
         * Same pattern as onItemUnchecked: if the user declines, re-checking the box fires
         * onCatalogToggled with true, which saves the volume as shown again.
         */
        private void onCatalogUnchecked(CheckBox checkBox, VolumeInfo volumeInfo, boolean result) {
            if (result) {
                checkBox.setChecked(false);
                settings.setHomeScreenFilesystem(volumeInfo.path, false);
            } else {
                checkBox.setChecked(true);
            }
        }

        /**
         * Unlike items, every volume asks for confirmation before it is hidden. Checking a volume
         * saves true under its path immediately.
         */
        private void onCatalogToggled(CheckBox checkBox, VolumeInfo volumeInfo, CompoundButton compoundButton, boolean b) {
            if (!b) {
                DialogUtil.showConfirmation(HomeCustomizeActivity.this, Strings.confirmDisableTitle, Strings.homeCustomizeConfirmHideCatalog, Strings.homeCustomizeConfirmHideAction, result -> {
                    onCatalogUnchecked(checkBox, volumeInfo, result);
                });
            } else {
                checkBox.setChecked(b);
                settings.setHomeScreenFilesystem(volumeInfo.path, b);
            }
        }

        private void onAllToggled(CompoundButton compoundButton, boolean b) {
            settings.setAllCatalogsEnabled(b);
        }
    }

    /**
     * A ScrollView may hold only one direct child, so every row goes into this vertical container.
     * It has baseSize padding at the sides and half that at top and bottom.
     */
    private class PromptScrollPage extends ScrollView {
        final LinearLayout container;

        private PromptScrollPage() {
            super(HomeCustomizeActivity.this);

            container = new LinearLayout(HomeCustomizeActivity.this);
            container.setOrientation(LinearLayout.VERTICAL);
            container.setPadding(lifecycle.baseSize, lifecycle.baseSize / 2, lifecycle.baseSize, lifecycle.baseSize / 2);

            addView(container);
        }

        /**
         * Called first in each page constructor, so the prompt sits above all rows. It has half of
         * baseSize as top and bottom margin.
         */
        void addPrompt(int promptResId) {
            final TextView descriptionView = lifecycle.createTextView(ThemeBuilder.TextStyle.WINDOW_PROMPT, promptResId);
            LinearLayout.LayoutParams descLineParams = ViewUtil.linearLayoutParamsMargins(false, 0, lifecycle.baseSize / 2, 0, lifecycle.baseSize / 2);
            descriptionView.setLayoutParams(descLineParams);
            container.addView(descriptionView);
        }
    }
}
