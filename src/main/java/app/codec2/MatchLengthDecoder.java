/*
 * Configures CodecBase for juniversalchardet's CHARSET_BIG5 constant, with its own static tables
 * and five slots. It defines no behavior of its own, and all instances share the same arrays.
 */
package app.codec2;

import org.mozilla.universalchardet.Constants;

public class MatchLengthDecoder extends CodecBase {
	
	/**
	 * Thirty-two entries built by ProbabilityTable.of from eight values apiece, 256 values in all.
	 */
	private static int[] primaryTable = {ProbabilityTable.of(1,1,1,1,1,1,1,1), ProbabilityTable.of(1,1,1,1,1,1,0,0),
			ProbabilityTable.of(1,1,1,1,1,1,1,1), ProbabilityTable.of(1,1,1,0,1,1,1,1),
			ProbabilityTable.of(1,1,1,1,1,1,1,1), ProbabilityTable.of(1,1,1,1,1,1,1,1),
			ProbabilityTable.of(1,1,1,1,1,1,1,1), ProbabilityTable.of(1,1,1,1,1,1,1,1),
			ProbabilityTable.of(2,2,2,2,2,2,2,2), ProbabilityTable.of(2,2,2,2,2,2,2,2),
			ProbabilityTable.of(2,2,2,2,2,2,2,2), ProbabilityTable.of(2,2,2,2,2,2,2,2),
			ProbabilityTable.of(2,2,2,2,2,2,2,2), ProbabilityTable.of(2,2,2,2,2,2,2,2),
			ProbabilityTable.of(2,2,2,2,2,2,2,2), ProbabilityTable.of(2,2,2,2,2,2,2,1), 
			ProbabilityTable.of(4,4,4,4,4,4,4,4), ProbabilityTable.of(4,4,4,4,4,4,4,4),
			ProbabilityTable.of(4,4,4,4,4,4,4,4), ProbabilityTable.of(4,4,4,4,4,4,4,4),
			ProbabilityTable.of(4,3,3,3,3,3,3,3), ProbabilityTable.of(3,3,3,3,3,3,3,3),
			ProbabilityTable.of(3,3,3,3,3,3,3,3), ProbabilityTable.of(3,3,3,3,3,3,3,3),
			ProbabilityTable.of(3,3,3,3,3,3,3,3), ProbabilityTable.of(3,3,3,3,3,3,3,3),
			ProbabilityTable.of(3,3,3,3,3,3,3,3), ProbabilityTable.of(3,3,3,3,3,3,3,3),
			ProbabilityTable.of(3,3,3,3,3,3,3,3), ProbabilityTable.of(3,3,3,3,3,3,3,3),
			ProbabilityTable.of(3,3,3,3,3,3,3,3), ProbabilityTable.of(3,3,3,3,3,3,3,0)};
	
	/**
	 * Three entries, 24 values, feeding the secondary ProbabilityTable.
	 */
	private static int[] secondaryTable = {ProbabilityTable.of(1,0,0,3,1,1,1,1), ProbabilityTable.of(1,1,2,2,2,2,2,1),
			ProbabilityTable.of(1,0,0,0,0,0,0,0)};
	
	/**
	 * Five values in 0 to 2; this length must stay equal to the 5 passed in the constructor.
	 */
	private static int[] slotTable = {0,1,1,2,0};
	
	public MatchLengthDecoder() {
		// The ProbabilityTable arguments 3, 7, 2, 15 are the same for both tables here and in the
		// sibling decoders; only the arrays differ.
		super(new ProbabilityTable(3,7,2,15,primaryTable), 5, new ProbabilityTable(3,7,2,15,secondaryTable), slotTable, Constants.CHARSET_BIG5);
	}
}
