/*
 * Base for hooks into a ContentActivity's lifecycle; every hook defaults to doing nothing, so a
 * subclass overrides only the events it needs.
 */
package nextapp.fx.ui.content;

import android.content.Intent;

public abstract class ContentActivityCallback {

    protected boolean handleActivityResult(ContentActivity contentActivity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    protected void onActivityCreate(ContentActivity contentActivity) {
    }

    protected void onActivityDestroy(ContentActivity contentActivity) {
    }

    protected boolean handleNewIntent(ContentActivity contentActivity, Intent newIntent) {
        return false;
    }

    protected void onActivityPause(ContentActivity contentActivity) {
    }

    /**
     * Returning false lets the intent pass to the next callback; true stops dispatch and reports
     * it handled.
     */
    protected boolean handleIntentExtra(ContentActivity contentActivity, Intent message) {
        return false;
    }

    protected void onActivityResume(ContentActivity contentActivity) {
    }

    protected void onActivityRefresh(ContentActivity contentActivity) {
    }
}
