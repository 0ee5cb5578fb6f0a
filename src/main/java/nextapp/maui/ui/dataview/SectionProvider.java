/*
 * Supplies item views, their count, the column count and per-column item heights, binding views by
 * index.
 */
package nextapp.maui.ui.dataview;

import android.view.View;

public interface SectionProvider {
	View createView();
	void bindView(View view, int index);
	int getColumnCount();
	int getCount();
	int getItemHeight(int col);
}
