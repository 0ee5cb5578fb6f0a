/*
 * Adds a media tab listing the duration and id from the item's video info, or leaves the page
 * blank when the loader returns none.
 */
package nextapp.fx.ui.details;

import android.content.Context;

import app.card.DataTable;

import app.pager.ScrollListener;

import app.res.Strings;

import app.text.TextFormat;

import media2.VideoItem;

import nextapp.fx.ui.tabactivity.BaseTabActivity;
import nextapp.fx.ui.tabactivity.TabPage;

class MetadataTab extends TabPage {

    MetadataTab(Context context, ScrollListener scrollListener, FileDetailsLoader item, BaseTabActivity.Callback callback) {
        super(context, scrollListener);

        VideoItem videoItem = item.getLocationInfo();
        if (videoItem == null) {
            // Returning before addBackgroundView means no table is added at all, not even an empty
            // one.
            return;
        }

        DataTable table = addBackgroundView();

        // The duration is divided by 1000 before formatting, so 90500 is passed to the formatter
        // as 90.
        table.addLabeledTextRow(Strings.details_label_duration, TextFormat.formatDetailedDuration(videoItem.getDuration() / 1000, true));
        table.addLabeledTextRow(Strings.details_label_id, Long.toString(videoItem.id));
    }

    @Override
    public CharSequence getTitle() {
        return r.getString(Strings.details_tab_media);
    }
}
