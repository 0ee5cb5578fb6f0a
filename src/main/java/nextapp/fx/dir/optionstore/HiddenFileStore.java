/*
 * Keeps the set of absolute paths marked hidden in memory and mirrors it to a text file in the
 * app's private "FileInfo" directory. initContext must run first to set the file; until then load
 * reads nothing and save does nothing. isHidden loads lazily, while setHidden and clear swap in a
 * new set and start a background thread that runs save. The static flags and set are shared by all
 * callers, and load and save are both synchronized on the class.
 */
package nextapp.fx.dir.optionstore;

import android.content.Context;
import android.util.Log;

import app.core2.Preferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nextapp.cat.annotation.EntryPoint;

/**
 * Manages persistent data corresponding to entries selected as hidden.
 */
public class HiddenFileStore {
    private static final String NAME = "hidden";

    /**
     * Set in load's finally block after any attempt, even when no file exists or reading failed,
     * so load reads at most once.
     */
    private static boolean loaded;
    /**
     * Marks unsaved changes. setHidden and clear set it, and save clears it before writing.
     */
    private static boolean dirty;
    /**
     * Replaced by a new unmodifiable set on every change rather than modified in place, so a
     * reader holding the old reference never sees a half-applied change.
     */
    private static Set<String> hiddenNames = Collections.emptySet();
    private static File file;

    /**
     * Marks the store dirty even when the set was already empty, so an empty file is always
     * written.
     */
    public static void clear() {
        hiddenNames = Collections.emptySet();
        HiddenFileStore.dirty = true;
        saveAsync();
    }

    /**
     * Uses exact string matching with no path normalization, so "/a/b" and "/a/b/" count as
     * different entries.
     */
    public static boolean isHidden(String absolutePath) {
        if (!loaded) {
            load();
        }

        return hiddenNames.contains(absolutePath);
    }

    /**
     * Each call starts a new thread. Because save is synchronized and checks dirty, overlapping
     * threads write one after another, and a thread that finds nothing dirty returns at once.
     */
    private static void saveAsync() {
        Thread saveThread = new Thread(() -> save());
        saveThread.start();
    }

    /**
     * Checks loaded again inside the lock, so two threads that both missed the check in isHidden
     * read the file only once.
     */
    private static synchronized void load() {
        if (loaded) return;
        Set<String> buffer = new HashSet<>();
        BufferedReader reader = null;
        try {
            if (file == null) {
                return;
            }
            if (!file.exists()) {
                return;
            }
            reader = new BufferedReader(new FileReader(file));
            String line;
            while ((line = reader.readLine()) != null) {
                // Surrounding whitespace is stripped and blank lines are skipped, so a path with
                // leading or trailing spaces would not survive a save and reload.
                line = line.trim();
                if (line.length() == 0) {
                    continue;
                }
                buffer.add(line);
            }
            // Replaces the set only after the whole file has been read; on an IOException the
            // previous set is kept.
            hiddenNames = Collections.unmodifiableSet(buffer);
        } catch (IOException ioe) {
            Log.w("nextapp.fx", "HiddenFileStore: Failed to retrieve persistent data.", ioe);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ioe) {
                    Log.w("nextapp.fx", "HiddenFileStore: Failed to retrieve persistent data.", ioe);
                }
            }
            loaded = true;
        }
    }

    /**
     * Copies the current set, changes the copy, then publishes it. add or remove returns false for
     * a duplicate add or a missing remove, so dirty is left unchanged in those cases.
     */
    public static void setHidden(Context context, String absoluteFilePath, boolean hidden) {
        Set<String> newHidden = new HashSet<>(hiddenNames);
        boolean changed = hidden ? newHidden.add(absoluteFilePath) : newHidden.remove(absoluteFilePath);
        if (changed) {
            HiddenFileStore.dirty = true;
        }
        hiddenNames = Collections.unmodifiableSet(newHidden);
        // dirty may still be true from an earlier unsaved change, so a save can start even when
        // this call changed nothing.
        if (dirty) {
            saveAsync();
        }

        // Listeners are notified on every call, whether or not the set changed.
        Preferences.getInstance(context).notifyChange();
    }

    /**
     * Snapshots the set before writing so a concurrent setHidden swap cannot alter the list
     * mid-write. Each path is written on its own line, matching what load reads. Dirty is
     * cleared before the snapshot, so a change made during the write is saved by the next call,
     * and a failed write is not retried until the next change.
     */
    private static synchronized void save() {
        if (file == null || !dirty) {
            return;
        }

        HiddenFileStore.dirty = false;
        List<String> list = new ArrayList<>(hiddenNames);

        FileWriter writer = null;
        try {
            writer = new FileWriter(file);
            for (String name : list) {
                writer.write(name);
                writer.write('\n');
            }
        } catch (IOException ioe) {
            Log.w("nextapp.fx", "HiddenFileStore: Failed to persist data.", ioe);
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException ioe) {
                Log.w("nextapp.fx", "HiddenFileStore: Failed to persist data.", ioe);
            }
        }
    }

    @EntryPoint
    public static void initContext(Context context) {
        // getDir creates the directory when it is missing, so the check below only stops on a null
        // or unusable result.
        File file = context.getDir("FileInfo", Context.MODE_PRIVATE);
        if ((file == null) || (!file.exists())) {
            Log.d("nextapp.fx", "HiddenFileStore: failed to load data file.");
            return;
        }
        // The data file itself may not exist yet; load then leaves the set empty and the first
        // save creates the file.
        HiddenFileStore.file = new File(file, NAME);
        load();
    }
}
