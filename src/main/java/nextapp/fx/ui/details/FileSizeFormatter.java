/*
 * Formats a byte count for display as a human-readable size, followed, for 1024 bytes or more, by
 * a second line with the exact count grouped by the locale, wrapped in parentheses.
 */
package nextapp.fx.ui.details;

import android.content.res.Resources;

import app.res.Strings;
import app.text.TextFormat;

import java.text.NumberFormat;
import java.util.IllegalFormatConversionException;

class FileSizeFormatter {
    static CharSequence formatFileSize(Resources resources, long fileSize) {
        StringBuilder sb = new StringBuilder();
        sb.append(TextFormat.formatSize(fileSize, false));

        // Below 1024 bytes the result is only the one line; for 2048, the second line shows 2,048
        // in the byte-count format.
        if (fileSize >= 1024) {
            try {
                NumberFormat nf = NumberFormat.getNumberInstance();
                String formatedSize = nf.format(fileSize);
                formatedSize = resources.getString(Strings.BYTE_COUNT_FORMAT, formatedSize);
                formatedSize = TextFormat.wrapParentheses(formatedSize);

                sb.append('\n');
                sb.append(formatedSize);
            } catch (IllegalFormatConversionException ifce) {
            }
        }

        return sb;
    }
}
