/*
 * Builds a CodecBase configured with fixed tables, four slots and the CHARSET_EUC_KR constant from
 * juniversalchardet. CodecBase does the decoding itself. The tables are static, so every instance
 * shares one copy.
 */
package app.codec2;

import org.mozilla.universalchardet.Constants;

public class LiteralDecoder extends CodecBase {
	
	/**
	 * Thirty-two entries of eight values each, 256 values in all, given to the primary
	 * ProbabilityTable.
	 */
	private static int[] primaryTable = {ProbabilityTable.of(1,1,1,1,1,1,1,1), ProbabilityTable.of(1,1,1,1,1,1,0,0),
			ProbabilityTable.of(1,1,1,1,1,1,1,1), ProbabilityTable.of(1,1,1,0,1,1,1,1),
			ProbabilityTable.of(1,1,1,1,1,1,1,1), ProbabilityTable.of(1,1,1,1,1,1,1,1),
			ProbabilityTable.of(1,1,1,1,1,1,1,1), ProbabilityTable.of(1,1,1,1,1,1,1,1),
			ProbabilityTable.of(1,1,1,1,1,1,1,1), ProbabilityTable.of(1,1,1,1,1,1,1,1),
			ProbabilityTable.of(1,1,1,1,1,1,1,1), ProbabilityTable.of(1,1,1,1,1,1,1,1),
			ProbabilityTable.of(1,1,1,1,1,1,1,1), ProbabilityTable.of(1,1,1,1,1,1,1,1),
			ProbabilityTable.of(1,1,1,1,1,1,1,1), ProbabilityTable.of(1,1,1,1,1,1,1,1), 
			ProbabilityTable.of(0,0,0,0,0,0,0,0), ProbabilityTable.of(0,0,0,0,0,0,0,0),
			ProbabilityTable.of(0,0,0,0,0,0,0,0), ProbabilityTable.of(0,0,0,0,0,0,0,0),
			ProbabilityTable.of(0,2,2,2,2,2,2,2), ProbabilityTable.of(2,2,2,2,2,3,3,3),
			ProbabilityTable.of(2,2,2,2,2,2,2,2), ProbabilityTable.of(2,2,2,2,2,2,2,2),
			ProbabilityTable.of(2,2,2,2,2,2,2,2), ProbabilityTable.of(2,3,2,2,2,2,2,2),
			ProbabilityTable.of(2,2,2,2,2,2,2,2), ProbabilityTable.of(2,2,2,2,2,2,2,2),
			ProbabilityTable.of(2,2,2,2,2,2,2,2), ProbabilityTable.of(2,2,2,2,2,2,2,2),
			ProbabilityTable.of(2,2,2,2,2,2,2,2), ProbabilityTable.of(2,2,2,2,2,2,2,0)};
	
	/**
	 * Two entries, sixteen values, for the secondary ProbabilityTable.
	 */
	private static int[] secondaryTable = {ProbabilityTable.of(1,0,3,1,1,1,1,1), ProbabilityTable.of(2,2,2,2,1,1,0,0)};
	
	/**
	 * Four values in 0 to 2, matching the 4 passed to the superclass constructor; keep the two in
	 * step.
	 */
	private static int[] slotTable = {0,1,2,0};
	
	public LiteralDecoder() {
		super(new ProbabilityTable(3,7,2,15,primaryTable), 4, new ProbabilityTable(3,7,2,15,secondaryTable), slotTable, Constants.CHARSET_EUC_KR);
	}
}
