/*
 * Checked exception with a message, for a failed read or write of a zip stream.
 */
package zip;

/**
 * A failure to read or write the bytes of a zip stream.
 */
public class ZipWriteException extends Exception {

    public ZipWriteException(String message) {
        super(message);
    }
}
