/*
 * Watches the "/storage" directory with a FileObserver and calls the subclass's onChange for
 * events that share a bit with a fixed mask. When "/storage" does not exist, no observer is made
 * and start and stop do nothing. FileObserver delivers events on its own thread, so onChange runs
 * there.
 */
package io.buffer;

import android.os.FileObserver;

import java.io.File;

public abstract class FileWatcher {

    private final FileObserver observer;

    protected FileWatcher() {
        File dir = new File("/storage");
        if (!dir.exists()) {
            observer = null;
            return;
        }

        observer = new FileObserver(
                dir.getAbsolutePath(),
                0x000003CA) {
            @Override
            public void onEvent(int event, String path) {
                if ((event & 0x000003CA) == 0) {
                    return;
                }

                onChange();
            }
        };
    }

    protected abstract void onChange();

    public void start() {
        if (observer == null) {
            return;
        }

        observer.startWatching();
    }

    public void stop() {
        if (observer == null) {
            return;
        }

        observer.stopWatching();
    }

}
