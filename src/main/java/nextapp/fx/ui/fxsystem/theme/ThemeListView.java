/*
 * Lists the installed icon theme sets in a scrolling view, one labeled section per set, and saves
 * the theme the user taps as the icon theme setting. The first view finds theme modules through a
 * theme intent on a background thread, keeps the result in a static cache and posts it back to the
 * UI thread. There buildThemeList replaces the progress header with the sections; later views
 * build straight from the cache. Selecting a theme stores its qualified id in selectedKey and in
 * the settings. updateCheckedState then checks the matching option and shows the shape selector
 * only for that theme's set.
 */
package nextapp.fx.ui.fxsystem.theme;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import app.startup.ActivityLister;

import app.core3.ObjectUtils;

import normevo.IconModule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nextapp.fx.ui.res.ShapedIcon;
import nextapp.fx.ui.res.ShapedDrawable;

import nextapp.fx.ui.widget.ProgressHeaderView;

import app.core2.Preferences;

import app.ui.layout.ThemeBuilder;

import app.ui.util.ViewUtil;

import app.res.ColorIds;
import app.res.Strings;

import app.card.FlowLayout;
import app.card.OptionView;

class ThemeListView extends ScrollView {
    /**
     * Four radio buttons, one per icon shape, sit in a FlowLayout instead of a radio group.
     * onCheckedChanged therefore does the mutual exclusion itself and saves the chosen shape's
     * label.
     */
    private class ShapeSelector extends LinearLayout implements CompoundButton.OnCheckedChangeListener {
        /**
         * One shared blank drawable gives every shape preview its size.
         */
        private final Drawable previewDrawable = new PlaceholderDrawable();
        private final Set<RadioButton> radioButtons = new HashSet<>();
        private final Preferences styleHelper;
        private final FlowLayout shapeGroup;

        private ShapeSelector() {
            super(ThemeListView.this.getContext());
            Context context = getContext();
            styleHelper = Preferences.getInstance(context);

            setOrientation(LinearLayout.VERTICAL);

            View label = settings.createSubLabel(ThemeBuilder.Surface.ACTIVITY, Strings.iconShape);
            addView(label);

            shapeGroup = new FlowLayout(context);
            shapeGroup.setPadding(settings.baseSize, 0, settings.baseSize, settings.baseSize);
            shapeGroup.setChildSpacing(settings.baseSize * 3 / 2);
            addView(shapeGroup);
            addShapeOption(ShapedIcon.ShapeType.ROUND_RECT);
            addShapeOption(ShapedIcon.ShapeType.RECT);
            addShapeOption(ShapedIcon.ShapeType.CIRCLE);
            addShapeOption(ShapedIcon.ShapeType.MIXED);
        }

        private void addShapeOption(ShapedIcon.ShapeType shapeType) {
            Resources resources = getResources();
            LinearLayout outerLayout = new LinearLayout(getContext());

            RadioButton rb = new RadioButton(getContext());
            rb.setTag(shapeType);
            // A button starts checked when its shape label matches the stored one.
            rb.setChecked(ObjectUtils.objectsEqual(shapeType.label, styleHelper.getThemeIconShape()));
            // The listener is attached after the initial setChecked, so building the options does
            // not write the preference back.
            rb.setOnCheckedChangeListener(this);
            outerLayout.addView(rb);

            ImageView iv = new ImageView(getContext());
            iv.setImageDrawable(new ShapedDrawable(previewDrawable, null, null, resources.getColor(ColorIds.shapePreview), shapeType));
            // Tapping the preview image checks the radio button next to it.
            iv.setOnClickListener(view -> selectButton(rb, view));
            outerLayout.addView(iv);
            shapeGroup.addView(outerLayout);

            radioButtons.add(rb);
        }

        private static void selectButton(RadioButton radioButton, View view) {
            // Checking fires onCheckedChanged, which unchecks the others and saves the shape.
            radioButton.setChecked(true);
        }

        @Override
        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
            // Unchecked events are ignored, including those caused by the loop below, so the loop
            // does not lead to another save.
            if (!isChecked) {
                return;
            }

            for (RadioButton rb: radioButtons) {
                if (rb != button) {
                    rb.setChecked(false);
                }
            }

