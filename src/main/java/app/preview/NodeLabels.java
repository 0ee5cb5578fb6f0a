/*
 * Chooses a label from a node's description or name, and falls back to "/" when the name it ends
 * up with is blank.
 */
package app.preview;

import node.BaseNode;
import node.Described;

/**
 * The text that names a node to the user.
 */
public final class NodeLabels {

    private NodeLabels() {
    }

    /**
     * The node's description when asked for (useDescription) and it has one, else its name; a node
     * with a blank name (a root) is labelled "/".
     */
    public static String labelFor(BaseNode node, boolean useDescription) {
        if (useDescription && node instanceof Described) {
            String description = ((Described) node).getDescription();
            // A description that is only whitespace is ignored, and the name is used instead.
            if (description != null && description.trim().length() > 0) {
                return description;
            }
        }
        String name = node.getName();
        // A null name is treated the same as a blank one.
        return name == null || name.trim().length() == 0 ? "/" : name;
    }
}
