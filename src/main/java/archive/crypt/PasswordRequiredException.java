/*
 * Reports, as an IOException, that encrypted content at the given path can't be read without a
 * password.
 */
package archive.crypt;

import java.io.IOException;

public class PasswordRequiredException extends IOException {

    public PasswordRequiredException(String path) {
        super("Cannot read encrypted content from " + path + " without a password.");
    }
}
