/*
 * Converts a two-byte character to an index in the inherited frequency table, or -1 for lead bytes
 * outside the accepted ranges.
 */
package app.charset;

public class Big5Distribution extends CharDistribution {
    public Big5Distribution() {
        useJisOrder();
    }

    @Override
    protected int getOrder(byte[] bytes, int offset) {
        int lead = bytes[offset] & 255;

        // Lead bytes 0x81-0x9F and 0xE0-0xEF, 188 trail bytes per lead byte.
        int n;
        if (lead >= 129) {
            if (lead > 159) {
                if (lead < 224 || lead > 239) {
                    return -1;
                }

                // Lead 0xE0 (224) starts at block 31, offset 31*188 = 5828, right after the 31
                // blocks of leads 0x81-0x9F.
                n = ((lead - 224) + 31) * 188;
            } else {
                n = (lead - 129) * 188;
            }
        } else {
            return -1;
        }

        int trail = bytes[offset + 1] & 255;

        // Trail 0x7F is skipped: 0x40 maps to n, 0x7E to n+62, and 0x80 to n+63.
        return trail >= 128 ? ((n + trail) - 64) - 1 : (n + trail) - 64;
    }
}
