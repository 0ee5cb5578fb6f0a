/*
 * Formats a byte count with binary units, scaling by powers of 1024 and rendering the unit at a
 * smaller size through SpanText.
 */
package app.text;

public class SizeFormat {

    public static CharSequence format(long size, boolean shortForm) {
        CharSequence prefix;
        String suffix;
        // The largest threshold, 1024 * 1024 * 1024, still fits in an int. For example, 1536 bytes
        // falls to the KiB branch and passes 1.5 to formatDecimal.
        if(size >= (1024 * 1024 * 1024)) {
            float valueAdjusted = ((float) size) / 1024f / 1024f / 1024f;
            prefix = TextFormat.formatDecimal(valueAdjusted);
            suffix = shortForm ? "G" : "\u00a0GiB";
        } else if(size >= (1024 * 1024)) {
            float valueAdjusted = ((float) size) / 1024f / 1024f;
            prefix = TextFormat.formatDecimal(valueAdjusted);
            suffix = shortForm ? "M" : "\u00a0MiB";
        } else if(size >= 1024) {
            float valueAdjusted = ((float) size) / 1024f;
            prefix = TextFormat.formatDecimal(valueAdjusted);
            suffix = shortForm ? "K" : "\u00a0KiB";
        } else {
            // Sizes below 1024, including zero and negative values, are shown as whole bytes.
            float valueAdjusted = (float) size;
            prefix = TextFormat.formatWhole(valueAdjusted);
            // The short form uses a single letter, while the long form starts with a no-break
            // space so the number and unit stay together.
            suffix = shortForm ? "B" : "\u00a0Bytes";
        }

        return SpanText.concatSmall(prefix, suffix);
    }

}
