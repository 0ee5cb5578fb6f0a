/*
 * Paints a content background either with the device wallpaper, dimmed by an opacity setting, or
 * with the theme's plain content color. update() picks the path from the theme's translucent flag.
 * The wallpaper path loads and tints the drawable on a new thread, then posts the result through a
 * Handler bound to the constructing thread's looper, so the views are changed on that thread.
 */
package nextapp.fx.ui.content;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import app.wallpaper.WallpaperSetter;

import app.core3.MemoryAllocationException;

import app.drawable.ColorUtil;

import app.res.Strings;

import app.ui.layout.ThemeBuilder;

import app.ui.util.ToastUtil;

import nextapp.fx.ui.res.Theme;

class WallpaperRenderer {
    private final View backgroundView;
    private final Context context;
    private final Handler handler;
    private final ImageView imageView;
    private final ThemeBuilder uiTheme;

    WallpaperRenderer(Context context, ThemeBuilder uiTheme, View backgroundView, ImageView imageView) {
        this.context = context;
        this.uiTheme = uiTheme;
        this.backgroundView = backgroundView;
        this.imageView = imageView;
        this.handler = new Handler();
    }

    private void applyWallpaper(Drawable wallpaper, int backgroundColor) {
        imageView.setImageDrawable(wallpaper);
        imageView.setVisibility(View.VISIBLE);
        backgroundView.setBackgroundColor(backgroundColor);
    }

    private void renderWallpaper() {
        int backgroundColor = Color.BLACK;
        Drawable wallpaper = null;
        try {
            // 2 is Configuration.ORIENTATION_LANDSCAPE.
            boolean landscape = context.getResources().getConfiguration().orientation == 2;
            wallpaper = WallpaperSetter.getWallpaperDrawable(context, landscape, false);
            if (wallpaper != null) {
                // The opacity percentage is scaled to 0..255 and clamped; e.g. 40 gives 40*255/100
                // = 102 in integer math. The MULTIPLY filter is applied, and the background
                // becomes transparent so the image is not hidden.
                wallpaper.setColorFilter(ColorUtil.grayWithAlpha(Math.max(0, Math.min(255, (uiTheme.settings.getWallpaperOpacity() * 255) / 100)), 255), PorterDuff.Mode.MULTIPLY);
                backgroundColor = 0;
            }
        } catch (MemoryAllocationException e) {
            Log.w("nextapp.fx", "Unable to render wallpaper.", e);
            ToastUtil.showToastResource(context, Strings.wallpaperRenderError);
        }
        // Posted even when no wallpaper was loaded, so the image view is still made visible,
        // empty, over black.
        postWallpaper(wallpaper, backgroundColor);
    }

    private void postWallpaper(Drawable drawable, int backgroundColor) {
        this.handler.post(() -> applyWallpaper(drawable, backgroundColor));
    }

    void update() {
        if (uiTheme.palette.getFlag(Theme.ThemeFlag.translucent)) {
            new Thread(() -> renderWallpaper()).start();
            return;
        }
        // The non-translucent path runs synchronously and drops the drawable reference from the
        // image view.
        imageView.setVisibility(View.GONE);
        imageView.setImageDrawable(null);
        backgroundView.setBackgroundColor(uiTheme.contentBackgroundColor());
    }
}
