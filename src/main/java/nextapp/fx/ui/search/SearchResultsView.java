/*
 * Shows search results as a grid of SearchResultItemView cards and, when results are sorted by
 * date, splits them into sections headed by day. SearchResultsAdapter creates cells that all share
 * one ResultViewConfig, which also carries the RenderWorker and ThumbnailCache used for
 * thumbnails, and binds each position to the current results list. setResults replaces the list,
 * switches date grouping and detail text according to the sort order, and installs a new adapter;
 * setViewZoom updates the shared config and resizes cells. Context actions from cells go to
 * whichever listener is set when the action happens.
 */
package nextapp.fx.ui.search;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import app.render.RenderCallback;
import app.render.RenderWorker;
import app.catalog.CatalogItem;
import app.catalog.FileListOptions;
import app.ui.action.ActionHandler;
import app.preview.ThumbnailCache;
import app.preview.PreviewLoader;
import app.res.Attrs;
import app.text.RelativeDateFormatter;
import app.ui.layout.LayoutMode;
import app.ui.layout.ThemeBuilder;
import app.ui.layout.Zoom;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

import nextapp.maui.ui.dataview.CellRenderer;
import nextapp.maui.ui.dataview.CellView;
import nextapp.maui.ui.dataview.DataGridView;
import nextapp.maui.ui.dataview.SectionProvider;

public class SearchResultsView extends DataGridView<CatalogItem> {
    private static class DateGroupHeader {
        private final CharSequence label;
        private final int position;

        private DateGroupHeader(int position, CharSequence label) {
            this.position = position;
            this.label = label;
        }
    }

    private final class SearchResultsAdapter implements CellRenderer<CatalogItem> {
        private final List<CatalogItem> items;

        private SearchResultsAdapter(List<CatalogItem> list) {
            this.items = list;
        }

        @Override
        public CellView<CatalogItem> getCellView() {
            return new SearchResultItemView(context, resultConfig);
        }

        @Override
        public void bindCell(int position, CellView<CatalogItem> view) {
            view.setValue(items.get(position));
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public void clear() {
        }
    }

    /**
     * RenderWorker callbacks: rendering a queued loader calls its load, and cancelling passes the
     * view to its apply.
     */
    private final RenderCallback<PreviewLoader, SearchResultItemView> actionCallbacks = new RenderCallback<PreviewLoader, SearchResultItemView>() {

        @Override
        public void render(PreviewLoader thread, SearchResultItemView view) {
            thread.load();
        }

        @Override
        public void cancelRender(PreviewLoader thread, SearchResultItemView view) {
            thread.apply(view);
        }
    };
    private final SearchResultItemView.ResultViewConfig resultConfig;

    private final RenderWorker<PreviewLoader, SearchResultItemView> viewCache;
    private final Context context;
    private ActionHandler<CatalogItem> contextActionListener;
    private boolean dateGrouping;
    private SearchSectionView descriptionView;
    private List<CatalogItem> results = Collections.emptyList();
    private final ThemeBuilder theme;
    /**
     * Starts as FIXED; setViewZoom replaces this field and the shared config's zoom together.
     */
    private Zoom viewZoom = Zoom.FIXED;

    SearchResultsView(Context context) {
        super(context, null, Attrs.dataGridViewStyle);
        this.context = context;

        theme = ThemeBuilder.from(context);
        theme.applyScrollHandleColor(this);
        LayoutMode.CARD.applyTo(ThemeBuilder.Surface.CONTENT, this);

        // Initial cell width; refreshZoom replaces it with a zoom-based width from 180 to 300.
        setCellWidth(320);
        setSelectionEnabled(true);

        viewCache = new RenderWorker<>(actionCallbacks);
        // Starts with the initial FIXED zoom and no date details; setViewZoom and setResults update
        // both.
        resultConfig = new SearchResultItemView.ResultViewConfig(context, viewCache, new ThumbnailCache(), viewZoom, dateGrouping,
                (ActionHandler.Action action, CatalogItem catalogItem) ->
                        dispatchContextAction(action, catalogItem));
    }

