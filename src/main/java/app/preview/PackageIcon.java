/*
 * Finds an app icon for a node that is an APK file or a package-related directory, and wraps it in
 * an overlay badge for preview. load() does the lookup and stores the bare icon, the wrapped
 * drawable and whether the source is an APK. apply() later reads these fields, so it must follow
 * load(), and it shows nothing if load() returned early. isStandardPath is a static test of path
 * shape that does not depend on any instance state.
 */
package app.preview;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import app.drawable.IconMetrics;
import app.drawable.OverlayDrawable;
import app.error.ArchiveException;
import app.error.FilePath;
import app.mime.PathUtils;
import node.BaseNode;
import node.ContainerNode;
import node.FileHandle;
import node.FileNode;
import node.HandleProvider;
import node.Titled;

import nextapp.fx.ui.res.ItemIcons;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class PackageIcon implements PreviewLoader {
    private static final Pattern[] packageNamePatterns = new Pattern[] {
            Pattern.compile("^.*@.*@(.*)-.*"),
            Pattern.compile("^([^-]*)-.*")
    };

    /**
     * Each set lists the directory names allowed at one position of a path, and isStandardPath
     * picks the set by the path's shape.
     */
    private static final Set systemDirs;

    private static final Set userDirs;

    private static final Set dataDirs;

    private static final Set asecDirs;

    private static final Set obbDirs;

    static {
        {
            Set paths = new HashSet();
            paths.add("app");
            paths.add("priv-app");
            systemDirs = Collections.unmodifiableSet(paths);
        }

        {
            Set paths = new HashSet();
            paths.add("user");
            paths.add("user_de");
            userDirs = Collections.unmodifiableSet(paths);
        }

        {
            Set paths = new HashSet();
            paths.add("app-asec");
            paths.add("app-lib");
            paths.add("dalvik-cache");
            paths.add("app");
            paths.add("data");
            dataDirs = Collections.unmodifiableSet(paths);
        }

        {
            Set paths = new HashSet();
            paths.add("asec");
            asecDirs = Collections.unmodifiableSet(paths);
        }

        {
            Set paths = new HashSet();
            paths.add("data");
            paths.add("obb");
            obbDirs = Collections.unmodifiableSet(paths);
        }
    }

    private Drawable overlayDrawable;
    private Drawable iconDrawable;
    private boolean isApk;

    private final Context context;
    private final Titled source;
    private final boolean highRes;

    PackageIcon(Context context, Titled source, boolean highRes) {
        this.context = context;
        this.source = source;
        this.highRes = highRes;
    }

    /**
     * Path elements are indexed from 0. [r, data, app, pkg] passes via dataDirs. [r, data, user,
     * 0, pkg] needs a numeric element 3 and a match in userDirs. [r, system, priv-app, ...] needs
     * at least four elements, and [r, mnt, asec, pkg] needs exactly four. [..., Android, obb, pkg]
     * checks the element two before the last. Any other shape, or a node that is not Titled, gives
     * false.
     */
    static boolean isStandardPath(BaseNode node) {
        if(!(node instanceof Titled)) return false;

        FilePath path = node.getPath();
        int count = path.size();

        String tx;
        Set paths;

        // A path under data whose length is neither 4 nor 5 is rejected here and never reaches the
        // later branches.
        if(count >= 2 && "data".equals(path.getElement(1))) {
            if(count == 4) {
                tx = String.valueOf(path.getElement(2));
                paths = dataDirs;
            } else if(count == 5) {
                try {
                    Integer.parseInt(String.valueOf(path.getElement(3)));
                } catch(NumberFormatException e) {
                    return false;
                }

                tx = String.valueOf(path.getElement(2));
                paths = userDirs;
            } else {
                return false;
            }
        } else if(count >= 4 && "system".equals(path.getElement(1))) {
            tx = String.valueOf(path.getElement(2));
            paths = systemDirs;
        } else if(count == 4 && "mnt".equals(path.getElement(1))) {
            tx = String.valueOf(path.getElement(2));
            paths = asecDirs;
        } else if(count >= 4 && "Android".equals(String.valueOf(path.getElement(count - 3)))) {
            tx = String.valueOf(path.getElement(count - 2));
            paths = obbDirs;
        } else {
            return false;
        }

        return paths.contains(tx);
    }

    private Drawable downscaleIcon(Drawable icon) {
        if(icon == null) return null;
        if(!(icon instanceof BitmapDrawable)) return icon;

        Bitmap bitmap = ((BitmapDrawable) icon).getBitmap();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // Only bitmaps larger than 512 in both dimensions are scaled, so a 1024x400 bitmap is kept
        // as is.
        if(width <= 512 || height <= 512) return icon;

        try {
            int maxDim = 384;
            // The longer side becomes 384: 1024x768 gives a scale of 0.375 and a result of
            // 384x288.
            float scale = maxDim / (float) Math.max(width, height);
            int scaledWidth = (int) (width * scale);
            int scaledHeight = (int) (height * scale);
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, false);
            return new BitmapDrawable(context.getResources(), scaled);
        } catch(OutOfMemoryError | RuntimeException e) {
            return null;
        }
    }

    @Override
    public void load() {
        PackageManager pm = context.getPackageManager();
        Resources res = context.getResources();

        String sourceTitle = String.valueOf(source.getPath().last());
        String ext = PathUtils.getExtension(sourceTitle, true);

        // Only a FileNode with the apk extension takes the archive branch. Anything else is
        // treated as a package name or a directory.
        isApk = source instanceof FileNode && "apk".equals(ext);

        Drawable icon = null;
        String overlayResourceId;

        if(isApk) {
            // Without a handle provider there is no local file to read, so no icon is set.
            if(!(source instanceof HandleProvider)) return;

            FileHandle handle = null;
            try {
                handle = ((HandleProvider) source).getFileHandle(context);

                String path = handle.getFile().getAbsolutePath();
                PackageInfo pi = pm.getPackageArchiveInfo(path, 0);
                if(pi == null) return;

                ApplicationInfo ai = pi.applicationInfo;
                if(ai == null) return;

                // Archive info does not point at its own file. Setting both source paths lets
                // loadIcon read the icon out of the APK.
                ai.sourceDir = path;
                ai.publicSourceDir = path;

                icon = downscaleIcon(ai.loadIcon(pm));

                overlayResourceId = "package_android_overlay_base";
            } catch(ArchiveException e) {
                return;
            } finally {
                // prepare() is called on every handle that was obtained, even after an early
                // return, and its ArchiveException is ignored.
                if(handle != null) {
                    try {
                        handle.prepare();
                    } catch(ArchiveException ignored) {
                    }
                }
            }
        } else {
            // Derive the package name from the directory name, if it carries a suffix.
            String filterTitle = null;
            for(Pattern pattern : packageNamePatterns) {
                Matcher matcher = pattern.matcher(sourceTitle);

                if(matcher.find()) {
                    filterTitle = matcher.group(1);
                    break;
                }
            }

            // A title that neither pattern matches is used whole as the package name.
            if(filterTitle == null) filterTitle = sourceTitle;

            ApplicationInfo ai;
            try {
                ai = pm.getApplicationInfo(filterTitle, 0);
            } catch(PackageManager.NameNotFoundException e) {
                // Not installed: fall back to a single APK inside the directory.
                File directory = new File(source.getTitle());

                // The title is used as a file system path. Zero or several APK files in it give no
                // icon; only a single APK is read.
                if(!directory.exists() || !directory.canRead()) return;

                File file = null;
                File[] files = directory.listFiles();
                if(files == null) return;

                for(File f : files) {
                    if(f.getName().endsWith(".apk")) {
                        // A second APK makes the choice ambiguous, so the lookup stops.
                        if(file != null) return;
                        file = f;
                    }
                }

                if(file == null) return;

                String path = file.getPath();
                PackageInfo packageInfo = pm.getPackageArchiveInfo(path, 0);
                if(packageInfo == null) return;

                ai = packageInfo.applicationInfo;
                if(ai == null) return;

                ai.sourceDir = path;
                ai.publicSourceDir = path;
            }

            icon = downscaleIcon(ai.loadIcon(pm));
            if(icon == null) return;

            // Containers get a folder badge, and other nodes get an app-data badge.
            overlayResourceId = source instanceof ContainerNode
                    ? "folder_overlay_base"
                    : "app_data_overlay_base";
        }

        iconDrawable = icon;

        Drawable overlay = ItemIcons.getFlaggedIcon(context.getResources(), overlayResourceId, highRes);
        // Without an overlay resource, the bare icon stands in for the wrapped one.
        if(overlay == null) {
            overlayDrawable = icon;
            return;
        }

        Rect bounds = ItemIcons.getIconBounds(res, overlayResourceId);
        IconMetrics metrics = ItemIcons.getIconExtra(res, overlayResourceId);
        boolean hasTint = ItemIcons.hasTint(res, overlayResourceId);
        // Bounds are required to place the icon inside the overlay, so without them the bare icon
        // is used as well.
        if(bounds == null) {
            overlayDrawable = icon;
            return;
        }

        // This local variable shadows the field, which is assigned only once the drawable is
        // complete.
        OverlayDrawable overlayDrawable = new OverlayDrawable(overlay, icon, bounds, hasTint);
        if(metrics != null) {
            overlayDrawable.setSkew(metrics);
        }

        this.overlayDrawable = overlayDrawable;
    }

    @Override
    public void apply(PreviewTarget target) {
        // An active target gets the bare APK icon. Otherwise the badged drawable is used, and if
        // load() set neither, the target is left unchanged.
        if(isApk && target.isActive() && iconDrawable != null) {
            target.setIcon(source, iconDrawable, false);
            return;
        }

        if(overlayDrawable != null) {
            target.setIcon(source, overlayDrawable, false);
            return;
        }
    }
}
