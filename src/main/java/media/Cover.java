/*
 * Holds one album's source, id, title and art path, plus a placeholder colour that is fixed by the
 * title or id.
 */
package media;

import app.drawable.ColorUtil;
import app.mime.MediaSelection;

import java.util.Random;

public class Cover {
    public final MediaSelection source;
    public final long albumId;
    public final String title;
    public final String artPath;
    public final int color;

    /**
     * A null title is stored as an empty string, but the colour is still computed from the
     * original null.
     */
    public Cover(MediaSelection source, long trackId, long albumId, String title, String artPath) {
        this.source = source;
        this.albumId = albumId;
        this.title = title == null ? "" : title;
        this.artPath = artPath;

        // The placeholder colour is derived from the title, or from the id when there is no title.
        int colorHash;
        if (title == null) {
            // Long.MIN_VALUE as the album id selects the track id instead. AudioLookup always
            // passes real album ids with a track id of -1.
            colorHash = Long.valueOf(albumId != Long.MIN_VALUE ?
                    albumId : trackId).hashCode();
        } else {
            colorHash = title.hashCode();
        }

        // Seeding Random with the hash makes the hue repeatable: equal titles always give equal
        // colours. The hue lies in [0, 360) with fixed saturation 0.75 and value 0.7.
        Random random = new Random(colorHash);
        float hf01 = random.nextFloat();
        float hsvH = 360f * hf01;
        this.color = ColorUtil.hsvToArgb(hsvH, 0.75f, 0.7f);
    }

    @Override
    public String toString() {
        return "Cover:" + this.albumId + "/" + this.title + "/" + this.artPath;
    }
}
