/*
 * Lets the user pick one of the platform's available charsets from a grid inside a dialog,
 * optionally with an automatic entry at the top. The constructor builds the list of names once,
 * and the grid's renderer reads that same list both for the cell count and for binding each cell.
 * Picking a cell dismisses the dialog and passes the name to the selection listener, with the
 * automatic entry turned into null. setSelectedCharset does the reverse mapping, so null
 * highlights the automatic entry.
 */
package nextapp.fx.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;

import app.card.ListItemView;
import app.res.Attrs;
import app.res.Strings;
import app.ui.layout.ThemeBuilder;
import app.ui.util.ViewUtil;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import nextapp.fx.ui.res.ActionIcons;

import nextapp.maui.ui.dataview.CellRenderer;
import nextapp.maui.ui.dataview.CellView;
import nextapp.maui.ui.dataview.DataGridView;

import listener.ActionListener;

public class CharsetDialog extends ActionBarDialog {
    private final boolean allowAuto;
    private final DataGridView<String> grid;
    private ActionListener<String> selectionListener;

    public CharsetDialog(Context context, boolean allowAuto) {
        super(context, DialogType.DEFAULT_WITH_CLOSE);
        this.allowAuto = allowAuto;

        // The keys are canonical charset names in the map's sorted order, so the grid shows them
        // in that order.
        final Map<String, Charset> charsetMap = Charset.availableCharsets();
        final List<String> charsets = new ArrayList<>(charsetMap.keySet());
        if (allowAuto) {
            // The sentinel goes at index 0 so automatic detection is listed first; onCharsetChosen
            // turns it into null, so the listener never receives the sentinel itself.
            charsets.add(0, "__AUTO__");
        }

        setHeader(Strings.charsetTitle);

        grid = new DataGridView<>(context, null, Attrs.dataViewStyle);
        grid.setDefaultBackground(this.ui.createBackground(ThemeBuilder.Surface.WINDOW,
                ThemeBuilder.BackgroundStyle.DEFAULT));
        grid.setSelectedBackground(this.ui.createBackground(ThemeBuilder.Surface.WINDOW,
                ThemeBuilder.BackgroundStyle.SELECTED));
        grid.setCellSpacing(this.ui.quarterSize);
        grid.setPadding(this.ui.spacing, this.ui.spacing / 2, this.ui.spacing, this.ui.spacing / 2);

        setContentLayout(grid);

        grid.setRenderer(new CellRenderer<String>() {
            @Override
            public void bindCell(int cellIndex, CellView<String> cellView) {
                // The cell value is the raw list entry, sentinel included, and it is this value
                // that the grid hands to onCharsetChosen.
                cellView.setValue(charsets.get(cellIndex));
                int iconSize = ViewUtil.spToPx(context, 32);

                String encoding = charsets.get(cellIndex);
                // The cast relies on getCellView having installed a ListItemView as the content of
                // every cell.
                ListItemView listItemView = (ListItemView) cellView.getInstalledContentView();
                listItemView.setIconSize(iconSize, iconSize);

                Drawable encodingIcon = ActionIcons.getIconAlt(context.getResources(), "action_character", backgroundLight);
                listItemView.setIconDrawable(encodingIcon, false);

                // Only the sentinel gets a translated title; every real charset is shown by its
                // canonical name.
                if ("__AUTO__".equals(encoding)) {
                    listItemView.setTitle(Strings.charsetAuto);
                } else {
                    listItemView.setTitle(encoding);
                }
            }

            @Override
            public void clear() {

            }

            @Override
            public CellView<String> getCellView() {
                CellView<String> cellView = new CellView<>(context);
                ListItemView listItemView = new ListItemView(context);
                listItemView.setTextColor(ui.primaryTextColor);
                cellView.setContentView(listItemView);
                return cellView;
            }

            @Override
            public int getCount() {
                return charsets.size();
            }
        });

        grid.setOnActionListener(this::onCharsetChosen);
    }

    /**
     * The dialog is dismissed before the listener is told, and the sentinel maps to null: choosing
     * the automatic entry calls onAction(null), while choosing "UTF-8" calls onAction("UTF-8").
     * With no listener set, the choice only closes the dialog.
     */
    private void onCharsetChosen(String charset) {
        dismiss();
        if (selectionListener != null) {
            selectionListener.onAction("__AUTO__".equals(charset) ? null : charset);
        }
    }

    public void setSelectedCharset(String charset) {
        // Null selects the automatic entry only when it exists; without it, null clears the grid's
        // selection.
        if (charset == null && allowAuto) {
            charset = "__AUTO__";
        }
        grid.setSelection(charset == null ? null : Collections.singleton(charset));
    }

    public void setSelectionListener(ActionListener<String> selectionListener) {
        this.selectionListener = selectionListener;
    }
}
