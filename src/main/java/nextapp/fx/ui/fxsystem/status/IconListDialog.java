/*
 * Shows a maximized dialog with a one-column grid that lists every icon name known to ItemIcons,
 * each cell showing the icon at 144 by 144 next to its name. The names are sorted and deduplicated
 * once, at construction. The grid renderer then creates blank cells and binds each one by its
 * index into that list.
 */
package nextapp.fx.ui.fxsystem.status;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import nextapp.fx.ui.res.ItemIcons;
import nextapp.fx.ui.widget.ActionBarDialog;

import nextapp.maui.ui.dataview.CellRenderer;
import nextapp.maui.ui.dataview.CellView;
import nextapp.maui.ui.dataview.DataGridView;

import app.ui.layout.ThemeBuilder;

import app.res.Strings;

import app.card.ListItemView;

class IconListDialog extends ActionBarDialog {
    private final Resources resources;
    private final List<String> iconNames;

    IconListDialog(final Context context) {
        super(context, ActionBarDialog.DialogType.DEFAULT_WITH_CLOSE);
        resources = context.getResources();
        setMaximized(true);
        setHeader(Strings.iconListTitle);

        // Going through a TreeSet sorts the names and drops duplicates. The list then gives stable
        // indexed access for bindCell.
        iconNames = new ArrayList<>(new TreeSet<>(ItemIcons.getIconNames()));

        DataGridView dataGridView = ui.createDataView();
        dataGridView.setCellSpacing(ui.strokeWidth);
        // One column, so each icon gets a full-width row.
        dataGridView.setColumns(1);
        dataGridView.setRenderer(new CellRenderer<String>() {
            @Override
            public void clear() {
            }

            @Override
            public CellView<String> getCellView() {
                // Cells are created empty; bindCell fills in the icon and title for whichever
                // index the grid shows.
                CellView<String> cell = new CellView<>(context);
                ListItemView button = ui.createActionIcon(ThemeBuilder.Surface.WINDOW, ThemeBuilder.BackgroundStyle.DEFAULT, false);
                button.setIconSize(144, 144);
                cell.setContentView(button);
                return cell;
            }

            @Override
            public void bindCell(int index, CellView<String> result) {
                // getCount reports this list's size, which bounds the indexes bound here.
                String iconName = iconNames.get(index);
                result.setValue(iconName);
                // The cast holds because getCellView always installs a ListItemView as the
                // content.
                ListItemView buttonView = (ListItemView) result.getInstalledContentView();
                Drawable icon = ItemIcons.getFlaggedIcon(resources, iconName, ui.light);
                buttonView.setIconDrawable(icon, false);
                buttonView.setTitle(iconName);
            }

            @Override
            public int getCount() {
                return iconNames.size();
            }
        });

        setContentLayout(dataGridView);
    }
}
