/*
 * Horizontally scrolling row of ten type chips that shows and changes a query's type filter. The
 * constructor builds one chip per FILTERS entry, tags it with its SearchFilter, and checks the
 * first chip until bind runs. bind stores the query and sets each chip's check state from
 * SearchFilter.matches. A tap passes the stored query and the tapped filter to the Listener; the
 * view itself never modifies the query.
 */
package nextapp.fx.ui.search;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import app.card.OptionView;
import app.catalog.FileListOptions;
import app.ui.layout.ThemeBuilder;
import app.mime.MimeTypes;
import app.res.Strings;
import app.ui.util.Fonts;
import app.ui.util.ViewUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

class TypeFilterView extends SearchSectionView {
    interface Listener {
        void onSelected(FileListOptions query, SearchFilter filter);
    }

    /**
     * Array order is display order, and the first entry is the one checked before any bind. The
     * executable entry has no MIME or target criteria, so it matches only queries that meet its
     * flag and carry no other type filter.
     */
    private static final SearchFilter[] FILTERS = new SearchFilter[] {
            new SearchFilter(Strings.TYPE_ALL, "file_generic", FileListOptions.TargetType.FILE),
            new SearchFilter(Strings.TYPE_DOCUMENT, "document", MimeTypes.DOCUMENT_TYPES),
            new SearchFilter(Strings.TYPE_TEXT, "text", "text"),
            new SearchFilter(Strings.TYPE_IMAGE, "image", "image"),
            new SearchFilter(Strings.TYPE_MUSIC, "music", "audio"),
            new SearchFilter(Strings.TYPE_VIDEO, "video", "video"),
            new SearchFilter(Strings.TYPE_APP, "app", Collections.singleton("application/vnd.android.package-archive")),
            new SearchFilter(Strings.TYPE_PACKAGE_ARCHIVE, "package_archive", MimeTypes.ARCHIVE_TYPES),
            new SearchFilter(Strings.TYPE_FOLDER, "folder", FileListOptions.TargetType.DIRECTORY),
            new SearchFilter(Strings.TYPE_EXECUTABLE, "executable", null, true),
    };

    private FileListOptions query;
    /**
     * Read-only view of the chips in FILTERS order, which bind walks to refresh their check
     * states.
     */
    private final Collection<OptionView> items;
    private Listener listener;

    TypeFilterView(Context context) {
        super(context);

        setOrientation(LinearLayout.HORIZONTAL);

        HorizontalScrollView scrollView = new HorizontalScrollView(context);
        scrollView.setPadding(theme.spacing, theme.spacing * 3 / 2, theme.spacing, theme.spacing);
        scrollView.setHorizontalFadingEdgeEnabled(true);
        scrollView.setHorizontalScrollBarEnabled(false);
        LinearLayout.LayoutParams scrollViewLayoutParams = ViewUtil.linearLayoutParamsWeighted(true, false, 1);
        scrollView.setLayoutParams(scrollViewLayoutParams);
        addView(scrollView);

        LinearLayout itemLayout = new LinearLayout(context);
        LinearLayout.LayoutParams itemLayoutParams = ViewUtil.linearLayoutParams(false, false);
        itemLayoutParams.gravity = Gravity.BOTTOM;
        itemLayout.setLayoutParams(itemLayoutParams);
        scrollView.addView(itemLayout);

        Collection<OptionView> itemList = new ArrayList<>();
        for (SearchFilter filter : FILTERS) {
            OptionView oi = theme.createOptionItemWithIcon(ThemeBuilder.Surface.CONTENT, context.getString(filter.labelResId), filter.key);
            oi.setTextSpacing(theme.baseSize / 4);
            oi.setOptionSize(theme.baseSize * 9 / 4);
            oi.setTextSize(12);
            oi.setLabelTypeface(Fonts.bold, 0);

            oi.setTag(filter);
            // The shared click listener is a field initializer, which Java runs before this
            // constructor body, so it is already non-null here.
            oi.setOnClickListener(clickListener);

            itemLayout.addView(oi);
            // Only the first chip is checked at build time; bind later replaces every check state
            // from the query.
            if (itemList.size() == 0) {
                oi.setChecked(true);
            }
            itemList.add(oi);
        }
        items = Collections.unmodifiableCollection(itemList);
    }

    @Override
    void bind(FileListOptions query, int result) {
        this.query = query;
        for (OptionView item : items) {
            SearchFilter tag = (SearchFilter) item.getTag();
            // Chips without a SearchFilter tag keep their current state.
            if (tag == null) {
                continue;
            }
            item.setChecked(tag.matches(query));
        }
    }

    void setListener(Listener listener) {
        this.listener = listener;
    }

    private final OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Taps are ignored until a listener has been set and bind has supplied a query.
            if (listener == null) return;

            SearchFilter t = (SearchFilter) v.getTag();
            if (t != null && query != null) {
                listener.onSelected(query, t);
            }
        }
    };
}
