/*
 * Turns a FilePath into breadcrumb items: a home item at depth -1, then one item per segment, with
 * the path optionally resolved through a PathOptions mapper and each segment transformed by a
 * Renderer. Tapping a crumb uses its depth to select a prefix of the same mapped path. That prefix
 * goes to the select listener, with aliases expanded when a mapper is set. setPath,
 * setPathWithMapper and refresh rebuild the items.
 */
package nextapp.fx.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;

import app.ui.breadcrumb.BreadCrumb;
import app.ui.breadcrumb.CrumbData;
import app.core.CatalogIds;
import app.drawable.SizedDrawable;
import app.ui.layout.ThemeBuilder;
import app.error.FilePath;
import path.PathEntry;
import app.error.Labeled;
import app.error.PathOptions;
import app.res.Strings;
import app.core2.Preferences;
import app.text.SpanText;

import java.util.ArrayList;
import java.util.List;

import nextapp.fx.ui.res.ActionIcons;

/**
 * A BreadCrumb widget for path browsers, showing a home item ahead of the path segments.
 */
public class PathBar extends BreadCrumb {

    public interface OnSelectListener {
        void onSelect(FilePath path);
    }

    public interface Renderer {
        Object render(Object segmentPart, int depth);
    }

    /**
     * Crumb icons are 20dp square.
     */
    private final int iconSize;
    private FilePath path;

    private boolean lowContrastIcons;
    private PathOptions pathMapper;
    private Renderer renderer;
    private OnSelectListener selectListener2;
    private final PathEntry homeItem;

    @SuppressWarnings("WeakerAccess")
    public PathBar(Context context) {
        super(context);

        Preferences settings = Preferences.getInstance(context);

        Resources resources = context.getResources();
        float density = resources.getDisplayMetrics().density;
        iconSize = (int) (density * 20);

        ThemeBuilder theme = ThemeBuilder.from(context);
        setItemBackground(theme.createBottomBorderDrawable());
        // Padding on every side is a quarter of the theme's base size.
        setItemPadding(theme.baseSize / 4, theme.baseSize / 4, theme.baseSize / 4, theme.baseSize / 4);
        setLeadingPadding((theme.baseSize * 2) / 3);
        setTextSize(14f);

        // The home entry is flat, shows the home action icon and takes its text from resources.
        homeItem = new PathEntry() {
            @Override
            public String getIconName() {
                return "action_home";
            }

            @Override
            public String getId() {
                return "home";
            }

            @Override
            public boolean isFlat() {
                return true;
            }

            @Override
            public String toString() {
                return resources.getString(Strings.HOME);
            }
        };

        setOnItemSelectListener(this::onItemSelected);

        setAnimateTransitions(CatalogIds.runtimePermissionsApi && settings.isAnimation());
    }

    /**
     * Builds one crumb. It gets an icon only for a PathEntry with a resolvable icon name, and text
     * only when item is true, taken from Labeled.getLabel or otherwise from toString.
     */
    private void addItem(List<CrumbData> list, Object label, boolean item, int depth) {
        Context context = getContext();

        Drawable icon = null;
        if (label instanceof PathEntry) {
            PathEntry pathEntry = (PathEntry) label;
            String iconName = pathEntry.getIconName();
            if (iconName != null) {
                icon = ActionIcons.getIcon(getResources(), iconName, isBackgroundLight());
                if (icon != null) {
                    icon = new SizedDrawable(icon, iconSize);
                }
            }
        }

        String text = null;
        if (item) {
            if (label instanceof Labeled){
               text = ((Labeled)label).getLabel(context);
            }else{
                text =  label.toString();
            }

        }

        // Keep whitespace-only labels visible.
        if (text != null && text.trim().length() == 0) {
            // For example, two spaces become two underscores.
            text = text.replace(' ', '_');
        }

        SpannableString title = null;
        if (text != null) {
            title = SpanText.capitalWords(text);
        }

        // A null title leaves an icon-only crumb.
        list.add(new CrumbData(depth, title, icon));
    }

    private void selectDepth(int depth) {
        if (path == null) return;
        // Depths were assigned against the mapped path, so the prefix is cut from the same mapped
        // path. Depth -1 (home) gives range(0, 0).
        FilePath selectPath = pathMapper == null ? path : pathMapper.resolve(path);
        // Example: on a three-segment path, depth 1 selects the first two segments.
        selectPath = selectPath.range(0, depth + 1);
        // Locks on the view, as the synchronized listener setter does.
        synchronized (this) {
            if (selectListener2 != null) {
                selectListener2.onSelect(pathMapper == null ? selectPath : PathOptions.expandAliases(selectPath));
            }
        }
    }

    private void onItemSelected(Object selectedItem) {
        // The selected item must be an Integer depth; anything else makes the cast throw
        // ClassCastException.
        int depth = (Integer) selectedItem;
        selectDepth(depth);
    }

    private void rebuildContent() {
        List<CrumbData> content = new ArrayList<>();

        // With no segments, the home crumb is the only item and shows its text.
        if (path == null || path.size() == 0) {
            addItem(content, homeItem, true, -1);
        } else {
            FilePath renderPath = pathMapper == null ? path : pathMapper.resolve(path);
            // Otherwise the home crumb shows only its icon.
            addItem(content, homeItem, false, -1);
            Object[] segments = renderPath.getElements();
            for (int i = 0; i < segments.length; i++) {
                Object segmentLabel = segments[i];
                if (renderer != null) {
                    segmentLabel = renderer.render(segmentLabel, i);
                }

                PathEntry entry = null;
                if (segmentLabel instanceof PathEntry) {
                    entry = (PathEntry) segmentLabel;
                }

                // Text is dropped only for a flat PathEntry that has an icon and is not the last
                // segment; the last segment always shows its text.
                boolean label = (entry == null || !entry.isFlat() || entry.getIconName() == null || i ==
                        segments.length - 1);

                addItem(content, segmentLabel, label, i);
            }
        }

        setContent(content);
    }

    public synchronized boolean navigateUp() {
        if (path == null) return false;
        FilePath path = this.pathMapper == null ? this.path : this.pathMapper.resolve(this.path);
        // Up is offered for any non-empty path. Depth size - 2 selects the parent, so a
        // one-segment path goes to home at depth -1.
        boolean upAvailable = path.size() > 0;
        // Without a listener this still returns true but selects nothing.
        if (upAvailable && selectListener2 != null) {
            this.selectDepth(path.size() - 2);
        }
        return upAvailable;
    }

    /**
     * The path is stored unmapped; the mapper is applied at each rebuild and each selection.
     */
    public void setPathWithMapper(FilePath path, PathOptions mapper) {
        this.path = path;
        this.pathMapper = mapper;
        rebuildContent();
    }

    public void refresh() {
        rebuildContent();
    }

    public void setLowContrastIcons(boolean lowContrastIcons) {
        this.lowContrastIcons = lowContrastIcons;
    }

    public synchronized void setOnSelectListener(OnSelectListener listener) {
        this.selectListener2 = listener;
    }

    public void setPath(FilePath path) {
        this.path = path;
        rebuildContent();
    }

    public void setRenderer(Renderer renderer) {
        // This does not rebuild; call refresh or set a path to apply the renderer.
        this.renderer = renderer;
    }
}
