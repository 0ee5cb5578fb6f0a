/*
 * Lets the user apply one audio item as the notification, ringtone or alarm sound. showForTitle
 * resolves a file path to a media content URI and opens the dialog, which shows one tappable tile
 * per sound type, two to a row, with the preselected type highlighted. Tapping a tile dismisses
 * this dialog and hands the URI, display name and chosen type to RingtoneHelper for confirmation.
 */
package app.ringtone;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.mime.MediaSelection;
import app.mime.PathUtils;
import app.mime.StorageVolumes;

import app.ui.layout.ThemeBuilder;
import app.ui.util.Fonts;
import app.ui.util.ToastUtil;
import app.ui.util.ViewUtil;

import app.res.Strings;

import media.AudioLookup;
import media.MediaType;
import media.TrackInfo;

import nextapp.fx.ui.res.ItemIcons;
import nextapp.fx.ui.widget.ActionBarDialog;
import nextapp.maui.ui.IconView;

public class RingtoneChooserDialog extends ActionBarDialog {
    private final Context context;
    private final LinearLayout contentLayout;
    private final String name;
    private LinearLayout currentRow;
    private final Uri uri;

    private RingtoneChooserDialog(Context context, Uri uri, String name, MediaType type) {
        super(context, DialogType.DEFAULT_WITH_CLOSE);

        // Uses the dialog's own context rather than the argument for building views and later
        // dialogs.
        this.context = getContext();

        this.uri = uri;
        this.name = name;

        contentLayout = getDefaultContentLayout();

        setHeader(Strings.ringtoneChooserTitle);

        // Three options at two per row give a first row with notification and ringtone and a
        // second row holding only alarm.
        addTypeOption(MediaType.NOTIFICATION, type);
        addTypeOption(MediaType.RINGTONE, type);
        addTypeOption(MediaType.ALARM, type);
    }

    /**
     * Resolves a path to a content URI by finding its storage group, looking up the track there
     * and appending the track id, e.g. base URI plus /42; it returns null if either lookup fails.
     */
    private static Uri findRingtoneUri(Context context, String ringtonePath) {
        String volumeName = ringtonePath;
        MediaSelection storageGroup = StorageVolumes.getInstance(context).findStorageGroupForPath(volumeName);
        if (storageGroup == null) {
            return null;
        }
        AudioLookup audioLookup = new AudioLookup(context);
        TrackInfo ti = audioLookup.getTrackInfo(storageGroup, ringtonePath);
        if (ti == null) {
            return null;
        }

        Uri baseUri = storageGroup.getAudioContentUri();
        return baseUri.buildUpon().appendPath(String.valueOf(ti.getTrackId())).build();
    }

    /**
     * Dismisses first so the next prompt from RingtoneHelper replaces this dialog.
     */
    private void onTypeSelected(MediaType type, View v) {
        dismiss();
        RingtoneHelper.showDefaultDialog(context, type, uri, name);
    }

    public static void showDialog(Context context, Uri uri, String name, MediaType type) {
        RingtoneChooserDialog dialog = new RingtoneChooserDialog(context, uri, name, type);
        dialog.show();
    }

    /**
     * The title argument is used as a file path: its last segment becomes the display name, and a
     * toast reports media that cannot be resolved.
     */
    public static void showForTitle(Context context, String title, MediaType type) {
        Uri ringtoneBaseUri = findRingtoneUri(context, title);
        if (ringtoneBaseUri == null) {
            ToastUtil.showToastResource(context, Strings.mediaNotFoundError);
            return;
        }

        String name = title == null ? null : PathUtils.getLastSegment(title);
        RingtoneChooserDialog.showDialog(context, ringtoneBaseUri, name, type);
    }

    public void addTypeOption(final MediaType type, MediaType highlightType) {
        // Options are laid out two per row.
        if (currentRow == null || currentRow.getChildCount() >= 2) {
            // A new weighted row starts for the first option and after every second one.
            currentRow = new LinearLayout(context);
            currentRow.setLayoutParams(ViewUtil.linearLayoutParamsWeighted(true, false, 1));
            contentLayout.addView(currentRow);
        }

        LinearLayout container = new LinearLayout(context);
        // Only the highlighted type gets the selected background; the others just show a touch
        // effect.
        Drawable backgroundDrawable = ui.createBackground(
                ThemeBuilder.Surface.WINDOW, (type == highlightType) ? ThemeBuilder.BackgroundStyle.SELECTED : ThemeBuilder.BackgroundStyle.EFFECT_ONLY);
        container.setBackground(backgroundDrawable);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setLayoutParams(ViewUtil.linearLayoutParamsWeighted(true, false, 1));
        IconView iconView = new IconView(context);
        Drawable icon = ItemIcons.getIcon(context.getResources(), type.key);
        iconView.setIcon(icon, false);
        LinearLayout.LayoutParams iconLayoutParams = ViewUtil.linearLayoutParams(false, false);
        iconLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        iconView.setLayoutParams(iconLayoutParams);
        container.addView(iconView);

        TextView tv = new TextView(context);
        // Exactly two lines keep every tile the same height whatever the label length.
        tv.setMinLines(2);
        tv.setMaxLines(2);
        tv.setTypeface(Fonts.regular);
        tv.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams tvLayoutParams = ViewUtil.linearLayoutParams(false, false);
        tvLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        tv.setLayoutParams(tvLayoutParams);
        tv.setText(type.code);
        container.addView(tv);

        container.setOnClickListener((v) -> onTypeSelected(type, v));

        currentRow.addView(container);
    }
}
