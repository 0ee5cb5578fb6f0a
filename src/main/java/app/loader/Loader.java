/*
 * Stores the Application given to init, and builds a new SummaryValue from its label and package
 * version on every call.
 */
package app.loader;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * The application's component: set up once by {@link app.main.BaseApplication#onCreate()} and
 * handed to activities.
 */
public class Loader {

    /**
     * Null until init runs.
     */
    private Application application;

    public void init(Application application) {
        this.application = application;
    }

    /**
     * The application's name and version, or null before init.
     */
    public SummaryValue getSummaryValue() {
        if (application == null) {
            return null;
        }
        PackageManager packageManager = application.getPackageManager();
        // The label is loaded again on each call, not cached.
        CharSequence label = application.getApplicationInfo().loadLabel(packageManager);
        String version;
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(application.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A package that cannot be found still gives a summary, with null as its detail.
            version = null;
        }
        return new SummaryValue(label, version);
    }
}
