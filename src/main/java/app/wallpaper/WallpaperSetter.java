/*
 * Stores a chosen image as the app's own wallpaper and reads it back for translucent themes.
 * applyWallpaperInBackground shows a progress dialog and runs applyWallpaper on a task thread.
 * That method scales the image into one PNG per orientation in a private directory, then posts
 * messages and the dialog dismissal back through a Handler. getWallpaperDrawable later loads the
 * file for the requested orientation, or the system wallpaper when the theme settings ask for it.
 */
package app.wallpaper;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;

import app.res.Strings;

import app.ui.layout.ThemeBuilder;

import app.dirlist.CatalogFactory;

import interaction.InteractiveTaskThread;

import app.util2.StreamSource;

import java.io.File;
import java.io.IOException;

import nextapp.fx.ui.res.Theme;
import nextapp.fx.ui.widget.IndeterminateProgressDialog;

import app.core3.MemoryAllocationException;

import app.ui.util.ToastUtil;

import image.decode.ImageDecodeException;
import image.decode.ImageDecoder;
import image.decode.ImageDecoder2;

public class WallpaperSetter {

	private WallpaperSetter() {
	}

  private static File getWallpaperFile(Context context, boolean landscape) {
		// Both orientations share one private directory, created if needed; the returned path is
		// given whether or not the file exists.
		File dataDirectory = context.getDir("Wallpaper", Context.MODE_PRIVATE);
		if (dataDirectory == null) {
			return null;
		}

		dataDirectory.mkdirs();
		return new File(dataDirectory, landscape ? "WallpaperLandscape.png" : "WallpaperPortrait.png");
	}

	public static void applyWallpaperInBackground(final Context context, final String path) {
		// new Handler() binds to the calling thread's Looper, so the toasts and dismissal posted
		// later run on the thread that called this method, which must have a Looper.
		final Handler handler = new Handler();
		final IndeterminateProgressDialog dialog = new IndeterminateProgressDialog(context, null);
		dialog.setHeader(Strings.progressSetWallpaper);
		dialog.show();

		Runnable runnable = () -> applyWallpaper(context, path, handler, dialog);

		InteractiveTaskThread task = new InteractiveTaskThread(context, WallpaperSetter.class, Strings.taskSetWallpaper, runnable);
		task.start();
	}

	private static void showOutOfMemoryMessage(Context context) {
		ToastUtil.showToastResource(context, Strings.errorOutOfMemory);
	}

	private static void showFailureMessage(Context context) {
		ToastUtil.showToastResource(context, Strings.errorSetWallpaper);
	}

	private static void applyWallpaper(final Context context, String path, Handler handler, final IndeterminateProgressDialog dialog) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		boolean landscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		// width and height come out the same in either orientation: portrait widthPixels 1080 and
		// heightPixels 2400 give width 2400 and height 1080, and a landscape 2400 by 1080 screen
		// gives the same pair.
		int width = landscape ? dm.widthPixels : dm.heightPixels;
		int height = landscape ? dm.heightPixels : dm.widthPixels;

		final File landscapeFile = getWallpaperFile(context, true);
		final File portraitFile = getWallpaperFile(context, false);
		if (portraitFile == null || landscapeFile == null) {
			return;
		}

		// Old files are removed first, so a failed decode leaves no stale image, and
		// getWallpaperDrawable then returns null for the custom wallpaper.
		if (landscapeFile.exists()) {
			landscapeFile.delete();
		}

		if (portraitFile.exists()) {
			portraitFile.delete();
		}

		StreamSource streamSource = CatalogFactory.getStreamSource(context, path);

		Runnable runnable = null;
		try {
			// The landscape file is saved at width by height and the portrait file at the swapped
			// size, both decoded from the same stream source.
			ImageDecoder.saveScaledImage(streamSource, landscapeFile.getAbsolutePath(),
                width, height);
			ImageDecoder.saveScaledImage(streamSource, portraitFile.getAbsolutePath(),
                height, width);
		} catch (MemoryAllocationException e) {
			runnable = () -> showOutOfMemoryMessage(context);
		} catch (ImageDecodeException e) {
			Log.w("sampleapp", "Failed to set wallpaper.", e);
			runnable = () -> showFailureMessage(context);
		}

		// Posting the error toast before the dismissal keeps them in that order on the handler's
		// thread.
		if (runnable != null) {
			handler.post(runnable);
		}

		handler.post(dialog::dismiss);
	}

	public static Drawable getWallpaperDrawable(Context context, boolean landscape, boolean fast) throws MemoryAllocationException {
		ThemeBuilder themeBuilder = ThemeBuilder.from(context);
		// Only translucent themes get a wallpaper drawable; other themes get null before anything
		// is loaded.
		if (!themeBuilder.palette.getFlag(Theme.ThemeFlag.translucent)) {
			return null;
		}

		Drawable drawable;

		try {
			if (themeBuilder.settings.isWallpaperUseSystem()) {
				drawable = WallpaperDrawableLoader.loadWallpaper(context, fast);
			} else {
				File file = getWallpaperFile(context, landscape);
				if (file == null || !file.exists()) {
					return null;
				}

				Uri uri = Uri.fromFile(file);
				ImageDecoder2.ImageResult result = ImageDecoder2.loadImage(
						context,
						uri,
                        1,
                        2,
						1.0F,
						0
				);

				drawable = new BitmapDrawable(context.getResources(), result.bitmap);
			}
		} catch (IOException e) {
			Log.w("sampleapp", "Unable to render wallpaper.", e);
			return null;
		}

		return drawable;
	}
}
