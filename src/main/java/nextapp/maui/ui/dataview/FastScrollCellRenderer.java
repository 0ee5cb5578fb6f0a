/*
 * Contract for rendering fast-scroll section cells: section drawing, section titles, a shared
 * section size and an overall title.
 */
package nextapp.maui.ui.dataview;

import android.graphics.Canvas;

import app.core3.IntPair;

public interface FastScrollCellRenderer {
	void drawSection(int sectionIndex, Canvas canvas);
	IntPair getSectionSize();
	String getSectionTitle(int sectionIndex);
	String getTitle();
}
