/*
 * Item side of an activation callback; the listener receives the activated item.
 */
package items;

public interface ActivatableItem {
    public ActivationListener getActivationListener();

    public interface ActivationListener {
        public void onActivate(ActivatableItem item);
    }
}
