/*
 * Keeps per-directory display options, a sort order and an icon name, in a static map keyed by the
 * string CatalogPathFormat.describePath gives for a node. initContext must run first: it points
 * the store at options.xml in the private "FileInfo" directory and loads it. Until then, every
 * accessor logs and either does nothing or returns null. Each setter or clearer updates the map,
 * marks it dirty and starts a background thread that rewrites the whole file as XML, in the same
 * format loadEntries reads back.
 */
package nextapp.fx.dir.optionstore;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import app.core3.ObjectUtils;
import node.BaseNode;
import node.NodeSorter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import nextapp.cat.annotation.EntryPoint;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class DirectoryOptionStore {
    /**
     * One directory's options. Either field may be null, and an entry with neither set is skipped
     * both when saving and when loading.
     */
    private static class OptionEntry {
        private NodeSorter.SortOrder sortOptions;
  private String icon;

  private boolean hasValue() {
      return sortOptions != null || icon != null;
  }
    }

    /**
     * Shared static state. entries is an unmodifiable map that is replaced by a copy when a new
     * path is added, while existing entries are changed in place. dirty records an unsaved change.
     */
    private static File optionsFile;
    private static Map<String, OptionEntry> entries;
    private static boolean dirty;

    /**
     * The entry stays in the map even when both fields become null, and saveEntries then leaves it
     * out of the file.
     */
    private static synchronized void clearIcon(BaseNode node) {
        if (entries == null) {
            Log.d("nextapp.fx", "DirectoryOptionStore: not initialized.");
            return;
        }

        String path = CatalogPathFormat.describePath(node);
        if (path == null)
            return;

        OptionEntry e = entries.get(path);
        if (e == null)
            return;

  e.icon = null;
        dirty = true;
        saveInBackground();
    }

    private static synchronized void clearSortOptions(BaseNode node) {
        if (entries == null) {
            Log.d("nextapp.fx", "DirectoryOptionStore: not initialized.");
            return;
        }

        String path = CatalogPathFormat.describePath(node);
        if (path == null)
            return;

        OptionEntry e = entries.get(path);
        if (e == null)
            return;

        e.sortOptions = null;
        dirty = true;
        saveInBackground();
    }

    public static String getIcon(BaseNode node) {
        if (entries == null) {
            Log.d("nextapp.fx", "DirectoryOptionStore: not initialized.");
            return null;
        }

        String path = CatalogPathFormat.describePath(node);
        if (path == null)
            return null;

        OptionEntry e = entries.get(path);
  return e == null ? null : e.icon;
    }

    public static synchronized NodeSorter.SortOrder getSortOptions(BaseNode node) {
        if (entries == null) {
            Log.d("nextapp.fx", "DirectoryOptionStore: not initialized.");
            return null;
        }

        String path = CatalogPathFormat.describePath(node);
        if (path == null)
            return null;

        OptionEntry e = entries.get(path);
        return e == null ? null : e.sortOptions;
    }

    /**
     * Returns null when no file location is set, an empty map when the file does not exist, and
     * otherwise an unmodifiable map of the directory elements read. A parse or I/O error is
     * logged, and the elements read before it are still returned. Only "directory" start tags are
     * handled; any other tag, the root included, is passed over.
     */
    private static synchronized Map<String, OptionEntry> loadEntries() {
        Map<String, OptionEntry> rawData = new HashMap<>();
        BufferedReader reader = null;
        try {
            if (optionsFile == null)
                return null;
            if (!optionsFile.exists())
                return Collections.emptyMap();
            reader = new BufferedReader(new FileReader(optionsFile));
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(reader);
            int event;
            // The loop calls next() after inspecting each event, and readDirectoryElement only
            // reads the current tag's attributes without moving the parser.
            while ((event = parser.getEventType()) != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    String tagName = parser.getName();
                    if (tagName == null)
                        throw new IOException("Invalid tag.");
                    switch (tagName) {
                        case "directory":
                            readDirectoryElement(parser, rawData);
                            break;
                    }
                }
                parser.next();
            }
        } catch (IOException | XmlPullParserException e) {
            Log.w("nextapp.fx", "DirectoryOptionStore: Failed to retrieve persistent data.", e);
        } finally {
            if (reader != null)
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.w("nextapp.fx", "DirectoryOptionStore: Failed to retrieve persistent data.", e);
                }
        }
        return Collections.unmodifiableMap(rawData);
    }

    /**
     * Reads path, sort (a SortMode constant name), descending (exactly "true", otherwise false)
     * and icon. An unknown sort name is ignored, and descending has no effect without a valid
     * sort. The element is dropped when it has no path or ends up with neither a sort order nor an
     * icon.
     */
    private static synchronized void readDirectoryElement(XmlPullParser parser, Map<String, OptionEntry> rawData) {
        String path = null;
    OptionEntry optionEntry = new OptionEntry();
        NodeSorter.SortMode mode = null;
        boolean descending = false;
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            String attributeName = parser.getAttributeName(i);
            if (attributeName == null)
                continue;
            switch (attributeName) {
                case "path":
                    path = parser.getAttributeValue(i);
                    break;
                case "sort":
                    String s = parser.getAttributeValue(i);
                    try {
                        mode = NodeSorter.SortMode.valueOf(s);
                    } catch (IllegalArgumentException ignored) {
                    }
                    break;
                case "descending":
                    descending = ObjectUtils.objectsEqual(parser.getAttributeValue(i), "true");
                    break;
    case "icon":
    optionEntry.icon = parser.getAttributeValue(i);
    break;
            }
        }
        if (path == null)
            return;

        if (mode != null)
      optionEntry.sortOptions = NodeSorter.SortOrder.of(mode, descending);

  if (!optionEntry.hasValue())
            return;

        rawData.put(path, optionEntry);
    }

    /**
     * Each change starts its own thread. Because saveEntries takes the class lock and returns
     * early once dirty is false, overlapping threads write one after another, and a later one with
     * no new change does nothing.
     */
    private static void saveInBackground() {
        new Thread(() -> saveEntries()).start();
    }

    public static synchronized void setIcon(BaseNode node, String icon) {
        if (entries == null) {
            Log.d("nextapp.fx", "DirectoryOptionStore: not initialized.");
            return;
        }

        // A null icon is treated as a removal.
        if (icon == null) {
            clearIcon(node);
            return;
        }

        String path = CatalogPathFormat.describePath(node);
        if (path == null)
            return;

        OptionEntry e = entries.get(path);
  // Because the stored map is unmodifiable, a new path is added by copying the map, adding the
  // entry and wrapping the copy. An existing entry is changed in place.
  if (e == null) {
            e = new OptionEntry();
            e.icon = icon;
      Map<String, OptionEntry> nextEntries = new HashMap<>(entries);
      nextEntries.put(path, e);
      entries = Collections.unmodifiableMap(nextEntries);
        } else
      e.icon = icon;
        dirty = true;
        saveInBackground();
    }

    @EntryPoint
    public static synchronized void initContext(Context context) {
        // A missing directory is only logged. The file location is still set, so loading finds no
        // file and starts with an empty map.
        File dataDir = context.getDir("FileInfo", Context.MODE_PRIVATE);
        if (dataDir == null || !dataDir.exists())
            Log.d("nextapp.fx", "DirectoryOptionStore: failed to load data file.");
        optionsFile = new File(dataDir, "options.xml");
        entries = loadEntries();
    }

    public static synchronized void setSortOptions(BaseNode node, NodeSorter.SortOrder sortOptions) {
        if (entries == null) {
            Log.d("nextapp.fx", "DirectoryOptionStore: not initialized.");
            return;
        }

        // The default order is not stored.
        if (sortOptions == null || sortOptions.equals(NodeSorter.SortOrder.defaultOrder)) {
            // Clearing keeps any icon on the entry; with no icon left, the entry is omitted from
            // the next save.
            clearSortOptions(node);
            return;
        }

        String path = CatalogPathFormat.describePath(node);
        if (path == null)
            return;

        OptionEntry e = entries.get(path);
        if (e == null) {
            e = new OptionEntry();
            e.sortOptions = sortOptions;
            Map<String, OptionEntry> nextEntries = new HashMap<>(entries);
            nextEntries.put(path, e);
            entries = Collections.unmodifiableMap(nextEntries);
        } else
            e.sortOptions = sortOptions;
        dirty = true;
        saveInBackground();
    }

    /**
     * Rewrites options.xml from scratch as a directory-options root with one directory element per
     * entry that has a value. Each element carries path, sort, descending (only when reversed) and
     * icon, the attributes readDirectoryElement reads back. The method does nothing before
     * initialization or when nothing is unsaved, and a write error is logged rather than thrown.
     */
    private static synchronized void saveEntries() {
        if (entries == null || optionsFile == null) {
            Log.d("nextapp.fx", "DirectoryOptionStore: not initialized.");
            return;
        }
        if (!dirty)
            return;
        FileWriter writer = null;
        try {
            writer = new FileWriter(optionsFile);
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", Boolean.TRUE);
            serializer.startTag("", "directory-options");
            for (String k : entries.keySet()) {
    OptionEntry entry = entries.get(k);
            if (entry == null || !entry.hasValue())
                    continue;

                serializer.startTag("", "directory");
                serializer.attribute("", "path", k);
                if (entry.sortOptions != null) {
                    serializer.attribute("", "sort", entry.sortOptions.sortMode.toString());
                    if (entry.sortOptions.reverse)
                        serializer.attribute("", "descending", "true");
                }
    if (entry.icon != null)
                    serializer.attribute("", "icon", entry.icon);
                serializer.endTag("", "directory");
            }
            serializer.endTag("", "directory-options");
            serializer.endDocument();
        } catch (IOException e) {
            Log.w("nextapp.fx", "DirectoryOptionStore: Failed to persist data.", e);
        } finally {
            if (writer != null)
                try {
                    writer.close();
                } catch (IOException e) {
                    Log.w("nextapp.fx", "DirectoryOptionStore: Failed to persist data.", e);
                }
        }
        dirty = false;
    }

}
