/*
 * Contract for content that can report and take selection actions and a selection listener.
 */
package nextapp.fx.ui.content;

import items.Section;

public interface ContentSelectable {
    int getSelectionActions();

    boolean isSelectable();

    void setSelectionActions(int actions);

    void setSelectionListener(Section section);
}
