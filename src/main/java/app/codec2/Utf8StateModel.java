/*
 * Supplies CodecBase with 16 byte classes. The primary table's 32 words hold 256 four-bit entries,
 * one class per byte value. The secondary table's 26 words hold 208 entries, 13 rows of 16 classes
 * each, so every state has a full row.
 */
package app.codec2;

import org.mozilla.universalchardet.Constants;

/**
 * UTF-8 coding state machine (the tables of juniversalchardet's UTF8SMModel): byte classes, state
 * transitions (0 start, 1 error, 2 sure) and the character length of each class.
 */
public class Utf8StateModel extends CodecBase {
	
	/**
	 * Entry i of the 256 is the class of byte value i, found in word i >> 3 at bit (i & 7) * 4;
	 * for byte 0x41 that is word 8, bit 4.
	 */
	private static int[] primaryTable = {ProbabilityTable.of(1,1,1,1,1,1,1,1), ProbabilityTable.of(1,1,1,1,1,1,0,0),
			ProbabilityTable.of(1,1,1,1,1,1,1,1), ProbabilityTable.of(1,1,1,0,1,1,1,1),
			ProbabilityTable.of(1,1,1,1,1,1,1,1), ProbabilityTable.of(1,1,1,1,1,1,1,1),
			ProbabilityTable.of(1,1,1,1,1,1,1,1), ProbabilityTable.of(1,1,1,1,1,1,1,1),
			ProbabilityTable.of(1,1,1,1,1,1,1,1), ProbabilityTable.of(1,1,1,1,1,1,1,1),
			ProbabilityTable.of(1,1,1,1,1,1,1,1), ProbabilityTable.of(1,1,1,1,1,1,1,1),
			ProbabilityTable.of(1,1,1,1,1,1,1,1), ProbabilityTable.of(1,1,1,1,1,1,1,1),
			ProbabilityTable.of(1,1,1,1,1,1,1,1), ProbabilityTable.of(1,1,1,1,1,1,1,1),
			ProbabilityTable.of(2,2,2,2,3,3,3,3), ProbabilityTable.of(4,4,4,4,4,4,4,4),
			ProbabilityTable.of(4,4,4,4,4,4,4,4), ProbabilityTable.of(4,4,4,4,4,4,4,4),
			ProbabilityTable.of(5,5,5,5,5,5,5,5), ProbabilityTable.of(5,5,5,5,5,5,5,5),
			ProbabilityTable.of(5,5,5,5,5,5,5,5), ProbabilityTable.of(5,5,5,5,5,5,5,5),
			ProbabilityTable.of(0,0,6,6,6,6,6,6), ProbabilityTable.of(6,6,6,6,6,6,6,6),
			ProbabilityTable.of(6,6,6,6,6,6,6,6), ProbabilityTable.of(6,6,6,6,6,6,6,6),
			ProbabilityTable.of(7,8,8,8,8,8,8,8), ProbabilityTable.of(8,8,8,8,8,9,8,8),
			ProbabilityTable.of(10,11,11,11,11,11,11,11), ProbabilityTable.of(12,13,13,13,14,15,0,0)};
	
	/**
	 * Row s holds the next state from state s for each of the 16 classes, so nextState(c, s) reads
	 * entry s * 16 + c, which sits in word (s * 16 + c) >> 3.
	 */
	private static int[] secondaryTable = {ProbabilityTable.of(1,0,1,1,1,1,12,10), ProbabilityTable.of(9,11,8,7,6,5,4,3),
			ProbabilityTable.of(1,1,1,1,1,1,1,1), ProbabilityTable.of(1,1,1,1,1,1,1,1),
			ProbabilityTable.of(2,2,2,2,2,2,2,2), ProbabilityTable.of(2,2,2,2,2,2,2,2),
			ProbabilityTable.of(1,1,5,5,5,5,1,1), ProbabilityTable.of(1,1,1,1,1,1,1,1),
			ProbabilityTable.of(1,1,1,5,5,5,1,1), ProbabilityTable.of(1,1,1,1,1,1,1,1),
			ProbabilityTable.of(1,1,7,7,7,7,1,1), ProbabilityTable.of(1,1,1,1,1,1,1,1),
			ProbabilityTable.of(1,1,1,1,7,7,1,1), ProbabilityTable.of(1,1,1,1,1,1,1,1),
			ProbabilityTable.of(1,1,9,9,9,9,1,1), ProbabilityTable.of(1,1,1,1,1,1,1,1),
			ProbabilityTable.of(1,1,1,1,1,9,1,1), ProbabilityTable.of(1,1,1,1,1,1,1,1),
			ProbabilityTable.of(1,1,12,12,12,12,1,1), ProbabilityTable.of(1,1,1,1,1,1,1,1),
			ProbabilityTable.of(1,1,1,1,1,12,1,1), ProbabilityTable.of(1,1,1,1,1,1,1,1),
			ProbabilityTable.of(1,1,12,12,12,1,1,1), ProbabilityTable.of(1,1,1,1,1,1,1,1),
			ProbabilityTable.of(1,1,0,0,0,0,1,1), ProbabilityTable.of(1,1,1,1,1,1,1,1)};
	
	/**
	 * Sixteen entries, one per class, matching the 16 passed to the constructor.
	 */
	private static int[] slotTable = {0,1,0,0,0,0,2,3,3,3,4,4,5,5,6,6};
	
	public Utf8StateModel() {
		super(new ProbabilityTable(3,7,2,15,primaryTable), 16, new ProbabilityTable(3,7,2,15,secondaryTable), slotTable, Constants.CHARSET_UTF_8);
	}
}
