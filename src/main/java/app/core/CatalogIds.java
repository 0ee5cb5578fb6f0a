/*
 * Holds the fixed catalog identifiers, which static initializers build once. It also holds the set
 * of ids that count as home catalogs, SDK-level permission flags, and the locale that LocaleUtil
 * forces or undoes. The static blocks run in source order when the class first loads, so every
 * field is set before outside code can read it. The home set is read-only and holds ten of the
 * seventeen catalogs; the permission, clean and search catalogs are left out.
 */
package app.core;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;

import nextapp.xf.IdCatalog;

import app.core3.StorageCompat;

public class CatalogIds {
    public static final IdCatalog appHomeCatalog;
    public static final IdCatalog appPermissionCatalog;
    public static final IdCatalog audioHomeCatalog;
    public static final IdCatalog btHomeCatalog;
    public static final IdCatalog cleanDuplicateCatalog;
    public static final IdCatalog cleanHomeCatalog;
    public static final IdCatalog cleanLargeFileCatalog;
    public static final IdCatalog cloudHomeCatalog;
    public static final IdCatalog imageHomeCatalog;
    public static final IdCatalog networkHomeCatalog;
    public static final IdCatalog videoHomeCatalog;
    public static final IdCatalog searchCatalog;
    public static final IdCatalog searchRecentFileCatalog;
    public static final IdCatalog searchResultCatalog;
    public static final IdCatalog webAccessHomeCatalog;
    public static final IdCatalog connectHomeCatalog;
    public static final IdCatalog connectAudioCatalog;

    /**
     * Holds id strings, not catalog objects, so membership is tested with a catalog's id field. It
     * is backed by a HashSet, so iteration order is not defined.
     */
    public static final Collection<String> homeCatalogIds;

    /**
     * Both flags come from the same test, sdkInt of 23 or more. For example, sdkInt 22 makes both
     * false and 23 makes both true.
     */
    public static final boolean permissionsApi23;
    public static final boolean runtimePermissionsApi;
    static {
        int sdkInt = StorageCompat.sdkInt;
        permissionsApi23 = sdkInt >= 23;
        runtimePermissionsApi = sdkInt >= 23;
    }

    /**
     * LocaleUtil compares the current configuration locale with this one to decide whether to
     * force it or to replace it with the default.
     */
    static final Locale defaultLocale = Locale.US;

    static {
        appHomeCatalog = new IdCatalog("nextapp.fx.app.AppHomeCatalog");
        appPermissionCatalog = new IdCatalog("nextapp.fx.app.AppPermissionCatalog");
        audioHomeCatalog = new IdCatalog("nextapp.fx.media.audio.AudioHomeCatalog");
        btHomeCatalog = new IdCatalog("nextapp.fx.dir.bt.BtHomeCatalog");
        cleanDuplicateCatalog = new IdCatalog("nextapp.fx.clean.CleanDuplicateCatalog");
        cleanHomeCatalog = new IdCatalog("nextapp.fx.clean.CleanHomeCatalog");
        cleanLargeFileCatalog = new IdCatalog("nextapp.fx.clean.CleanLargeFileCatalog");
        searchRecentFileCatalog = new IdCatalog("nextapp.fx.search.SearchRecentFileCatalog");
        cloudHomeCatalog = new IdCatalog("nextapp.fx.dir.cloud.CloudHomeCatalog");
        imageHomeCatalog = new IdCatalog("nextapp.fx.media.image.ImageHomeCatalog");
        networkHomeCatalog = new IdCatalog("nextapp.fx.dir.net.NetworkHomeCatalog");
        videoHomeCatalog = new IdCatalog("nextapp.fx.media.video.VideoHomeCatalog");
        searchCatalog = new IdCatalog("nextapp.fx.search.SearchCatalog");
        searchResultCatalog = new IdCatalog("nextapp.fx.search.SearchResultCatalog");
        webAccessHomeCatalog = new IdCatalog("nextapp.fx.sharing.WebAccessHomeCatalog");
        connectHomeCatalog = new IdCatalog("nextapp.fx.sharing.ConnectHomeCatalog");
        connectAudioCatalog = new IdCatalog("nextapp.fx.sharing.ConnectAudioCatalog");

        // A HashSet keeps a repeated id only once, so two catalogs sharing an id string would give
        // one entry.
        Collection<String> hc = new HashSet<>();
        hc.add(appHomeCatalog.id);
        hc.add(audioHomeCatalog.id);
        hc.add(btHomeCatalog.id);
        hc.add(cloudHomeCatalog.id);
        hc.add(imageHomeCatalog.id);
        hc.add(networkHomeCatalog.id);
        hc.add(webAccessHomeCatalog.id);
        hc.add(connectHomeCatalog.id);
        hc.add(connectAudioCatalog.id);
        hc.add(videoHomeCatalog.id);

        // Callers get a read-only view; add or remove on it throws UnsupportedOperationException.
        homeCatalogIds = Collections.unmodifiableCollection(hc);
    }
}
