/*
 * Application subclass that runs subclass hooks at startup, then sets up the loader and the shared
 * Preferences, which it exposes as the PreferencesProvider.
 */
package app.main;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.res.Resources;
import android.os.Process;

import app.core2.Preferences;
import app.core3.StorageCompat;
import app.loader.Loader;

public class BaseApplication extends Application implements Preferences.PreferencesProvider {
    private Preferences controller;
    private boolean dataReadable = false;
    private final Loader loader = new Loader();

    public Loader getLoader() {
        return this.loader;
    }

    @Override
    public Preferences getPreferences() {
        return this.controller;
    }

    // Hook for subclasses, called on every start.
    protected void onPrepare() {
    }

    // Hook for subclasses, called only on API level 26 and above.
    @TargetApi(26)
    protected void onPrepareApi26() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Resources res = getResources();
        // Without resources the app cannot run, so the process is killed and no further setup
        // happens.
        if (res == null) {
            Process.killProcess(Process.myPid());
            return;
        }
        int api = StorageCompat.sdkInt;
        // The hooks run before loader init and the Preferences lookup, so getPreferences still
        // returns null inside them.
        if (api >= 26) {
            onPrepareApi26();
        }
        onPrepare();
        this.loader.init(this);
        this.controller = Preferences.getInstance(this);
        // getDir creates the private directory if needed; the flag records whether it can be read.
        this.dataReadable = getDir("FXData", 0).canRead();
    }
}
