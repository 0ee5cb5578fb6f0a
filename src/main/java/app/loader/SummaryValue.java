/*
 * Holds two immutable texts; Loader fills title with the application label and detail with the
 * version name, which may be null.
 */
package app.loader;

/**
 * A short description of the running application, shown in the side panel's summary.
 */
public class SummaryValue {

    public final CharSequence title;
    public final CharSequence detail;

    public SummaryValue(CharSequence title, CharSequence detail) {
        this.title = title;
        this.detail = detail;
    }
}
