/*
 * Mutable holder for one audio track's details. AudioLookup.getTrackInfo fills it field by field
 * from a MediaStore row and returns it, or returns null when no row matches. The location has a
 * setter but no getter, so among the shown members only toString exposes it. Every field keeps
 * Java's default of null or zero until its setter is called.
 */
package media;

public class TrackInfo {
    private String album;
    private long albumId;
    private String artist;
    private int duration;
    private long trackId;
    private String location;
    private String title;

    public String getAlbum() {
        return album;
    }

    public long getAlbumId() {
        return albumId;
    }

    public String getArtist() {
        return artist;
    }

    public int getDuration() {
        return duration;
    }

    public long getTrackId() {
        return trackId;
    }

    public String getTitle() {
        return title;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public void setAlbumId(long albumId) {
        this.albumId = albumId;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setTrackId(long trackId) {
        this.trackId = trackId;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        // Joins all seven fields, location included, into one line with fixed labels.
        return "Track: " + this.trackId + "/" + this.title + " Album:[" + this.albumId + "/" + this.album + "] Artist:[" + this.artist + "] D:" + this.duration + "s + loc:" + this.location;
    }
}
