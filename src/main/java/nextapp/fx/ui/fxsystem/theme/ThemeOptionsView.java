/*
 * Shows the installed theme modules as rows of color swatches and writes the user's choices back
 * to the stored settings. The first instance finds modules on a background thread by querying
 * activities for a theme action. It keeps them in a static cache and posts back through a Handler
 * to build the views; later instances build straight from the cache. Clicks, seek bar moves and
 * radio changes each update a field and then call saveSettings, which writes the fields and
 * notifies the ChangeListener. updateSelection marks the swatch whose tag equals the selected id
 * and shows the font and wallpaper section only for translucent entries.
 */
package nextapp.fx.ui.fxsystem.theme;

import normevo.IconModule;
import normevo.IconModule.IconTheme;
import normevo.IconModule.ModuleException;
import normevo.IconModule.ThemeSet;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.card.ColorSwatch;
import app.card.FlowLayout;
import app.dirlist.CatalogFactory;
import app.startup.ActivityLister;
import app.startup.ActivityLister.ActivityEntry;
import app.text.TextFormat;
import app.ui.layout.ThemeBuilder;
import app.ui.layout.ThemeBuilder.Surface;
import app.ui.layout.ThemeBuilder.TextStyle;
import app.ui.util.ViewUtil;
import app.wallpaper.WallpaperSetter;
import app.core3.ObjectUtils;

import app.error.ArchiveException;
import app.error.FilePath;

import dialogs.FileSelectDialog;

import app.res.Strings;

import node.BaseNode;

