package util.checksum;

public class Checksums {

    /** Table of CRCs of all 8-bit messages. */
    private static final int[] CRC_TABLE = new int[256];

    static {
        // Builds the byte table for the reflected CRC-32 polynomial 0xEDB88320.
        for (int n = 0; n < 256; n++) {
            int crc = n;
            for (int k = 0; k < 8; k++) {
                final int c = crc & 1;
                crc >>>= 1;
                if (c != 0)
                    crc ^= 0xEDB88320;
            }
            CRC_TABLE[n] = crc;
        }
    }

    /** Update the CRC-32 checksum. */
    public static int crc32Update(int crc, byte[] buf, int offset, int len) {
        // len is clamped to the bytes left after offset. A negative len processes nothing.
        final int end = offset + Math.min(buf.length - offset, len);
        for (int n = offset; n < end; n++)
            crc = CRC_TABLE[(crc ^ buf[n]) & 0xFF] ^ (crc >>> 8);
        return crc;
    }

    /**
     * Calculate a rolling checksum, starting with the given base and using the given new
     * bytes
     */
    public static short rollingChecksum(short base, byte[] buf, int newBytes) {

        // Always reads from index 0, at most buf.length bytes.
        newBytes = Math.min(buf.length, newBytes);

        for (int i = 0; i < newBytes; i++) {
            // Bytes are added unsigned, and the sum wraps within a short.
            base += buf[i] & 0xFF;
            base = rotateLeft(base);
        }

        return base;
    }

    private static short rotateLeft(short value) {
        // the shift works on the value masked to 16 bits, so the top bit moves into bit 0
        return (short) (((value & 0xFFFF) >>> 15) | (value << 1));
    }

}
