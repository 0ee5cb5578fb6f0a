/*
 * Checked failure raised while building icons; SimpleIcon throws it on mismatched arrays.
 */
package nextapp.fx.ui.res;

public class IconException extends Exception {
    IconException(String msg, Throwable cause) {
        super(msg, cause);
    }
    IconException(Throwable cause) {
        super(cause);
    }
}
