package app.loader;

import android.app.Application;

/**
 * The application's component: set up once by {@link app.main.BaseApplication#onCreate()} and
 * handed to activities.
 */
public class Loader {

    private Application application;

    public void init(Application application) {
        this.application = application;
    }
}
