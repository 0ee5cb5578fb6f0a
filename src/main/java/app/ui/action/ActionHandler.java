/*
 * Callback that receives one of three actions and the item it targets.
 */
package app.ui.action;

public interface ActionHandler<T> {

    enum Action {DETAILS, OPEN_WITH, OPEN_IN_NEW_WINDOW}

    void handleAction(ActionHandler.Action action, T item);
}
