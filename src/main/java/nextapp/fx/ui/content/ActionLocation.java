package nextapp.fx.ui.content;

/**
 * Defines where components are positioned on the screen.
 */
public enum ActionLocation {
    /**
     * The action bar.
     */
    ACTION_BAR,

    /**
     * The compact action bar.
     */
    ACTION_BAR_COMPACT,

    /**
     * Beside the window.
     */
    SIDE;
}
