/*
 * Maps a byte to its class through the class table, then maps that class and the current state to
 * the next state through the state table, whose rows are classCount wide. nextState takes the
 * class first and the state second. The class also picks an entry of lengthTable.
 */
package app.codec2;

/**
 * A coding state machine model: a byte class table, a state transition table indexed by
 * state * classCount + class, the character length for each class and the charset name.
 */
public abstract class CodecBase {
	private final ProbabilityTable classTable;
	private final int classCount;
	private final ProbabilityTable stateTable;
	private final int[] lengthTable;
	private final String name;

	public CodecBase(ProbabilityTable classTable, int classCount, ProbabilityTable stateTable, int[] lengthTable, String name) {
		this.classTable = classTable;
		this.classCount = classCount;
		this.stateTable = stateTable;
		this.lengthTable = lengthTable;
		this.name = name;
	}

	public int indexOf(byte b) {
		// The mask turns a signed byte into 0..255, so a negative byte reads a high entry.
		return classTable.get(b & 0xFF);
	}

	public int nextState(int index, int state) {
		return stateTable.get(state * classCount + index);
	}

	public int symbolOf(int index) {
		return lengthTable[index];
	}

	public String name() {
		return name;
	}
}
