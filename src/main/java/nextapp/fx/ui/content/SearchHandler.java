/*
 * Exposes a single doSearch call that returns a boolean result.
 */
package nextapp.fx.ui.content;

public interface SearchHandler {
    boolean doSearch();
}
