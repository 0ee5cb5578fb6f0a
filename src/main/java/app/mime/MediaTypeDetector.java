/*
 * Identifies a file's media type from its leading bytes rather than from its name. detectFromFile
 * opens the file and hands the stream to detectFromStream. That method reads one block of up to 16
 * bytes, closes the stream and passes the buffer to detectFromBytes, which walks a fixed, ordered
 * signature list and returns the first type that fits. A failure to open or read is logged and
 * gives null, and so does a buffer that no signature fits.
 */
package app.mime;

import android.util.Log;

import app.core3.AppConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MediaTypeDetector {

    /**
     * Ordered table shared by all callers and read-only after class initialization;
     * detectFromBytes returns the first hit, so when two entries could fit the same bytes, the
     * earlier one wins.
     */
    private static final List<MagicSignature> SIGNATURES;

    static {
        final List<MagicSignature> sigs = new ArrayList<>();
        sigs.add(new MagicSignature("image/png", new int[] { 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A }));
        sigs.add(new MagicSignature("image/jpeg", new int[] { 0xFF, 0xD8 }, new int[] { 0xFF, 0xD9 }));
        sigs.add(new MagicSignature("image/jpeg", new int[] { 0x4A, 0x46, 0x49, 0x46 }, new int[] { 0x45, 0x78, 0x69, 0x66 }));
        sigs.add(new MagicSignature("image/gif", new int[] { 0x47, 0x49, 0x46, 0x38, 0x39, 0x61 }));
        sigs.add(new MagicSignature("image/gif", new int[] { 0x47, 0x49, 0x46, 0x38, 0x37, 0x61 }));
        // Positions 4 to 7 are wildcards, so only the first four and the last four of these twelve
        // values are compared.
        sigs.add(new MagicSignature("image/webp", new int[]{0x52, 0x49, 0x46, 0x46, -1, -1, -1, -1, 0x57, 0x45, 0x42, 0x50}));
        sigs.add(new MagicSignature("application/pdf", new int[] { 0x25, 0x50, 0x44, 0x46 }));
        sigs.add(new MagicSignature("application/postscript", new int[] { 0x25, 0x21 }));
        sigs.add(new MagicSignature("application/zip", new int[] { 0x50, 0x4B }));
        sigs.add(new MagicSignature("application/x-7z-compressed", new int[] { 0x37, 0x7A, 0xBC, 0xAF, 0x27, 0x1C }));
        sigs.add(new MagicSignature("x/x-elf", new int[] { 0x7F, 0x45, 0x4C, 0x46 }));
        sigs.add(new MagicSignature("x/x-android-binary-resource", new int[] { 0x02, 0x00, 0x0C, 0x00 }));
        sigs.add(new MagicSignature("x/x-android-binary-xml", new int[] { 0x03, 0x00, 0x08, 0x00 }));

        SIGNATURES = Collections.unmodifiableList(sigs);
    }

    /**
     * One table entry: a type name and the values expected from offset 0, each either 0 to 255 or
     * -1.
     */
    private static class MagicSignature {
        private final String mimeType;
        private final int[] magic;
        private final int[] trailer;

        private MagicSignature(final String mimeType, final int[] magic) {
            this(mimeType, magic, null);
        }

        private MagicSignature(final String mimeType, final int[] magic, final int[] trailer) {
            this.mimeType = mimeType;
            this.magic = magic;
            this.trailer = trailer;
        }

        private boolean matches(final byte[] bytes) {
            // A buffer shorter than the signature can never match, and this check also keeps the
            // loop below inside the array.
            if(magic == null || magic.length > bytes.length) {
                return false;
            }

            for(int i = 0; i < magic.length; i++) {
                // -1 is a wildcard matching any byte
                if(magic[i] == -1) {
                    continue;
                }

                // Masking with 0xFF turns Java's signed byte into 0 to 255, so a stored 0x89
                // matches the byte that Java reads as -119.
                if(magic[i] != (bytes[i] & 0xFF)) {
                    return false;
                }
            }

            return true;
        }
    }

    public static String detectFromFile(final File file) {
        final InputStream in;

        try {
            in = new FileInputStream(file);
        } catch(IOException e) {
            Log.d(AppConstants.logTag, "Media type detection by magic number: failed to read file.");
            return null;
        }

        // detectFromStream closes the stream, so no close is needed here.
        return detectFromStream(in);
    }

    public static String detectFromStream(final InputStream in) {
        final byte[] bytes = new byte[16];

        try {
            // One read call fills at most 16 bytes; any positions it leaves unfilled keep their
            // initial value of 0.
            in.read(bytes);
        } catch(IOException e) {
            Log.d(AppConstants.logTag, "Media type detection by magic number: failed to read file.");
            return null;
        } finally {
            // The stream is closed on both the success and the failure path, so a caller passing a
            // stream hands over ownership of it.
            try {
                in.close();
            } catch(IOException e) {
                Log.d(AppConstants.logTag, "Media type detection by magic number: failed to close file.");
            }
        }

        return detectFromBytes(bytes);
    }

    public static String detectFromBytes(final byte[] bytes) {
        for(MagicSignature sig : SIGNATURES) {
            if(sig.matches(bytes)) {
                return sig.mimeType;
            }
        }
        return null;
    }

}
