/*
 * Feeds each byte to a Shift_JIS coding state machine and passes every completed character's bytes
 * to both distribution analyzers. NOT_ME or FOUND_IT from the machine stops the buffer at once.
 * Otherwise the prober reports FOUND_IT once the Shift_JIS analyzer has enough data and the larger
 * confidence exceeds 0.95. reset returns every part to its start between inputs.
 */
package charset.detect;

import app.charset.Big5Distribution;
import app.codec2.CodecBase;
import app.codec2.ModelDecoder;
import app.codec2.ShiftJisStateModel;
import java.util.Arrays;
import org.mozilla.universalchardet.Constants;
import org.mozilla.universalchardet.prober.CharsetProber.ProbingState;
import org.mozilla.universalchardet.prober.contextanalysis.SJISContextAnalysis;

/**
 * Reports Shift_JIS from a coding state machine plus two character-distribution analyzers. The state
 * machine can settle the result early. Otherwise the higher analyzer confidence decides.
 */
public class ShiftJisProber extends CharsetProber {

    /**
     * One model shared by all probers; each prober wraps it in its own ModelDecoder.
     */
    private static final CodecBase MODEL = new ShiftJisStateModel();

    private ModelDecoder codingStateMachine;
    private SJISContextAnalysis charDistAnalyzer;
    private Big5Distribution twoByteAnalyzer;
    private ProbingState state;
    private byte[] lastBytes;

    public ShiftJisProber() {
        codingStateMachine = new ModelDecoder(MODEL);
        charDistAnalyzer = new SJISContextAnalysis();
        twoByteAnalyzer = new Big5Distribution();
        // Slot 0 carries the last byte of the previous buffer, so a character that completes on
        // the first byte of the next buffer can still be scored as a pair.
        lastBytes = new byte[2];
        reset();
    }

    @Override
    public String getCharsetName() {
        return Constants.CHARSET_SHIFT_JIS;
    }

    @Override
    public float getConfidence() {
        return Math.max(charDistAnalyzer.getConfidence(), twoByteAnalyzer.getConfidence());
    }

    @Override
    public ProbingState getState() {
        return state;
    }

    @Override
    public ProbingState handleData(byte[] buf, int offset, int len) {
        int end = offset + len;
        for (int i = offset; i < end; i += 1) {
            // Every byte goes through the state machine in order, continuing across calls.
            int codingState = codingStateMachine.decode(buf[i]);

            // 1 rules the charset out, 2 confirms it, 0 completes a character
            if (codingState == 1) {
                state = ProbingState.NOT_ME;
                break;
            } else if (codingState == 2) {
                state = ProbingState.FOUND_IT;
                break;
            } else if (codingState == 0) {
                int codingClass = codingStateMachine.getSymbol();
                // The character ended on the buffer's first byte, so its earlier byte is in
                // lastBytes[0]. With codingClass 2 the analyzer reads lastBytes[0..1].
                if (i == offset) {
                    lastBytes[1] = buf[offset];
                    charDistAnalyzer.handleOneChar(lastBytes, 2 - codingClass, codingClass);
                    twoByteAnalyzer.handleOneChar(lastBytes, 0, codingClass);
                }
                else {
                    // E.g. with codingClass 2 at i = 5, both analyzers read the pair buf[4..5],
                    // since i + 1 - codingClass = 4 and i - 1 = 4.
                    charDistAnalyzer.handleOneChar(buf, i + 1 - codingClass, codingClass);
                    twoByteAnalyzer.handleOneChar(buf, i - 1, codingClass);
                }
            }
        }
        // Keeps this buffer's final byte for the next call's boundary case.
        lastBytes[0] = buf[end - 1];
        // An early NOT_ME or FOUND_IT from the state machine is never overridden here.
        if (state == ProbingState.DETECTING)
            if (charDistAnalyzer.gotEnoughData() && getConfidence() > 0.95f)
                state = ProbingState.FOUND_IT;

        return state;
    }

    @Override
    public void reset() {
        codingStateMachine.reset();
        state = ProbingState.DETECTING;
        charDistAnalyzer.reset();
        twoByteAnalyzer.reset();
        // Clearing the carried byte keeps a new input from pairing with the last byte of the
        // previous one.
        Arrays.fill(lastBytes, (byte) 0);
    }
}
