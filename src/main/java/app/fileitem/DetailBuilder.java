/*
 * Builds the detail text of a file cell as one string. add and addModified join pieces on a line
 * with " / ", newLine starts a new line, and addOwnership puts owner and group on a line of their
 * own. The flag first is true while the current line is still empty, so separators go only between
 * pieces and no blank line is made.
 */
package app.fileitem;

import android.content.Context;

import node.BaseNode;
import node.SpecialNode;

import app.text.TextFormat;

class DetailBuilder {
    private final StringBuilder buff = new StringBuilder();
    private final Context context;
    /**
     * Starts true, so the first piece gets no leading separator.
     */
    private boolean first = true;

    DetailBuilder(Context context) {
        this.context = context;
    }

    void add(CharSequence text) {
        if (text == null) {
            return;
        }

        if (!first) {
            buff.append(" / ");
        }
        buff.append(text);
        first = false;
    }

    void addModified(BaseNode node, boolean showTime) {
        // A modification time of zero or less is treated as unknown: nothing is appended, and the
        // separator state stays as it was.
        if (node.getLastModified() <= 0) {
            return;
        }
        CharSequence timeText = showTime
            ? TextFormat.formatDateTime(context, node.getLastModified())
            : TextFormat.formatDate(context, node.getLastModified());

        if (!first) {
            buff.append(" / ");
        }
        buff.append(timeText);
        first = false;
    }

    /**
     * Does nothing on an empty line, so repeated calls never stack blank lines.
     */
    void newLine() {
        if (!first) {
            first = true;
            buff.append('\n');
        }
    }

    void addOwnership(SpecialNode n) {
        if (n == null) {
            return;
        }

        Object rawGroup = n.getGroup();
        Object rawOwner = n.getOwner();
        // When both values are null the whole ownership line is left out, and no newline is added.
        if (rawGroup == null && rawOwner == null) {
            return;
        }

        newLine();
        // The (o) label is printed with getOwner and the (g) label with getGroup. A missing value
        // shows "?", and non-breaking spaces keep each label with its value.
        buff.append("(o)\u00a0").append(rawOwner == null ? "?" : rawOwner).append(", (g)\u00a0").append(rawGroup == null ? "?" : rawGroup);
    }

    public String toString() {
        return buff.toString();
    }
}
