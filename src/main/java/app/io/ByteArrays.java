/*
 * Static helpers that read and write 16- and 32-bit integers at a given offset in a byte array, in
 * little- or big-endian order, plus an in-place 16-bit little-endian add.
 */
package app.io;

public class ByteArrays {
    public static final void addShortLe(byte[] bytes, int startPos, int value) {
        // The carry must come from the unsigned sum before the next line overwrites the low byte.
        // Example: bytes {0xFF, 0x00} plus value 1 gives sum 0x100 and carry 1, so the bytes
        // become {0x00, 0x01}.
        int sum = (bytes[startPos] & 0xFF) + (value & 0xFF);
        int carry = sum >>> 8;
        bytes[startPos] += (value & 0xFF);
        // The high byte is only touched when there is something to add, so a small add without
        // carry at the last index stays in bounds. Any carry out of the high byte is dropped.
        if (carry > 0 || (value & 0xFF00) != 0) {
            bytes[startPos + 1] += ((value >>> 8) & 0xFF) + carry;
        }
    }

    public static final int readIntBe(byte[] data, int pos) {
        return (data[pos] & 0xFF) << 24 | (data[pos + 1] & 0xFF) << 16
                | (data[pos + 2] & 0xFF) << 8 | (data[pos + 3] & 0xFF);
    }

    public static final int readIntLe(byte[] data, int pos) {
        return (data[pos + 3] & 0xFF) << 24 | (data[pos + 2] & 0xFF) << 16
                | (data[pos + 1] & 0xFF) << 8 | (data[pos] & 0xFF);
    }

    /**
     * Only four bytes are assembled, so the result is an unsigned 32-bit value between 0 and
     * 4294967295.
     */
    public static final long readLongLe(byte[] data, int pos) {
        return (data[pos + 3] & 0xFFL) << 24 | (data[pos + 2] & 0xFFL) << 16
                | (data[pos + 1] & 0xFFL) << 8 | (data[pos] & 0xFFL);
    }

    public static final short readShortLe(byte[] data, int pos) {
        return (short) ((((data[pos + 1] & 0xFF) << 8) + (data[pos] & 0xFF)));
    }

    public static final void writeIntBe(byte[] dest, int pos, int value) {
        dest[pos] = (byte) ((value >>> 24) & 0xff);
        dest[pos + 1] = (byte) ((value >>> 16) & 0xff);
        dest[pos + 2] = (byte) ((value >>> 8) & 0xff);
        dest[pos + 3] = (byte) (value & 0xff);
    }

    public static final void writeIntLe(byte[] dest, int pos, int value) {
        dest[pos + 3] = (byte) (value >>> 24);
        dest[pos + 2] = (byte) (value >>> 16);
        dest[pos + 1] = (byte) (value >>> 8);
        dest[pos] = (byte) (value & 0xff);
    }

    public static final void writeShortLe(byte[] dest, int pos, short value) {
        dest[pos + 1] = (byte) (value >>> 8);
        dest[pos] = (byte) (value & 0xff);
    }
}
