/*
 * Splits an int into four bytes, highest first, using >>> and & 0xff, so each part stays in 0..255
 * even when the top bit is set.
 */
package app.net;

/**
 * Formats IP addresses held as integers.
 */
class IpFormat {

    /**
     * The address's first byte is the integer's highest byte.
     */
    static String formatIpv4(int address) {
        return ((address >>> 24) & 0xff) + "." + ((address >>> 16) & 0xff) + "." + ((address >>> 8) & 0xff) + "."
                + (address & 0xff);
    }
}
