/*
 * Builds the storage section of the home screen as an ordered list of items that is rebuilt on
 * every refresh. The order is user-storage catalogs, registered storage catalogs, an optional USB
 * picker item, system catalogs, and finally a root item on rooted devices. initContext registers
 * one instance with the home registry. initialize and refresh both rebuild the list, and getItems
 * returns it whole or filtered.
 */
package nextapp.fx.ui.homeimpl;

import android.content.Context;
import android.content.res.Resources;

import app.core2.Preferences;
import app.core2.DeviceTypes;
import app.core2.RootAccess;

import app.core3.StorageCompat;

import app.dirlist.CatalogFactory;

import app.mime.StorageVolumes;
import app.mime.VolumeInfo;

import app.storage.StorageSource;

import app.res.Strings;


import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nextapp.cat.annotation.EntryPoint;
import nextapp.fx.dirimpl.file.FileCatalog;
import nextapp.fx.dirimpl.storage.StorageCatalog;
import nextapp.fx.dirimpl.storage.StorageRegistry;
import nextapp.fx.ui.homemodel.HomeItem;
import nextapp.fx.ui.homemodel.HomeRegistry;
import nextapp.fx.ui.homemodel.HomeSection;
import nextapp.xf.dir.LocalCatalog;

public class LocalCatalogHomeSection implements HomeSection {
    private static final LabelCache cache = new LabelCache();
    /**
     * Starts empty, so getItems returns an empty collection before the first refresh. refresh
     * replaces the field with a new list instead of changing the old one.
     */
    private Collection<HomeItem> items = Collections.emptyList();

    private static class LabelCache {
        private final Map<String, String> labels = Collections.synchronizedMap(new HashMap<>());
    }

    @EntryPoint
    public static void initContext(Context context) {
        StorageVolumes.getInstance(context);
        HomeRegistry.register(new LocalCatalogHomeSection());
    }

    @Override
    public int getPriority() {
        return 200;
    }

    @Override
    public String getTitle(Resources resources) {
        return resources.getString(Strings.home_section_storage_title);
    }

    @Override
    public String getDescription(Resources resources) {
        return null;
    }

    @Override
    public Collection<HomeItem> getItems(HomeSection.Filter filter) {
        if (filter == null) {
            // With no filter, the stored list itself is returned, not a copy.
            return this.items;
        }
        // The filtered result keeps the original item order.
        List<HomeItem> arrayList = new ArrayList<>(this.items.size());
        for (HomeItem homeItem : this.items) {
            if (filter.accept(homeItem)) {
                arrayList.add(homeItem);
            }
        }
        return arrayList;
    }

    @Override
    public void initialize(Context context) {
        refresh(context);
    }

    @Override
    public void refresh(Context context) {
        // Set only by the USB check below, so it stays false before Lollipop and on televisions.
        boolean addUsbItem = false;
        Preferences preferences = Preferences.getInstance(context);
        StorageVolumes.getInstanceWithin(context, 5000L);
        // The catalogs are fetched once and scanned three times: for user storage, for USB
        // detection and for system catalogs.
        List<LocalCatalog> list = CatalogFactory.getCatalogs(context, true, true);
        List<HomeItem> arrayList = new ArrayList<>(list.size());
        for (LocalCatalog localCatalog : list) {
            // A FileCatalog is added only when the home-screen preference for its storage path
            // allows it; other user-storage catalogs are always added. Each item constructor stats
            // its catalog, so this loop can block.
            if (localCatalog.isUserStorage() && ((!(localCatalog instanceof FileCatalog) || preferences.isHomeScreenFilesystem(((FileCatalog) localCatalog).storage.path, true)))) {
                arrayList.add(new LocalCatalogHomeItem(context, localCatalog));
            }
        }
        StorageCatalog[] catalogs = StorageRegistry.getCatalogs();
        // Registered storage catalogs are added without any filter, after the user-storage items.
        for (StorageCatalog storageCatalog : catalogs) {
            arrayList.add(new LocalCatalogHomeItem(context, storageCatalog));
        }
        if (StorageCompat.lollipopOrLater) {
            if (!DeviceTypes.isTelevision()) {
                boolean hasUsbCatalog = false;
                for (LocalCatalog localCatalog2 : list) {
                    // A FileCatalog on USB external storage already covers USB, so no picker item
                    // is needed.
                    if ((localCatalog2 instanceof FileCatalog) && ((FileCatalog) localCatalog2).storage.type == VolumeInfo.VolumeType.USER_EXTERNAL_USB) {
                        hasUsbCatalog = true;
                        break;
                    }
                }
                if (!hasUsbCatalog) {
                    int length = catalogs.length;
                    int i = 0;
                    // With two registered catalogs where the second is MEDIA, the loop stops at 1
                    // and the item is skipped. With no MEDIA catalog it reaches 2, which equals
                    // length.
                    while (i < length && catalogs[i].type != StorageSource.MEDIA) {
                        i++;
                    }
                    // Offer the USB item only when no media storage catalog exists.
                    addUsbItem = i == length;
                }
            }
            if (addUsbItem) {
                arrayList.add(new UsbStorageHomeItem());
            }
        }
        for (LocalCatalog localCatalog3 : list) {
            // System catalogs come after the storage and USB entries.
            if (!localCatalog3.isUserStorage()) {
                arrayList.add(new LocalCatalogHomeItem(context, localCatalog3));
            }
        }
        if (RootAccess.isRooted(context)) {
            arrayList.add(new RootHomeItem(context));
        }
        // Swapped in only after the whole list is built, so readers see either the old list or the
        // complete new one.
        this.items = arrayList;
    }
}
