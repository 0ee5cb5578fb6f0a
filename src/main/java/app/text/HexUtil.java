package app.text;

/**
 * Converts between byte arrays and lowercase hex text, two digits per byte. Encoding can put a
 * separator between bytes. Decoding returns an empty array instead of throwing.
 */
public class HexUtil {

    /**
     * Convert an array of binary bytes to hex encoding.
     *
     * @param b            the array of bytes to process.
     * @param bytesPerChar if non-null this value is inserted between bytes as a separator.
     * @return A string of hex encoded ascii characters.
     */
    public static String toHex(byte[] b, Character bytesPerChar) {
        if (b == null) {
            return null;
        }
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < b.length; i++) {
            if (bytesPerChar != null && i > 0) {
                result.append(bytesPerChar);
            }
            // Masking with 0xFF maps the signed byte to 0 through 255, so -1 becomes "ff" rather
            // than "ffffffff". Single-digit results such as "a" for 10 get the leading zero below.
            String hexString = Integer.toHexString(0x00FF & b[i]);
            if (hexString.length() == 1) {
                result.append('0');
            }
            result.append(hexString);
        }
        return result.toString();
    }

    /**
     * Convert Hex encoded string to a byte array.  The encoding is simply two hex
     * digits per byte.
     *
     * @param s the string to convert to binary
     * @return the binary byte array, or zero length array if the input string is not
     * valid hex.
     */
    public static byte[] fromHex(String s) {
        if (s == null) {
            return new byte[0];
        }

        int length = s.length();
        if (length % 2 != 0) {
            return new byte[0];
        }

        // One byte per pair of characters: "0aff" has length 4 and yields two bytes, 0x0a and
        // 0xff.
        byte[] result = new byte[length / 2];
        try {
            for (int n = 0; n < length;) {
                // The cast below wraps values 128 through 255 to negative bytes, so 255 is stored
                // as -1. Any non-hex pair discards all work and returns an empty array.
                int b = Integer.parseInt(s.substring(n, n + 2), 16);
                result[n / 2] = (byte) b;
                n += 2;
            }
        } catch (NumberFormatException e) {
            return new byte[0];
        }
        return result;
    }

}