    /**
     * Reads the listener at dispatch time, so it can be set after cells exist; with none set the
     * action is dropped.
     */
    private void dispatchContextAction(ActionHandler.Action action, CatalogItem catalogItem) {
        ActionHandler<CatalogItem> listener = contextActionListener;
        if (listener != null) {
            listener.handleAction(action, catalogItem);
        }
    }

    List<CatalogItem> getResults() {
        return results;
    }

    void setDescriptionView(SearchSectionView descriptionView) {
        this.descriptionView = descriptionView;
    }

    void setHasFolderData(boolean hasFolderData) {
        resultConfig.setFolderDataAvailable(hasFolderData);
    }

    public void setOnContextActionListener(ActionHandler<CatalogItem> listener) {
        contextActionListener = listener;
    }

    public void setViewZoom(Zoom zoom) {
        viewZoom = zoom;
        resultConfig.setZoom(zoom);
        refreshZoom();
    }

    public void clearViewCache() {
        // Cancels queued thumbnail renders on the shared worker.
        viewCache.cancel();
    }

    void setResults(List<CatalogItem> catalogItems, FileListOptions.SortOrder sortOrder) {
        // The list is kept by reference and read by getResults and by the adapter built below.
        results = catalogItems;
        dateGrouping = (sortOrder == FileListOptions.SortOrder.DATE);
        // Date-sorted results show the modification time rather than only the date; cells pick
        // this up when they are rebound.
        resultConfig.setDetailsEnabled(dateGrouping);

        SectionProvider sectionProvider = null;
        if (dateGrouping) {
            Calendar calendar = new GregorianCalendar();

            List<DateGroupHeader> headers = new ArrayList<>();
            // Start values of -1 force a header at position 0 for a non-empty list; an empty list
            // yields no sections.
            int prevYear = -1;
            int prevMonth = -1;
            int prevDay = -1;
            int year;
            int month;
            int day;
            int position = 0;
            RelativeDateFormatter formatter = new RelativeDateFormatter(context);

            for (CatalogItem item : catalogItems) {
                long modified = item.getModified();
                calendar.setTimeInMillis(modified);

                month = calendar.get(Calendar.MONTH);
                day = calendar.get(Calendar.DAY_OF_MONTH);
                year = calendar.get(Calendar.YEAR);

                // A header starts wherever an item's local calendar day differs from the previous
                // item's, so same-day items share a section only when adjacent. Example: days A,
                // A, B, A give headers at positions 0, 2 and 3.
                if (year != prevYear || month != prevMonth || day != prevDay) {
                    CharSequence label = formatter.format2(modified);
                    headers.add(new DateGroupHeader(position, label));
                    prevYear = year;
                    prevMonth = month;
                }
                // Updating year and month only inside the branch is enough, because when no header
                // is added they already match the previous item.
                prevDay = day;
                position++;
            }

            sectionProvider = new SectionProvider() {
                // DataGridView reads this as the section's start position.
                @Override
                public int getItemHeight(int i) {
                    return headers.get(i).position;
                }

                @Override
                public View createView() {
                    return theme.createDefaultTextView(ThemeBuilder.TextStyle.CONTENT_TEXT_LIGHT, null);
                }

                @Override
                public void bindView(View view, int i) {
                    ((TextView) view).setText(headers.get(i).label);
                }

                // DataGridView reads this as the section header background colour.
                @Override
                public int getColumnCount() {
                    return theme.contentBackgroundColor();
                }

                @Override
                public int getCount() {
                    return headers.size();
                }
            };
        }

        // sectionProvider stays null when results are not sorted by date, so the grid shows no
        // sections.
        setRendererImpl(new SearchResultsAdapter(catalogItems), sectionProvider, descriptionView);
    }

    void refreshZoom() {
        int zoomLevel = viewZoom.getLevel();
        viewZoom.setLevel(zoomLevel);
        // Cell width follows the zoom from 180 to 300 before the grid is refreshed.
        setCellWidth(viewZoom.interpolateInt(180, 300));
        refresh();
    }
}
