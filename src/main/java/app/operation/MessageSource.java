/*
 * Supplies a message and a title, each resolved against a Context when requested.
 */
package app.operation;

import android.content.Context;

public interface MessageSource {
    String getMessage(Context context);
    String getTitle(Context context);
}
