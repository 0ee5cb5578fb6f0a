/*
 * Detects UTF-8 by feeding each byte to a state machine built on a shared static model, and
 * counting completed characters whose symbol value is 2 or more. handleData stops at a state that
 * rules UTF-8 out or confirms it; otherwise the count drives the confidence. reset clears the
 * machine, the count and the state together.
 */
package charset.detect;

import app.codec2.CodecBase;
import app.codec2.ModelDecoder;
import app.codec2.Utf8StateModel;
import org.mozilla.universalchardet.Constants;
import org.mozilla.universalchardet.prober.CharsetProber.ProbingState;

public class Utf8Prober extends CharsetProber {

    private static final CodecBase MODEL = new Utf8StateModel();

    private ModelDecoder codingStateMachine;
    private ProbingState state;
    private int seqCount;

    public Utf8Prober() {
        seqCount = 0;
        codingStateMachine = new ModelDecoder(MODEL);
        reset();
    }

    @Override
    public String getCharsetName() {
        return Constants.CHARSET_UTF_8;
    }

    @Override
    public float getConfidence() {
        // Each counted character halves the remaining doubt: 0 gives 0.01, 4 gives about 0.938 and
        // 5 gives about 0.969.
        return seqCount < 6
                ? 1f - 0.99f * (float)Math.pow(.5f, seqCount)
                : 0.99f;
    }

    @Override
    public ProbingState getState() {
        return state;
    }

    @Override
    public ProbingState handleData(byte[] buf, int offset, int len) {
        for (int i = offset, end = offset + len; i < end; i++) {
            int codingState = codingStateMachine.decode(buf[i]);
            // 1 rules the charset out, 2 confirms it, 0 completes a character
            if (codingState == 1) {
                state = ProbingState.NOT_ME;
                break;
            }
            else if (codingState == 2) {
                state = ProbingState.FOUND_IT;
                break;
            }
            else if (codingState == 0)
                if (codingStateMachine.getSymbol() >= 2)
                    seqCount++;
        }
        if (state == ProbingState.DETECTING)
            if (getConfidence() > 0.95f) state = ProbingState.FOUND_IT;
        return state;
    }

    @Override
    public void reset() {
        codingStateMachine.reset();
        seqCount = 0;
        state = ProbingState.DETECTING;
    }

}
