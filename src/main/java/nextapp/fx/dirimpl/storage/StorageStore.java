/*
 * Saves storage entries as XML in a file named Storage.xml inside the app's private "Storage"
 * directory. Each entry is a "storage" element with type, uri and name attributes, and only the
 * media type is read or written. addEntry and removeEntry each reload the file, change the list,
 * rewrite the whole file and return the new list.
 */
package nextapp.fx.dirimpl.storage;

import android.content.Context;
import android.util.Log;

import app.storage.StorageSource;
import app.xml.XmlUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

class StorageStore {
    
    /**
     * Removes every entry whose URI matches and rewrites the file even if none matched.
     */
    static List<StorageEntry> removeEntry(Context context, String uri) {
        List<StorageEntry> entryList = new ArrayList<StorageEntry>(loadEntries(context));
        
        for (Iterator<StorageEntry> it = entryList.iterator(); it.hasNext(); ) {
            StorageEntry entry = it.next();
            if (uri.equals(entry.uri)) it.remove();
        }
        
        saveEntries(context, entryList);

        return entryList;
    }
    
    static List<StorageEntry> loadEntries(Context context) {
        List<StorageEntry> result = new ArrayList<StorageEntry>();
        
        // Mode 0 is the private mode; mkdirs makes sure the directory exists before the file is
        // checked.
        File regDir = context.getDir("Storage", 0);
        regDir.mkdirs();
        File f = new File(regDir, "Storage.xml");
        // A missing file gives an immutable empty list, which is why callers copy the result into
        // an ArrayList before changing it.
        if (!f.exists()) return Collections.emptyList();
        
        try {
            Document document = XmlUtils.parse(new FileInputStream(f));
            Element rootElement = document.getDocumentElement();
            
            Element[] storageElements = XmlUtils.getChildElements(rootElement, "storage");
            for (Element storageElement: storageElements) {
                String type = storageElement.getAttribute("type");
                String uriString = storageElement.getAttribute("uri");
                String name = storageElement.getAttribute("name");
                
                // Elements with any other type are skipped.
                if ("media".equals(type)) {
                    StorageEntry entry = new StorageEntry(StorageSource.MEDIA, name, uriString);
                    result.add(entry);
                }
            }
        } catch (SAXException e) {
            // A parse failure is treated like an empty store, so a later add or remove rewrites
            // the file with only the in-memory entries.
            Log.d("nextapp.fx", "Invalid storage data." + f.getAbsolutePath(), e);
            return Collections.emptyList();
        } catch (FileNotFoundException e) {
            return Collections.emptyList();
        }
        
        // Returned read-only; StorageRegistry shares this list directly.
        return Collections.unmodifiableList(result);
    }
    
    private static void saveEntries(Context context, List<StorageEntry> entries) {
        File regDir = context.getDir("Storage", 0);
        regDir.mkdirs();
        File f = new File(regDir, "Storage.xml");
        
        // The root element is named "storage-data"; loadEntries reads "storage" children of
        // whatever root it finds.
        Document document = XmlUtils.createDocument("storage-data", null, null, null);
        Element documentElement = document.getDocumentElement();
        
        for (StorageEntry e: entries) {
            Element storageElement = document.createElement("storage");
            // Entries of any other type are not written and are lost on save.
            switch(e.type) {
                case MEDIA:
                    storageElement.setAttribute("type", "media");
                    storageElement.setAttribute("uri", e.uri);
                    storageElement.setAttribute("name", e.name);
                    documentElement.appendChild(storageElement);
                    break;
                default:
                    break;
            }
        }
        
        try {
            PrintWriter pw = new PrintWriter(f);
            
            XmlUtils.writeDocument(document, pw);
            
            pw.close();
        } catch (FileNotFoundException | SAXException e) {
            // Write failures are only logged; callers still get the list they asked to save.
            Log.d("nextapp.fx", "Unable to storage data: " + f.getAbsolutePath(), e);
        }
    }
    
    /**
     * Immutable record of one saved entry; note the constructor takes type, name, uri in that
     * order.
     */
    static class StorageEntry {
        final StorageSource type;
        final String uri;
        final String name;
        
        private StorageEntry(StorageSource type, String name, String uri) {
            super();
            this.type = type;
            this.uri = uri;
            this.name = name;
        }
    }
    
    static List<StorageEntry> addEntry(Context context, StorageSource type, String name, String uri) {
        List<StorageEntry> entryList = new ArrayList<StorageEntry>(loadEntries(context));
        StorageEntry entry = new StorageEntry(type, name, uri);
        // No duplicate check is made here; removeEntry deletes every entry that shares the URI.
        entryList.add(entry);
        saveEntries(context, entryList);

        return entryList;
    }
}
