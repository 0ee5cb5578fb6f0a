/*
 * Groups a list of nodes into category sections for a sectioned list and supplies one plain text
 * header view per section. The constructor scans the items once, records where each run of
 * same-kind files starts, and keeps the resulting list read-only. The section index used by
 * bindView and getItemHeight is a position in that list, so it must lie between zero and
 * getCount() minus one. The list shares context, theme settings and view mode with the header
 * views that createView builds.
 */
package app.fileitem;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import app.core2.ViewMode;
import app.drawable.ColorUtil;
import app.res.Strings;
import app.ui.layout.ThemeBuilder;

import node.BaseNode;
import node.FileNode;
import node.NodeKind;

import nextapp.maui.ui.dataview.SectionProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class FileCategoryAdapter implements SectionProvider {
    /**
     * One header: the kind of file it names and the index in the item array where its run begins.
     */
    private class CategorySection {
        private final NodeKind category;
        private final int position;

        private CategorySection(final int position, final NodeKind category) {
            this.position = position;
            this.category = category;
        }
    }

    private final Context context;

    private final List<CategorySection> categories;

    private final boolean lightTheme;

    private final Resources resources;

    private final ThemeBuilder settings;

    private final ViewMode viewMode;

    /**
     * Example: items [folder, image, image, video] give sections (1, IMAGE) and (3, VIDEO).
     * Non-file items advance the index but never start or end a run, so [image, folder, image]
     * yields just (0, IMAGE).
     */
    FileCategoryAdapter(final Context context, final ViewMode viewMode, final BaseNode[] items, final boolean lightTheme) {
        this.context = context;
        this.lightTheme = lightTheme;
        this.viewMode = viewMode;
        settings = ThemeBuilder.from(context);
        resources = context.getResources();
        final List<CategorySection> categories = new ArrayList<>();
        NodeKind lastCategory = null;
        int i = 0;
        for (final BaseNode item : items) {
            if (item instanceof FileNode) {
                final FileNode node = (FileNode) item;
                final NodeKind category = NodeKind.of(node);
                // Reference comparison works because the kinds are enum constants; lastCategory
                // starts null, so the first file always opens a section.
                if (category != lastCategory) {
                    categories.add(new CategorySection(i, category));
                    lastCategory = category;
                }
            }
            i++;
        }
        // A single section starting at the first item needs no header.
        if ((categories.size() == 1) && (categories.get(0).position == 0)) {
            // A single section that starts later, for example folders followed by files of one
            // kind, is still kept and gets a header.
            this.categories = Collections.emptyList();
        } else {
            this.categories = Collections.unmodifiableList(categories);
        }
    }

    /**
     * Kinds without a case fall back to the enum constant's name.
     */
    private String categoryLabel(final NodeKind category) {
        switch (category) {
            case IMAGE:
                return resources.getString(Strings.categoryImage);
            case VIDEO:
                return resources.getString(Strings.categoryVideo);
            case AUDIO:
                return resources.getString(Strings.categoryAudio);
            case DOCUMENT:
                return resources.getString(Strings.categoryDocument);
            case SYSTEM_RESOURCE:
                return resources.getString(Strings.categorySystemResource);
            case FILE:
                // With several sections the plain file group is labelled as the remaining files,
                // and alone it is labelled as just files.
                return resources.getString(
                        categories.size() > 1
                                ? Strings.categoryOtherFiles
                                : Strings.categoryFiles);
            default:
                return category.name();
        }
    }

    @Override
    public int getItemHeight(final int id) {
        // Returns the item index where section id starts, not a pixel height.
        return categories.get(id).position;
    }

    @Override
    public View createView() {
        final TextView view = new TextView(context);
        // Header text uses the theme's secondary text colour for the special surface, at three
        // quarters of its alpha.
        view.setTextColor(
                ColorUtil.scaleAlphaByFraction(
                        settings.secondaryTextFor(
                                lightTheme
                                        ? ThemeBuilder.Surface.SPECIAL_BG_LIGHT
                                        : ThemeBuilder.Surface.SPECIAL_BG_DARK),
                        0.75f
                )
        );
        final int bs = settings.baseSize;
        // Horizontal padding is one base size and vertical padding half of it, so a base size of
        // 16 gives 16 left and right and 8 top and bottom.
        view.setPadding(bs, bs / 2, bs, bs / 2);
        if (viewMode == ViewMode.ICON) {
            view.setGravity(Gravity.CENTER_HORIZONTAL);
        }
        return view;
    }

    @Override
    public void bindView(final View view, final int id) {
        // id indexes the immutable section list built in the constructor.
        final CategorySection category = categories.get(id);
        ((TextView) view).setText(categoryLabel(category.category));
    }

    @Override
    public int getColumnCount() {
        return settings.contentBackgroundColor();
    }

    @Override
    public int getCount() {
        return categories.size();
    }
}
