/*
 * Builds the image tab of the details screen from values that FileDetailsLoader has already
 * loaded. For image files it lists the pixel dimensions and megapixels, then the EXIF data: a
 * tappable location block with a map preview, coordinates and altitude, camera make and model,
 * ISO, focal length, f-number, exposure time, flash and orientation. After that comes the
 * media-store id. The page stays empty for files that are not images and when none of the three
 * sources is available.
 */
package nextapp.fx.ui.details;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;

import app.card.DataTable;
import app.core3.IntPair;
import app.media.ExifHelper;
import app.media.MediaImage;
import app.launch.ActivityLauncher;
import app.pager.ScrollListener;
import app.mime.MimeTypes;
import app.text.TextFormat;
import app.ui.layout.ThemeBuilder;

import app.res.Strings;

import nextapp.fx.ui.tabactivity.BaseTabActivity;
import nextapp.fx.ui.tabactivity.TabPage;
import nextapp.fx.ui.widget.DividerItem;

class ImageDetailsTab extends TabPage {
    ImageDetailsTab(
            Context context,
            ScrollListener scrollPageListener,
            FileDetailsLoader fileInfoLoader,
            BaseTabActivity.Callback tabContext
    ) {
        super(context, scrollPageListener);
        if (!MimeTypes.isImage(fileInfoLoader.mimeType)) {
            return;
        }

        IntPair idim = fileInfoLoader.getExposureInfo();
        ExifInterface exif = fileInfoLoader.getExifData();
        MediaImage media = fileInfoLoader.getMediaInfo();

        if (idim == null && exif == null && media == null) {
            return;
        }

        DataTable dt = addBackgroundView();

        if (idim != null) {
            dt.addLabeledTextRow(Strings.IMAGE_WIDTH, idim.first + "px");
            dt.addLabeledTextRow(Strings.IMAGE_HEIGHT, idim.second + "px");
            // Multiplying as long prevents int overflow: 50000 × 50000 = 2,500,000,000 is larger
            // than the int range.
            long pixels = (long) idim.first * idim.second;
            // Fewer than 100,000 pixels shows "< 0.1"; otherwise the megapixels get one decimal,
            // so 4000 × 3000 = 12,000,000 shows 12.0.
            CharSequence formattedPixels = pixels < 100000 ? "< 0.1" : TextFormat.formatOneDecimal(pixels / 1000000.0f);
            CharSequence mpForm = r.getString(Strings.IMAGE_MEGAPIXELS_FORMAT, formattedPixels);
            dt.addLabeledTextRow(Strings.IMAGE_MEGAPIXELS, mpForm);
        }

        if (exif != null) {
            dt.addSubheader(Strings.SECTION_IMAGE);

            double[] latLong = exif.getLatLong();
            if (latLong == null) {
                dt.addLabeledTextRow(Strings.LOCATION, Strings.NO_LOCATION);
            } else {
                // Double.MIN_VALUE serves as the "absent" marker for both altitude and focal
                // length; it is the smallest positive double, not a negative number.
                double alt = ExifHelper.getAltitude(exif, Double.MIN_VALUE);
                LinearLayout infoLayout = new LinearLayout(context);
                infoLayout.setOrientation(LinearLayout.VERTICAL);
                // Tapping anywhere in the location block opens the coordinates in a map app.
                infoLayout.setOnClickListener(v -> openMap(latLong, context, v));

                DividerItem map = new DividerItem(context);
                map.setLocation(latLong[0], latLong[1]);
                infoLayout.addView(map);
                StringBuilder infoSb = new StringBuilder();
                infoSb.append(TextFormat.formatCoordinates(latLong[0], latLong[1]));
                infoSb.append('\n');
                if (alt == Double.MIN_VALUE) {
                    infoSb.append(r.getString(Strings.UNKNOWN_DISTANCE));
                } else {
                    infoSb.append(r.getString(Strings.ALTITUDE));
                    infoSb.append(' ');
                    infoSb.append(alt);
                    infoSb.append('m');
                }
                TextView text = settings.createDefaultTextView(
                        ThemeBuilder.TextStyle.WINDOW_TEXT, null);
                text.setText(infoSb);
                infoLayout.addView(text);
                dt.addLabeledRow(Strings.LOCATION, infoLayout);
            }

            int flash = exif.getAttributeInt(ExifInterface.TAG_FLASH, -1);
            double fl = ExifHelper.getGpsRational(exif, ExifInterface.TAG_FOCAL_LENGTH, Double.MIN_VALUE);

            String make = exif.getAttribute(ExifInterface.TAG_MAKE);
            String model = exif.getAttribute(ExifInterface.TAG_MODEL);
            String isoSpeed = exif.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS);
            String fnum = exif.getAttribute(ExifInterface.TAG_F_NUMBER);
            String et = exif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME);

