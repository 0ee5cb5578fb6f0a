/*
 * Callback that DateFilterDialog calls after writing its chosen date filter into the options.
 */
package nextapp.fx.ui.search;

public interface FilterAppliedListener {
    void onApply();
}
