/*
 * Gives CodecBase a fixed setup for juniversalchardet's CHARSET_EUC_JP constant: primary and
 * secondary ProbabilityTables over static arrays, six slots and the slot array. Behavior comes
 * entirely from CodecBase, and instances share the static arrays.
 */
package app.codec2;

import org.mozilla.universalchardet.Constants;

public class PositionDecoder extends CodecBase {
	
	/**
	 * Thirty-two entries of eight values made by ProbabilityTable.of, 256 values in total.
	 */
	private static int[] primaryTable = {ProbabilityTable.of(4,4,4,4,4,4,4,4), ProbabilityTable.of(4,4,4,4,4,4,5,5),
			ProbabilityTable.of(4,4,4,4,4,4,4,4), ProbabilityTable.of(4,4,4,5,4,4,4,4),
			ProbabilityTable.of(4,4,4,4,4,4,4,4), ProbabilityTable.of(4,4,4,4,4,4,4,4),
			ProbabilityTable.of(4,4,4,4,4,4,4,4), ProbabilityTable.of(4,4,4,4,4,4,4,4),
			ProbabilityTable.of(4,4,4,4,4,4,4,4), ProbabilityTable.of(4,4,4,4,4,4,4,4),
			ProbabilityTable.of(4,4,4,4,4,4,4,4), ProbabilityTable.of(4,4,4,4,4,4,4,4),
			ProbabilityTable.of(4,4,4,4,4,4,4,4), ProbabilityTable.of(4,4,4,4,4,4,4,4),
			ProbabilityTable.of(4,4,4,4,4,4,4,4), ProbabilityTable.of(4,4,4,4,4,4,4,4), 
			ProbabilityTable.of(5,5,5,5,5,5,5,5), ProbabilityTable.of(5,5,5,5,5,5,1,3),
			ProbabilityTable.of(5,5,5,5,5,5,5,5), ProbabilityTable.of(5,5,5,5,5,5,5,5),
			ProbabilityTable.of(5,2,2,2,2,2,2,2), ProbabilityTable.of(2,2,2,2,2,2,2,2),
			ProbabilityTable.of(2,2,2,2,2,2,2,2), ProbabilityTable.of(2,2,2,2,2,2,2,2),
			ProbabilityTable.of(2,2,2,2,2,2,2,2), ProbabilityTable.of(2,2,2,2,2,2,2,2),
			ProbabilityTable.of(2,2,2,2,2,2,2,2), ProbabilityTable.of(2,2,2,2,2,2,2,2),
			ProbabilityTable.of(0,0,0,0,0,0,0,0), ProbabilityTable.of(0,0,0,0,0,0,0,0),
			ProbabilityTable.of(0,0,0,0,0,0,0,0), ProbabilityTable.of(0,0,0,0,0,0,0,5)};
	
	/**
	 * Five entries, 40 values, for the secondary table.
	 */
	private static int[] secondaryTable = {ProbabilityTable.of(3,4,3,5,0,1,1,1), ProbabilityTable.of(1,1,1,1,2,2,2,2),
			ProbabilityTable.of(2,2,0,1,0,1,1,1), ProbabilityTable.of(1,1,0,1,1,1,3,1),
			ProbabilityTable.of(3,1,1,1,0,0,0,0)};
	
	/**
	 * Six values between 0 and 3; the constructor's count argument 6 has to match this length.
	 */
	private static int[] slotTable = {2,2,2,3,1,0};
	
	public PositionDecoder() {
		// The arguments go in this order: primary table, slot count, secondary table, slot array,
		// charset constant, as in the sibling decoders.
		super(new ProbabilityTable(3,7,2,15,primaryTable), 6, new ProbabilityTable(3,7,2,15,secondaryTable), slotTable, Constants.CHARSET_EUC_JP);
	}
}
