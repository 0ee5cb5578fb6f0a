/*
 * Holds, in final fields, two IntPair positions (one of them for a button), a label, an index and
 * a ShadowPreset; toString prints only the two positions.
 */
package slide;

import app.card.ShadowPreset;
import app.core3.IntPair;

public class SlidePosition {
  public final IntPair position;
  public final IntPair buttonPosition;
  public final String label;
  public final int index;
  public final ShadowPreset animation;
  
  public SlidePosition(IntPair position, IntPair buttonPosition, String label,  int index, ShadowPreset animation) {
    this.position = position;
    this.buttonPosition = buttonPosition;
    this.label = label;
    this.index = index;
    this.animation = animation;
  }
  
  @Override
  public String toString() {
    return "Position:" + position + ", ButtonPosition:" + buttonPosition;
  }
}
