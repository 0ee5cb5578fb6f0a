/*
 * Holds process-wide static hooks that other parts of the app can install to create launch intents
 * and receive result notifications, plus a fixed help launcher. Each public entry point checks its
 * hook and returns null or does nothing when none is installed, so callers need not check first.
 * Setting a handler replaces any earlier one, and passing null removes it.
 */
package nextapp.fx.ui;

import android.content.Context;
import android.content.Intent;

import app.launch.ActivityLauncher;

public class UiHooks {
    
    public static interface IntentProvider {
        Intent createIntent(Context context, int tab, String uri);
    }
    
    public static interface ResultHandler {
        void handle(Context context, boolean success);
    }

    public static interface AboutHandler {
        void showAbout(Context context, boolean flag);
    }

    private static IntentProvider intentProvider;
    private static ResultHandler resultHandler;
    private static AboutHandler aboutHandler;

    public static Intent createIntent(Context context, int tab, String uri) {
        // With no provider installed the caller gets null and must handle it.
        if (intentProvider == null) return null;
        return intentProvider.createIntent(context, tab, uri);
    }
    
    static boolean hasIntentProvider() {
        return intentProvider != null;
    }

    static boolean hasResultHandler() {
        return resultHandler != null;
    }

    public static void openHelp(Context context) {
        Intent intent = new Intent();
        // Names the help activity by a class string, so this class needs no compile-time reference
        // to it.
        intent.setClassName(context, "nextapp.fx.ui.doc.HelpIndexActivity");
        ActivityLauncher.launch(context, intent);
    }

    public static void dispatchResult(Context context, boolean success) {
        if (resultHandler == null) return;

        resultHandler.handle(context, success);
    }

    public static void setResultHandler(ResultHandler resultHandler) {
        UiHooks.resultHandler = resultHandler;
    }

    public static void setAboutHandler(AboutHandler aboutHandler) {
        UiHooks.aboutHandler = aboutHandler;
    }

}
