/*
 * Lists audio kinds, each with a string resource code, a short key, a MediaStore flag column name
 * and whether it counts as a system sound.
 */
package media;

import app.res.Strings;

public enum MediaType {
    MUSIC(Strings.MUSIC, "music", "is_music", false),
    ALARM(Strings.ALARM, "alarm", "is_alarm", true),
    NOTIFICATION(Strings.NOTIFICATION, "notification", "is_notification", true),
    RINGTONE(Strings.RINGTONE, "ringtone", "is_ringtone", true),
    PODCAST(Strings.PODCAST, "podcast", "is_podcast", false),
    /**
     * UNKNOWN reuses MUSIC's key "music" and has no flag column name.
     */
    UNKNOWN(Strings.UNKNOWN, "music", null, false);

    public final int code;
    public final String columnName;
    public final String key;
    public final boolean isSystemSound;

    /**
     * The parameters take the key before the column name, which is the reverse of the field
     * declaration order.
     */
    MediaType(int code, String key, String columnName, boolean isSystemSound) {
        this.code = code;
        this.columnName = columnName;
        this.key = key;
        this.isSystemSound = isSystemSound;
    }
}
