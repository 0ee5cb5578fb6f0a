/*
 * Caches one app.mime.MountTable built from "cat /proc/mounts" run through a shell, with all
 * access synchronized on the class. getMounts loads the table on first use. When a load finds no
 * mounts, the cache stays empty and app.mime.MountTable.getInstance() is returned, so the next
 * getMounts call tries again. getCachedMounts never runs the shell.
 */
package app.device;

import java.io.IOException;
import java.io.Reader;

public class MountTable {

    private static app.mime.MountTable mounts;

    public static synchronized app.mime.MountTable getMounts(InteractiveShell shell) {
        if (mounts == null) {
            loadMounts(shell);
            if (mounts == null) {
                return app.mime.MountTable.getInstance();
            }
        }
        return mounts;
    }

    public static synchronized app.mime.MountTable getCachedMounts() {
        if (mounts == null) {
            return app.mime.MountTable.getInstance();
        }
        return mounts;
    }

    private static Reader readMountsFile(InteractiveShell shell) throws IOException {
        return shell.execReader("cat /proc/mounts");
    }

    public static synchronized void loadMounts(final InteractiveShell shell) {
        app.mime.MountTable.ReaderProvider readerProvider = () -> readMountsFile(shell);
        app.mime.MountTable mountTable = new app.mime.MountTable(readerProvider);
        // An empty result leaves any earlier cached table in place.
        if (mountTable.getMounts().size() > 0) {
            mounts = mountTable;
        }
    }
}
