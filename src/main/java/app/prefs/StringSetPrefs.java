/*
 * Holds a set of strings in memory and stores it as one SharedPreferences string of
 * newline-separated values. The constructor parses that string under the given key. add, remove
 * and contains work on memory only, until save puts the joined string into the caller's editor.
 */
package app.prefs;

import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

public class StringSetPrefs {

    private final String key;
    private final Set<String> values = new HashSet<>();

    public StringSetPrefs(SharedPreferences sharedPreferences, String key) {
        this.key = key;

        String serial = sharedPreferences.getString(key, null);
        if (serial == null) {
            return;
        }

        // StringTokenizer already merges runs of newlines, so the length check only guards against
        // empty tokens.
        StringTokenizer tk = new StringTokenizer(serial, "\n");
        while (tk.hasMoreTokens()) {
            String t = tk.nextToken();
            if (t.length() == 0) {
                continue;
            }
            values.add(t);
        }
    }

    public void add(String value) {
        values.add(value);
    }

    public boolean contains(String value) {
        return values.contains(value);
    }

    public void remove(String value) {
        values.remove(value);
    }

    /**
     * Values follow HashSet iteration order. An empty set is written as an empty string, which
     * reloads as an empty set.
     */
    public void save(SharedPreferences.Editor editor) {
        StringBuilder serial = new StringBuilder();
        for (String value : values) {
            if (serial.length() != 0) {
                serial.append('\n');
            }
            serial.append(value);
        }

        editor.putString(key, serial.toString());
    }
}
