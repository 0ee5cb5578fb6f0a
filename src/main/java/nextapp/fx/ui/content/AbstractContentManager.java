/*
 * Default ContentInfo behaviour. An item is accepted only when it is a ContentObject that reports
 * itself accepted. Display names come from DisplayableItem, and any other object falls back to its
 * string form.
 */
package nextapp.fx.ui.content;

import path.DisplayableItem;
import path.ContentObject;

public abstract class AbstractContentManager implements ContentInfo {

    @Override
    public boolean accepts(Object item) {
        if (item instanceof ContentObject) {
            return ((ContentObject) item).isAccepted();
        } else {
            return false;
        }
    }

    @Override
    public String getDisplayName(ContentActivity contentContext, Object item) {
        if (item instanceof DisplayableItem) {
            return ((DisplayableItem) item).getDisplayName(contentContext);
        } else {
            // A null item yields the text "null".
            return String.valueOf(item);
        }
    }
}
