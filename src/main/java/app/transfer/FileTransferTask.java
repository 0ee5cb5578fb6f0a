/*
 * Copies a set of source nodes into a target container and reports progress through onProgress,
 * which a subclass overrides. scan runs first: it checks top-level name conflicts and adds up file
 * counts and byte totals, and execute's final progress report uses those totals. execute then
 * walks each source through transferItem, which recurses into folders and hands files to
 * transferFileItem. transferFileItem picks a target name and calls copyData, which streams the
 * bytes and handles resume and cleanup. All of these share the mutable counters and the cancelled
 * flag, which ProgressThread and the pump read while a copy runs; the task is Parcelable, and only
 * its inputs and cancelled flag travel.
 */
package app.transfer;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import app.error.ArchiveDescriptor;
import app.error.ArchiveException;
import app.error.FilePath;

import app.core.DebugFlags;
import app.core2.Preferences;
import app.core3.ObjectUtils;
import app.mime.PathUtils;
import app.scan.CaseSet;
import app.scan.FilePathUtil;
import app.scan.FileTreeCounter;
import app.task.CancelException;

import io.buffer.BufferedPump;

import app.util2.ArchiveEntryName;

import node.ArchiveNode;
import node.BaseNode;
import node.ContainerNode;
import node.Described;
import node.FileNode;
import node.LinkableContainer;
import node.NodeFilter;
import node.NodeUpdater;
import node.OptionedNode;
import node.RangeReadable;
import node.Refreshable;
import node.SizeOnDiskNode;
import node.SpecialNode;
import node.StreamWriter;
import node.Truncatable;
import node.WritableFileNode;

import app.res.Strings;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import nextapp.fx.res.MediaTypeDescriptor;

public class FileTransferTask implements Parcelable {

	/**
	 * Wraps the input stream given to a StreamWriter target and adds each byte actually read to
	 * the task's bytesTransferred, so ProgressThread can report progress while the writer pulls
	 * data; an end-of-stream result of -1 adds nothing.
	 */
	private class CountingInputStream extends FilterInputStream {
		private CountingInputStream(InputStream in) {
			super(in);
		}

		@Override
		public int read() throws IOException {
			int read = super.read();
			if (read != -1) {
				bytesTransferred++;
			}
			return read;
		}
	
		@Override
		public int read(byte[] buffer) throws IOException {
			// Delegates to the three-argument read so that all byte counting happens in one place.
			return read(buffer, 0, buffer.length);
		}
	
		@Override
		public int read(byte[] buffer, int offset, int length) throws IOException {
			int read = super.read(buffer, offset, length);
			if (read != -1) {
				bytesTransferred += read;
			}
			return read;
		}
	}

	/**
	 * Per-file state for copyData's attempt loop, which keeps going while finished is false and
	 * either retryable or canRetry holds. canRetry and retriesAllowed both start from the
	 * auto-resume preference, and renamed is true only when a single target name was given and the
	 * source is an ArchiveNode.
	 */
	static class RetryState {
		boolean failed = false;
		boolean retryable = true;
		private boolean finished;
		boolean canRetry;
		final boolean retriesAllowed;
		final boolean renamed;
		int attempt = 0;
		long startTime;
		int retryIndex;
		boolean resumable = false;
		
		private RetryState(FileNode source, boolean allowTransferResume, String singleName) {
			this.canRetry = allowTransferResume;
			this.retriesAllowed = allowTransferResume;		
			
			renamed = singleName != null && source instanceof ArchiveNode;
		}
		
		/**
		 * Ends copyData's loop; clearing failed lets a close error in copyData's finally block
		 * still be recorded for this attempt.
		 */
		private void finish() {
			finished = true;
			failed = false;
		}
		
		/**
		 * Runs at the top of every attempt so that a close failure from the new attempt is
		 * recorded afresh.
		 */
		private void startAttempt() {
			startTime = System.currentTimeMillis();
			failed = false;
		}		
	}
	
