/*
 * Context-action callback; the listener receives the item it was raised for.
 */
package items;

public interface ContextItem {
    public interface ContextListener {
        public void onContextAction(ContextItem item);
    }

    public ContextListener getContextListener();
}
