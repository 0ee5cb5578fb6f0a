/*
 * Holds the process-wide set of registered storage catalogs together with a cached copy of the
 * persisted entries. catalogMap is keyed by URI string and replaced copy-on-write with
 * unmodifiable maps, so a caller holding an earlier map never sees it change. createCatalog takes
 * a persistable permission, registers the catalog and saves an entry on a background thread.
 * refreshCatalogs drops catalogs that no longer answer and adds available ones from saved entries.
 * deleteCatalog removes a catalog from memory at once and from the file in the background.
 */
package nextapp.fx.dirimpl.storage;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.storage.StorageSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@TargetApi(21)
public class StorageRegistry {
    
    /**
     * Null whenever no catalog is registered; removeCatalog sets it back to null when the last one
     * goes.
     */
    private static Map<String,StorageCatalog> catalogMap;
    
    /**
     * Null until refreshCatalogs first loads it from disk. Background saves and removals replace
     * it with the list they wrote.
     */
    private static List<StorageStore.StorageEntry> storageEntries;
    
    private static final StorageCatalog[] EMPTY = new StorageCatalog[0];

    /**
     * Returns false and keeps the earlier catalog when the URI string is already registered.
     */
    private static boolean addCatalog(StorageCatalog catalog) {
        String uriKey = catalog.uri.toString();
        
        Map<String,StorageCatalog> oldMap = catalogMap;
        Map<String,StorageCatalog> newMap;
        
        if (oldMap == null) {
            newMap = new HashMap<String,StorageCatalog>();
        } else {
            if (oldMap.containsKey(uriKey)) return false;
            newMap = new HashMap<String,StorageCatalog>(oldMap);
        }
        
        newMap.put(uriKey, catalog);
        catalogMap = Collections.unmodifiableMap(newMap);
        
        return true;
    }
    
    public static StorageCatalog[] getCatalogs() {
        Map<String, StorageCatalog> map = catalogMap;
        
        // Returns the shared empty array when nothing is registered.
        if (map == null) return EMPTY;
        
        Collection<StorageCatalog> values = map.values();
        // Order follows HashMap iteration, so it is unspecified.
        StorageCatalog[] result = new StorageCatalog[values.size()];
        values.toArray(result);
        
        return result;
    }
    
    private static void saveMediaEntry(Context context, String title, Uri uri) {
        storageEntries = StorageStore.addEntry(context, StorageSource.MEDIA, title, uri.toString());
    }
    
    private static void removeStoredEntry(Context context, String uriString) {
        storageEntries = StorageStore.removeEntry(context, uriString);
    }
    
    public static StorageCatalog createCatalog(Context context, Uri uri, final StorageSource type) {
        ContentResolver contentResolver = context.getContentResolver();
        int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        // Taking both read and write grants as persistable keeps access to the tree after the app
        // restarts.
        contentResolver.takePersistableUriPermission(uri, flags);
        StorageCatalog catalog = new StorageCatalog(context, uri, type);
        // If the URI is already registered, the map keeps the earlier catalog while this new
        // instance is still returned and persisted.
        addCatalog(catalog);
        // The entry is saved as a MEDIA entry using the catalog's display name as its title.
        persistInBackground(context, catalog.getDisplayName(context), uri);
        return catalog;
    }
    
    private static void removeCatalog(StorageCatalog catalog) {
        Map<String,StorageCatalog> oldMap = catalogMap;
        if (oldMap == null) return;
        
        Map<String,StorageCatalog> newMap = new HashMap<String,StorageCatalog>(oldMap);
        String key = catalog.uri.toString();
        
        // An unknown key leaves the current map in place.
        if (newMap.remove(key) == null) return;

        // An empty result is stored as null, so getCatalogs returns EMPTY and addCatalog starts a
        // new map.
        if (newMap.size() == 0) {
            newMap = null;
        } else {
            newMap = Collections.unmodifiableMap(newMap);
        }
        catalogMap = newMap;
    }

    public static boolean refreshCatalogs(Context context) {
        boolean update = false;
        
        List<StorageStore.StorageEntry> localEntries = storageEntries;
        
        // The file is read only once; later refreshes reuse the cached list.
        if (localEntries == null) {
            localEntries = StorageStore.loadEntries(context);
            storageEntries = localEntries;
        }
        
        Map<String,StorageCatalog> catalogs = catalogMap;
        if (catalogs != null) {
            // Iterates the captured snapshot, which stays unchanged because removeCatalog installs
            // a new map instead of editing this one.
            for (StorageCatalog storageCatalog: catalogs.values()) {
                boolean available = storageCatalog.refreshAvailability(context);
                if (!available) {
                    removeCatalog(storageCatalog);
                    update = true;
                }
            }
        }
        
        // Process new entries
        for (StorageStore.StorageEntry entry: localEntries) {
            Uri uri = Uri.parse(entry.uri);
            // Each saved entry builds a fresh catalog, and with it a provider query, even if it is
            // already registered; addCatalog then rejects duplicates by URI.
            StorageCatalog newCatalog = new StorageCatalog(context, uri, entry.type);
            if (newCatalog.isAvailable()) {
                if (addCatalog(newCatalog)) {
                    update = true;
                }
            }
        }
        
        // True when any catalog was removed or added during this pass.
        return update;
    }
    
    private static void persistInBackground(final Context context, final String title, final Uri uri) {
        Runnable runnable = () -> saveMediaEntry(context, title, uri);
        new Thread(runnable).start();
    }
    
    public static void deleteCatalog(Context context, StorageCatalog catalog) {
        String uriString = catalog.uri.toString();
        
        if (storageEntries != null) {
            // Works on a copy so lists already handed out stay unchanged.
            List<StorageStore.StorageEntry> newStorageEntries = new ArrayList<StorageStore.StorageEntry>(storageEntries);
            
            Iterator<StorageStore.StorageEntry> i = newStorageEntries.iterator();
            while (i.hasNext()) {
                StorageStore.StorageEntry next = i.next();
                if (next.uri.equals(uriString)) i.remove();
            }
            
            storageEntries = newStorageEntries;
        }
        
        removeCatalog(catalog);
        
        Runnable runnable = () -> removeStoredEntry(context, uriString);
        // The in-memory list is already updated, so callers see the removal at once. The
        // background thread later sets storageEntries to the list it reloaded and rewrote.
        new Thread(runnable).start();
    }
}