	/**
	 * Publishes progress every 100 ms while a StreamWriter consumes the input, because that path
	 * has no per-read callback. copyData interrupts the thread in a finally block; if the thread
	 * is inside publishProgress at that moment, the pending interrupt makes the next sleep throw,
	 * so run still returns.
	 */
	private class ProgressThread extends Thread {

		@Override
		public void run() {
			while (true) {
				publishProgress();
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	/**
	 * Sleep before each retry in openWithRetry: index i is the wait after failed open i. With 11
	 * entries, a retryable error allows 11 retries (12 opens in total) and at most 43,100 ms of
	 * waiting.
	 */
	static final int[] RETRY_DELAYS_MS = new int[] {100, 500, 2500, 5000, 5000, 5000, 5000, 5000, 5000, 5000, 5000};

	@SuppressWarnings("unused")
	public static final Parcelable.Creator<FileTransferTask> CREATOR = new Parcelable.Creator<FileTransferTask>() {

		public FileTransferTask createFromParcel(Parcel source) {
			return new FileTransferTask(source);
		}

		public FileTransferTask[] newArray(int size) {
			return new FileTransferTask[size];
		}
	};

	private boolean allowRetry = false;

	private boolean cancelled = false;

	/**
	 * When set, a transfer into the source's own parent, or the conversion of an ArchiveNode,
	 * throws instead of renaming.
	 */
	private final boolean failOnConflict;

	private int fileCount;
	
	private boolean keepPartial = false;

	/**
	 * Bit flags tested throughout: 1 renames on conflict, 2 overwrites, 4 skips, and 8 suppresses
	 * the NodeUpdater notification at the end of execute.
	 */
	private final int options;

	private int processedCount = 0;

	/**
	 * Written by the copying thread and read by ProgressThread and onProgress; copyData resets it
	 * at the start of every attempt to the pre-file value plus the resume offset.
	 */
	private long bytesTransferred = 0;
	private long totalBytes = 0;
	private boolean sizeUnknown = false;
	
	// This one gets set only if the transfer is targeted at only one file.
	private final String singleName;
	
	private final Collection<BaseNode> sourceItems;
	private final ContainerNode targetFolder;
	private final ArchiveDescriptor targetVolume;
	
	private FileTreeCounter scanner;

	private String statusMessage = null;

	/**
	 * Reads the source count, each source, the target folder, singleName, options, failOnConflict
	 * and cancelled, in writeToParcel's order. Counters, preferences and the scanner are not
	 * carried, so they start at their defaults, and targetVolume is taken again from the target
	 * folder.
	 */
	private FileTransferTask(Parcel source) {
		int transferCount = source.readInt(); 
		List<BaseNode> sourceItemsList = new ArrayList<BaseNode>(transferCount);
		for(int i = 0; i < transferCount; i++) {
			sourceItemsList.add((BaseNode) source.readParcelable(BaseNode.class.getClassLoader()));
		}
		sourceItems = Collections.unmodifiableCollection(sourceItemsList);
		targetFolder = ObjectUtils.requireNonNullValue((ContainerNode) source.readParcelable(ContainerNode.class.getClassLoader()));
		targetVolume = targetFolder.getCatalog();
		singleName = source.readString();
		options = source.readInt();
		failOnConflict = source.readInt() != 0;
		cancelled = source.readInt() != 0;
	}

	/**
	 * Keeps the caller's collection as given. singleName survives only when there is exactly one
	 * source and it is a FileNode; two sources, or one folder, give null.
	 */
	FileTransferTask(Collection<BaseNode> sourceItems, ContainerNode targetFolder, String singleName, int options, boolean failOnConflict) {
		this.sourceItems = sourceItems;
		this.targetFolder = targetFolder;
		this.targetVolume = targetFolder.getCatalog();		
		this.options = options;
		this.failOnConflict = failOnConflict;
		
		if (sourceItems.size() == 1) {
			BaseNode item = sourceItems.iterator().next();
			this.singleName = item instanceof FileNode ? singleName : null;
		} else {
			this.singleName = null;
		}
	}

	/**
	 * Retries getFile only for errors whose type is marked retryable, sleeping RETRY_DELAYS_MS[i]
	 * between tries; any other error, or running out of delays, rethrows the last exception.
	 */
	private FileNode openWithRetry(Context context, ContainerNode targetNode, String name) throws ArchiveException, CancelException {
		for(int i = 0; ; i++) {
			try {
				return targetNode.getFile(context, name);
			} catch (ArchiveException e) {
				// If the sleep is interrupted, control falls through to the rethrow of the
				// original error.
				if (e.getErrorType().retryable && i < RETRY_DELAYS_MS.length) {
					try {
						Thread.sleep(RETRY_DELAYS_MS[i]);
						continue;
					} catch (InterruptedException e1) {
						// Since we're going to rethrow the
						// exception, we can just ignore this.
					}
				}
				throw e;
			}
		}
	}

	private void publishProgress() {
		onProgress(bytesTransferred, processedCount, bytesTransferred, statusMessage);
	}

	/**
	 * Picks the name a source gets in the target. An ArchiveNode with a single name or an editable
	 * one is a conversion: it throws under failOnConflict, and it keeps its plain name when the
	 * target catalog equals the source's. When nameSet is null, as in scan, the base name is
	 * returned unchanged. Otherwise nextCopyName is applied until the candidate is not in nameSet,
	 * and a null candidate ends in an exists error.
	 */
	private String resolveTargetName(Context context, BaseNode sourceNode, CaseSet nameSet) throws ArchiveException {
		boolean keepName = false;
		if (sourceNode instanceof ArchiveNode) {
			boolean convertRename = singleName != null || ((ArchiveNode) sourceNode).isEditable();
			if (failOnConflict && convertRename) {
				throw ArchiveException.exists(null, sourceNode.getName());
			}
			if (convertRename && targetVolume.equals(sourceNode.getCatalog())) {
				keepName = true;
			}
		}

		String targetName = buildDisplayName(context, sourceNode, keepName, singleName);
		if (nameSet != null) {
			String duplicateRenameCandidate = targetName;
			while(nameSet.contains(duplicateRenameCandidate)) {
				// Keep renaming while the candidate is already in use.
				duplicateRenameCandidate = PathUtils.nextCopyName(duplicateRenameCandidate, 99);
				if (duplicateRenameCandidate == null) {
					// If we've run out of names, give up.
					throw ArchiveException.exists(null, targetName);
				}
			}
			targetName = duplicateRenameCandidate;
		}
		return targetName;
	}

	/**
	 * Return null if no available name can be found.
	 */
	private static String findAvailableName(Context context, ContainerNode targetNode, String name, CaseSet nameSet) throws ArchiveException, CancelException {
		while(true) { 
			if (name == null) {
				return null;
			}
			if (targetNode.isNameFree(context, name) && !nameSet.contains(name)) {
				return name;
			}
			name = PathUtils.nextCopyName(name, 99);
		}
	}
	
	/**
	 * Copies one node, recursing into containers, and returns the created node, or null when
	 * nothing was created. Each container gets a fresh CaseSet for its children, so sibling names
	 * are checked only against other siblings at the same level.
	 */
	private BaseNode transferItem(Context context, BaseNode source, ContainerNode targetNode, 
			boolean root, CaseSet nameSet, BufferedPump.RingBuffer pumpBuffer) throws ArchiveException, CancelException {
		BaseNode target = null;
		boolean linked = false;

		// A transfer into the source's own parent goes ahead only when the rename bit is set and
		// failOnConflict is not; otherwise it would write onto the source itself.
		if (targetNode.equals(source.getParent())) {
			if (failOnConflict) {
				throw ArchiveException.sameFile(null);
			}
			if ((options & 1) == 0) {
				throw ArchiveException.sameFile(null);
			}
		}
		
		// Symbolic links are recreated as links when the target container supports them. If there
		// is no link target or createNode returns null, linked stays false and the content is
		// copied instead.
		if (targetNode instanceof LinkableContainer && source instanceof SpecialNode) {
			SpecialNode sourceLink = (SpecialNode) source;
			LinkableContainer targetLinkContainer = (LinkableContainer) targetNode;

			if (sourceLink.isSymbolicLink()) {
				String linkTarget = sourceLink.getLinkTarget();
				if (linkTarget != null) {
					target = targetLinkContainer.createNode(context, linkTarget, sourceLink.getName());
					linked = target != null;
				}
			}
		}

		if (!linked) {
			if (source instanceof ContainerNode) {
				try {
					ContainerNode containerSource = (ContainerNode) source;
					
					FilePathUtil.checkNoParentReferences(source.getPath());
					
					int transferType = options;
					// Folders are merged into an existing folder when either overwrite or skip is
					// set; the per-file options are applied later to each child.
					boolean overwrite = (transferType & 6) != 0;
					boolean rename = (transferType & 1) != 0;
					String targetName = containerSource.getName();
							
					// With rename set, a taken folder name is replaced by the first free copy
					// name, and running out of names is an exists error.
					if (rename && !targetNode.isNameFree(context, targetName)) {
						targetName = findAvailableName(context, targetNode, targetName, nameSet);
						if (targetName == null) {
							throw ArchiveException.exists(null, containerSource.getName());
						}
					}
					
					ContainerNode targetContainer = targetNode.getContainer(context, targetName, overwrite);
					
					// Recording the final name keeps later siblings in this run from choosing it.
					nameSet.add(targetContainer.getName());
					
					BaseNode[] children = containerSource.getChildren(context, 3);
					
					// The '.nomedia' file, if present, is transferred first.
					
					CaseSet contextNameSet = new CaseSet(targetNode.getCatalog().getSensitivity().caseSensitive);
					
					for(BaseNode child : children) {
						if (".nomedia".equals(child.getName())) {
							transferItem(context, child, targetContainer, false, contextNameSet, pumpBuffer);
							break;
						}
					}
					
					// The second pass skips .nomedia so that it is not copied twice.
					for(BaseNode child : children) {
						if (".nomedia".equals(child.getName())) {
							continue;
						}
						transferItem(context, child, targetContainer, false, contextNameSet, pumpBuffer);
					}
					
					// truncate is given the source's last-modified time only after every child has
					// been written.
					if (targetContainer instanceof Truncatable) {
						long lastModified = source.getLastModified();
						((Truncatable) targetContainer).truncate(context, lastModified);							
					}					
					target = targetContainer;
				} catch (StackOverflowError soe) {
					throw ArchiveException.depthLimit(soe);
				}
			} else if (source instanceof FileNode) {
				target = transferFileItem(context, (FileNode) source, targetNode, nameSet, pumpBuffer);
			}
		}

		// Group and owner are passed to canRead and canWrite when present, and the mode goes to
		// canPerform only for nodes that were not recreated as links.
		if (target instanceof SpecialNode && source instanceof SpecialNode) {
			SpecialNode specialSource = (SpecialNode) source;
			int mode = specialSource.getMode();
			ArchiveEntryName group = specialSource.getGroup(); 
			ArchiveEntryName owner = specialSource.getOwner();
			
			if (group != null) {
				((SpecialNode) target).canRead(context, group);
			}
			if (owner != null) {
				((SpecialNode) target).canWrite(context, owner);
			}
			// The mode is applied only to items that were not created as links.
			if (!linked) {
				((SpecialNode) target).canPerform(context, mode);
			}
		}
		
		// Containers are counted after all of their children, so a folder adds to processedCount
		// only once its contents are done.
		processedCount++;

		return target;
	}

	private FileNode transferFileItem(Context context, FileNode source, ContainerNode targetNode, CaseSet nameSet, BufferedPump.RingBuffer pumpBuffer) throws ArchiveException, CancelException {
		FileNode target = null;
		
		boolean overwrite = (options & 2) != 0;
		String targetName = resolveTargetName(context, source, nameSet);

		// The target is opened before the conflict check; if a rename follows, it is opened again
		// under the free name.
		target = openWithRetry(context, targetNode, targetName);
		if (!overwrite && !targetNode.isNameFree(context, targetName)) {
			// A skipped file still adds its size to bytesTransferred so that progress can reach
			// the total, and an unknown size (-1) adds nothing.
			boolean skip = (options & 4) != 0;
			boolean rename = (options & 1) != 0;
						
			if (skip) {
				processedCount++;
				long size = source.getSize();
				if (size != -1) {
					bytesTransferred += size;
				}
				return null;
			}
			if (rename) {
				String availableName = findAvailableName(context, targetNode, targetName, nameSet);
				if (availableName == null) {
					throw ArchiveException.exists(null, targetName);
				}
				target = openWithRetry(context, targetNode, availableName);
			}
		}
		
		// The name is recorded before copying, so a failed copy still reserves it for the rest of
		// the run.
		nameSet.add(target.getName());
		copyData(context, source, target, pumpBuffer);

		if (target instanceof Truncatable) {
			long lastModified = source.getLastModified();
			((Truncatable) target).truncate(context, lastModified);
		}
		
		return target;
	}

	/**
	 * Copies one file's bytes, retrying while RetryState allows. Every attempt restarts the
	 * progress count from the pre-file value, opens the input at the resume offset, and picks one
	 * of three write paths: no copy when a NodeFilter source accepts the target, a StreamWriter,
	 * or a buffered pump. Streams are closed in finally, and close failures become the thrown
	 * error.
	 */
	private void copyData(Context context, FileNode source, FileNode target, BufferedPump.RingBuffer pumpBuffer) throws ArchiveException, CancelException {
		InputStream in = null;
		OutputStream out = null;
		ArchiveException ae = null;
		BufferedPump pump = null;
		long seekIndex = 0;
		// Snapshot used to reset progress on every attempt; for example, a base of 1000 with a
		// resume at 400 restarts the count at 1400.
		long baseBytesTransferred = bytesTransferred;
		
		RetryState retryState = new RetryState(source, allowRetry, singleName);
		
		while(!retryState.finished && (retryState.retryable || retryState.canRetry)) {
			retryState.startAttempt();
			try {
				// The resume logic runs only after retryable has been cleared; while it is true,
				// every attempt starts from offset 0.
				if (!retryState.retryable) {
					if (DebugFlags.VERBOSE) {
						Log.d("nextapp.fx", "Retry transfer of " + source.getPath().getLabel(context) + " attempt #" + retryState.attempt + ", resume possible:" + retryState.resumable);
					}
					if (retryState.resumable) {
						// Resume from the amount of data the target already holds.
						if (target instanceof SizeOnDiskNode) {
							// The offset is the target's size on disk when that is available.
							// Otherwise the target is recreated and its size is used, but only if
							// it is positive.
							seekIndex = ((SizeOnDiskNode) target).getSizeOnDisk(context);
						} else {
							target.invalidate();
							target.create(context);
							long targetSize = target.getSize();
							if (targetSize > 0) {
								seekIndex = targetSize;
							}
						}
					}
				}
				
				bytesTransferred = baseBytesTransferred + seekIndex;

				// Renamed archive sources open the entry by singleName and ignore seekIndex.
				// Otherwise a range read is used when the source supports it, and a skip from the
				// start when it does not.
				if (retryState.renamed) {
					in = ((ArchiveNode) source).openEntry(context, singleName);
				} else if (seekIndex <= 0) {
					in = source.openInputStream2(context);
				} else {
					if (source instanceof RangeReadable) {
						in = ((RangeReadable) source).openInputStreamAt(context, seekIndex);
					} else {
						in = source.openInputStream2(context);
						// Skipping repeats until seekIndex is reached; reaching the end first fails
						// the attempt instead of writing at the wrong offset.
						long remaining = seekIndex;
						// Example: with a seekIndex of 1000, if skip returns 0, one byte is read
						// instead and remaining becomes 999; reaching end of stream first throws a
						// writeError.
						while (remaining > 0) {
							long skipped = in.skip(remaining);
							if (skipped <= 0) {
								if (in.read() == -1) {
									throw ArchiveException.writeError(null, source.getName());
								}
								skipped = 1;
							}
							remaining -= skipped;
						}
					}
				}
				
				if (target instanceof Refreshable) {
					((Refreshable) target).refresh();
				}
				
				// When a NodeFilter source accepts both the target's parent path and its name, no
				// bytes are copied; the source size is counted and progress is published at once.
				boolean pass = false;
				if (source instanceof NodeFilter) {
					FilePath parentPath = target.getPath().getParent();
					if (parentPath != null) {
						if (((NodeFilter) source).accept(context, parentPath)) {
							pass = ((NodeFilter) source).acceptNamed(context, parentPath, target.getName());
						}
					}
				}

				if (pass) {
					long sourceSize = source.getSize();
					if (sourceSize != -1) {
						bytesTransferred += sourceSize;
					}
					publishProgress();
				} else if (target instanceof StreamWriter) {
					Thread progressThread = new ProgressThread();
					try {
						progressThread.start();
						StreamWriter writer = (StreamWriter) target;
						// Range writers receive seekIndex so they append from the resume offset;
						// other writers start from the beginning.
						if (writer.supportsRange()) {
							writer.writeRange(context, new CountingInputStream(in), source.getSize(), seekIndex);
						} else {
							writer.write(context, new CountingInputStream(in), source.getSize());
						}
					} finally {
						progressThread.interrupt();
					}
				} else {
					if (seekIndex > 0) {
						if (DebugFlags.VERBOSE) {
							Log.d("nextapp.fx", ":: Resuming transfer at index " + seekIndex);
						}
						// A resume needs the target to be a WritableFileNode, because only that
						// type offers a range output stream.
						out = ((WritableFileNode) target).openRangeOutputStream(context, source.getSize(), seekIndex);
					} else {
						out = target.openOutputStream(context, source.getSize());
					}
					// The pump polls the cancelled flag, so cancel() from another thread stops it
					// partway; the cancelled check after the loop then deletes the partial file.
					pump = new BufferedPump(in, out, pumpBuffer) {

						@Override
						public boolean isCancelled() {
							return cancelled;
						}
					};
					pump.setListener(new BufferedPump.Listener() {

						long lastUpdate = 0;
			
						@Override
						public void onBytesRead(int count) {
							bytesTransferred += count;
							long now = System.currentTimeMillis();
							// Limits publishProgress to at most one call every 10 ms or so,
							// however small the reads are.
							if (now - lastUpdate > 10) {
								lastUpdate = now;
								publishProgress();
							}
						}
					});
					pump.pumpInput();
				}

				retryState.finish();

				if (pump != null && DebugFlags.DEBUG) {
					Log.d("nextapp.fx", "RING STATE: " + pump.inputStalls + "/" + pump.outputStalls);
				}
			} catch (RuntimeException re) {
				deletePartial(context, target);
				throw ArchiveException.internalError(re);
			} catch (IOException ioe) {
				// IO and archive errors go to handleTransferError, which in this class deletes the
				// partial file, cancels the task and throws, so the loop does not go on.
				handleTransferError(context, ioe, retryState, source, target);
			} catch (ArchiveException ae2) {			
				handleTransferError(context, ae2, retryState, source, target);
			} finally {
				pump = null;

				// Errors raised on close() are recorded as the failure of this attempt.
				if (out != null) {
					try {
						out.close();
						out = null;
					} catch (IOException ioe) {
						Log.w("nextapp.fx", "Failed to close output stream for: " + target, ioe);
						if (!retryState.failed) {
							retryState.failed = true;
							// An ErrorIOException is unwrapped to its own error, and anything else
							// becomes a writeError naming the target. Only the first close failure
							// of an attempt is kept.
							ae = ioe instanceof ArchiveException.ErrorIOException ? ((ArchiveException.ErrorIOException) ioe).getError() : ArchiveException.writeError(ioe, target.getName());
						}
					}
				}
				
				if (in != null) {
					try {
						in.close();
						in = null;
					} catch (IOException  ioe) {
						Log.w("nextapp.fx", "Failed to close input stream for: " + source, ioe);
						if (!retryState.failed) {
							retryState.failed = true;
							ae = ioe instanceof ArchiveException.ErrorIOException ? ((ArchiveException.ErrorIOException) ioe).getError() : ArchiveException.writeError(ioe, target.getName());
						}
					}
				}
				
				// The wait before the next attempt happens only when the copy did not finish, no
				// close error was recorded, and both the preference and RetryState allow a retry.
				if (ae == null && !retryState.finished) {
					if (allowRetry && retryState.canRetry) {
						try {
							Thread.sleep(retryState.retryIndex);
						} catch (InterruptedException ie) {
							// Ignored.
						}
					}
				}
			}
			// A close error is thrown only after the finally block has released both streams.
			if (ae != null) {
				throw ae;
			}
			// A cancel ends the pump early as if the input had ended: the partial file goes,
			// unless partial files are kept. The node's delete refuses to run on the cancelled
			// task thread, so the partial file is removed from a plain thread.
			if (cancelled) {
				// join makes the delete finish before CancelException is thrown; deletePartial
				// still does nothing when partial files are kept.
				Thread remover = new Thread(() -> deletePartial(context, target));
				remover.start();
				try {
					remover.join();
				} catch (InterruptedException ie) {
				}
				throw new CancelException();
			}
		}
	}
	
	/**
	 * Uses a Described node's description, or else its plain name. For an ArchiveNode without
	 * keepName, the extension comes from the MediaTypeDescriptor of the fourth argument when it is
	 * non-null. When that argument is null, an editable archive's root-path type supplies the
	 * extension, and a null extension leaves the name unchanged.
	 */
	static String buildDisplayName(Context context, BaseNode node, boolean keepName, String mediaType) {
		String name;
		if (node instanceof Described) {
			name = ((Described) node).getDescription();
		} else {
			name = node.getName();
		}
		if (!keepName && node instanceof ArchiveNode) {
			ArchiveNode archiveNode = (ArchiveNode) node;
			if (mediaType == null) {
				if (archiveNode.isEditable()) {
					String extension = MediaTypeDescriptor.forMimeType(archiveNode.getRootPath(context)).extension;
					if (extension != null) {
						name = PathUtils.replaceExtension(name, extension);
					}
				}
			} else {
				String extension = MediaTypeDescriptor.forMimeType(mediaType).extension;
				if (extension != null) {
					name = PathUtils.replaceExtension(name, extension);
				}
			}
		}
		return name;
	}

	/**
	 * Deletes the partial target (unless partial files are kept), sets cancelled, which also stops
	 * any scanner, and throws a writeError naming the source. It is protected, so a subclass can
	 * replace this handling.
	 */
	protected void handleTransferError(Context context, Exception e, RetryState retryState, FileNode source, FileNode target) throws ArchiveException {
		deletePartial(context, target);
		cancel();
		throw ArchiveException.writeError(e, source.getName());
	}

	/**
	 * Checks top-level name conflicts and adds up fileCount, totalBytes and sizeUnknown before
	 * execute runs, and reports a preparing status with -1 counts first. Any Throwable, checked or
	 * not, leaves through sneakyThrow.
	 */
	void scan(Context context) {
		try {
			statusMessage = context.getResources().getString(Strings.transfer_status);
			if (cancelled) {
				return;
			}

			targetFolder.create(context);
			Resources res = context.getResources();
			onProgress(-1, -1, -1, res.getString(Strings.transfer_preparing));
			for (BaseNode sourceItem : sourceItems) {
				String targetName = resolveTargetName(context, sourceItem, null);
				// When none of rename, overwrite or skip is set, an existing top-level name is an
				// error before any data is copied.
				if ((options & 7) == 0 && !targetFolder.isNameFree(context, targetName)) {
					throw ArchiveException.exists(null, targetName);
				}
				
				if (sourceItem instanceof OptionedNode) {
					((OptionedNode) sourceItem).getOptions(context);
					// Optioned nodes cannot be scanned; this always fails with a NullPointerException.
					throw null;
				} else if (sourceItem instanceof FileNode) {
					fileCount++;
					long nodeSize = ((FileNode) sourceItem).getSize();
					if (nodeSize == -1) {
						sizeUnknown = true;
					} else {
						totalBytes += nodeSize;
					}
				} else {
					// The counter is kept in a field so that cancel() can stop a folder count that
					// is still running.
					scanner = new FileTreeCounter(context);
					scanner.count(sourceItem);
					
					fileCount += scanner.getCount();
					// An overflowed count marks the total size as unknown, while its partial
					// totals are still added.
					sizeUnknown |= scanner.isOverflowed();
					totalBytes += scanner.getTotalSize();
				}
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Rethrows the given throwable, checked or not, without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	public boolean isSizeUnknown() {
		return sizeUnknown;
	}

	/**
	 * Reads the retain-partial and auto-resume preferences that deletePartial and copyData use. It
	 * then creates one ring buffer shared by every copy in this call, transfers each source, and
	 * gathers the non-null results for the final NodeUpdater notification.
	 */
	void execute(Context context, CaseSet nameSet) throws ArchiveException, CancelException {
		
		Preferences prefs = Preferences.getInstance(context);
		keepPartial = prefs.isFileTransferErrorRetainPartial();
		allowRetry = prefs.isFileTransferErrorAutoResume();
		
		this.statusMessage = context.getResources().getString(Strings.transfer_status);
		if (cancelled) {
			return;
		}

		Collection<BaseNode> targetItems = new ArrayList<BaseNode>(sourceItems.size());
		BufferedPump.RingBuffer pumpBuffer = new BufferedPump.RingBuffer(64 * 1024, 6);

		for (BaseNode sourceItem : sourceItems) {
			BaseNode targetItem = transferItem(context, sourceItem, targetFolder, true, nameSet, pumpBuffer);
			if (targetItem != null) {
				targetItems.add(targetItem);
			}
			DebugFlags.checkpoint();
		}
		// The final report uses scan's totals, so a run started without scan reports zeros.
		onProgress(getProgressMax(), fileCount, totalBytes, statusMessage);
		
		// Notify the target folder of the new items unless disabled by the options.
		if ((options & 8) == 0) {
			if (targetFolder instanceof NodeUpdater) {
				((NodeUpdater) targetFolder).updateNodes(context, targetItems);
			}			
		}
	}

	/**
	 * keepPartial is set from preferences only in execute, so calls before that always delete. A
	 * CancelException from the delete is ignored, and an ArchiveException is only logged.
	 */
	void deletePartial(Context context, FileNode fileNode) {
		if (keepPartial) {
			return;
		}
		try {
			fileNode.delete(context, true);
		} catch (CancelException ce) {
			// Ignored.
		} catch (ArchiveException ae) {
			Log.d("nextapp.fx", "Error removing partial file: " + fileNode.getPath().getLabel(context), ae);
		}
	}

	@SuppressWarnings("unused")
	protected void onProgress(long totalProcessed, long fileCount, long totalSize, CharSequence status) {
	}

	/**
	 * Stops a running folder count at once; a running copy sees the flag at its next pump check or
	 * after its attempt.
	 */
	public void cancel() {
		cancelled = true;
		if (scanner != null) {
			scanner.stop();
		}
	}

	public long getTotalBytes() {
		return totalBytes;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	public long getFileCount() {
		return fileCount;
	}

	/**
	 * The progress maximum is the byte total from scan; it is 0 if scan has not run.
	 */
	public long getProgressMax() {
		return getTotalBytes();
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeInt(sourceItems.size());
		for(BaseNode sourceItem : sourceItems) {
			parcel.writeParcelable(sourceItem, flags);
		}
		parcel.writeParcelable(targetFolder, flags);
		parcel.writeString(singleName);
		parcel.writeInt(options);
		parcel.writeInt(failOnConflict ? 1 : 0);
		parcel.writeInt(cancelled ? 1 : 0);
	}
}
