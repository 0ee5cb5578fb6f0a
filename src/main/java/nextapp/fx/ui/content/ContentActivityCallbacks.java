/*
 * Passes each ContentActivity event on to the callbacks held in a ValueMap keyed by String. The
 * create, destroy, pause, resume and refresh events go to every callback. The activity-result,
 * new-intent and intent events stop at the first callback that returns true, and report whether
 * any callback did. The activity keeps one instance, set through setCallbacks, and calls it from
 * its lifecycle methods.
 */
package nextapp.fx.ui.content;

import android.content.Intent;

import app.util2.ValueMap;

public class ContentActivityCallbacks {

    /**
     * Iteration follows the order values2() yields, which decides which callback handles a
     * first-true dispatch.
     */
    private final ValueMap<String, ContentActivityCallback> callbackList = new ValueMap<>();

    boolean dispatchActivityResult(ContentActivity instance, int requestCode, int resultCode, Intent data) {
        for (ContentActivityCallback callback : callbackList.values2()) {
            if (callback.handleActivityResult(instance, requestCode, resultCode, data)) {
                return true;
            }
        }
        return false;
    }

    void dispatchCreate(ContentActivity instance) {
        for (ContentActivityCallback callback : callbackList.values2()) {
            callback.onActivityCreate(instance);
        }
    }

    void dispatchDestroy(ContentActivity instance) {
        for (ContentActivityCallback callback : callbackList.values2()) {
            callback.onActivityDestroy(instance);
        }
    }

    /**
     * A true result makes ContentActivity.onNewIntent return before storing the intent as pending,
     * so onResume never dispatches it.
     */
    boolean dispatchNewIntent(ContentActivity instance, Intent newIntent) {
        for (ContentActivityCallback callback : callbackList.values2()) {
            if (callback.handleNewIntent(instance, newIntent)) {
                return true;
            }
        }
        return false;
    }

    void dispatchPause(ContentActivity instance) {
        for (ContentActivityCallback callback : callbackList.values2()) {
            callback.onActivityPause(instance);
        }
    }

    /**
     * Called from ContentActivity.onResume with the pending intent; onResume carries on the same
     * way whatever this returns.
     */
    boolean dispatchIntent(ContentActivity instance, Intent message) {
        for (ContentActivityCallback callback : callbackList.values2()) {
            if (callback.handleIntentExtra(instance, message)) {
                return true;
            }
        }
        return false;
    }

    void dispatchResume(ContentActivity instance) {
        for (ContentActivityCallback callback : callbackList.values2()) {
            callback.onActivityResume(instance);
        }
    }

    void dispatchRefresh(ContentActivity instance) {
        for (ContentActivityCallback callback : callbackList.values2()) {
            callback.onActivityRefresh(instance);
        }
    }
}
