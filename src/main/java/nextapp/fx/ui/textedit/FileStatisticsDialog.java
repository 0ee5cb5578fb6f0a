/*
 * Shows a statistics table for the editor's text: path, saved or modified status, last-modified
 * time and age, display name, and counts of lines, words, characters, non-whitespace and
 * whitespace. The constructor starts counting on a new thread right away. When the count finishes
 * it posts showStatistics to a handler, which fills the dialog's content. Stopping the dialog sets
 * a flag that ends the count early, and then no results are posted.
 */
package nextapp.fx.ui.textedit;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.widget.LinearLayout;

import app.card.DataTable;

import app.text.TextFormat;

import app.ui.layout.ThemeBuilder;

import app.res.Strings;

import node.FileNode;

import java.text.NumberFormat;

import nextapp.fx.ui.widget.ActionBarDialog;

class FileStatisticsDialog extends ActionBarDialog {
    private final NumberFormat numberFormat = NumberFormat.getNumberInstance();
    private final FileNode file;
    private final String displayName;
    private final EditTextView source;
    private int lineCount;
    private int wordCount;
    private int characterCount;
    private int nonWhitespaceCount;
    private int whitespaceCount;
    /**
     * The Handler is created in the constructor, so it is bound to the constructing thread's
     * looper, and showStatistics runs there rather than on the counting thread.
     */
    private final Handler handler;
    private boolean stopped = false;

    FileStatisticsDialog(Context context, FileNode file, String displayName, EditTextView source) {
        super(context, DialogType.DEFAULT_WITH_CLOSE);
        this.file = file;
        this.displayName = displayName;
        this.source = source;
        this.handler = new Handler();

        setHeader(FileDisplayNames.getDisplayName(context, file));

        new Thread(this::countText).start();
    }

    private void countText() {
        Editable text = source.getEditableText();
        boolean lastCharacterNonspace = false;
        // Newline and carriage-return counts are kept apart and the larger one is used, so
        // "a\r\nb\r\n" counts 2 lines, not 4. Terminators are counted rather than lines, so "a\nb"
        // gives 1.
        int lineRMCount = 0;
        int lineRNCount = 0;

        characterCount = text.length();

        for (int i = 0; i < characterCount; i++) {
            // This is checked on every character, so onStop ends a long count promptly.
            if (stopped) {
                return;
            }

            char ch = text.charAt(i);

            if (ch == '\n') {
                lineRNCount++;
            } else if(ch == '\r') {
                lineRMCount++;
            }

            // A word is counted at the start of each run of non-whitespace, so "  ab cd" gives 2
            // words.
            boolean nonspace = !Character.isWhitespace(ch);
            if (nonspace) {
                if (!lastCharacterNonspace) {
                    wordCount++;
                }
                nonWhitespaceCount++;
            } else {
                whitespaceCount++;
            }

            lastCharacterNonspace = nonspace;
        }

        lineCount = Math.max(lineRNCount, lineRMCount);

        handler.post(this::showStatistics);
    }

    private void showStatistics() {
        Context context = getContext();

        LinearLayout content = getDefaultContentLayout();
        // Any existing content is cleared before the table is added.
        content.removeAllViews();

        DataTable table = ui.createHeaderList(ThemeBuilder.Surface.WINDOW);
        content.addView(table);
        if (file == null) {
            table.addLabeledTextRow(Strings.label_path, Strings.stats_no_file);
        } else {
            // The age is in whole seconds since the last modification and feeds the short "time
            // ago" text.
            int age = (int) ((System.currentTimeMillis() - file.getLastModified()) / 1000);
            table.addLabeledTextRow(Strings.label_path, file.getPath().getLabel(context));
            table.addLabeledTextRow(Strings.stats_status, source.isDocumentDirty() ?
                Strings.status_modified : Strings.status_saved);
            table.addLabeledTextRow(Strings.stats_last_modified, TextFormat.formatDateTime(context, file.getLastModified()) + "\n" +
                    context.getString(Strings.format_time_ago, TextFormat.formatShortDuration(age)));
        }
        table.addLabeledTextRow(Strings.stats_name, displayName);
        table.addLabeledTextRow(Strings.stats_lines, numberFormat.format(lineCount));
        table.addLabeledTextRow(Strings.stats_words, numberFormat.format(wordCount));
        table.addLabeledTextRow(Strings.stats_characters, numberFormat.format(characterCount));
        table.addLabeledTextRow(Strings.stats_non_whitespace, numberFormat.format(nonWhitespaceCount));
        table.addLabeledTextRow(Strings.stats_whitespace, numberFormat.format(whitespaceCount));
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopped = true;
    }
}
