/*
 * Parses mount table text into entries and answers which mount holds a given path. The constructor
 * reads lines from a ReaderProvider, keeps every line with at least three fields as a MountEntry
 * in file order, and indexes the entries by mount point. getInstance lazily builds a shared table
 * from /proc/mounts and reload replaces it, both under the class lock. Each MountEntry splits its
 * options into flags and key=value pairs for hasOption and isReadOnly.
 */
package app.mime;

import android.util.Log;

import app.core3.AppConstants;
import app.core3.ObjectUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Represents the system's mount table at the time of creation of the instance of this class.
 *
 * Use {@link #reload()} to reload the instance of this class returned by {@link #getInstance()}.
 */
public class MountTable {

    /**
     * Source of mount table text, so a table can be built from any reader; the shared instance
     * uses /proc/mounts.
     */
    public interface ReaderProvider {
        Reader openReader() throws IOException;
    }

    /**
     * The shared table, written only by reload and read by getInstance; both are synchronized on
     * the class.
     */
    private static MountTable INSTANCE;

    /**
     * Mount points considered to provide system content.
     */
    private static final Set<String> PSEUDO_MOUNT_POINTS;

    private static final File MOUNTS_FILE = new File("/proc/mounts");

    /**
     * Opens a fresh reader on each call, so every reload reads the file again.
     */
    private static final ReaderProvider READER_SOURCE = () -> openMountsReader();

    /**
     * Mount point to entry; when a mount point appears on several lines, the last line wins
     * because later puts overwrite earlier ones.
     */
    private final Map<String, MountEntry> mountsByPoint;

    /**
     * All parsed entries in file order; getMountAt's backward scan depends on this order.
     */
    private final List<MountEntry> mounts;

    public MountTable(ReaderProvider readerProvider) {
        Map<String, MountEntry> tableMap = new HashMap<>();
        List<MountEntry> tableList = new ArrayList<>();
        BufferedReader reader = null;
        try {
            Reader in = readerProvider.openReader();
            // Reuses a reader that is already buffered instead of wrapping it a second time.
            if(in instanceof BufferedReader) {
                reader = (BufferedReader) in;
            } else {
                reader = new BufferedReader(in);
            }
            String line;
            while((line = reader.readLine()) != null) {
                MountEntry mountEntry = this.parseLine(line);
                if(mountEntry != null) {
                    tableList.add(mountEntry);
                }
            }

            for(MountEntry entry : tableList) {
                tableMap.put(entry.mountPoint, entry);
            }
        } catch(IOException e) {
            // After a read error the lookup map is empty, so getMountByPoint and getSystemMounts
            // find nothing.
            tableMap = Collections.emptyMap();
            Log.w(AppConstants.logTag, "Error querying /proc/mounts.", e);
        } finally {
            if(reader != null) {
                try {
                    reader.close();
                } catch(IOException e) {
                    Log.w(AppConstants.logTag, "Error querying /proc/stat.", e);
                }
            }
        }
        this.mountsByPoint = Collections.unmodifiableMap(tableMap);
        this.mounts = Collections.unmodifiableList(tableList);
    }

    /**
     * Splits on whitespace into device, mount point, type and an optional options field; a line
     * with fewer than three fields gives null and is dropped, and fields after the fourth are
     * ignored.
     */
    private MountEntry parseLine(String line) {
        final StringTokenizer tok = new StringTokenizer(line);
        if(!tok.hasMoreTokens()) {
            return null;
        }
        final String device = tok.nextToken();
        if(!tok.hasMoreTokens()) {
            return null;
        }
        final String mountPoint = tok.nextToken();
        if(!tok.hasMoreTokens()) {
            return null;
        }
        final String type = tok.nextToken();
        final String options = tok.hasMoreTokens() ? tok.nextToken() : null;
        return new MountEntry(device, type, mountPoint, options);
    }

    /**
     * Builds the table on first use; because both methods lock the class, a caller never reads
     * INSTANCE while reload is assigning it.
     */
    public static synchronized MountTable getInstance() {
        if(INSTANCE == null) {
            reload();
        }
        return INSTANCE;
    }

    private static Reader openMountsReader() throws FileNotFoundException {
        return  new FileReader(MOUNTS_FILE);
    }

    /**
     * Each call builds a new MountTable; callers still holding the old instance keep seeing the
     * older snapshot.
     */
    public static synchronized void reload() {
        INSTANCE = new MountTable(READER_SOURCE);
    }

    /**
     * Returns a mountpoint for the given path.
     *
     * @param path The path.
     * @param exact If {@code true}, {@code path} represents the mount point exactly. If
     * {@code false}, {@code path} is an arbitrary to be matched to the closest hierarchy.
     * @return The mount table entry for the path, or {@code null} if
     * the path does not live on a mount point.
     */
    public MountEntry getMountAt(final String path, final boolean exact) {
        // When exact is set, a key lookup runs first; if it misses, the prefix scan below still
        // runs.
        if(exact) {
            final MountEntry e = this.mountsByPoint.get(PathUtils.normalizeTrailingSlash(path, false));
            if(e != null) {
                return e;
            }
        }
        // Scans from the last entry back, so when two mounts both contain the path, the one listed
        // later is returned.
        for(int i = this.mounts.size() - 1; i >= 0; i--) {
            MountEntry e = this.mounts.get(i);
            if(path.startsWith(PathUtils.normalizeTrailingSlash(e.mountPoint, true))
                    || path.equals(PathUtils.normalizeTrailingSlash(e.mountPoint, false))) {
                return e;
            }
        }
        return null;
    }

    /**
     * Exact string lookup; the argument is not normalized.
     */
    public MountEntry getMountByPoint(String mountPoint) {
        return this.mountsByPoint.get(mountPoint);
    }

    /**
     * Returns the read-only list itself, so callers see file order and cannot modify it.
     */
    public Collection<MountEntry> getMounts() {
        return this.mounts;
    }

    /**
     * Collects the entry for each pseudo mount point in the order /, then /system, skipping any
     * point absent from the table; each call returns a new set.
     */
    public Collection<MountEntry> getSystemMounts() {
        final Collection<MountEntry> mounts = new LinkedHashSet<>();
        for(String mountPoint : PSEUDO_MOUNT_POINTS) {
            final MountEntry mountEntry = this.getMountByPoint(mountPoint);
            if(mountEntry != null) {
                mounts.add(mountEntry);
            }
        }
        return mounts;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        for(MountEntry e : this.mounts) {
            sb.append(e.toString());
            sb.append('\n');
        }
        return sb.toString();
    }

    /**
     * One parsed line; equals and hashCode use device, type and mount point and ignore options.
     */
    public static class MountEntry implements Comparable<MountEntry> {

        public final String device;

        public final String type;

        public final String mountPoint;

        public final String options;

        /**
         * Parsed options: flags map to null and key=value pairs map to their value.
         */
        private final Map<String, String> optionMap;

        private MountEntry(String device, String type, String mountPoint, String options) {
            this.device = device;
            this.type = type;
            this.mountPoint = mountPoint;
            this.options = options;
            Map<String, String> optionMap;
            if(options == null) {
                optionMap = Collections.emptyMap();
            } else {
                optionMap = new HashMap<>();
                // Example: rw,relatime,mode=755 gives rw and relatime with null values and mode
                // with 755; only the first = splits a token, and both sides are trimmed.
                final StringTokenizer st = new StringTokenizer(options, ",");
                String token;
                String[] keyValue;
                int pos;
                while(st.hasMoreTokens()) {
                    token = st.nextToken();
                    if((pos = token.indexOf("=")) == -1) {
                        optionMap.put(token.trim(), null);
                    } else {
                        keyValue = new String[] {
                            token.substring(0, pos).trim(),
                            token.substring(pos + 1).trim()
                        };
                        optionMap.put(keyValue[0], keyValue[1]);
                    }
                }
                optionMap = Collections.unmodifiableMap(optionMap);
            }
            this.optionMap = optionMap;
        }

        @Override
        public int compareTo(MountEntry other) {
            int dif;
            if((dif = this.mountPoint.compareTo(other.mountPoint)) != 0) {
                return dif;
            } else if((dif = this.type.compareTo(other.type)) != 0) {
                return dif;
            }
            // Reached only when mount point and type are equal; hashCode comes from the mount
            // point alone, so this difference is then 0.
            return this.hashCode() - other.hashCode();
        }

        public boolean hasOption(String option) {
            // Uses containsKey, so a flag stored with a null value, such as ro, still counts as
            // present.
            return this.optionMap.containsKey(option);
        }

        public boolean isReadOnly() {
            return this.hasOption("ro");
        }

        public boolean isSystemMount() {
            return PSEUDO_MOUNT_POINTS.contains(this.mountPoint);
        }

        /**
         * Asks the file system whether this process can write the mount point directory right now;
         * the mount options are not consulted.
         */
        public boolean isWritable() {
            return new File(this.mountPoint).canWrite();
        }

        @Override
        public boolean equals(Object o) {
            if(this == o) {
                return true;
            } else if(!(o instanceof MountEntry)) {
                return false;
            }
            final MountEntry oe = (MountEntry) o;
            return (
                ObjectUtils.objectsEqual(this.device, oe.device) &&
                ObjectUtils.objectsEqual(this.type, oe.type) &&
                ObjectUtils.objectsEqual(this.mountPoint, oe.mountPoint)
            );
        }

        @Override
        public int hashCode() {
            // Uses the mount point only, which stays consistent with equals because equal entries
            // share a mount point.
            return this.mountPoint.hashCode();
        }

        @Override
        public String toString() {
            // Options print as null when the line had no fourth field.
            return this.device + "; " + this.mountPoint + "; " + this.type + "; " + this.options;
        }

    }

    static {
        // Insertion order fixes the order in which getSystemMounts returns entries.
        Set<String> pseudoMountPoints = new LinkedHashSet<>();
        pseudoMountPoints.add("/");
        pseudoMountPoints.add("/system");
        PSEUDO_MOUNT_POINTS = Collections.unmodifiableSet(pseudoMountPoints);
    }

}
