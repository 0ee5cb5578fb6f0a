/*
 * Wraps the app's default SharedPreferences file in typed getters and setters, so that callers
 * never handle raw keys, defaults or parsing. Most setters write their value and a "_lastUpdate"
 * timestamp in one committed edit, and getLastUpdate reads that timestamp back. Several "done"
 * flags are stored as version numbers, which the is-methods compare with the number the matching
 * mark-method writes. The class also holds the built-in color schemes as CountMap objects keyed by
 * color role names, and the saved per-volume storage access URIs together with their persistable
 * permissions. Instances come from getInstance, which reuses one held by a PreferencesProvider
 * context when there is one.
 */
package app.core2;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.core.CatalogIds;
import app.error.ArchiveException;
import app.res.Strings;
import app.mime.FileUtils;
import app.mime.StorageVolumes;
import app.mime.VolumeInfo;
import app.prefs.StringSetPrefs;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

/**
 * The annotation silences lint's advice to prefer apply() over commit(). Every editor in this
 * class calls commit(), which writes to disk synchronously on the calling thread. Code that reads
 * the preference right after a setter returns therefore sees the new value, but each setter costs
 * a disk write on whatever thread calls it.
 */
@SuppressLint("ApplySharedPref")
public class Preferences {

    /**
     * Each scheme is a CountMap that maps a color role name to an int color. Schemes built by
     * createThemeFull carry four roles, including "foregroundHex". Schemes built by
     * createThemeCompact carry only "background", "foregroundText" and "foregroundIndex". The maps
     * are shared static objects, so a change to an entry is seen by every caller.
     */
    public static final CountMap SCHEME_DEFAULT;
    public static final CountMap SCHEME_DEFAULT_COMPACT;

    public static final CountMap SCHEME_ORANGE_ON_BLACK;
    public static final CountMap SCHEME_GREEN_ON_BLACK;
    public static final CountMap SCHEME_WHITE_ON_BLACK;
    public static final CountMap SCHEME_WHITE_ON_BLUE;
    public static final CountMap SCHEME_BLACK_ON_WHITE;
    public static final CountMap SCHEME_GRAY_ON_WHITE;

    public static final CountMap SCHEME_ORANGE_ON_BLACK_COMPACT;
    public static final CountMap SCHEME_GREEN_ON_BLACK_COMPACT;
    public static final CountMap SCHEME_WHITE_ON_BLACK_COMPACT;
    public static final CountMap SCHEME_WHITE_ON_BLUE_COMPACT;
    public static final CountMap SCHEME_BLACK_ON_WHITE_GREEN;
    public static final CountMap SCHEME_GRAY_ON_WHITE_COMPACT;
    public static final CountMap SCHEME_LIGHT_SLATE;
    public static final CountMap SCHEME_DARK_SLATE;

    private static final ViewMode DEFAULT_THUMB_MODE = ViewMode.THUMB;

    /**
     * getDirectoryViewerMode uses this value twice: as the default when the key is missing, and as
     * the fallback handed to ViewMode.fromCode.
     */
    public static final ViewMode DEFAULT_VIEW_MODE = ViewMode.ICON;

    private static final FileGroupMode DEFAULT_GROUP_MODE = FileGroupMode.DATE_GROUP;

    /**
     * Lists the tip names that resetHelpTips clears. It is wrapped as unmodifiable once the static
     * block has run. A new tip is reset along with the others only if its name is added here.
     */
    private static final Collection<String> HELP_TIP_NAMES;

    static {
        // A set, so listing a name twice would still reset that tip only once.
        Collection<String> names = new HashSet<>();
        names.add("SystemOpen");
        names.add("SystemStatus");
        names.add("MultipleSelect");
        names.add("ShortcutFromHome");
        names.add("HidingFiles");
        names.add("QuickRename");
        HELP_TIP_NAMES = Collections.unmodifiableCollection(names);
    }

    static {
        // createThemeFull takes its arguments in the order background, foregroundHex,
        // foregroundText, foregroundIndex. Note that the hex color comes before the text color.
        SCHEME_ORANGE_ON_BLACK = createThemeFull(0xFF000000, 0xFFFFCF00, 0xFFFF9F00, 0xFF9FFF00);
        SCHEME_BLACK_ON_WHITE = createThemeFull(0xFFFFFFFF, 0xFF000000, 0xFF00007F, 0xFF007F00);
        SCHEME_GRAY_ON_WHITE = createThemeFull(0xFF5FAFAF, 0xFF00004F, 0xFF000000, 0xFF7F0000);
        SCHEME_GREEN_ON_BLACK = createThemeFull(0xFF000000, 0xFFAFFF00, 0xFF00FF00, 0xFF00FF7F);
        SCHEME_WHITE_ON_BLACK = createThemeFull(0xFF000000, 0xFFFFFFFF, 0xFFAFFFAF, 0xFFFFFFAF);
        SCHEME_WHITE_ON_BLUE = createThemeFull(0xFF00007F, 0xFFFFFFFF, 0xFF7FFFFF, 0xFF7FFF7F);
        // SCHEME_DEFAULT is the same object as SCHEME_WHITE_ON_BLACK, not a copy, so changing one
        // changes both.
        SCHEME_DEFAULT = SCHEME_WHITE_ON_BLACK;

        // createThemeCompact takes its arguments in the order background, foregroundText,
        // foregroundIndex, with no hex role.
        SCHEME_BLACK_ON_WHITE_GREEN = createThemeCompact(0xFFFFFFFF, 0xFF000000, 0xFF007F00);
        SCHEME_GRAY_ON_WHITE_COMPACT = createThemeCompact(0xFF5FAFAF, 0xFF00004F, 0xFF7F0000);
        SCHEME_GREEN_ON_BLACK_COMPACT = createThemeCompact(0xFF000000, 0xFF00FF00, 0xFFAFFF00);
        SCHEME_WHITE_ON_BLACK_COMPACT = createThemeCompact(0xFF000000, 0xFFFFFFFF, 0xFFAFFFAF);
        SCHEME_WHITE_ON_BLUE_COMPACT = createThemeCompact(0xFF00007F, 0xFFFFFFFF, 0xFF7FFF7F);
        SCHEME_DARK_SLATE = createThemeCompact(0xFF001F17, 0xFF17F415, 0xFFA6FDB1);
        SCHEME_LIGHT_SLATE = createThemeCompact(0xFF402D26, 0xFFE9A48B, 0xFFB07B69);
        // SCHEME_DEFAULT_COMPACT is the same object as SCHEME_WHITE_ON_BLUE_COMPACT. Java requires
        // that scheme to be assigned before this line can read it.
        SCHEME_DEFAULT_COMPACT = SCHEME_WHITE_ON_BLUE_COMPACT;
        SCHEME_ORANGE_ON_BLACK_COMPACT = createThemeCompact(0xFF000000, 0xFFFFCF00, 0xFF9FFF00);
    }

