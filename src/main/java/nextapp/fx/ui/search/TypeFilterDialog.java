/*
 * Modal dialog offering ten type options as a flowing grid of icon buttons, one per SearchFilter.
 * Any option that matches the current query starts checked. Tapping an option writes its criterion
 * into the query, closes the dialog and calls the listener's onApply. The primary action only
 * dismisses the dialog and leaves the query unchanged.
 */
package nextapp.fx.ui.search;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import app.card.FlowLayout;
import app.card.OptionView;
import app.catalog.FileListOptions;
import app.ui.layout.ThemeBuilder;
import app.mime.MimeTypes;
import nextapp.fx.ui.widget.ActionBarDialog;
import app.res.Strings;
import app.ui.util.Fonts;
import app.ui.util.ViewUtil;

import java.util.Collection;
import java.util.Collections;

class TypeFilterDialog extends ActionBarDialog {
    TypeFilterDialog(Context context, FileListOptions query, FilterAppliedListener listener) {
        super(context, DialogType.DEFAULT_MODAL);

        setHeader(Strings.TYPE_FILTER_TITLE);

        LinearLayout contentLayout = getDefaultContentLayout();

        Collection<String> compressed = MimeTypes.ARCHIVE_TYPES;
        Collection<String> documents = MimeTypes.DOCUMENT_TYPES;
        // The app option matches on the single Android package MIME type, wrapped as a one-element
        // set so that it uses the name-set path.
        Collection<String> apps = Collections.singleton("application/vnd.android.package-archive");

        // The cast on the first entry selects the collection constructor, giving an option with no
        // criteria; that option matches only an unfiltered query and sets the pattern to null when
        // chosen.
        SearchFilter[] filters = new SearchFilter[] {
                new SearchFilter(Strings.TYPE_ALL, "phone", (Collection<String>) null),
                new SearchFilter(Strings.TYPE_FOLDER, "folder", FileListOptions.TargetType.DIRECTORY),
                new SearchFilter(Strings.TYPE_FILE, "file_generic", FileListOptions.TargetType.FILE),
                new SearchFilter(Strings.TYPE_DOCUMENT_SHORT, "document", documents),
                new SearchFilter(Strings.TYPE_TEXT, "text", "text"),
                new SearchFilter(Strings.TYPE_IMAGE, "image", "image"),
                new SearchFilter(Strings.TYPE_MUSIC, "music", "audio"),
                new SearchFilter(Strings.TYPE_VIDEO, "video", "video"),
                new SearchFilter(Strings.TYPE_APP, "app", apps),
                new SearchFilter(Strings.TYPE_PACKAGE_ARCHIVE, "package_archive", compressed),
        };

        FlowLayout optionsLayout = new FlowLayout(context);
        LinearLayout.LayoutParams optionsLayoutParams = ViewUtil.linearLayoutParams(false, false);
        optionsLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        optionsLayout.setLayoutParams(optionsLayoutParams);
        // Options sit half a base size apart, and rows a full base size apart.
        optionsLayout.setChildSpacing(ui.baseSize / 2);
        optionsLayout.setRowSpacing(ui.baseSize);
        contentLayout.addView(optionsLayout);

        for (int c = 0; c < filters.length; c++) {
            SearchFilter filter = filters[c];

            OptionView oi  = ui.createOptionItemWithIcon(
                    ThemeBuilder.Surface.WINDOW, context.getString(filter.labelResId), filter.key);
            oi.setLabelTypeface(Fonts.medium, 0);
            oi.setOptionSize(ui.baseSize * 3);
            oi.setOnClickListener(view -> applyFilter(filter, query, listener, view));
            // More than one option can start checked; a query with pattern "image" and a directory
            // target type checks both image and folder.
            if (filter.matches(query)) {
                oi.setChecked(true);
            }
            optionsLayout.addView(oi);
        }

        setMenuModel(new PrimaryActionMenuModel(context) {
            @Override
            protected void performAction() {
                TypeFilterDialog.this.dismiss();
            }
        });
    }

    private void applyFilter(SearchFilter filter, FileListOptions query, FilterAppliedListener listener, View view) {
        // Exactly one query setter runs, chosen in the order target type, single pattern, type
        // set; a type set is stored together with its label resource id.
        if (filter.fileKind != null) {
            query.setTargetType(filter.fileKind);
        } else if (filter.mimeType != null) {
            query.setPattern(filter.mimeType);
        } else if (filter.mimeTypes != null) {
            query.setFilter(filter.labelResId, filter.mimeTypes);
        } else {
            query.setPattern(null);
        }
        // The dialog is dismissed before the optional listener is notified.
        dismiss();

        if (listener != null) {
            listener.onApply();
        }
    }
}
