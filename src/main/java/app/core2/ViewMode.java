/*
 * Gives each view mode a stored integer code; fromCode returns the given default when no code
 * matches.
 */
package app.core2;

public enum ViewMode {
    THUMB(2),
    LIST(3),
    CARD(4),
    ICON(5),
    USAGE(6);

    public final int code;

    ViewMode(int code) {
        this.code = code;
    }

    public static ViewMode fromCode(int code, ViewMode defaultMode) {
        for (ViewMode m : values()) {
            if (m.code == code) return m;
        }
        return defaultMode;
    }
}
