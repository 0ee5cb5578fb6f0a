/*
 * Builds a details tab page that, when the loader has track info, lists the artist, album, title,
 * duration and track number in a table. It adds a media type code only when the loader has one. A
 * button below the table opens a ringtone chooser for the loader's path. When the track info is
 * null the constructor returns early, so the page gets neither the table nor the button.
 */
package nextapp.fx.ui.details;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import app.card.DataTable;
import app.pager.ScrollListener;
import app.res.Strings;
import app.ringtone.RingtoneChooserDialog;
import app.text.TextFormat;
import app.ui.layout.ThemeBuilder;

import media.MediaType;
import media.TrackInfo;

import nextapp.fx.ui.tabactivity.BaseTabActivity;
import nextapp.fx.ui.tabactivity.TabPage;

class ExtendedDetailsPane
extends TabPage {    
    ExtendedDetailsPane(final Context context, final ScrollListener scrollListener, final FileDetailsLoader fileDetailsLoader, final BaseTabActivity.Callback callback) {
        super(context, scrollListener);

        final TrackInfo trackInfo = fileDetailsLoader.getStorageInfo();
        // Returning here skips both the table and the ringtone button, so the page stays empty.
        if (trackInfo == null) {
            return;
        }
        
        final DataTable dataTable = addBackgroundView();

        dataTable.addLabeledTextRow(Strings.details_label_artist, trackInfo.getArtist());
        dataTable.addLabeledTextRow(Strings.details_label_album, trackInfo.getAlbum());
        dataTable.addLabeledTextRow(Strings.details_label_title, trackInfo.getTitle());
        // The stored duration is scaled down by 1000 before it is formatted as a detailed
        // duration.
        dataTable.addLabeledTextRow(Strings.details_label_duration, TextFormat.formatDetailedDuration(trackInfo.getDuration() / 1000, true));
        dataTable.addLabeledTextRow(Strings.details_label_track, Long.toString(trackInfo.getTrackId()));

        final MediaType mediaType = fileDetailsLoader.getUsageInfo();
        if (mediaType != null) {
            dataTable.addLabeledTextRow(Strings.details_label_type, mediaType.code);
        }
        
        final Button openDeviceSettings = settings.createButton(ThemeBuilder.Surface.ACTIVITY, ThemeBuilder.ButtonStyle.RAISED);
        openDeviceSettings.setText(Strings.action_set_ringtone);
        // The clicked view is passed through, but openEntry uses only the context and the loader's
        // path.
        openDeviceSettings.setOnClickListener(view -> openEntry(context, fileDetailsLoader, view));
        addPageView(openDeviceSettings);
    }

    private static void openEntry(final Context context, final FileDetailsLoader fileDetailsLoader, final View view) {
        RingtoneChooserDialog.showForTitle(context, fileDetailsLoader.path, null);
    }

    @Override
    public CharSequence getTitle() {
        return r.getString(Strings.details_tab_media);
    }
}
