package app.card;

/**
 * Edge style definitions.
 *
 * These specify the edge used for positioning of UI elements that can exist
 * on the left, top, right, or bottom of their container.
 */
public enum Edge {

    /**
     * EdgeDrawable uses these to choose which strip of its bounds to fill.
     */
    LEFT,
    RIGHT,
    TOP,
    BOTTOM
}
