/*
 * Base for search panel sections: a LinearLayout that reads the context's theme once at
 * construction and is refreshed through bind with the current query and result count.
 */
package nextapp.fx.ui.search;

import android.content.Context;
import android.widget.LinearLayout;

import app.catalog.FileListOptions;
import app.ui.layout.ThemeBuilder;

abstract class SearchSectionView extends LinearLayout {
    final ThemeBuilder theme;

    SearchSectionView(Context context) {
        super(context);
        theme = ThemeBuilder.from(context);
    }

    abstract void bind(FileListOptions query, int result);
}