import nextapp.xf.dir.LocalFileCatalog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class ThemeOptionsView
        extends ScrollView {

    /**
     * Shared by all instances. loadModules writes it from its worker thread, and constructors that
     * run later read it and skip the activity query.
     */
    private static List<ThemeSet> cachedModules;

    private LinearLayout accentLayout;
    private ChangeListener changeListener;
    /**
     * Each swatch's tag is its entry's qualified id; a click makes that id the selected theme,
     * saves, and moves the check mark.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            selectedValue = (String) view.getTag();
            saveSettings();
            updateSelection();
        }
    };
    private final Handler handler;
    /**
     * Saved as the wallpaper opacity; once the seek bar moves it is kept in steps of 10.
     */
    private int fontScale;
    private final ThemeBuilder settings;
    private String selectedValue;
    private String selectedPath;
    /**
     * True when the custom wallpaper radio is chosen; it is saved as the inverse of the use-system
     * flag.
     */
    private boolean useCustom;
    private final List<ColorSwatch> swatches = new ArrayList<ColorSwatch>();
    /**
     * Maps each qualified id to its entry, so that updateSelection can test the selected entry's
     * translucent flag.
     */
    private final Map<String, IconTheme> swatchesByValue = new HashMap<String, IconTheme>();

    ThemeOptionsView(Context context) {
        super(context);

        settings = ThemeBuilder.from(context);
        handler = new Handler();

        selectedValue = settings.settings.getThemeName();
        fontScale = settings.settings.getWallpaperOpacity();
        useCustom = !settings.settings.isWallpaperUseSystem();
        selectedPath = settings.settings.getWallpaperSelection();

        // Until loading finishes the view has no children and accentLayout is unset;
        // populateModules creates both.
        if (cachedModules == null) {
            new Thread(() -> loadModules()).start();
        } else {
            populateModules(cachedModules);
        }
    }

    private void saveSettings() {
        // A null theme name leaves the stored name as it is, while the three wallpaper values are
        // written every time.
        if (selectedValue != null) {
            settings.settings.setThemeName(selectedValue);
        }
        settings.settings.setWallpaperOpacity(fontScale);
        settings.settings.setWallpaperUseSystem(!useCustom);
        settings.settings.setWallpaperSelection(selectedPath);

        if (changeListener != null) {
            changeListener.onChanged();
        }
    }

    private void populateModules(List<ThemeSet> modules) {
        Context context = getContext();

        // The view is rebuilt from scratch, so old views, swatches and map entries are dropped
        // first.
        removeAllViews();
        swatches.clear();
        swatchesByValue.clear();

        LinearLayout layout = new LinearLayout(context);
        int padding = settings.baseSize;
        layout.setPadding(padding, padding / 2, padding, padding / 2);
        layout.setOrientation(LinearLayout.VERTICAL);
        addView(layout);

        for (ThemeSet module : modules) {
            Map<String, IconTheme> entries = module.getThemes();

            View moduleLabel = settings.createLabelText(Surface.ACTIVITY, module.title);
            layout.addView(moduleLabel);

            FlowLayout swatchBar = new FlowLayout(context);
            int hMargin = settings.baseSize;
            int vMargin = settings.baseSize / 2;
            swatchBar.setLayoutParams(ViewUtil.linearLayoutParamsMargins(
                    false, hMargin, vMargin, hMargin, vMargin));
            layout.addView(swatchBar);

            // Swatches follow the iteration order of the module's theme map.
            for (IconTheme entry : entries.values()) {
                swatchesByValue.put(entry.getQualifiedId(), entry);
                ColorSwatch swatch = new ColorSwatch(getContext());
                swatch.setColor(entry.color);
                swatch.setSelectionColor(settings.trimAccentColor());
                swatch.setOnClickListener(clickListener);
                swatch.setTag(entry.getQualifiedId());
                swatchBar.addView(swatch);
                swatches.add(swatch);
            }
        }

        {
            // updateSelection shows or hides this section.
            accentLayout = new LinearLayout(context);
            accentLayout.setOrientation(LinearLayout.VERTICAL);
            accentLayout.setLayoutParams(ViewUtil.linearLayoutParamsMargins(
                    true, settings.baseSize * 2, 0, 0, 0));
            layout.addView(accentLayout);

            {
                LinearLayout subLayout = new LinearLayout(context);
                accentLayout.addView(subLayout);

                TextView fontLabel = settings.createTextView(TextStyle.WINDOW_PROMPT, Strings.fontScalePrompt);
                subLayout.addView(fontLabel);

                final TextView valueText;
                {
                    // Ten steps, mapped to values 10 through 100.
                    SeekBar seekBar = new SeekBar(context);
                    seekBar.setMax(9);
                    // Inverts the listener's mapping: a stored 55 gives 55/10-1 = 4, which the
                    // listener turns back into 50 on the first move. Values below 20 land on step
                    // 0 and values of 100 or more land on step 9. The label shows the stored value
                    // until the bar moves.
                    seekBar.setProgress(Math.min(9, Math.max(0, (fontScale / 10) - 1)));
                    LinearLayout.LayoutParams layoutParams = ViewUtil.linearLayoutParamsWeighted(
                            true, false, 1);
                    layoutParams.leftMargin = settings.baseSize;
                    layoutParams.rightMargin = settings.baseSize;
                    seekBar.setLayoutParams(layoutParams);
                    subLayout.addView(seekBar);

                    valueText = settings.createDefaultTextView(TextStyle.WINDOW_TEXT, null);
                    valueText.setText(TextFormat.formatPercent(fontScale));
                    subLayout.addView(valueText);

                    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                            // Step p becomes (p+1)*10, e.g. step 4 gives 50.
                            fontScale = (position + 1) * 10;
                            valueText.setText(TextFormat.formatPercent(fontScale));
                            // Saves on every change, including each one made while dragging.
                            saveSettings();
                        }
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });
                }
            }

            RadioButton defaultButton = new RadioButton(context);
            defaultButton.setChecked(!useCustom);
            defaultButton.setText(Strings.defaultOption);
            accentLayout.addView(defaultButton);

            {
                LinearLayout subLayout = new LinearLayout(context);
                accentLayout.addView(subLayout);

                // The two radios sit in different parents and no RadioGroup joins them, so
                // onModeChanged keeps them exclusive.
                RadioButton customButton = new RadioButton(context);
                customButton.setChecked(useCustom);
                customButton.setText(Strings.customOption);
                subLayout.addView(customButton);

                Button filterButton = settings.createRaisedButton(Surface.WINDOW);
                filterButton.setMaxLines(1);
                filterButton.setEllipsize(TextUtils.TruncateAt.END);
                // The path button works only while the custom option is checked.
                filterButton.setEnabled(useCustom);
                LinearLayout.LayoutParams layoutParams = ViewUtil.linearLayoutParams(false, false);
                layoutParams.setMargins(settings.spacing, settings.spacing, settings.spacing, settings.spacing);
                filterButton.setLayoutParams(layoutParams);
                setPathLabel(filterButton, selectedPath);
                filterButton.setOnClickListener((view) -> showPathChooser(context, filterButton, view));
                subLayout.addView(filterButton);

                // One listener serves both radios, so onModeChanged tells them apart by identity.
                CompoundButton.OnCheckedChangeListener onCheckedChangeListener =
                        (view, isChecked) -> onModeChanged(
                                customButton, filterButton, defaultButton, view, isChecked);
                defaultButton.setOnCheckedChangeListener(onCheckedChangeListener);
                customButton.setOnCheckedChangeListener(onCheckedChangeListener);
            }
        }

        updateSelection();
    }

    /**
     * A null path, which toLocalPath returns for a file that is not on local storage, leaves the
     * selection and the wallpaper unchanged.
     */
    private void applyPath(Button button, Context context, String path) {
        if (path == null) {
            return;
        }
        selectedPath = path;
        setPathLabel(button, path);
        // Starts applying the wallpaper, then saves the settings and notifies the listener.
        WallpaperSetter.applyWallpaperInBackground(context, path);
        saveSettings();
    }

    /**
     * Opens the file chooser in the directory that holds the current selection when that can be
     * resolved, and otherwise with no starting path.
     */
    private void showPathChooser(Context context, Button filterButton, View view) {
        FilePath initialPath = null;

        if (selectedPath != null) {
            try {
                BaseNode parent = CatalogFactory.getDirectoryItem(context, selectedPath).getParent();
                if (parent != null) {
                    initialPath = parent.getPath();
                }
            } catch (ArchiveException ex) {
                Log.d("nextapp.fx", "Invalid path.", ex);
            }
        }

        FileSelectDialog dialog = new FileSelectDialog(context);
        dialog.setHeader(Strings.pathChooserHeader);
        dialog.setPath(initialPath);
        dialog.setSelectionListener((filePath) -> applyPath(filterButton, context, toLocalPath(filePath)));
        dialog.show();
    }

    /**
     * The local file system path of a chosen file, or null when it is not on local storage.
     */
    private static String toLocalPath(FilePath filePath) {
        LocalFileCatalog catalog = filePath.findLastOfType(LocalFileCatalog.class);
        return catalog == null ? null : catalog.getNativePath(filePath);
    }

    private void onModeChanged(
            RadioButton customRadio,
            Button filterButton,
            RadioButton defaultRadio,
            CompoundButton button,
            boolean isChecked) {

        // Unchecking events return here, including the one caused by setChecked(false) below, so
        // the two radios do not keep toggling each other.
        if (!isChecked) {
            return;
        }

        // The identity comparison takes the mode from whichever radio was just checked.
        useCustom = (customRadio == button);
        filterButton.setEnabled(useCustom);

        if (useCustom) {
            defaultRadio.setChecked(false);
        } else {
            customRadio.setChecked(false);
        }

        saveSettings();
    }

    /**
     * Runs on the Handler's thread, where loadModules posts it.
     */
    private void onModulesLoaded(List ModuleInfos) {
        populateModules(ModuleInfos);
    }

    private void loadModules() {
        Context context = getContext();
        // Lists the activities that handle the theme action; the package of each entry is then
        // loaded as an icon module.
        List<ActivityEntry> entries = ActivityLister.queryActivities(context, "nextapp.fx.theme.THEME", false);
        final List<ThemeSet> modules = new ArrayList<>();

        // Holds the module ids already taken. This package's modules are read first, so they win
        // over a module with the same id from another package.
        Set<String> seenKeys = new HashSet<>();
        String packageName = context.getPackageName();
        // First pass takes this package's modules, second pass those of other packages.
        for (int mode = 0; mode < 2; mode++) {
            for (ActivityEntry entry : entries) {
                boolean isLocal = packageName.equals(entry.packageName);
                if ((isLocal && mode == 0) || (!isLocal && mode == 1)) {
                    try {
                        for (ThemeSet module : IconModule.load(context, entry.packageName).getThemeSets()) {
                            // A module with no themes adds no row.
                            if (module.getThemes().isEmpty()) {
                                continue;
                            }
                            if (seenKeys.contains(module.id)) {
                                continue;
                            }
                            modules.add(module);
                            seenKeys.add(module.id);
                        }
                    } catch (ModuleException ex) {
                        // A package that fails to load is logged and skipped, and the remaining
                        // packages still load.
                        Log.w("nextapp.fx", "Error loading data for module: " + entry.packageName, ex);
                    }
                }
            }
        }

        // Cached before the post, so a view built after this point reuses the list.
        cachedModules = modules;
        // Hands the list to the Handler's thread, because populateModules builds views.
        handler.post(() -> onModulesLoaded(modules));
    }

    private void setPathLabel(Button filterButton, String pathName) {
        // A null, empty or blank path shows the no-path text.
        if (pathName == null || pathName.trim().length() == 0) {
            filterButton.setText(Strings.noPathSelected);
            return;
        }

        // Only the last path segment is shown, e.g. /a/b/c.png shows c.png; a path without a slash
        // is shown whole.
        int position = pathName.lastIndexOf('/');
        if (position != -1) {
            pathName = pathName.substring(position + 1);
        }
        filterButton.setText(pathName);
    }

    private void updateSelection() {
        for (ColorSwatch swatch : swatches) {
            // Swatches whose tag equals the selected id are checked, and all others are cleared.
            swatch.setChecked(ObjectUtils.objectsEqual(swatch.getTag(), selectedValue));
        }

        IconTheme entry = swatchesByValue.get(selectedValue);
        // The font and wallpaper section only appears when the selected entry is marked
        // translucent. An unknown or null selection hides it.
        int visibility = (entry != null && entry.translucent) ? View.VISIBLE : View.GONE;
        accentLayout.setVisibility(visibility);
    }

    /**
     * Only one listener is kept. saveSettings notifies it after every write, and setting null
     * stops the notifications.
     */
    void setChangeListener(ChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    /**
     * Called after saveSettings has written the values.
     */
    public interface ChangeListener {
        void onChanged();
    }
}