    /**
     * Builds a scheme with all four roles, each stored under the role name that loadColorEntry and
     * saveColorEntry also use.
     */
    private static CountMap createThemeFull(
            int background, int foregroundHex, int foregroundText, int foregroundIndex) {
        CountMap colors = new CountMap();
        colors.setCount("background", background);
        colors.setCount("foregroundHex", foregroundHex);
        colors.setCount("foregroundText", foregroundText);
        colors.setCount("foregroundIndex", foregroundIndex);
        return colors;
    }

    /**
     * Same as createThemeFull but with no "foregroundHex" entry. A compact scheme is enough for
     * views that show no hex column, such as the text view colors.
     */
    private static CountMap createThemeCompact(int background, int foregroundText, int foregroundIndex) {
        CountMap colors = new CountMap();
        colors.setCount("background", background);
        colors.setCount("foregroundText", foregroundText);
        colors.setCount("foregroundIndex", foregroundIndex);
        return colors;
    }

    /**
     * Replaces a leading "$STORAGE" marker with the path of the primary storage volume.
     */
    public static String expandStoragePath(Context context, String folderPath) {
        // A null path passes straight through, so resolveDirectory returns null when no stored
        // value and no default exist.
        if (folderPath == null) {
            return null;
        }

        // A path without the marker is returned unchanged, even if it is relative.
        if (!folderPath.startsWith("$STORAGE")) {
            return folderPath;
        }

        // Drops the 8 characters of "$STORAGE". For example, "$STORAGE/Download" with the primary
        // volume at "/mnt/primary" gives "/Download", and java.io.File joins it as a child to give
        // "/mnt/primary/Download". "$STORAGE" alone gives an empty child, and File then yields the
        // volume path itself. Because only the prefix is matched, "$STORAGEX" gives
        // "/mnt/primary/X".
        String relativePath = folderPath.substring(8);
        StorageVolumes sv = StorageVolumes.getInstance(context);
        VolumeInfo vi = sv.getPrimaryVolume();

        File parent = new File(vi.path);
        File file = new File(parent, relativePath);
        return file.getAbsolutePath();
    }

    /**
     * Returns the instance held by the context when the context implements PreferencesProvider and
     * hands back a non-null instance. Otherwise it builds a new wrapper.
     */
    public static Preferences getInstance(Context context) {
        if (context instanceof PreferencesProvider) {
            Preferences preferences = ((PreferencesProvider) context).getPreferences();
            if (preferences != null) {
                return preferences;
            }
        }
        // Nothing is cached here, so each call without a provider makes a new object. All such
        // objects read and write the same default preference file, so their values agree.
        return new Preferences(context);
    }

    private final Context context;
    private final SharedPreferences preferences;

