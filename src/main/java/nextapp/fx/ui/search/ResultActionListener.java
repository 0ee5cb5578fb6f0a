/*
 * Callbacks for a change in result selection and for a chosen item, passed as an
 * InteractiveTaskThread.
 */
package nextapp.fx.ui.search;

import interaction.InteractiveTaskThread;

interface ResultActionListener {
    void onSelectionChanged(boolean hasSelection);

    void onItemChosen(InteractiveTaskThread task);
}
