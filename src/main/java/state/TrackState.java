/*
 * Holds an index, start, end, kind, label and flags. reset restores defaults, with kind set to -1,
 * but leaves flags untouched.
 */
package state;

public class TrackState {

    private int index;
    private long start, end;
    private int kind;
    private String label;
    private int flags;

    public TrackState() {
        reset();
        flags = 0;
    }

    public void reset() {
        kind = -1;
        index = 0;
        label = null;
        end = 0L;
        start = 0L;
    }
}
