/*
 * Reads small fields out of packed ints by shifting and masking; of builds such ints eight fields
 * at a time.
 */
package app.codec2;

/**
 * A table of small values packed into ints: value i sits in word i >> indexShift, at bit
 * (i & shiftMask) << bitShift, and is unitMask wide. The decoders use 4-bit values (3, 7, 2, 15).
 */
public class ProbabilityTable {
	private final int indexShift;
	private final int shiftMask;
	private final int bitShift;
	private final int unitMask;
	private final int[] data;

	public ProbabilityTable(int indexShift, int shiftMask, int bitShift, int unitMask, int[] data) {
		this.indexShift = indexShift;
		this.shiftMask = shiftMask;
		this.bitShift = bitShift;
		this.unitMask = unitMask;
		this.data = data;
	}

	/**
	 * Packs eight 4-bit values into one int, the first value in the lowest bits.
	 */
	public static int of(int a, int b, int c, int d, int e, int f, int g, int h) {
		// Each argument must fit in 4 bits; none is masked, so a larger one spills into the next
		// field.
		return a | (b << 4) | (c << 8) | (d << 12) | (e << 16) | (f << 20) | (g << 24) | (h << 28);
	}

	public int get(int index) {
		// Example with index shift 3, mask 7 and bit shift 2: index 10 reads word 1 at bit 8. The
		// arithmetic >> still works when the top field sets the sign bit, because unitMask drops
		// the copied sign bits.
		return (data[index >> indexShift] >> ((index & shiftMask) << bitShift)) & unitMask;
	}
}
