/*
 * Represents a source of input that callers can reopen on demand, and the nested factory builds a
 * source that opens a file path.
 */
package app.util2;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public interface StreamSource {
    InputStream read() throws IOException;

    class SourceFactory {
        public static StreamSource fromPath(String path) {
            // The file is opened on each call to read, so a missing file surfaces as
            // FileNotFoundException at read time and not when the source is created.
            return () -> openFile(path);
        }

        private static InputStream openFile(String path) throws FileNotFoundException {
            return new FileInputStream(path);
        }
    }
}
