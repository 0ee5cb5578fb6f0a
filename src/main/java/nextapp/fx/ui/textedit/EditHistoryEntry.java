/*
 * Records one text change as the text removed and the text added at an offset, with the selection
 * from before it, and can write either side back into an Editable. An entry that removes or adds
 * exactly one character starts open. tryMerge folds later one-character edits at the next position
 * into it, so a typed word or a run of backspaces becomes one step. Any other entry is closed from
 * the start, and a refused merge, a call to close or merged text reaching 40 characters closes an
 * entry for good.
 */
package nextapp.fx.ui.textedit;

import android.text.Editable;

class EditHistoryEntry {
    /**
     * An open state names the one kind of single-character edit that may still merge in; CLOSED
     * accepts none.
     */
    private enum EntryType {
        CLOSED, OPEN_FOR_CHARACTER_INSERTS, OPEN_FOR_CHARACTER_DELETES
    }

    /**
     * Offset where the change begins; merged backspaces move it left.
     */
    private int index;
    private CharSequence added;
    private CharSequence removed;

    /**
     * Selection from before the first change in the entry; merges keep it, so undo restores the
     * caret as it was before the whole run.
     */
    private final int selectionStart;
    private final int selectionEnd;

    private EntryType entryType;

    /**
     * Example: removed "" and added "a" opens for inserts, while removed "ab" and added "", or any
     * replacement with text on both sides, is closed at once.
     */
    EditHistoryEntry(int index, CharSequence removed, CharSequence added, int selectionStart, int selectionEnd) {
        this.index = index;
        this.removed = removed;
        this.added = added;
        this.selectionStart = selectionStart;
        this.selectionEnd = selectionEnd;
        int removedLength = removed.length();
        int addedLength = added.length();
        if(removedLength == 1 && addedLength == 0) {
            this.entryType = EntryType.OPEN_FOR_CHARACTER_DELETES;
        } else if(addedLength == 1 && removedLength == 0) {
            this.entryType = EntryType.OPEN_FOR_CHARACTER_INSERTS;
        } else {
            this.entryType = EntryType.CLOSED;
        }
    }

    /**
     * An equal index is a forward delete at the same spot and appends. An index one lower is a
     * backspace, which prepends and moves the start back. Example: an entry at 5 holding "c", then
     * a backspace removing "b" at 4, gives index 4 holding "bc".
     */
    private boolean mergeDelete(EditHistoryEntry entry) {
        if(!(removed instanceof StringBuilder)) {
            removed = new StringBuilder(removed);
        }
        if(entry.index == index) {
            ((StringBuilder)removed).append(entry.removed);
            // At 40 characters the entry closes, so the next delete starts a new one.
            if(removed.length() >= 40) {
                close();
            }
            return true;
        } else if(entry.index == index - 1) {
            index = index - 1;
            ((StringBuilder)removed).insert(0, entry.removed);
            if(removed.length() >= 40) {
                close();
            }
            return true;
        } else {
            // Any other position breaks the run; the caller then stores the new entry on its own.
            close();
            return false;
        }
    }

    private boolean mergeInsert(EditHistoryEntry entry) {
        // The next insert merges only if it lands right after the text gathered so far. Example:
        // index 10 holding "ab" gives 12, so a character typed at 12 is appended and one typed at
        // 11 closes the entry.
        int endIndex = index + added.length();
        if(entry.index != endIndex) {
            close();
            return false;
        }

        if(!(added instanceof StringBuilder)) {
            added = new StringBuilder(added);
        }
        ((StringBuilder)added).append(entry.added);
        if(added.length() >= 40) {
            close();
        }
        return true;
    }

    private boolean isClosed() {
        return entryType == EntryType.CLOSED;
    }

    /**
     * True means the new entry was absorbed and must not be stored separately. Every refusal
     * closes this entry, so later edits never merge past it.
     */
    public boolean tryMerge(EditHistoryEntry entry) {
        if(isClosed() || entry.isClosed()) {
            close();
            return false;
        }
        // An open delete entry takes only another single-character delete; an insert arriving here
        // falls through and closes it.
        if(entryType == EntryType.OPEN_FOR_CHARACTER_DELETES && entry.removed.length() == 1) {
            return mergeDelete(entry);
        }
        if(entryType == EntryType.OPEN_FOR_CHARACTER_INSERTS && entry.added.length() == 1) {
            return mergeInsert(entry);
        }
        close();
        return false;
    }

    public void close() {
        entryType = EntryType.CLOSED;
    }

    CharSequence getAdded() {
        return added;
    }

    public int getIndex() {
        return index;
    }

    int getSelectionEnd() {
        return selectionEnd;
    }

    int getSelectionStart() {
        return selectionStart;
    }

    /**
     * Puts the added text over the span now holding the removed text, writing the change back in;
     * EditTextView calls this when redoing.
     */
    void undo(Editable target) {
        target.replace(index, index + removed.length(), added);
    }

    /**
     * Writes the removed text back over the added span, turning the change around; EditTextView
     * calls this when undoing. Closing first keeps the entry from absorbing new typing once it is
     * back on the undo stack.
     */
    void redo(Editable target) {
        close();
        target.replace(index, index + added.length(), removed);
    }

    @Override
    public String toString() {
        return "History Entry: index=" + index + ", removed=\"" + removed + "\", added=\"" + added + "\"";
    }
}
