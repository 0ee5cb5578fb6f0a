/*
 * Scores a byte stream against one two-byte encoding: subclasses map each character to a table
 * index, handleOneChar counts those ranked among the most frequent, and getConfidence weighs that
 * share against the typical ratio.
 */
package app.charset;

import org.mozilla.universalchardet.prober.distributionanalysis.JISDistributionAnalysis;

public abstract class CharDistribution {
    private int frequentCount;
    private int totalCount;
    protected int[] charOrder;
    protected float typicalRatio;

    protected boolean doneAnalysis;

    public CharDistribution() {
        reset();
    }

    public float getConfidence() {
        // Too little evidence yields the 0.01 floor.
        if (totalCount <= 0 || frequentCount <= 4) {
            return 0.01f;
        }

        if (totalCount != frequentCount) {
            // With ratio 3.0, 300 frequent of 800 gives 300/(500*3) = 0.2, while 600 of 800 gives
            // 1.0, which is capped at 0.99.
            float r = frequentCount / ((totalCount - frequentCount) * typicalRatio);
            if (r < 0.99f) {
                return r;
            }
        }
        return 0.99f;
    }

    protected abstract int getOrder(byte[] bytes, int offset);

    /**
     * Ranks characters by the JIS frequency order of juniversalchardet, typical ratio 3.0.
     */
    protected void useJisOrder() {
        charOrder = new JisOrder().get();
        typicalRatio = JISDistributionAnalysis.JIS_TYPICAL_DISTRIBUTION_RATIO;
    }

    /**
     * Subclasses the library analyser only to read its protected frequency table.
     */
    private static final class JisOrder extends JISDistributionAnalysis {
        int[] get() {
            return charToFreqOrder;
        }

        @Override
        protected int getOrder(byte[] bytes, int offset) {
            return -1;
        }
    }

    public boolean enoughData() {
        return totalCount > 1024;
    }

    /**
     * Only two-byte characters are ranked; indexes past the table count toward the total but never
     * as frequent.
     */
    public void handleOneChar(byte[] data, int offset, int length) {
        int i = -1;
        if (length == 2) {
            i = getOrder(data, offset);
        }

        if (i >= 0) {
            totalCount++;

            // Characters ranked among the 512 most frequent count as frequent.
            if (i < charOrder.length && 512 > charOrder[i]) {
                frequentCount++;
            }
        }
    }

    public void reset() {
        doneAnalysis = false;
        totalCount = 0;
        frequentCount = 0;
    }
}
