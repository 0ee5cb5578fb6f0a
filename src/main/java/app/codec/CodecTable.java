/*
 * Holds a short lookup table, a byte table, a ratio, an enabled flag and a label supplied by
 * subclasses, and gives read access to them.
 */
package app.codec;

public abstract class CodecTable {
    protected short[] shortTable;
    protected byte[] byteTable;

    protected float ratio;
    protected boolean enabled;
    protected String label;

    public CodecTable(short[] shortTable, byte[] byteTable, float ratio, boolean enabled, String label) {
        this.shortTable = shortTable;
        this.byteTable = byteTable;
        this.ratio = ratio;
        this.enabled = enabled;
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Masking with 0xFF turns byte -1 into index 255, so shortTable needs 256 entries to cover
     * every input.
     */
    public short lookupShort(byte b) {
        return shortTable[b & 0xFF];
    }

    public byte byteAt(int i) {
        return byteTable[i];
    }

    public float getRatio() {
        return ratio;
    }
}
