/*
 * Gathers per-entry sizes for one directory through a shell command, so a listing can show the
 * space each child uses. The constructor resolves the directory's path and skips filesystems whose
 * mount type is in the ignored set. Otherwise it stores the name-to-size map the shell returns.
 * getMetric looks children up by their last path segment, and getRootMetric gives the value stored
 * under "/".
 */
package nextapp.fx.dirimpl.shell;

import android.content.Context;

import app.device.FileCommands;
import app.device.ShellException;
import app.error.ArchiveException;
import app.mime.MountTable;
import app.mime.PathUtils;
import app.task.CancelException;
import app.task.TaskThread;
import app.text.TextFormat;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

class FilesystemMetrics {

    /**
     * Mount types whose directories get no sizes; the static block fills the set and then makes it
     * read-only.
     */
    private static final Collection<String> IGNORED_TYPES;

    static {
        Collection<String> types = new HashSet<String>();
        types.add("cgroup");
        types.add("proc");
        types.add("devpts");
        types.add("sysfs");
        types.add("debugfs");

        IGNORED_TYPES = Collections.unmodifiableCollection(types);
    }

    private final Map<String, Long> metrics;
    private final String path;
    private final long rootMetric;

    FilesystemMetrics(Context context, ShellConnection connection, ShellDirectory container) throws CancelException, ArchiveException {
        path = PathUtils.normalizeTrailingSlash(container.resolvePath(context), false);

        if (TaskThread.isCurrentCancelled()) {
            throw new CancelException();
        }

        // The mount holding the resolved path decides whether sizing is skipped. For an ignored
        // type the map stays empty and the root metric is 0, not the -1 used when the shell result
        // has no "/" key.
        MountTable.MountEntry mountEntry = MountTable.getInstance().getMountAt(path, true);
        if (mountEntry != null && IGNORED_TYPES.contains(mountEntry.type)) {
            metrics = Collections.emptyMap();
            rootMetric = 0l;
            return;
        }

        try {
            metrics = FileCommands.getDirectorySizes(connection.getSession2(), path, true);
        } catch (ShellException se) {
            throw ArchiveException.readError(se, path);
        }
        Long rootMetricObject = metrics.get("/");
        rootMetric = rootMetricObject == null ? -1 : rootMetricObject;
    }

    public long getMetric(String fullPath) {
        fullPath = PathUtils.normalizeTrailingSlash(fullPath, false);
        // Only the final segment is looked up, so "/data/app" reads the key "app". A path with no
        // slash gives -1, as does a name absent from the map.
        int index = fullPath.lastIndexOf('/');
        if (index == -1) {
            return -1;
        }
        String name = fullPath.substring(index + 1);
        Long value = metrics.get(name);
        return value == null ? -1 : value;
    }

    public long getRootMetric() {
        return rootMetric;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Filesystem Metrics: ");
        sb.append(path);
        sb.append('\n');

        for (String name : metrics.keySet()) {
            Long value = metrics.get(name);
            if (value == null) continue;
            sb.append(name);
            sb.append(" :: ");
            sb.append(TextFormat.formatSize(value, false));
            sb.append('\n');
        }
        return sb.toString();
    }

}
