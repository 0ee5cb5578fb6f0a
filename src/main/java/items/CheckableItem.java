/*
 * Read-only checked state for items that can show a check mark.
 */
package items;

public interface CheckableItem {
    public boolean isChecked();
}
