/*
 * Makes a thumbnail for a node whose content must first be copied to local storage. resolveFile()
 * runs the work on a TaskThread and blocks in join() until it ends, then returns the canonical
 * cache file or null. If a non-empty canonical file already exists, the worker touches it and
 * reuses it. Otherwise it streams the node into a temporary file in the app cache directory and
 * has ThumbnailLoader generate from that file against the canonical one. The label is the
 * directory prefix that cacheFile() uses.
 */
package app.preview;

import android.content.Context;
import android.util.Log;

import app.error.ArchiveException;
import app.media.ThumbnailLoader;
import app.media2.ThumbnailInfo;
import app.core3.ValueHolder;
import app.res.Strings;
import app.task.CancelException;
import app.task.TaskThread;
import node.FileNode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

class GeneratedThumbnailTask extends FileThumbnailTask {

	private final String label;

	GeneratedThumbnailTask(Context context, FileNode item, int size, ThumbnailCache cache, String label) {
		super(context, item, size, cache);
		this.label = label;
	}

	@Override
	File resolveFile() {
		// Carries the result from the worker thread to the caller; it stays null on failure or
		// cancellation.
		final ValueHolder<File> output = new ValueHolder<>();

		final Thread t = new TaskThread(GeneratedThumbnailTask.class, context.getString(Strings.thumbnail_task_name)) {

			@Override
			public void runBody() {
				InputStream source = null;
				FileOutputStream out = null;
				File tempFile = null;
				try {
					File canonicalFile = cacheFile(context, item, null, label);
					File cacheDir = context.getCacheDir();
					if (canonicalFile.exists() && canonicalFile.length() > 0) {
						canonicalFile.setLastModified(System.currentTimeMillis());
						output.setValue(canonicalFile);
						return;
					} else {
						tempFile = File.createTempFile("GeneratedRemoteItemThumbnail", ".data", cacheDir);
					}

					source = item.openInputStream2(context);

					out = new FileOutputStream(tempFile);
					byte[] buffer = new byte[16384];
					int c;
					// Copies in 16 KB chunks until end of stream or until the task is cancelled.
					while ((c = source.read(buffer)) != -1 && !isCancelled()) {
						out.write(buffer, 0, c);
					}
					// A cancelled copy is incomplete, so no thumbnail is made from it.
					if (isCancelled()) {
						return;
					}
					// The streams are closed and nulled before generation, so the temporary file
					// is complete on disk and the finally block does not close them again.
					out.close();
					out = null;
					source.close();
					source = null;

					final ThumbnailInfo ti1 = ThumbnailLoader.createForFile(context, tempFile.getPath(), canonicalFile).withGeneration().load();
					if (ti1 != null) {
						// The canonical file is reported only when the loader returns info.
						output.setValue(canonicalFile);
					}
				} catch (Exception ioe) {
					// A cancel (CancelException) does nothing; I/O and archive errors are logged.
					if (!(ioe instanceof CancelException)) {
						Log.w("filemanager", "Unable to retrieve thumbnail.", ioe);
					}
				} finally {
					if (source != null) {
						try {
							source.close();
						} catch (IOException ioe) {
							//  Do nothing.
						}
					}
					if (out != null) {
						try {
							out.close();
						} catch (IOException ioe) {
							//  Do nothing.
						}
					}
					// Once created, the temporary file is deleted on every path, including
					// success, because only the canonical file is returned.
					if (tempFile != null) {
						boolean deleteSuccess = tempFile.delete();
						if (!deleteSuccess) {
							Log.d("filemanager", "Failed to delete temporary image: " + tempFile.getPath());
						}
					}
				}
			}
		};
		t.start();
		try {
			// If interrupted, this returns whatever output holds at that moment, possibly null,
			// and the worker is not stopped.
			t.join();
		} catch (InterruptedException e) {
			// Do nothing.
		}

		return output.getValue();
	}
}
