/*
 * Produces a stream of key bytes from three int registers. seed resets the registers to fixed
 * start values and feeds each key char through update. update mixes one byte into all three
 * registers, using CRC steps and a multiply. nextByte derives an output byte from the third
 * register without changing any state, so it keeps returning the same byte until update is called
 * again.
 */
package app.checksum;

/**
 * A simple CRC32-based key stream generator
 */
public class Crc32Generator {
    
    private static final int[] crcTable = new int[256];

    // Builds the CRC32 lookup table for the reflected polynomial 0xEDB88320.
    static {
        for (int i = 0; i < 256; i++) {
            int crc = i;
            for (int bit = 0; bit < 8; bit++) {
                int lowBit = crc & 1;
                crc >>>= 1;
                if (lowBit == 1) {
                    crc ^= 0xEDB88320;
                }
            }
            crcTable[i] = crc;
        }
    }

    private final int[] state = new int[3];

    private int crcStep(int seed, byte key) {
        // A table-driven CRC step: the low byte of seed xor key selects a table entry, which is
        // then xored with seed shifted right by one byte.
        return (crcTable[(seed ^ key) & 0xFF] ^ (seed >>> 8));
    }

    /**
     * Gets the next pseudo-random byte of the key stream.
     */
    public byte nextByte() {
        int temp = state[2] | 2;
        return (byte) ((temp * (temp ^ 1)) >>> 8);
    }

    /**
     * Seeds (initializes) this Crc32Generator with the given
     * key value.
     * 
     * @param key The key.
     */
    public void seed(char[] key) {
        state[0] = 0x12345678;
        state[1] = 0x23456789;
        state[2] = 0x34567890;
        for (int i = 0; i < key.length; i++) {
            // Only the low 8 bits of each char are used, so a char above 0xFF loses its high byte.
            update((byte) (key[i] & 0xFF));
        }
    }

    /**
     * Steps the key byte stream with the given byte.
     */
    public void update(byte key) {
        state[0] = crcStep(state[0], key);
        state[1] += (state[0] & 0xFF);
        state[1] = ((state[1] * 0x8088405) + 1);
        state[2] = crcStep(state[2], (byte)(state[1] >> 24));
    }
}
