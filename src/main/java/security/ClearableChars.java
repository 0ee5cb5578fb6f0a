/*
 * Copies a character sequence into a private char array that clear overwrites with zeros and then
 * drops; after clear, toCharSequence returns null.
 */
package security;

import java.nio.CharBuffer;
import java.util.Arrays;

/** Simple wrapper for a sensitive character data.  */
public class ClearableChars {

    private char[] chars;

    public ClearableChars(CharSequence chars) {
        this.chars = new char[chars.length()];
        for (int i = 0; i < this.chars.length; i++) {
            this.chars[i] = chars.charAt(i);
        }

    }

    public void clear() {
        if (chars == null) {
            return;
        }
        Arrays.fill(chars, (char) 0);
        chars = null;
    }

    public CharSequence toCharSequence() {
        if (chars == null) {
            return null;
        }
        // The buffer wraps the array without copying, so a later clear also blanks any sequence
        // already handed out.
        return CharBuffer.wrap(chars);
    }
}
