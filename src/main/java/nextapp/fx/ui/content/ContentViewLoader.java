/*
 * Creates a view for an ActionLocation and starts or cancels work between two Sections.
 */
package nextapp.fx.ui.content;

import android.view.View;

import items.Section;

public interface ContentViewLoader {
    View createView(ActionLocation location);
    void cancel();
    void start(Section source, Section destination, ActionLocation location);
}
