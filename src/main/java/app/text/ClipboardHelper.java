/*
 * Reads and writes plain text on the system clipboard through the text ClipboardManager, never
 * letting a failure reach the caller. A missing clipboard service, a null clip or a runtime error
 * all become an empty string on read. A failed write is logged and dropped.
 */
package app.text;

import android.content.Context;
import android.text.ClipboardManager;
import android.util.Log;

import app.core3.AppConstants;

public class ClipboardHelper {
    /**
     * Null when the system returns no clipboard service; both methods then do nothing.
     */
    private final ClipboardManager clipboard;

    public ClipboardHelper(Context context) {
        clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    public CharSequence getText() {
        if (clipboard == null) {
            return "";
        }
        try {
            CharSequence text = clipboard.getText();
            if (text == null) {
                return "";
            }
            return text;
        } catch (RuntimeException e) {
            Log.w(AppConstants.logTag, "Error retrieving clipboard contents.", e);
            return "";
        }
    }

    public void setText(CharSequence text) {
        if (clipboard == null) {
            return;
        }
        if (text == null) {
            text = "";
        }
        try {
            clipboard.setText(text);
        } catch (RuntimeException e) {
            Log.w(AppConstants.logTag, "Error setting clipboard contents.", e);
        }
    }
}
