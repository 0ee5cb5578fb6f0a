package app.text;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Accepts an edit only when every character of the inserted text is an ASCII digit; otherwise the
 * whole insertion is dropped.
 */
public class DigitsOnlyFilter implements InputFilter {
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        int length = source.length();
        for (int i = 0; i < length; i++) {
            char c = source.charAt(i);
            c = Character.toLowerCase(c);
            if (c >= '0' && c <= '9') {
                continue;
            }
            return "";
        }
        // Null tells the framework to keep the inserted text as it is.
        return null;
    }
}
