package nextapp.fx.ui.content;

import android.content.Context;
import android.view.View;

import app.clipboard.Clipboard;

/**
 * Defines the interface for something that controls the content being displayed.
 */
public interface ContentController {
    /**
     * Provides callback functionality so that a panel component may dismiss itself.
     */
    public interface PanelCallback {
        /**
         * @return true if the panel may be dismissed.
         */
        boolean canDismiss();

        /**
         * Dismiss the panel.
         */
        void dismiss();
    }

    /**
     * Supplies ContentController instances. Each call returns a new controller, so state set on
     * one through setItem or reset does not carry over to another.
     */
    public static interface ControllerFactory {
        /**
         * Creates a new ContentController instance.
         *
         * @return the new ContentController instance.
         */
        ContentController createController();
    }

    /**
     * Creates the View object that displays the user interface associated with this component.
     *
     * @param context the context.
     * @param panelCallback callback through which the panel may dismiss itself.
     * @return the newly created View object.
     */
    View createView(Context context, PanelCallback panelCallback);

    /**
     * Resets the ContentController.
     */
    void reset();

    /**
     * Send the ContentController the item it is to manage.
     */
    void setItem(Clipboard<?> item);

    /**
     * Execute the action associated with the ContentController.
     *
     * @param targetWindow the content view on which to act.
     * @return true if action appears to have been handled successfully.
     */
    boolean handleAction(AbstractContentView targetWindow);
}