            ShapedIcon.ShapeType shapeType = (ShapedIcon.ShapeType) button.getTag();
            styleHelper.setThemeIconShape(shapeType.label);
        }
    }

    /**
     * A transparent square, three base sizes wide, that draws nothing; it only sets the size of
     * the shape previews.
     */
    private class PlaceholderDrawable extends Drawable {
        @Override
        public int getIntrinsicHeight() {
            return settings.baseSize * 3;
        }

        @Override
        public int getIntrinsicWidth() {
            return settings.baseSize * 3;
        }

        @Override
        public void draw(Canvas canvas) {
            // NOOP
        }

        @Override
        public void setAlpha(int alpha) {
            // NOOP
        }

        @Override
        public void setColorFilter(ColorFilter filter) {
            // NOOP
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Shared by all instances: written on the loader thread and read in the constructor. It stays
     * null until a load completes, so a view opened before then starts its own load.
     */
    private static List<IconModule.IconThemeSet> cachedThemes;

    private final ThemeBuilder settings;
    private final List<OptionView> themeViews = new ArrayList<>();
    private final List<LinearLayout> sectionViews = new ArrayList<>();
    /**
     * Maps each theme's qualified id to the id of its set, so updateCheckedState can find which
     * shape selector to show.
     */
    private final Map<String, String> packageByTheme = new HashMap<>();
    /**
     * Bound to the thread that constructs the view, so loadThemes can post its result back to it.
     */
    private final Handler handler;
    private String selectedKey;

    ThemeListView(Activity context) {
        super(context);

        settings = ThemeBuilder.from(context);

        handler = new Handler();

        selectedKey = settings.settings.getThemeIconSet();

        ProgressHeaderView phv = new ProgressHeaderView(context);
        phv.setStyle(ProgressHeaderView.Style.WINDOW);

        LinearLayout.LayoutParams params = ViewUtil.linearLayoutParams(false, false);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        phv.setLayoutParams(params);
        // The progress header stays until buildThemeList removes all views.
        addView(phv);

        if (cachedThemes == null) {
            new Thread(this::loadThemes).start();
        } else {
            buildThemeList(cachedThemes);
        }
    }

    private void saveSelection() {
        if (selectedKey != null) {
            settings.settings.setThemeIconSet(selectedKey);
        }
    }

    private void buildThemeList(List<IconModule.IconThemeSet> packages) {
        // Clearing first lets a rebuild run without stale views or mappings.
        removeAllViews();
        themeViews.clear();
        sectionViews.clear();
        packageByTheme.clear();

        Context context = getContext();

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(settings.baseSize, settings.baseSize / 2, settings.baseSize, settings.baseSize / 2);
        addView(content);

        // A null or empty result shows an error text; updateCheckedState then has no options to
        // check.
        if (packages == null || packages.size() == 0) {
            TextView tv = settings.createTextView(ThemeBuilder.TextStyle.WINDOW_ERROR, Strings.themesNotFound);
            content.addView(tv);
        } else {
            for (IconModule.IconThemeSet pack : packages) {
                String packageName = pack.getPackageName();
                Map<String, IconModule.IconEntry> themes = pack.getIcons();

                // The set's title is used when present, otherwise its label.
                String label = pack.title;
                if (label == null) {
                    label = pack.getLabel();
                }
                View sectionLabel = settings.createLabelText(ThemeBuilder.Surface.ACTIVITY, label);
                content.addView(sectionLabel);

                FlowLayout themeList = new FlowLayout(context);
                themeList.setLayoutParams(ViewUtil.linearLayoutParamsMargins(false, settings.baseSize, settings.baseSize / 2, settings.baseSize, settings.baseSize / 2));
                themeList.setChildSpacing(settings.baseSize / 2);
                themeList.setRowSpacing(settings.baseSize);
                content.addView(themeList);

                for (IconModule.IconEntry theme : themes.values()) {
                    packageByTheme.put(theme.getQualifiedId(), pack.id);

                    final IconModule.IconEntry tempTheme = theme;
                    OptionView themeView = settings.createOptionItem(ThemeBuilder.Surface.ACTIVITY);
                    themeView.setOptionSize(settings.baseSize * 4);
                    // Themes marked fill take the whole option; others use 70 percent of it.
                    themeView.setIconSizeRatio(theme.fill ? 1 : 0.7f);
                    // updateCheckedState compares the qualified id in this tag with selectedKey.
                    themeView.setTag(theme.getQualifiedId());
                    themeView.setIcon(theme.drawable);
                    themeView.setOnClickListener((view) -> ThemeListView.this.onThemeSelected(tempTheme, view));

                    // Titles in the Faenza package repeat its name; show them without that prefix.
                    String titleString = theme.title;
                    // For example, "Faenza Dark" becomes "Dark", since the prefix is 7 characters
                    // long.
                    if (ObjectUtils.objectsEqual(packageName, "nextapp.fx.contrib.theme.faenza") && titleString.startsWith("Faenza ")) {
                        titleString = titleString.substring(7);
                    }
                    themeView.setText(titleString);

                    themeList.addView(themeView);
                    themeViews.add(themeView);
                }

                // Sets that support shapes get a hidden shape selector tagged with the set id.
                // updateCheckedState shows it when a theme of that set is selected.
                if (pack.shapeSupport) {
                    ShapeSelector shapeSelector = new ShapeSelector();
                    shapeSelector.setTag(pack.id);
                    shapeSelector.setVisibility(GONE);
                    content.addView(shapeSelector);
                    sectionViews.add(shapeSelector);
                }
            }
        }

        updateCheckedState();
    }

    private void onThemeSelected(IconModule.IconEntry theme, View view) {
        // The choice is saved at once, not when the view closes.
        selectedKey = theme.getQualifiedId();
        saveSelection();
        updateCheckedState();
    }

    private void onThemesLoaded(List<IconModule.IconThemeSet> result) {
        // Runs on the handler's thread, posted by loadThemes.
        buildThemeList(result);
    }

    private void loadThemes() {
        // Runs on a background thread; each entry names a package whose activity answers the theme
        // intent.
        List<ActivityLister.ActivityEntry> activities = ActivityLister.queryActivities(getContext(), "nextapp.fx.theme.THEME_ICON", false);
        List<IconModule.IconThemeSet> themePackages = new ArrayList<>();
        // Holds set ids, not package names, so a set offered by more than one package is kept only
        // once, from the first package that lists it. Loading the app's own package first gives
        // its sets priority.
        Set<String> packagesProcessed = new HashSet<>();
        String selfPackage = getContext().getPackageName();

        // First pass loads this app's own themes, second pass those of other packages.
        for (int pass = 0; pass < 2; pass++) {
            for (ActivityLister.ActivityEntry entry : activities) {
                boolean self = selfPackage.equals(entry.packageName);
                // The empty branch keeps an entry in its pass; every other entry is skipped.
                if ((self && pass == 0) || ((!self) && pass == 1)) {
                } else {
                    continue;
                }
                try {
                    IconModule models = IconModule.load(getContext(), entry.packageName);
                    Collection<IconModule.IconThemeSet> packageThemes = models.getIconSets();
                    for (IconModule.IconThemeSet pack : packageThemes) {
                        if (packagesProcessed.contains(pack.id)) {
                            continue;
                        }
                        themePackages.add(pack);
                        packagesProcessed.add(pack.id);
                    }
                } catch (IconModule.ModuleException dpte) {
                    Log.w("nextapp.fx", "Error loading data for module: " + entry.packageName, dpte);
                }
            }
        }

        // The cache is set before the UI is rebuilt, so views created from now on skip the load.
        cachedThemes = themePackages;

        // Switch back to UI thread post completion
        handler.post(() -> ThemeListView.this.onThemesLoaded(themePackages));
    }

    private void updateCheckedState() {
        // selectedPack is null when nothing is selected or the key is not among the listed themes.
        String selectedPack = selectedKey == null ? null : packageByTheme.get(selectedKey);

        for (OptionView themeView : themeViews) {
            boolean selected = ObjectUtils.objectsEqual(themeView.getTag(), selectedKey);
            themeView.setChecked(selected);
        }

        for (LinearLayout section : sectionViews) {
            // The cast is to String because set ids are what the sections are tagged with.
            boolean active = ObjectUtils.objectsEqual((String) section.getTag(), selectedPack);
            section.setVisibility(active ? View.VISIBLE : View.GONE);
        }
    }
}
