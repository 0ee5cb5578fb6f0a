/*
 * Declares the calls a charset prober answers: feed bytes with handleData, read the state and
 * confidence, and reset before probing a new input.
 */
package charset.detect;

import org.mozilla.universalchardet.prober.CharsetProber.ProbingState;

/**
 * A prober for one charset: fed with bytes, it reports DETECTING until it is sure (FOUND_IT) or
 * rules the charset out (NOT_ME), and gives its confidence from 0.01 to 0.99.
 */
public abstract class CharsetProber {

    public abstract String getCharsetName();

    public abstract float getConfidence();

    public abstract ProbingState getState();

    public abstract ProbingState handleData(byte[] buf, int offset, int len);

    public abstract void reset();
}
