/*
 * Keeps EditHistoryEntry objects as a stack of at most 30, dropping the oldest, and synchronizes
 * every method on the stack. With merging on, push offers the new entry to the top one and stores
 * it only when the merge is refused. A shared, empty, closed entry can sit at the bottom to mark
 * the loaded text, and pop never hands it out while it is the only entry.
 */
package nextapp.fx.ui.textedit;

import java.util.ArrayList;
import java.util.List;

class EditHistoryStack {

    private final List<EditHistoryEntry> entries = new ArrayList<>();

    /**
     * One instance is shared by every stack; since it is closed, nothing merges into it.
     */
    private static final EditHistoryEntry initialEntry;

    private final boolean mergeEnabled;

    static {
        initialEntry = new EditHistoryEntry(0, "", "", 0, 0);
        initialEntry.close();
    }

    EditHistoryStack(boolean mergeEnabled) {
        this.mergeEnabled = mergeEnabled;
    }

    synchronized void reset(boolean withInitialEntry) {
        // Nothing to clear and no marker wanted, so the list is left as it is.
        if(!withInitialEntry && entries.isEmpty()) {
            return;
        }
        entries.clear();
        if(withInitialEntry) {
            entries.add(initialEntry);
        }
    }

    synchronized void closeTop() {
        EditHistoryEntry topEntry = peek();
        if(topEntry != null) {
            topEntry.close();
        }
    }

    synchronized EditHistoryEntry peek() {
        if(entries.isEmpty()) {
            return null;
        }
        return entries.get(entries.size() - 1);
    }

    synchronized EditHistoryEntry pop() {
        if(entries.isEmpty()) {
            return null;
        }
        // Leaves the marker in place, so undo stops at the loaded text.
        if(entries.size() == 1 && entries.get(0) == initialEntry) {
            return null;
        }
        return entries.remove(entries.size() - 1);
    }

    synchronized void push(EditHistoryEntry entry) {
        if(this.mergeEnabled) {
            EditHistoryEntry topEntry = peek();
            if(topEntry != null && topEntry.tryMerge(entry)) {
                return;
            }
        }

        entries.add(entry);

        // Past 30 entries the oldest is dropped, and that can include the marker.
        if(entries.size() > 30) {
            entries.remove(0);
        }
    }

}
