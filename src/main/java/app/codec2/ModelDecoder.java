/*
 * Steps a CodecBase model one byte at a time through nextState and returns the resulting state;
 * reset puts it back at state 0.
 */
package app.codec2;

public class ModelDecoder {
	protected CodecBase model;
	protected int state;
	protected int symbolCount;
	protected int currentSymbol;
	
	public ModelDecoder(CodecBase model) {
		this.model = model;
		this.state = 0;
	}
	
	public String getName() {
		return model.name();
	}
	
	public int getSymbol() {
		return currentSymbol;
	}

	public int decode(byte bit) {
		int symbolIndex = model.indexOf(bit);
		// Only a byte decoded from state 0 sets currentSymbol and clears symbolCount.
		if(state == 0) {
			symbolCount = 0;
			currentSymbol = model.symbolOf(symbolIndex);
		}
		state = model.nextState(symbolIndex, state);
		symbolCount++;
		return state;
	}
	
	public void reset() {
		this.state = 0;
	}
}
