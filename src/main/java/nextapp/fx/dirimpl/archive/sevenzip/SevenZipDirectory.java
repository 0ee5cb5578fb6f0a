/*
 * Lists the children of a directory inside a 7z archive as SevenZipDirectory and SevenZipFile
 * nodes, cached until reload(). Child paths are built from the path up to the archive element plus
 * the entry's full path inside the archive. The connection is released before the node arrays and
 * name set are built. The directory is read-only.
 */
package nextapp.fx.dirimpl.archive.sevenzip;

import archive.ArchiveEntryWrapper;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import app.task.CancelException;
import app.task.TaskThread;

import app.error.ArchiveException;
import app.error.FilePath;

import node.BaseNode;
import node.ContainerNode;
import node.FileNode;

import nextapp.fx.dirimpl.archive.ArchiveCatalog;
import nextapp.xf.connection.SessionManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class SevenZipDirectory extends SevenZipEntry implements ContainerNode {

	public static final Parcelable.Creator<SevenZipDirectory> CREATOR = new Parcelable.Creator<SevenZipDirectory>() {

		@Override
		public SevenZipDirectory createFromParcel(Parcel in) {
			return new SevenZipDirectory(in);
		}

		@Override
		public SevenZipDirectory[] newArray(int size) {
			return new SevenZipDirectory[size];
		}
	};

	/**
	 * Names of the cached entries, compared exactly without case folding; null until loaded.
	 */
	private Set<String> entryNames;
	private SevenZipEntry[] entries;

	private SevenZipDirectory(Parcel in) {
		super(in);
	}

	SevenZipDirectory(final FilePath path) {
		super(path);
	}

	/**
	 * Reads the children of this directory's entry from the listed archive and wraps each with its
	 * entry attached. If this path has no archive element, listing fails as an internal error.
	 */
	private void loadEntries(final Context context) throws ArchiveException, CancelException {
		if (TaskThread.isCurrentCancelled()) {
			throw new CancelException();
		}
		SevenZipConnection connection = (SevenZipConnection) SessionManager.acquire(context, catalog.source);
		Collection<?> archiveEntryList;
		Collection<SevenZipEntry> entryList;
		try {
			archiveEntryList = connection.getArchive().getChildren(nextEntry());
			entryList = new ArrayList<>(archiveEntryList.size());
			int i = path.indexOf(ArchiveCatalog.class);
			if (i == -1) {
				throw ArchiveException.internalError(null);
			}
			// Keeps elements 0 through i; with the archive element at i = 2, the first three
			// elements form the base for every child.
			FilePath archivePath = path.range(0, i + 1);
			for (Object entryObject : archiveEntryList) {
				ArchiveEntryWrapper archiveEntry = (ArchiveEntryWrapper) entryObject;
				// The entry's full element list is appended, so a child at "docs/x.txt" gets base
				// + docs + x.txt, not this path + x.txt.
				FilePath pathEntry = new FilePath(archivePath, archiveEntry.getPath().getElements());
				SevenZipEntry entry;
				if (archiveEntry.isDirectory()) {
					entry = new SevenZipDirectory(pathEntry);
				} else {
					entry = new SevenZipFile(pathEntry);
				}
				entry.setEntry(archiveEntry);
				entryList.add(entry);
			}
		} finally {
			SessionManager.releaseConnection(connection);
		}

		entries = new SevenZipEntry[entryList.size()];
		entryList.toArray(entries);
		Set<String> names = new HashSet<>();
		for (SevenZipEntry entry : entries) {
			names.add(entry.getName());
		}
		// The name set is assigned only after it is filled, so no other reader sees it half built.
		this.entryNames = names;
	}

	private void ensureEntries(final Context context) throws ArchiveException, CancelException {
		if (entries == null) {
			loadEntries(context);
		}
	}

	/**
	 * Loads the listing if needed, then adds each entry name to the set before a name lookup.
	 */
	private void ensureEntryNames(final Context context) throws ArchiveException, CancelException {
		if (entries == null) {
			loadEntries(context);
		}
		if (this.entries == null) {
			throw ArchiveException.notFound(null, getName());
		} else {
			SevenZipEntry[] currentEntries = this.entries;
			for (BaseNode entry : currentEntries) {
				entryNames.add(entry.getName());
			}
		}
	}

	@Override
	public void reload() {
		// Clearing both caches makes the next access list the archive again.
		this.entries = null;
		this.entryNames = null;
	}

	@Override
	public boolean isNameFree(final Context context, final CharSequence name) throws ArchiveException, CancelException {
		this.ensureEntryNames(context);
		return ! entryNames.contains(String.valueOf(name));
	}

	@Override
	public ContainerNode getContainer(final Context context, final CharSequence name, final boolean create) throws ArchiveException {
		throw ArchiveException.catalogReadOnly(null, getCatalog().getLabel(context));
	}

	@Override
	public FileNode getFile(final Context context, final CharSequence name) {
		// Creates a node by path only; the archive is not checked until the node resolves its
		// entry.
		return new SevenZipFile(new FilePath(getPath(), name.toString()));
	}

	@Override
	public BaseNode[] getChildren(final Context context, final int linkTraversal) throws ArchiveException, CancelException {
		if (TaskThread.isCurrentCancelled()) {
			throw new CancelException();
		}
		ensureEntries(context);
		// Callers get a copy so the cached array stays unchanged.
		SevenZipEntry[] children = new SevenZipEntry[this.entries.length];
		System.arraycopy(this.entries, 0, children, 0, children.length);
		return children;
	}
}
