package app.text;

import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;

/**
 * Formatting utility that creates text with smaller-sized parts, such as percentage signs
 * and unit labels.
 */
public class SpanText {

    /**
     * Formats specified value as a percentage string.
     *
     * @param value Value to format.
     * @return A styled percentage string.
     */
    public static SpannableString percent(float value) {
        return percent(value, "");
    }

    /**
     * Formats specified value as a percentage string.
     *
     * @param value Value to format.
     * @param postfix  Text to be appended to the number.
     * @return A styled percentage string.
     */
    public static SpannableString percent(float value, String postfix) {
        return percent(value, "", postfix);
    }

    /**
     * Formats specified value as a percentage string.
     *
     * @param value  Value to format.
     * @param prefix Text to precede percentage.
     * @param postfix  Text to be appended to the number.
     * @return A styled percentage string.
     */
    public static SpannableString percent(float value, String prefix, String postfix) {
        // The cast truncates toward zero, so 99.9 becomes "99" and -0.5 becomes "0".
        String valueString = String.valueOf((int) value);
        SpannableString out = new SpannableString(prefix + valueString + "%" + postfix);
            // The span starts at the percent sign and runs to the end, so the sign and the postfix
            // are drawn at 0.6 size while the prefix and number stay full size.
            out.setSpan(
                    new RelativeSizeSpan(0.6f),
                    prefix.length() + valueString.length(),
                    out.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return out;
    }

    /**
     * Formats specified value as a percentage string.
     *
     * @param value Value to format.
     * @return A styled percentage string.
     */
    public static SpannableString percentDecimal(float value) {
        return percentDecimal(value, "");
    }

    /**
     * Formats specified value as a percentage string.
     *
     * @param value Value to format.
     * @param postfix  Text to be appended to the number.
     * @return A styled percentage string.
     */
    public static SpannableString percentDecimal(float value, String postfix) {
        return percentDecimal(value, "", postfix);
    }

    /**
     * Formats specified value as a percentage string.
     *
     * @param value  Value to format.
     * @param prefix Text to precede percentage.
     * @param postfix  Text to be appended to the number.
     * @return A styled percentage string.
     */
    public static SpannableString percentDecimal(float value, String prefix, String postfix) {
        // Rounds to one decimal place in tenths: 12.34 becomes 123, giving "12" and ".3".
        long valueAdjusted = Math.round(value * 10);
        String integralPart = String.valueOf(valueAdjusted / 10);
        // The absolute value keeps a second minus sign out of the fraction: -12.3 becomes -123,
        // giving "-12" and ".3". Between -1 and 0 the integral part is "0", so the minus sign is
        // lost and -0.5 shows as "0.5".
        String fractionalPart = "." + Math.abs(valueAdjusted) % 10;
        SpannableString out = new SpannableString(prefix + integralPart + fractionalPart + "%" + postfix);
            int position = prefix.length() + integralPart.length();
            int fullLength = position + fractionalPart.length();
            // The fractional digits are drawn at 0.8 size, and the percent sign and postfix at
            // 0.6.
            out.setSpan(new RelativeSizeSpan(0.8f), position, fullLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            out.setSpan(new RelativeSizeSpan(0.6f), fullLength, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return out;
    }

    public static SpannableString concatSmall(CharSequence seq1, CharSequence seq2) {
        return concatScaled(seq1, seq2, 0.85f);
    }

    /**
     * Only seq2 is scaled, because the span covers seq1.length() to the end. The result is a plain
     * string with spans added, so any styling already on the inputs is not copied.
     */
    public static SpannableString concatScaled(CharSequence seq1, CharSequence seq2, float scalingFactor) {
        StringBuilder concat = new StringBuilder().append(seq1).append(seq2);
        SpannableString out = new SpannableString(concat);
        out.setSpan(new RelativeSizeSpan(scalingFactor), seq1.length(), out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return out;
    }

    public static SpannableString capitalWords(CharSequence sequence) {
        return capitalWords(sequence, 0.85f);
    }

    /**
     * Renders lower-case characters as smaller upper-case characters.
     */
    public static SpannableString capitalWords(CharSequence sequence, float scalingFactor) {
        if(sequence == null) {
            return new SpannableString("");
        }
        if(sequence.length() == 0) {
            return new SpannableString(sequence);
        }

        boolean upperCaseFound = false;
        char[] chars = String.valueOf(sequence).toCharArray();
        char[] outChars = new char[chars.length];
        // There can be at most one run per character, so arrays the length of the input can never
        // overflow.
        int[] starts = new int[chars.length];
        int[] ends = new int[chars.length];
        int spanIndex = 0;
        System.arraycopy(chars, 0, outChars, 0, chars.length);
        boolean withinSpan = false;
        for(int i = 0; i < chars.length; i++) {
            if(Character.isUpperCase(outChars[i])) {
                if(withinSpan) {
                    // A run ends just before the next upper-case character, and the run index
                    // moves on only once the run is closed.
                    ends[spanIndex++] = i;
                }
                withinSpan = false;
                upperCaseFound = true;
                continue;
            }

            outChars[i] = Character.toUpperCase(chars[i]);

            if(!withinSpan) {
                starts[spanIndex] = i;
                withinSpan = true;
            }
        }

        if(withinSpan) {
            // A run that reaches the end of the input is closed at the input length. spanIndex
            // then points at that last run, which is why the loop below goes up to and including
            // it.
            ends[spanIndex] = chars.length;
        }

        SpannableString out;

        if(upperCaseFound) {
            out = new SpannableString(String.valueOf(outChars));
        } else {
            // No upper-case characters in the input: append a zero-width non-joiner.
            out = new SpannableString(String.valueOf(outChars) + "\u200C");
        }

        // An end of 0 marks a slot that was never filled. A real run always has an end greater
        // than its start, which is at least 0, so no real run is skipped.
        for(int i = 0; i <= spanIndex; i++) {
            if(ends[i] != 0) {
                out.setSpan(
                        new RelativeSizeSpan(scalingFactor),
                        starts[i],
                        ends[i],
                        Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            }
        }

        return out;
    }

    /**
     * Appends text and applies span to exactly the part just added. The span must not already be
     * attached elsewhere in ssb, because setting it again moves it.
     */
    public static void appendSpan(SpannableStringBuilder ssb, String text, Object span) {
        int start = ssb.length();
        ssb.append(text);

        ssb.setSpan(span, start, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