            // An exposure under 0.6 s whose reciprocal lies within 0.1 of a whole number becomes a
            // fraction: 0.008 gives 125 and so "1/125", while 0.3 gives 3.33 and stays "0.3"; text
            // that cannot be parsed is kept as it is.
            if (et != null && et.trim().length() > 0) {
                try {
                    double e = Double.parseDouble(et);
                    if (e > 0 && e < 0.6) {
                        double rec = 1.0 / e;
                        int irec = (int) Math.round(rec);
                        double diff = irec - rec;
                        if (Math.abs(diff) < 0.1) {
                            et = "1/" + irec;
                        }
                    }
                } catch (NumberFormatException nfe) {
                }
            }

            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);

            if (make != null) {
                dt.addLabeledTextRow(Strings.MAKE, make);
            }
            if (model != null) {
                dt.addLabeledTextRow(Strings.MODEL, model);
            }
            if (isoSpeed != null) {
                dt.addLabeledTextRow(Strings.ISO_SPEED, isoSpeed);
            }
            if (fl != Double.MIN_VALUE) {
                dt.addLabeledTextRow(Strings.FOCAL_LENGTH, TextFormat.formatTwoDecimals((float) fl));
            }
            if (fnum != null) {
                dt.addLabeledTextRow(Strings.F_NUMBER, fnum);
            }
            // A blank exposure value skips the conversion above but is still listed.
            if (et != null) {
                dt.addLabeledTextRow(Strings.EXPOSURE_TIME, et);
            }
            // -1 marks a missing tag; a flash value with the fired bit (bit 0) set is shown as on.
            if (flash != -1) {
                dt.addLabeledTextRow(Strings.FLASH,
                        (flash & 1) == 0 ? Strings.FLASH_OFF : Strings.FLASH_ON);
            }
            // Values 1 to 8 follow the EXIF orientation codes; any other value present in the tag
            // is shown as undefined.
            if (orientation != -1) {
                int orientationString = Strings.ORIENTATION_UNDEFINED;

                switch (orientation) {
                    case 1:
                        orientationString = Strings.ORIENTATION_NORMAL;
                        break;
                    case 2:
                        orientationString = Strings.ORIENTATION_FLIP_HORIZONTAL;
                        break;
                    case 3:
                        orientationString = Strings.ORIENTATION_ROTATE_180;
                        break;
                    case 4:
                        orientationString = Strings.ORIENTATION_FLIP_VERTICAL;
                        break;
                    case 5:
                        orientationString = Strings.ORIENTATION_TRANSPOSE;
                        break;
                    case 6:
                        orientationString = Strings.ORIENTATION_ROTATE_90;
                        break;
                    case 7:
                        orientationString = Strings.ORIENTATION_TRANSVERSE;
                        break;
                    case 8:
                        orientationString = Strings.ORIENTATION_ROTATE_270;
                        break;
                }
                dt.addLabeledTextRow(Strings.ORIENTATION, orientationString);
            }
        }

        if (media != null) {
            dt.addSubheader(Strings.SECTION_MEDIA);
            dt.addLabeledTextRow(Strings.MEDIA_ID, Long.toString(media.mediaId));
        }
    }

    private static void openMap(final double[] latLong, final Context context, final View v) {
        // Both the map centre and the query point are the image location, at zoom 16; for example
        // 10.5, 20.25 gives "geo:10.5,20.25?z=16&q=10.5,20.25".
        String geoUri = "geo:" + latLong[0] + "," + latLong[1] + "?z=16&q=" + latLong[0] + "," + latLong[1];
        Intent geoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(geoUri));
        ActivityLauncher.launchWithFlags(context, geoIntent, 1);
    }

    @Override
    public CharSequence getTitle() {
        return r.getString(Strings.TITLE);
    }
}
