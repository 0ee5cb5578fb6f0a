/*
 * Works out which app store installed a package and builds a store link for it. getStoreUri first
 * asks the PackageManager for the recorded installer and matches it against each constant's
 * package name. If that gives nothing, findFallback tries the stores allowed for the package, then
 * the first store app found on the device. The chosen constant's builder turns the package name
 * into a URI string, which is then parsed.
 */
package app.installer;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;

import app.res.Strings;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public enum InstallerSource {
    /**
     * The first argument is stored in flags. AMAZON and AMAZON_UNDERGROUND share one value and
     * build the same URI, and so do the two F_DROID constants.
     */
    GOOGLE_PLAY(Strings.storeGooglePlay, "com.android.vending", s -> googlePlayUri(s)),
    AMAZON(Strings.storeAmazon, "com.amazon.venezia", s -> amazonUri(s)),
    AMAZON_UNDERGROUND(Strings.storeAmazon, "com.amazon.mShop.android", s -> amazonUndergroundUri(s)),
    F_DROID(Strings.storeFdroid, "org.fdroid.fdroid", s -> fdroidUri(s)),
    F_DROID_PRIVILEGED(Strings.storeFdroid, "org.fdroid.fdroid.privileged", s -> fdroidPrivilegedUri(s)),
    SAMSUNG(Strings.storeSamsung, "com.sec.android.app.samsungapps", s -> samsungUri(s));
    
    private interface UriBuilder {
        String build(String packageName);
    }
    
    /**
     * Packages limited to particular stores. For a package listed here, findFallback accepts only
     * the sources in its set; a package not listed has no restriction.
     */
    private static final Map<String,Set<InstallerSource>> installersByPackage;
    static {
        Map<String,Set<InstallerSource>> m = new HashMap<>();
        m.put("nextapp.fx", EnumSet.of(InstallerSource.GOOGLE_PLAY));
        
        m.put("nextapp.fx.rk", EnumSet.of(InstallerSource.GOOGLE_PLAY));
        
        m.put("nextapp.fx.rr", EnumSet.of(InstallerSource.GOOGLE_PLAY));
        
        m.put("nextapp.sdfix", EnumSet.of(InstallerSource.GOOGLE_PLAY));
        
        installersByPackage = Collections.unmodifiableMap(m);
    }
    
    public final int flags;    
    public final String packageName;
    private final UriBuilder uriBuilder;
    
    
    private InstallerSource(int flags, String packageName, UriBuilder uriBuilder) {
        this.flags = flags;        
        this.packageName = packageName;
        this.uriBuilder = uriBuilder;
    }
    
    /**
     * An exact, case-sensitive match on the store's package name; an unknown installer gives null.
     */
    private static InstallerSource findByInstaller(String installerPackageName) {
        for (InstallerSource src: InstallerSource.values()) {
            if (installerPackageName.equals(src.packageName)) {
                return src;
            }
        }
        return null;
    }
    
    private static InstallerSource detectStore(Context context, String contextPackageName) {
        PackageManager pm = context.getPackageManager();
        
        InstallerSource installerSource = InstallerSource.fromInstaller(pm, contextPackageName);
        if (installerSource != null) {
            return installerSource;
        }
        
        return findFallback(context, pm, contextPackageName);
    }
    
    public static InstallerSource fromInstaller(PackageManager pm, String contextPackageName) {
        try {
            // Makes sure the package is installed before asking for its installer; a missing
            // package gives null.
            pm.getPackageInfo(contextPackageName, 0);
        } catch (PackageManager.NameNotFoundException nnf) {
            return null;
        }
        
        String installerPackageName;
        try {
            // A null result from the platform and a RuntimeException are both turned into a null
            // source.
            installerPackageName = pm.getInstallerPackageName(contextPackageName);
        } catch (RuntimeException e) {
            return null;
        }
        if (installerPackageName == null)
            return null;
        
        return findByInstaller(installerPackageName);
    }
    
    public static Uri getStoreUri(Context context, String contextPackageName) {
        InstallerSource installerSource = detectStore(context, contextPackageName);
        if (installerSource == null) {
            return null;
        }
        
        // The builders defined here always return a string, so this null check only matters for a
        // builder that can return null.
        String uriString = installerSource.uriBuilder.build(contextPackageName);
        if (uriString == null)
            return null;
        
        return Uri.parse(uriString);
    }
    
    private static InstallerSource findFallback(Context context, PackageManager pm, String contextPackageName) {
        Set<InstallerSource> table = installersByPackage.get(contextPackageName);
        if (table != null) {
            // This checks the installer of the calling app itself, not of contextPackageName. For
            // example, with nextapp.fx.rk, a GOOGLE_PLAY install of the caller is returned because
            // that package's set allows it.
            InstallerSource installerSource = fromInstaller(pm, context.getPackageName());
            if (installerSource != null && table.contains(installerSource)) {
                return installerSource;
            }
        }
        
        // For a listed package, only its allowed stores are tried. Otherwise every constant is
        // tried in declaration order, and the first store app installed on the device wins, so
        // GOOGLE_PLAY is preferred over AMAZON.
        for (InstallerSource src: InstallerSource.values()) {
            if (table != null && !table.contains(src))
                continue;
            
            try {
                pm.getApplicationInfo(src.packageName, 0);
                return src;
            } catch (PackageManager.NameNotFoundException nnf) {
                // Proceed to next candidate.
            }
        }
        
        return null;
    }
    
    
    
    private static String googlePlayUri(String packageName) {
        return "market://details?id=" + packageName;
    }
    
    private static String amazonUri(String packageName) {
        return "amzn://apps/android?p=" + packageName;
    }
    
    private static String amazonUndergroundUri(String packageName) {
        return "amzn://apps/android?p=" + packageName;
    }
    
    private static String fdroidUri(String packageName) {
        return "https://f-droid.org/packages/" + packageName + '/';
    }
    
    private static String fdroidPrivilegedUri(String packageName) {
        return "https://f-droid.org/packages/" + packageName + '/';
    }
    
    private static String samsungUri(String packageName) {
        return "samsungapps://ProductDetail/" + packageName;
    }
}