    /**
     * Private so that callers go through getInstance and the provider reuse it offers.
     */
    private Preferences(Context context) {
        this.context = context;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Adds delta to the current size and clamps the result to the range 6 to 30 before storing it.
     * For example, a size of 28 with delta 5 gives 33, which is stored and returned as 30. A size
     * of 7 with delta -4 gives 3, which becomes 6. The clamped size is returned so the caller can
     * apply it without reading it again.
     */
    public int adjustBinaryViewFontSize(int delta) {
        int currentSize = getBinaryViewFontSize();
        int newSize = currentSize + delta;
        newSize = Math.max(6, Math.min(30, newSize));
        SharedPreferences.Editor e = preferences.edit();
        e.putInt("binaryViewFontSize", newSize);
        e.putLong("_lastUpdate", System.currentTimeMillis());
        e.commit();
        return newSize;
    }

    /**
     * Same clamp to the range 6 to 30 as adjustBinaryViewFontSize, applied to the text view size,
     * whose default is 15. For example, 15 with delta 2 stores and returns 17.
     */
    public int adjustTextViewFontSize(int delta) {
        int currentSize = getTextViewFontSize();
        int newSize = currentSize + delta;
        newSize = Math.max(6, Math.min(30, newSize));
        SharedPreferences.Editor e = preferences.edit();
        e.putInt("textViewFontSize", newSize);
        e.putLong("_lastUpdate", System.currentTimeMillis());
        e.commit();
        return newSize;
    }

    /**
     * Reads the key "schemeName.colorName", for example "TextView.background", and copies it into
     * colors only when it is not 0. A stored color of exactly 0 therefore reads the same as a
     * missing one and is left out of the map. Returns whether an entry was copied.
     */
    private boolean loadColorEntry(CountMap colors, String schemeName, String colorName) {
        int value = preferences.getInt(schemeName + "." + colorName, 0);
        if (value == 0) {
            return false;
        }
        colors.setCount(colorName, value);
        return true;
    }

    /**
     * Reads a folder path (or the given default), expands a "$STORAGE" prefix, and returns the
     * folder only if it is a writable directory. When ensure is true and nothing exists at the
     * path, the folders are created first. Otherwise the method returns null.
     */
    private File resolveDirectory(String name, String defaultPath, boolean ensure) {
        String value = preferences.getString(name, defaultPath);
        value = expandStoragePath(context, value);

        if (value == null) {
            return null;
        }

        File path = new File(value);

        // This first check returns an existing usable folder without trying to create anything.
        if (FileUtils.isWritableDirectory(path)) {
            return path;
        }

        // A path that exists but is not a writable directory skips creation. It then fails the
        // second check and yields null.
        if (!path.exists()) {
            if (!ensure) {
                return null;
            }

            // mkdirs also creates missing parent folders. If creation fails, or ensure is false,
            // the result is null rather than an exception.
            if (!path.mkdirs()) {
                return null;
            }
        }

        // Checked again after mkdirs, because a folder that was just created can still fail the
        // writable test.
        if (FileUtils.isWritableDirectory(path)) {
            return path;
        }

        return null;
    }

    /**
     * Each call is its own committed edit with its own timestamp. A null colors map removes the
     * key for this role instead of writing one, which is how a whole saved scheme is cleared.
     */
    private void saveColorEntry(CountMap colors, String schemeName, String colorName) {
        SharedPreferences.Editor e = preferences.edit();
        if (colors == null) {
            e.remove(schemeName + "." + colorName);
        } else {
            e.putInt(schemeName + "." + colorName, colors.getCount(colorName));
        }
        e.putLong("_lastUpdate", System.currentTimeMillis());
        e.commit();
    }

    /**
     * Keys are built from the volume path, so each volume keeps its own URI. For example, a volume
     * at "/mnt/sd" uses "storageAccessLinkUri::/mnt/sd".
     */
    private String storageAccessLinkKey(VolumeInfo volumeInfo) {
        return "storageAccessLinkUri::" + volumeInfo.path;
    }

    /**
     * Sets "helpTip"+name to true. isHelpTipShown then returns true for that name, while tips are
     * globally enabled.
     */
    public void enableHelpTip(String name) {
        setHelpTipFlag(name, true);
    }

    /**
     * The background entry decides the result. If no background is stored the method returns null.
     * If a background is stored, the other three roles are added only when each one is stored with
     * a non-zero value.
     */
    public CountMap getBinaryViewColors() {
        CountMap colors = new CountMap();
        if (!loadColorEntry(colors, "BinaryView", "background")) {
            return null;
        }

        loadColorEntry(colors, "BinaryView", "foregroundText");
        loadColorEntry(colors, "BinaryView", "foregroundHex");
        loadColorEntry(colors, "BinaryView", "foregroundIndex");
        return colors;
    }

    public String getBusyboxPath() {
        return preferences.getString("busyboxPath", null);
    }

    /**
     * The stored int code goes through ViewMode.fromCode, with the same default passed as the
     * fallback.
     */
    public ViewMode getDirectoryViewerMode() {
        return ViewMode.fromCode(
                preferences.getInt("directoryViewerMode", DEFAULT_VIEW_MODE.code), DEFAULT_VIEW_MODE);
    }

    public int getFileSortOrder() {
        return preferences.getInt("fileSortOrder", 0);
    }

    public String getKeyringPasswordHash() {
        return preferences.getString("keyringPasswordHash", null);
    }

    /**
     * The timeout is stored as a string and parsed here. Both a missing value and an unparsable
     * one, such as "abc", give 300.
     */
    public int getKeyringTimeout() {
        String keyringTimeoutStr = preferences.getString("keyringTimeout", null);
        if (keyringTimeoutStr == null) {
            return 300;
        }

        try {
            return Integer.parseInt(keyringTimeoutStr);
        } catch (NumberFormatException e) {
            return 300;
        }
    }

    /**
     * Like getBinaryViewColors but with three roles and no hex entry. A null result means no text
     * view background is stored.
     */
    public CountMap getTextViewColors() {
        CountMap colors = new CountMap();

        if (!loadColorEntry(colors, "TextView", "background")) {
            return null;
        }

        loadColorEntry(colors, "TextView", "foregroundText");
        loadColorEntry(colors, "TextView", "foregroundIndex");
        return colors;
    }

    /**
     * The default folder comes from a string resource and goes through the same "$STORAGE"
     * expansion and writability checks as a stored path.
     */
    public File getDownloadFolder(boolean ensure) {
        return resolveDirectory("folderPathDownload", context.getString(Strings.downloadFolder), ensure);
    }

    public int getEncryptionAesDefaultStrength() {
        return preferences.getInt("encryptionAesDefaultStrength", 256);
    }

    /**
     * The mode is stored as an ordinal. When the key is missing, the ICON ordinal is used. When
     * the stored number matches no constant, fromOrdinal returns null and the method returns
     * SECTION instead.
     */
    public HomeScreenIndexDisplayMode getHomeScreenIndexDisplayMode() {
        HomeScreenIndexDisplayMode mode = HomeScreenIndexDisplayMode.fromOrdinal(
                preferences.getInt("homeScreenIndexDisplayMode", HomeScreenIndexDisplayMode.ICON.ordinal()));
        if (mode == null) {
            return HomeScreenIndexDisplayMode.SECTION;
        }
        return mode;
    }

    public long getHiddenFileIndexLastModified() {
        return preferences.getLong("hiddenFileIndexLastModified", 0);
    }

    public long getLocalIndexLastModified() {
        return preferences.getLong("localIndexLastModified", 0);
    }

    /**
     * The item count stored for the file index; IndexManager compares it with getIndexLimit.
     */
    public int getIndexCount() {
        return preferences.getInt("indexCount", 0);
    }

    /**
     * When no limit is stored, Integer.MAX_VALUE is used, so any stored count falls within it.
     */
    public int getIndexLimit() {
        return preferences.getInt("indexLimit", Integer.MAX_VALUE);
    }

    /**
     * Forgets the stored index item count, as when the index is reset.
     */
    public void clearIndexState() {
        // Removes only the count. Unlike most writers, it does not stamp "_lastUpdate".
        SharedPreferences.Editor e = preferences.edit();
        e.remove("indexCount");
        e.commit();
    }

    /**
     * Stamps "_lastUpdate" so that preference listeners hear of a change stored elsewhere.
     */
    public void notifyChange() {
        SharedPreferences.Editor e = preferences.edit();
        e.putLong("_lastUpdate", System.currentTimeMillis());
        e.commit();
    }

    /**
     * Returns 0 until some writer has stamped the key. The value is the System.currentTimeMillis
     * of the latest stamping write.
     */
    public long getLastUpdate() {
        return preferences.getLong("_lastUpdate", 0);
    }

    /**
     * Stored as a string, with a default of "2". An unparsable string also gives 2.
     */
    public int getHomeBackBehavior() {
        try {
            return Integer.parseInt(
                    preferences.getString("homeBackBehavior", String.valueOf(2)));
        } catch (NumberFormatException e) {
            return 2;
        }
    }

    public int getOptionTextColor() {
        return preferences.getInt("optionTextColor", 0);
    }

    /**
     * Returns the URI saved by setStorageAccessLink for this volume's path, or null if none is
     * saved.
     */
    public Uri getStorageAccessLink(VolumeInfo volumeInfo) {
        String key = storageAccessLinkKey(volumeInfo);
        String value = preferences.getString(key, null);
        if (value == null) {
            return null;
        }
        return Uri.parse(value);
    }

    /**
     * Same string-parsing rule as getKeyringTimeout: a missing or unparsable value gives 300.
     */
    public int getRootAuthenticationTimeout() {
        String rootTimeoutStr = preferences.getString("rootAuthenticationTimeout", null);
        if (rootTimeoutStr == null) {
            return 300;
        }

        try {
            return Integer.parseInt(rootTimeoutStr);
        } catch (NumberFormatException e) {
            return 300;
        }
    }

    public String getRootAuthenticationSecretHash() {
        return preferences.getString("rootAuthenticationSecretHash", null);
    }

    /**
     * The caller supplies the default, so this class fixes no value for an unset type.
     */
    public int getRootAuthenticationType(int defaultValue) {
        return preferences.getInt("rootAuthenticationType", defaultValue);
    }

    public int getTextViewFontSize() {
        return preferences.getInt("textViewFontSize", 15);
    }

    /**
     * Two booleans map onto three modes. When the internal viewer is off, the result is NONE
     * whatever the editor flag says. Otherwise the editor flag, off by default, chooses EDITOR or
     * VIEWER.
     */
    public TextViewerMode getTextViewerMode() {
        if (!preferences.getBoolean("textViewerUseInternal", true)) {
            return TextViewerMode.NONE;
        }
        return preferences.getBoolean("textViewerUseEditor", false)
                ? TextViewerMode.EDITOR
                : TextViewerMode.VIEWER;
    }

    public String getThemeIconSet() {
        // The default is prefixed with the running package name, so a stored value names a package
        // and an icon set separated by "/".
        return preferences.getString("themeIconSet6",
                context.getPackageName() + "/fx_dynamic_copper");
    }

    public String getThemeIconShape() {
        return preferences.getString("themeIconShape", "mixed");
    }

    /**
     * Only the default depends on isDeveloperTV. A stored theme is returned as it is, even on a
     * television.
     */
    public String getThemeName() {
        return preferences.getString("theme6",
                context.getPackageName() + '/' + (isDeveloperTV()
                        ? "materiald_gray"
                        : "material_white"));
    }

    /**
     * Package-private. Returns -1 when nothing has been stored.
     */
    long getTrialPlusExpiration() {
        return preferences.getLong("trialPlusExpiration", -1);
    }

    public int getTrimColorAccent() {
        return preferences.getInt("trimColorAccent4", 0);
    }

    public int getTrimColorBase() {
        return preferences.getInt("trimColorBase4", 0);
    }

    /**
     * Lines the text editor keeps visible below the cursor once typing has carried it out of view.
     */
    public int getTypingScrollRateExtreme() {
        return preferences.getInt("typingScrollRateExtreme", 6);
    }

    /**
     * Lines the text editor keeps visible below the cursor while typing near the bottom edge.
     */
    public int getTypingScrollRateNormal() {
        return preferences.getInt("typingScrollRateNormal", 2);
    }

    public String getWallpaperSelection() {
        return preferences.getString("wallpaperSelection", null);
    }

    /**
     * Stored as a string, which setWallpaperOpacity writes with String.valueOf so that it parses
     * back. A missing or unparsable value gives 30.
     */
    public int getWallpaperOpacity() {
        try {
            return Integer.parseInt(preferences.getString("wallpaperOpacity", "30"));
        } catch (NumberFormatException e) {
            return 30;
        }
    }

    /**
     * Each ZoomSetting has its own key, and a screen with no saved level reads 0.
     */
    public int getZoomLevel(ZoomSetting setting) {
        return preferences.getInt(setting.zoomKey, 0);
    }

    /**
     * Stored as a string, with a default of "1". An unparsable string also gives 1.
     */
    public int getAnimationHomeType() {
        try {
            return Integer.parseInt(preferences.getString("animationHomeType", String.valueOf(1)));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    public int getBinaryViewFontSize() {
        return preferences.getInt("binaryViewFontSize", 15);
    }

    public boolean isAnimation() {
        return preferences.getBoolean("animation", true);
    }

    /**
     * True only when all three hold: the static CatalogIds.permissionsApi23 flag, the general
     * animation setting, and the explore animation setting. Turning off "animation" therefore
     * turns this off too.
     */
    public boolean isAnimationExplore() {
        return
                        CatalogIds.permissionsApi23 && isAnimation()
                        && preferences.getBoolean("animationExplore", true);
    }

    public boolean isAudioAlbumArt() {
        return preferences.getBoolean("audioAlbumArt", true);
    }

    public boolean isAudioPlayerUseInternal() {
        return preferences.getBoolean("audioPlayerUseInternal", true);
    }

    /**
     * Returns true without reading the preference unless DeviceTypes.isOldAndroid() is true. Only
     * on such devices can the stored setting turn this off.
     */
    public boolean isContentUriOpen() {
        if (!DeviceTypes.isOldAndroid()) {
            return true;
        }

        return preferences.getBoolean("contentUriOpen7", true);
    }

    public boolean isDebugSlowOperations() {
        return preferences.getBoolean("debugSlowOperations", false);
    }

    public boolean isDeveloperOptions() {
        return preferences.getBoolean("developerOptions", false);
    }

    public boolean isIndexPromptDismissed() {
        return preferences.getBoolean("indexPromptDismissed", false);
    }

    public boolean isInlinePathBar() {
        return preferences.getBoolean("pathBarInline", false);
    }

    /**
     * A television always counts, whatever is stored. On other devices the stored flag decides.
     * The result also picks the default theme in getThemeName.
     */
    public boolean isDeveloperTV() {
        return DeviceTypes.isTelevision() || preferences.getBoolean("developerTV", false);
    }

    public boolean isExpandBookmarkPaths() {
        return preferences.getBoolean("expandBookmarkPaths", false);
    }

    public boolean isFileShowHidden() {
        return preferences.getBoolean("fileShowHidden", false);
    }

    public boolean isFileSortDescending() {
        return preferences.getBoolean("fileSortDescending", false);
    }

    public boolean isFileTransferErrorAutoResume() {
        return preferences.getBoolean("fileTransferErrorAutoResume3", true);
    }

    public boolean isFileTransferErrorRetainPartial() {
        return preferences.getBoolean("fileTransferErrorRetainPartial", false);
    }

    public boolean isFileViewAutoRefresh() {
        return preferences.getBoolean("fileViewAutoRefresh", true);
    }

    public boolean isFileViewFoldersFirst() {
        return preferences.getBoolean("fileViewFoldersFirst", true);
    }

    public boolean isFileViewIconOverlay() {
        return preferences.getBoolean("fileViewIconOverlay", true);
    }

    public boolean isFileViewImageThumbnails() {
        return preferences.getBoolean("fileViewImageThumbnails", true);
    }

    public boolean isFileViewTextThumbnails() {
        return preferences.getBoolean("fileViewTextThumbnails", true);
    }

    /**
     * The key is the base key with the suffix appended. For example, the suffix "Video" reads
     * "fileViewImageThumbnailsVideo". Every such key defaults to true.
     */
    public boolean isFileViewImageThumbnailsFor(String suffix) {
        return preferences.getBoolean("fileViewImageThumbnails" + suffix, true);
    }

    public boolean isFileViewNameTruncation() {
        return preferences.getBoolean("fileViewNameTruncation", true);
    }

    public boolean isFileViewOpenNewFiles() {
        return preferences.getBoolean("fileViewOpenNewFiles", true);
    }

    public boolean isFileViewOpenNewFolders() {
        return preferences.getBoolean("fileViewOpenNewFolders", true);
    }

    public boolean isFileViewSortIndicator() {
        return preferences.getBoolean("fileViewSortIndicator", true);
    }

    public boolean isFileViewStorageOverview() {
        return preferences.getBoolean("fileViewStorageOverview", true);
    }

    /**
     * Loads the stored string set under "filesystemRemountSupport" and checks whether this exact
     * mount point string is in it.
     */
    public boolean isFilesystemRemountSupported(String mountPoint) {
        StringSetPrefs set = new StringSetPrefs(preferences, "filesystemRemountSupport");
        return set.contains(mountPoint);
    }

    private boolean isHelpTipsEnabled() {
        return preferences.getBoolean("helpTipsEnabled", true);
    }

    /**
     * While help tips are globally disabled, every name reports as already shown, whatever its own
     * flag says. Otherwise a tip counts as shown only after its "helpTip"+name flag has been set
     * to true.
     */
    public boolean isHelpTipShown(String name) {
        if (!isHelpTipsEnabled()) {
            return true;
        }

        return preferences.getBoolean("helpTip" + name, false);
    }

    public boolean isHelpWarningSearchRemoteRecursive() {
        return preferences.getBoolean("helpWarningSearchRemoteRecursive", false);
    }

    /**
     * The name is appended to "homeScreen". The caller supplies the default because different
     * entries start out differently.
     */
    public boolean isHomeScreen(String name, boolean defaultValue) {
        return preferences.getBoolean("homeScreen" + name, defaultValue);
    }

    /**
     * The mount point is appended to the key as it is. For example, "/system" reads
     * "homeScreenFilesystem_/system".
     */
    public boolean isHomeScreenFilesystem(String mountPoint, boolean defaultValue) {
        return preferences.getBoolean("homeScreenFilesystem_" + mountPoint, defaultValue);
    }

    /**
     * The home screen customize setting for listing all catalogs; off unless set.
     */
    public boolean isAllCatalogsEnabled() {
        return preferences.getBoolean("homeScreenAllCatalogs", false);
    }

    public boolean isHomeScreenQuickSearch() {
        return preferences.getBoolean("homeScreenQuickSearch3", false);
    }

    public boolean isHomeScreenUsagePlot() {
        return preferences.getBoolean("homeScreenUsagePlot", true);
    }

    public boolean isIconRotated() {
        return preferences.getBoolean("iconRotated", false);
    }

    public boolean isImageCastEnabled() {
        return preferences.getBoolean("imageCastEnabled", true);
    }

    public boolean isImageViewerUseInternal() {
        return preferences.getBoolean("imageViewerUseInternal", true);
    }

    public boolean isInitialSetupBookmarksDone() {
        // Any stored version of 15 or more counts as done. markInitialSetupBookmarks writes 16, so
        // a stored 15 or 16 both pass, while an unset value of -1 does not.
        return preferences.getInt("initialSetupBookmarksVersion", -1) >= 15;
    }

    public boolean isLanguageForceDefault() {
        return preferences.getBoolean("languageForceDefault", false);
    }

    public boolean isLegacyFeatureEnabled() {
        // A constant that reads no preference.
        return false;
    }

    public boolean isLicenseAccepted() {
        // An exact match with 3, the number markLicenseAccepted writes. Any other stored number
        // reads as not accepted.
        return preferences.getInt("acceptedLicenseVersion", -1) == 3;
    }

    public boolean isLayoutTablet() {
        // A device without a large screen is never treated as a tablet. On a large screen the
        // setting is on unless it has been stored as false.
        return DeviceTypes.isLargeScreen() && preferences.getBoolean("layoutTablet", true);
    }

    public boolean isLocalDirectoryUsageAutomaticCalculation() {
        return preferences.getBoolean("localDirectoryUsageAutomaticCalculation", true);
    }

    public boolean isMediaDatabaseSync() {
        return preferences.getBoolean("mediaDatabaseSync", true);
    }

    public boolean isMediaQuickLock() {
        return preferences.getBoolean("mediaQuickLock", false);
    }

    public boolean isNavigationLarge() {
        return preferences.getBoolean("navigationLarge", false);
    }

    /**
     * Whether ownership and mode are shown for every item, not only for items whose mode is not the
     * usual one.
     */
    public boolean alwaysShowPermissions() {
        return preferences.getBoolean("alwaysShowPermissions", false);
    }

    public boolean isNetworkPermissionsVisible() {
        return preferences.getBoolean("networkPermissionsVisible", false);
    }

    public boolean isNomediaThumbnails() {
        return preferences.getBoolean("nomediaThumbnails", false);
    }

    public boolean isProtectionDeleteConfirm() {
        return preferences.getBoolean("protectionDeleteConfirm", true);
    }

    public boolean isRootAllowUnauthorizedReadOnly() {
        return preferences.getBoolean("rootAllowUnauthorizedReadOnly", false);
    }

    public boolean isRootPackageInstallerDefault() {
        return preferences.getBoolean("rootPackageInstallerDefault", false);
    }

    public boolean isRootRemountReadWriteWarning() {
        return preferences.getBoolean("rootRemountReadWriteWarning", true);
    }

    public boolean isRootWarningShown() {
        // An exact match with 1, the number markRootWarningShown writes.
        return preferences.getInt("rootWarningVersion", -1) == 1;
    }

    public boolean isRootWritableFilesystemCheck() {
        return preferences.getBoolean("rootWritableFilesystemCheck", true);
    }

    public boolean isStorageSandbox() {
        return preferences.getBoolean("storageSandbox", false);
    }

    public boolean isRoundedCorners() {
        return preferences.getBoolean("roundedCorners", true);
    }

    public boolean isSwipeRefresh() {
        return preferences.getBoolean("swipeRefresh", true);
    }

    /**
     * Whether the image viewer offers its navigation pad ("target") action.
     */
    public boolean isTargetEnabled() {
        return preferences.getBoolean("targetEnabled", false);
    }

    public boolean isTextEditAutoIndent() {
        return preferences.getBoolean("textEditAutoIndent", true);
    }

    public boolean isTextEditCorrections() {
        return preferences.getBoolean("textEditCorrections", true);
    }

    public boolean isTextEditShortcutBar() {
        return preferences.getBoolean("textEditShortcutBar", false);
    }

    public boolean isTextEditWarningReadOnly() {
        return preferences.getBoolean("textEditWarningReadOnly", true);
    }

    public boolean isTextViewFixedFont() {
        return preferences.getBoolean("textViewFixedFont", false);
    }

    public boolean isTextViewLightFont() {
        return preferences.getBoolean("textViewLightFont", true);
    }

    public boolean isTextViewLineNumbers() {
        return preferences.getBoolean("textViewLineNumbers", false);
    }

    public boolean isTextViewLineWrap() {
        return preferences.getBoolean("textViewLineWrap", true);
    }

    public boolean isTextVolumeNavigationEnabled() {
        return preferences.getBoolean("textVolumeNavigationEnabled", true);
    }

    public boolean isTextVolumeNavigationReversed() {
        return preferences.getBoolean("textVolumeNavigationReversed", false);
    }

    public boolean isTutorialComplete() {
        // An exact match with 4, the number markTutorialComplete writes.
        return preferences.getInt("tutorialVersion", -1) == 4;
    }

    public boolean isVideoPlayerUseInternal() {
        return preferences.getBoolean("videoPlayerUseInternal", true);
    }

    /**
     * Whether the image viewer wakes the screen when it is switched off while an image is shown.
     */
    public boolean isWakeOnScreenOff() {
        return preferences.getBoolean("wakeOnScreenOff", false);
    }

    public boolean isWallpaperUseSystem() {
        return preferences.getBoolean("wallpaperUseSystem", true);
    }

    /**
     * Writes 16, which passes the ">= 15" test in isInitialSetupBookmarksDone.
     */
    public void markInitialSetupBookmarks() {
        SharedPreferences.Editor e = preferences.edit();
        e.putInt("initialSetupBookmarksVersion", 16);
        e.putLong("_lastUpdate", System.currentTimeMillis());
        e.commit();
    }

    /**
     * Records that the about screen has been shown.
     */
    public void markAboutShown() {
        // Unlike most writers, this does not stamp "_lastUpdate".
        SharedPreferences.Editor e = preferences.edit();
        e.putBoolean("aboutShown", true);
        e.commit();
    }

    public void markLicenseAccepted() {
        SharedPreferences.Editor e = preferences.edit();
        e.putInt("acceptedLicenseVersion", 3);
        e.putLong("_lastUpdate", System.currentTimeMillis());
        e.commit();
    }

    public void markRootWarningShown() {
        SharedPreferences.Editor e = preferences.edit();
        e.putInt("rootWarningVersion", 1);
        e.putLong("_lastUpdate", System.currentTimeMillis());
        e.commit();
    }

    public void markTutorialComplete() {
        SharedPreferences.Editor e = preferences.edit();
        e.putInt("tutorialVersion", 4);
        e.putLong("_lastUpdate", System.currentTimeMillis());
        e.commit();
    }

    /**
     * Sets each listed tip back to false, so it shows again, and also clears the remote recursive
     * search warning. Each reset is a separate commit with its own timestamp. The global
     * "helpTipsEnabled" switch is left as it is.
     */
    public void resetHelpTips() {
        for (String tipName : HELP_TIP_NAMES) {
            setHelpTipFlag(tipName, false);
        }
        setHelpWarningSearchRemoteRecursive(false);
    }

    /**
     * Writes the four binary view roles as four separate commits. Passing null removes all four
     * keys, after which getBinaryViewColors returns null.
     */
    public void saveBinaryViewColors(CountMap colors) {
        saveColorEntry(colors, "BinaryView", "background");
        saveColorEntry(colors, "BinaryView", "foregroundText");
        saveColorEntry(colors, "BinaryView", "foregroundHex");
        saveColorEntry(colors, "BinaryView", "foregroundIndex");
    }

    /**
     * Writes the three text view roles. Passing null removes them, after which getTextViewColors
     * returns null.
     */
    public void saveTextViewColors(CountMap colors) {
        saveColorEntry(colors, "TextView", "background");
        saveColorEntry(colors, "TextView", "foregroundText");
        saveColorEntry(colors, "TextView", "foregroundIndex");
    }

    /**
     * The "helpTip" prefix here must match the one isHelpTipShown reads.
     */
    private void setHelpTipFlag(String tipName, boolean value) {
        String key = "helpTip" + tipName;
        SharedPreferences.Editor e = preferences.edit();
        e.putBoolean(key, value);
        e.putLong("_lastUpdate", System.currentTimeMillis());
        e.commit();
    }

    /**
     * Unlike adjustBinaryViewFontSize, this stores the size without clamping it.
     */
    public void setBinaryViewFontSize(int fontSize) {
        SharedPreferences.Editor e = preferences.edit();
        e.putInt("binaryViewFontSize", fontSize);
        e.putLong("_lastUpdate", System.currentTimeMillis());
        e.commit();
    }

    public void setDeveloperOptions(boolean enabled) {
        SharedPreferences.Editor e = preferences.edit();
        e.putBoolean("developerOptions", enabled);
        e.putLong("_lastUpdate", System.currentTimeMillis());
        e.commit();
    }

    public void setIndexPromptDismissed(boolean dismissed) {
        SharedPreferences.Editor e = preferences.edit();
        e.putBoolean("indexPromptDismissed", dismissed);
        e.putLong("_lastUpdate", System.currentTimeMillis());
        e.commit();
    }

    public void setDirectoryViewerMode(ViewMode mode) {
        // USAGE and null are never stored; both are saved as CARD instead. Only the mode's int
        // code is written.
        if (mode == null || mode == ViewMode.USAGE) {
            mode = ViewMode.CARD;
        }

        SharedPreferences.Editor e = preferences.edit();
        e.putInt("directoryViewerMode", mode.code);
        e.putLong("_lastUpdate", System.currentTimeMillis());
        e.commit();
    }

    public void setEncryptionAesDefaultStrength(int keyStrength) {
        // Only 128 and 256 are kept. Any other value, such as 192, is stored as 256.
        if (keyStrength != 128 && keyStrength != 256) {
            keyStrength = 256;
        }
        SharedPreferences.Editor e = preferences.edit();
        e.putInt("encryptionAesDefaultStrength", keyStrength);
        e.putLong("_lastUpdate", System.currentTimeMillis());
        e.commit();
    }

    public void setFileShowHidden(boolean value) {
        SharedPreferences.Editor e = preferences.edit();
        e.putBoolean("fileShowHidden", value);
        e.putLong("_lastUpdate", System.currentTimeMillis());
        e.commit();
    }

    public void setFileSortDescending(boolean value) {
        SharedPreferences.Editor e = preferences.edit();
        e.putBoolean("fileSortDescending", value);
        e.putLong("_lastUpdate", System.currentTimeMillis());
        e.commit();
    }

    public void setFileSortOrder(int value) {
        SharedPreferences.Editor e = preferences.edit();
        e.putInt("fileSortOrder", value);
        e.putLong("_lastUpdate", System.currentTimeMillis());
        e.commit();
    }

    /**
     * Loads the stored string set, adds or removes the mount point, and writes the whole set back
     * in the same commit as the timestamp. Adding a member twice or removing an absent one leaves
     * the set unchanged.
     */
    public void setFilesystemRemountSupport(String mountPoint, boolean value) {
        StringSetPrefs set = new StringSetPrefs(preferences, "filesystemRemountSupport");
        if (value) {
            set.add(mountPoint);
        } else {
            set.remove(mountPoint);
        }

        SharedPreferences.Editor e = preferences.edit();
        set.save(e);
        e.putLong("_lastUpdate", System.currentTimeMillis());
        e.commit();
    }

    public void setHelpWarningSearchRemoteRecursive(boolean value) {
        SharedPreferences.Editor e = preferences.edit();
        e.putBoolean("helpWarningSearchRemoteRecursive", value);
        e.putLong("_lastUpdate", System.currentTimeMillis());
        e.commit();
    }

    public void setHomeScreen(String name, boolean value) {
        SharedPreferences.Editor e = preferences.edit();
        e.putBoolean("homeScreen" + name, value);
        e.putLong("_lastUpdate", System.currentTimeMillis());
        e.commit();
    }

    public void setHomeScreenFilesystem(String mountPoint, boolean value) {
        SharedPreferences.Editor e = preferences.edit();
        e.putBoolean("homeScreenFilesystem_" + mountPoint, value);
        e.putLong("_lastUpdate", System.currentTimeMillis());
        e.commit();
    }

    public void setAllCatalogsEnabled(boolean value) {
        SharedPreferences.Editor e = preferences.edit();
        e.putBoolean("homeScreenAllCatalogs", value);
        e.putLong("_lastUpdate", System.currentTimeMillis());
        e.commit();
    }

    public void setHomeScreenIndexDisplayMode(HomeScreenIndexDisplayMode mode) {
        // A null mode is stored as SECTION. The ordinal is written, which fromOrdinal turns back
        // into a constant.
        if (mode == null) {
            mode = HomeScreenIndexDisplayMode.SECTION;
        }

        SharedPreferences.Editor e = preferences.edit();
        e.putInt("homeScreenIndexDisplayMode", mode.ordinal());
        e.putLong("_lastUpdate", System.currentTimeMillis());
        e.commit();
    }

    public void setHomeScreenUsagePlot(boolean value) {
        SharedPreferences.Editor e = preferences.edit();
        e.putBoolean("homeScreenUsagePlot", value);
        e.putLong("_lastUpdate", System.currentTimeMillis());
        e.commit();
    }

    public void setImageCastEnabled(boolean enabled) {
        SharedPreferences.Editor e = preferences.edit();
        e.putBoolean("imageCastEnabled", enabled);
        e.putLong("_lastUpdate", System.currentTimeMillis());
        e.commit();
    }

    public void setOptionTextColor(int foregroundColor) {
        SharedPreferences.Editor e = preferences.edit();
        e.putInt("optionTextColor", foregroundColor);
        e.putLong("_lastUpdate", System.currentTimeMillis());
        e.commit();
    }

    public void setRootAuthentication(int type, String secretHash) {
        // The type and hash go into one commit, so they are always written together.
        SharedPreferences.Editor e = preferences.edit();
        e.putInt("rootAuthenticationType", type);
        e.putString("rootAuthenticationSecretHash", secretHash);
        e.putLong("_lastUpdate", System.currentTimeMillis());
        e.commit();
    }

    public void setSplitWindowEnabled(boolean enabled) {
        SharedPreferences.Editor e = preferences.edit();
        e.putBoolean("splitWindowEnabled", enabled);
        e.putLong("_lastUpdate", System.currentTimeMillis());
        e.commit();
    }

    /**
     * Persistable URI permissions need API 19, which the annotation declares. The method saves or
     * clears this volume's URI, then takes or releases read and write permission on it.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void setStorageAccessLink(VolumeInfo volumeInfo, Uri uri) throws ArchiveException {
        // The old URI is read before it is overwritten, because releasing its permission needs it.
        Uri existingUri = getStorageAccessLink(volumeInfo);

        String key = storageAccessLinkKey(volumeInfo);
        SharedPreferences.Editor e = preferences.edit();
        if (uri == null) {
            e.remove(key);
        } else {
            e.putString(key, uri.toString());
        }
        e.putLong("_lastUpdate", System.currentTimeMillis());
        // The preference is committed before any permission call. If the call below throws, the
        // stored value has already changed.
        e.commit();

        try {
            if (uri == null) {
                // When clearing a link that was never saved, there is nothing to release.
                if (existingUri == null) {
                    return;
                }

                ContentResolver cr = context.getContentResolver();
                cr.releasePersistableUriPermission(
                        existingUri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } else {
                ContentResolver cr = context.getContentResolver();
                cr.takePersistableUriPermission(
                        uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        } catch (SecurityException e1) {
            // A SecurityException from either permission call is rethrown as an ArchiveException.
            throw ArchiveException.internalError(e1);
        }
    }

    public void setTextEditCorrections(boolean enabled) {
        SharedPreferences.Editor e = preferences.edit();
        e.putBoolean("textEditCorrections", enabled);
        e.putLong("_lastUpdate", System.currentTimeMillis());
        e.commit();
    }

    public void setTextEditShortcutBar(boolean textEditShortcutBarEnabled) {
        SharedPreferences.Editor e = preferences.edit();
        e.putBoolean("textEditShortcutBar", textEditShortcutBarEnabled);
        e.putLong("_lastUpdate", System.currentTimeMillis());
        e.commit();
    }

    public void setTextViewFixedFont(boolean textViewFixedFontEnabled) {
        SharedPreferences.Editor e = preferences.edit();
        e.putBoolean("textViewFixedFont", textViewFixedFontEnabled);
        e.putLong("_lastUpdate", System.currentTimeMillis());
        e.commit();
    }

    public void setTextViewFontSize(int fontSize) {
        SharedPreferences.Editor e = preferences.edit();
        e.putInt("textViewFontSize", fontSize);
        e.putLong("_lastUpdate", System.currentTimeMillis());
        e.commit();
    }

    public void setTextViewLineNumbers(boolean textViewLineNumbersEnabled) {
        SharedPreferences.Editor e = preferences.edit();
        e.putBoolean("textViewLineNumbers", textViewLineNumbersEnabled);
        e.putLong("_lastUpdate", System.currentTimeMillis());
        e.commit();
    }

    public void setTextViewLineWrap(boolean textViewLineWrapEnabled) {
        SharedPreferences.Editor e = preferences.edit();
        e.putBoolean("textViewLineWrap", textViewLineWrapEnabled);
        e.putLong("_lastUpdate", System.currentTimeMillis());
        e.commit();
    }

    public void setThemeIconSet(String iconSet) {
        SharedPreferences.Editor e = preferences.edit();
        e.putString("themeIconSet6", iconSet);
        e.putLong("_lastUpdate", System.currentTimeMillis());
        e.commit();
    }

    public void setThemeIconShape(String iconShape) {
        SharedPreferences.Editor e = preferences.edit();
        e.putString("themeIconShape", iconShape);
        e.putLong("_lastUpdate", System.currentTimeMillis());
        e.commit();
    }

    public void setThemeName(String themeName) {
        SharedPreferences.Editor e = preferences.edit();
        e.putString("theme6", themeName);
        e.putLong("_lastUpdate", System.currentTimeMillis());
        e.commit();
    }

    /**
     * Package-private. After the commit it sends a local in-process broadcast, so receivers that
     * read the preference see the new value.
     */
    void setTrialPlusExpiration(long value) {
        SharedPreferences.Editor e = preferences.edit();
        e.putLong("trialPlusExpiration", value);
        e.putLong("_lastUpdate", System.currentTimeMillis());
        e.commit();
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent("nextapp.fx.intent.action.MODULE_CONFIGURATION_UPDATE"));
    }

    /**
     * Both trim colors go into one commit, so a reader never sees a new base with an old accent.
     */
    public void setTrimColors(int base, int accent) {
        SharedPreferences.Editor e = preferences.edit();
        e.putInt("trimColorBase4", base);
        e.putInt("trimColorAccent4", accent);
        e.putLong("_lastUpdate", System.currentTimeMillis());
        e.commit();
    }

    /**
     * Stored as a string, matching the string parse in getWallpaperOpacity.
     */
    public void setWallpaperOpacity(int value) {
        SharedPreferences.Editor e = preferences.edit();
        e.putString("wallpaperOpacity", String.valueOf(value));
        e.putLong("_lastUpdate", System.currentTimeMillis());
        e.commit();
    }

    public void setWallpaperSelection(String wallpaperData) {
        SharedPreferences.Editor e = preferences.edit();
        e.putString("wallpaperSelection", wallpaperData);
        e.putLong("_lastUpdate", System.currentTimeMillis());
        e.commit();
    }

    public void setWallpaperUseSystem(boolean value) {
        SharedPreferences.Editor e = preferences.edit();
        e.putBoolean("wallpaperUseSystem", value);
        e.putLong("_lastUpdate", System.currentTimeMillis());
        e.commit();
    }

    /**
     * The key comes from the ZoomSetting constant, the same one getZoomLevel reads.
     */
    public void setZoomLevel(ZoomSetting setting, int zoomLevel) {
        SharedPreferences.Editor e = preferences.edit();
        e.putInt(setting.zoomKey, zoomLevel);
        e.putLong("_lastUpdate", System.currentTimeMillis());
        e.commit();
    }

    /**
     * Stamps only the hidden file index time. It does not touch "_lastUpdate".
     */
    public void touchHiddenFileIndex() {
        SharedPreferences.Editor e = preferences.edit();
        e.putLong("hiddenFileIndexLastModified", System.currentTimeMillis());
        e.commit();
    }

    /**
     * One timestamp is taken and used for both keys, so the two stored times are equal.
     */
    public void touchIndexTimestamps() {
        long now = System.currentTimeMillis();
        SharedPreferences.Editor e = preferences.edit();
        e.putLong("hiddenFileIndexLastModified", now);
        e.putLong("localIndexLastModified", now);
        e.commit();
    }

    /**
     * Stored by ordinal, so reordering these constants changes the meaning of values already
     * saved.
     */
    public enum HomeScreenIndexDisplayMode {
        SECTION(false, true),
        GRID(false, false),
        ICON(true, false);

        public final boolean showsIcon;
        public final boolean showsTitle;

        /**
         * The first argument controls the icon and the second the title. SECTION shows only the
         * title, GRID shows neither, and ICON shows only the icon.
         */
        HomeScreenIndexDisplayMode(boolean showIcon, boolean showTitle) {
            this.showsIcon = showIcon;
            this.showsTitle = showTitle;
        }

        /**
         * Searches the constants for a matching ordinal. An unmatched number, such as 5, returns
         * null, which getHomeScreenIndexDisplayMode turns into SECTION.
         */
        private static HomeScreenIndexDisplayMode fromOrdinal(int ordinal) {
            for (HomeScreenIndexDisplayMode mode : values()) {
                if (mode.ordinal() == ordinal) {
                    return mode;
                }
            }

            return null;
        }

    }

    /**
     * Marks an object (an activity) that follows preference changes.
     */
    public interface ChangeListener {
    }

    /**
     * A context implementing this interface lets getInstance hand out its instance. Returning null
     * makes getInstance build a new one.
     */
    public interface PreferencesProvider {
        Preferences getPreferences();
    }

    /**
     * getTextViewerMode derives this from the two stored booleans; it is never stored directly.
     */
    public enum TextViewerMode {
        NONE,
        VIEWER,
        EDITOR
    }

    /**
     * Each constant holds the preference key for one screen's zoom level. Renaming a key loses any
     * level saved under the old one.
     */
    public enum ZoomSetting {
        HOME("zoomHome"),

        MEDIA_HOME("zoomMediaHome"),

        APP_HOME("zoomAppHome"),

        CLEAN_HOME("zoomCleanHome"),

        SHARING_HOME("zoomSharingHome"),

        NETWORK_HOME("zoomNetworkHome"),

        DIRECTORY("zoomDirectory"),

        AUDIO_SIMPLE("zoomAudioSimple"),

        AUDIO_TRACK_LIST("zoomAudioTrackList"),

        AUDIO_ALBUM_LIST("zoomAudioAlbumList"),

        AUDIO_PLAYLIST_MEMBER_LIST("zoomAudioPlaylistMemberList"),

        IMAGE_LIST("zoomImageList"),

        IMAGE_THUMBNAIL("zoomImageThumbnail"),

        IMAGE_HOME("zoomImageHome"),

        VIDEO_LIST("zoomVideoList"),

        VIDEO_HOME("zoomVideoHome"),

        APP_LIST("zoomAppList"),

        SEARCH_RESULT("zoomSearchResult");

        public final String zoomKey;

        ZoomSetting(String zoomKey) {
            this.zoomKey = zoomKey;
        }
    }

    public enum FileGroupMode {
        NAME(1),
        DATE(2),

        DATE_GROUP(3);

        private final int sortOrder;

        FileGroupMode(int sortOrder) {
            this.sortOrder = sortOrder;
        }

    }

}
