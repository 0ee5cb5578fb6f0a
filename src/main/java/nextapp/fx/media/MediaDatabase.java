/*
 * Declares the media index operations used here: availability, cursor queries, single-file scans,
 * deletes, moves, and whether a file can be or is indexed.
 */
package nextapp.fx.media;

import android.database.Cursor;

import app.task.CancelException;

import java.io.File;

interface MediaDatabase {
	public boolean isAvailable();

	public Cursor[] query(String[] projection, String selection, String[] selectionArgs, String sortOrder);

	public void scanFile(File target);

	public void delete(File target, boolean isDirectory);

	public void move(File from, File to) throws CancelException;

	public boolean canIndex(File file);

	public boolean isIndexed(String path);
}
