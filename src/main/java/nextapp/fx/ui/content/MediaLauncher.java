/*
 * The set of transitions a window can run when its content changes, with NONE for no animation.
 */
package nextapp.fx.ui.content;

/**
 * How a window's content change is shown: the transition a WindowView runs when it replaces one
 * content view with the next.
 */
public enum MediaLauncher {
    NONE,
    FADE,
    FLIP,
    NAVIGATE_BACK,
    NAVIGATE_FORWARD,
    WINDOW_CHANGE,
    WINDOW_DOWN,
    WINDOW_NEW,
    WINDOW_OPEN,
    WINDOW_REMOVE,
    WINDOW_UP
}
