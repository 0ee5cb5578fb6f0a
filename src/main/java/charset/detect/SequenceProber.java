/*
 * Scores how well a byte stream fits a language model. Each byte is mapped through langModel to an
 * order value, and each pair of consecutive orders below 64 is sorted into one of four frequency
 * buckets taken from the model's pair table. handleData accumulates these counts across calls,
 * getConfidence turns them into a score, and the state settles once enough pairs are seen. reset
 * must run before reuse; both constructors call it.
 */
package charset.detect;

import app.codec.CodecTable;
import org.mozilla.universalchardet.prober.CharsetProber.ProbingState;

public class SequenceProber extends CharsetProber {

    private CharsetProber fallback;
    private CodecTable langModel;
    private ProbingState state;
    private int[] freqCounts;
    private int seqCount;
    private boolean reversed;
    private int totalCount;
    private int validCount;
    private short lastByte;

    public SequenceProber(CodecTable model) {
        langModel = model;
        reversed = false;
        fallback = null;
        freqCounts = new int[4];
        reset();
    }

    public SequenceProber(CodecTable model, boolean reversed, CharsetProber fallback) {
        langModel = model;
        this.reversed = reversed;
        this.fallback = fallback;
        freqCounts = new int[4];
        reset();
    }

    @Override
    public String getCharsetName() {
        // When a fallback prober is given, the reported name comes from it rather than from the
        // model.
        if (fallback == null)
            return langModel.getLabel();
        return fallback.getCharsetName();
    }

    @Override
    public float getConfidence() {

        if (seqCount <= 0) return 0.01F;

        // Takes the share of pairs in bucket 3, divides it by the model ratio, then weights it by
        // the share of counted bytes below 64. Example: 1500 of 2000 pairs with a ratio of 0.75
        // gives 1.0; times 900 of 1000 bytes gives 0.9. totalCount is never zero here, because
        // every pair also increments validCount and totalCount.
        float result = (freqCounts[3] * 1f / seqCount/ langModel.getRatio());
        result = result * validCount / totalCount;

        return result >= 1f ? 0.99f : result;
    }

    @Override
    public ProbingState getState() {
        return state;
    }

    @Override
    public ProbingState handleData(byte[] buf, int offset, int len) {
        for (int i = offset, end = offset + len; i < end; i++) {
            short order = langModel.lookupShort(buf[i]);

            if (order < 250)
                totalCount += 1;
            if (order < 64) {
                validCount += 1;
                if (lastByte < 64) {
                    seqCount += 1;
                    if (!reversed)
                        freqCounts[langModel.byteAt(lastByte * 64 + order)]++;
                    else
                        freqCounts[langModel.byteAt(order * 64 + lastByte)]++;
                }
            }
            lastByte = order;
        }
        if (state == ProbingState.DETECTING)
            if (seqCount > 1024) {
                final float confidence = getConfidence();
                if (confidence > 0.95f) state = ProbingState.FOUND_IT;
                else if (confidence < 0.05f) state = ProbingState.NOT_ME;
            }

        return state;
    }

    @Override
    public void reset() {
        state = ProbingState.DETECTING;
        // 0xFF is not below 64, so the first byte after reset never forms a pair; otherwise
        // lastByte carries over between handleData calls.
        lastByte = 0xFF;
        for (int i = 0; i < 4; i++)
            freqCounts[i] = 0;
        seqCount = totalCount = validCount = 0;
    }

}
