/*
 * Checks a stream for a fixed header at its start, followed by two occurrences of a second byte
 * pattern, and reports true only if all three match in order. The stream is closed on every path.
 * Patterns use -1 as a wildcard, and each search resumes where the previous one stopped reading.
 */
package image.decode;

import java.io.IOException;
import java.io.InputStream;

public class GifHeaderChecker {

    // -1 matches any byte
    private static final int[] GIF_HEADER = { 0x47, 0x49, 0x46, 0x38, -1, 0x61 };

    private static final int[] GRAPHIC_CONTROL_EXT =
        { 0x00, 0x21, 0xf9, 0x04, -1, -1, -1, -1, 0x00 };

    /**
     * Look for the GIF header followed by two graphic control extensions, each searched within
     * 1MB, to determine whether the stream represents an animated GIF image.
     */
    public static boolean isAnimatedGif(InputStream input) throws IOException {
        try {

            // With a limit of 0 the do-while body runs once, so the header must match the first
            // six bytes.
            Boolean gifHeaderPresent = matchPattern(input, GIF_HEADER, 0);
            if (gifHeaderPresent != BooleanTrue)
                return false;

            Boolean graphicControlExtFound = matchPattern(input, GRAPHIC_CONTROL_EXT, 1048576);
            if (graphicControlExtFound != BooleanTrue)
                return false;

            graphicControlExtFound = matchPattern(input, GRAPHIC_CONTROL_EXT, 1048576);
            if (graphicControlExtFound == BooleanTrue)
                return true;
            else
                return false;

        } finally {
            input.close();
        }
    }

    /**
     * Returns TRUE on a match, false on a short first read or at end of stream, and null once
     * searchLimit bytes have been shifted in without a match. Callers compare against BooleanTrue,
     * so both null and false count as no match.
     */
    private static Boolean matchPattern(InputStream input, int[] needle, int searchLimit)
    throws IOException {

        byte[] buf = new byte[needle.length];
        if (input.read(buf) != buf.length) {
            System.out.println("Initial fail");
            return false;
        }

        Boolean matched = null;
        int limit = 0;

        do {

            boolean invalidMatch = false;
            for (int i = 0; i < needle.length; i++) {
                if (needle[i] != -1
                        && (byte)needle[i] != buf[(i + limit) % needle.length]) {
                    invalidMatch = true;
                    break;
                }
            }

            if (!invalidMatch) {
                matched = BooleanTrue;
                break;
            }

            int b = input.read();
            if (b == -1) {
                matched = false;
                break;
            }

            buf[limit % needle.length] = (byte)b;
            limit += 1;

        } while (limit < searchLimit);

        return matched;
    }

    private static final Boolean BooleanTrue = Boolean.TRUE;

}
