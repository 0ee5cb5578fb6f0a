/*
 * Checked exception carrying a message and a cause, either of which may be null.
 */
package image.decode;

public class ImageDecodeException extends Exception {

    public ImageDecodeException(String msg, Exception cause) {
        super(msg, cause);
    }

}
