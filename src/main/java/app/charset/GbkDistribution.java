package app.charset;

public class GbkDistribution extends CharDistribution {
    public GbkDistribution() {
        useJisOrder();
    }

    @Override
    protected int getOrder(byte[] bytes, int offset) {
        // Lead bytes below 0xA1 are not ranked. For example, lead 0xB0 with trail 0xA1 gives
        // (15*94)+161-161 = 1410.
        int i = bytes[offset] & 255;
        // 94 trail bytes per lead byte, both starting at 0xA1.
        return i < 161 ? -1 : (((i - 161) * 94) + (bytes[offset + 1] & 255)) - 161;
    }
}
