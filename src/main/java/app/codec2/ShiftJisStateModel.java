/*
 * Supplies CodecBase with 6 byte classes. The primary table's 32 words of eight 4-bit entries give
 * one class for each of the 256 byte values. The secondary table's 3 words give 24 entries, four
 * rows of six classes.
 */
package app.codec2;

import org.mozilla.universalchardet.Constants;

/**
 * Shift_JIS coding state machine (the tables of juniversalchardet's SJISSMModel): byte classes, state
 * transitions (0 start, 1 error, 2 sure) and the character length of each class.
 */
public class ShiftJisStateModel extends CodecBase {
	
	private static int[] primaryTable = {ProbabilityTable.of(1,1,1,1,1,1,1,1), ProbabilityTable.of(1,1,1,1,1,1,0,0),
			ProbabilityTable.of(1,1,1,1,1,1,1,1), ProbabilityTable.of(1,1,1,0,1,1,1,1),
			ProbabilityTable.of(1,1,1,1,1,1,1,1), ProbabilityTable.of(1,1,1,1,1,1,1,1),
			ProbabilityTable.of(1,1,1,1,1,1,1,1), ProbabilityTable.of(1,1,1,1,1,1,1,1),
			ProbabilityTable.of(2,2,2,2,2,2,2,2), ProbabilityTable.of(2,2,2,2,2,2,2,2),
			ProbabilityTable.of(2,2,2,2,2,2,2,2), ProbabilityTable.of(2,2,2,2,2,2,2,2),
			ProbabilityTable.of(2,2,2,2,2,2,2,2), ProbabilityTable.of(2,2,2,2,2,2,2,2),
			ProbabilityTable.of(2,2,2,2,2,2,2,2), ProbabilityTable.of(2,2,2,2,2,2,2,1),
			ProbabilityTable.of(3,3,3,3,3,3,3,3), ProbabilityTable.of(3,3,3,3,3,3,3,3),
			ProbabilityTable.of(3,3,3,3,3,3,3,3), ProbabilityTable.of(3,3,3,3,3,3,3,3),
			ProbabilityTable.of(2,2,2,2,2,2,2,2), ProbabilityTable.of(2,2,2,2,2,2,2,2),
			ProbabilityTable.of(2,2,2,2,2,2,2,2), ProbabilityTable.of(2,2,2,2,2,2,2,2),
			ProbabilityTable.of(2,2,2,2,2,2,2,2), ProbabilityTable.of(2,2,2,2,2,2,2,2),
			ProbabilityTable.of(2,2,2,2,2,2,2,2), ProbabilityTable.of(2,2,2,2,2,2,2,2),
			ProbabilityTable.of(3,3,3,3,3,3,3,3), ProbabilityTable.of(3,3,3,3,3,4,4,4),
			ProbabilityTable.of(4,4,4,4,4,4,4,4), ProbabilityTable.of(4,4,4,4,4,0,0,0)};
	
	private static int[] secondaryTable = {ProbabilityTable.of(1,0,0,3,1,1,1,1), ProbabilityTable.of(1,1,1,1,2,2,2,2),
			ProbabilityTable.of(2,2,1,1,0,0,0,0)};
	
	/**
	 * Holds one entry per class, read by symbolOf.
	 */
	private static int[] slotTable = {0,1,1,2,0,0};
	
	public ShiftJisStateModel() {
		// Both tables use 4-bit fields packed eight to a word. The 6 passed here must equal
		// slotTable's length and the row width of the secondary table.
		super(new ProbabilityTable(3,7,2,15,primaryTable), 6, new ProbabilityTable(3,7,2,15,secondaryTable), slotTable, Constants.CHARSET_SHIFT_JIS);
	}
}
