/*
 * Computes message digests of files, byte arrays and UTF-8 strings with any algorithm name
 * MessageDigest accepts, optionally rendered as hex text through HexUtil. Expected failures yield
 * null instead of an exception: an unreadable file, an unknown algorithm or an I/O error is
 * logged, and the string variants pass the null straight through. Unexpected throwables during
 * file hashing still propagate after the stream is closed.
 */
package security;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import app.core3.AppConstants;
import app.text.HexUtil;

public final class FileDigest {
    /**
     * Reads the file in 4096-byte chunks, so memory use stays fixed for any file size; a missing
     * or unreadable file returns null before any digest is created.
     */
    public static byte[] hashFile(String algorithm, File file) {
        if (!file.exists() || !file.canRead()) {
            return null;
        }
        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance(algorithm);
            messageDigest.reset();
        } catch (NoSuchAlgorithmException e) {
            Log.e(AppConstants.logTag, "Cannot create MD5 MessageDigest.", e);
            return null;
        }
        FileInputStream input = null;
        try {
            try {
                input = new FileInputStream(file);
                byte[] buffer = new byte[4096];
                while (true) {
                    // read returns -1 only at end of stream; each chunk feeds exactly the bytes
                    // read, so a 10000-byte file is typically digested as 4096, 4096 and 1808
                    // bytes.
                    int r = input.read(buffer);
                    if (r == -1) {
                        break;
                    }
                    messageDigest.update(buffer, 0, r);
                }
                input.close();
                try {
                    input.close();
                } catch (IOException closeError) {
                    Log.e(AppConstants.logTag, "Exception closing stream.", closeError);
                }
                return messageDigest.digest();
            } catch (IOException e) {
                Log.e(AppConstants.logTag, "IO Error.", e);
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException closeError) {
                        Log.e(AppConstants.logTag, "Exception closing stream.", closeError);
                    }
                }
                return null;
            }
        } catch (Throwable th) {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException closeError) {
                    Log.e(AppConstants.logTag, "Exception closing stream.", closeError);
                }
            }
            throw th;
        }
    }

    /**
     * Digests the whole array in one update; the result is null only when the algorithm name is
     * unknown.
     */
    public static byte[] hash(String algorithm, byte[] data) {
        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance(algorithm);
            messageDigest.reset();
            messageDigest.update(data);
            return messageDigest.digest();
        } catch (NoSuchAlgorithmException e) {
            Log.w(AppConstants.logTag, "Cannot digest key.", e);
            return null;
        }
    }

    public static String hashFileToString(String algorithm, File file, boolean useColon) {
        byte[] tag = hashFile(algorithm, file);

        if (tag == null) {
            return null;
        }

        // With useColon false, the separator passed to HexUtil.toHex is null.
        return HexUtil.toHex(
                tag,
                useColon ? ':' : null
        );
    }

    public static String hashStringToString(String algorithm, String input, boolean useColon) {
        // Text is encoded as UTF-8 first, so the same string always gives the same digest; a null
        // input throws rather than returning null.
        byte[] tag = hash(algorithm, input.getBytes(StandardCharsets.UTF_8));

        if (tag == null) {
            return null;
        }

        return HexUtil.toHex(
                tag,
                useColon ? ':' : null
        );
    }

}
