/*
 * Loads the current system wallpaper as a Drawable, wrapping the fast variant in DrawableWrapper,
 * and converts failures into the caller's checked exceptions.
 */
package app.wallpaper;

import android.annotation.SuppressLint;
import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.drawable.Drawable;

import java.io.IOException;

import app.core3.MemoryAllocationException;

import image.decode.DrawableWrapper;

class WallpaperDrawableLoader {
  @SuppressLint("MissingPermission")
  static Drawable loadWallpaper(Context context, boolean fast) throws IOException, MemoryAllocationException {
    try {
      WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
      if (wallpaperManager == null) {
        return null;
      }

      if (fast) {
        return wallpaperManager.getFastDrawable() != null ? new DrawableWrapper(wallpaperManager.getFastDrawable()) : null;
      } else {
        return wallpaperManager.getDrawable();
      }
    } catch (OutOfMemoryError e) {
      throw new MemoryAllocationException(e);
    } catch (RuntimeException e) {
      throw new IOException(e);
    }
  }
}
