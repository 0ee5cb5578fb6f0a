/*
 * Works out which activities can open a given file node and how to launch them. The constructor
 * derives a local file or content URI and a MIME type from the node's concrete type.
 * ViewerOptions, built through createOptions, queries the package manager with view intents built
 * from that state and combines the matches with flags about archives, execution, text, images,
 * media and packages. resolveActivities picks streaming, content-URI or file-URI intents by a
 * preference and may add probe and legacy file-URI matches, each tagged with a LaunchMode.
 * createLaunchIntent then turns a chosen ResolveInfo and URI into an explicit view intent.
 */
package actions;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import node.FileNode;
import node.NamedFile;
import node.NamedFileNode;
import node.Protectable;
import node.Titled;
import node.FileSource;
import node.ActionableNode;

import app.core2.Preferences;
import app.core2.RootAccess;

import app.mime.MediaTypeDetector;
import app.mime.MimeTypes;

import archive.ArchiveFormat;

import nextapp.fx.dirimpl.file.FileEntryCatalog;
import nextapp.fx.dirimpl.qis.QISFile;
import nextapp.fx.dirimpl.shell.ShellFile;
import nextapp.fx.fileprovider.FileProvider;
import nextapp.fx.fileprovider.FileProvider.UriMode;
import nextapp.fx.media.server.MediaHttpServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class ViewerIntentResolver {
	/**
	 * Package names of installer apps, held in an unmodifiable set built once in the static block
	 * below.
	 */
	public static final Set<String> INSTALLER_PACKAGES;
	
	static {
		Set<String> tempSet = new HashSet<String>();
		tempSet.add("com.android.packageinstaller");
		tempSet.add("com.google.android.packageinstaller");
		INSTALLER_PACKAGES = Collections.unmodifiableSet(tempSet);
	}

	/**
	 * A resolved activity paired with how it should be launched: APPLICATION for normal
	 * view-intent matches, APPLICATION_LEGACY_FILE_URI for matches added from the file-URI query,
	 * STREAMING for matches against the media server stream URI, and URI for matches against the
	 * parsed subtype URI.
	 */
	public static class ActivityTarget {
		public static enum LaunchMode {
			APPLICATION,
			APPLICATION_LEGACY_FILE_URI,
			STREAMING,
			URI
		}
		
		public final ResolveInfo info;
		public final LaunchMode mode;
		
		private ActivityTarget(ResolveInfo info, LaunchMode mode) {
			this.info = info;
			this.mode = mode;
		}
	}
	
	/**
	 * Non-static so it can read the enclosing resolver's source, file, MIME type and context;
	 * every field is computed once in the constructor, which runs several package-manager queries.
	 */
	public class ViewerOptions {
		public final String mimeType;
		
		public final Collection<ActivityTarget> targets;
		public final boolean archiveExtractable;
		public final boolean archiveSupported;
		public final boolean protectedFile;
		public final boolean executable;
		public final boolean textual;
		public final boolean image;
		public final boolean media;
		public final boolean androidPackage;
		public final boolean rootInstallable;
		public final boolean networkCatalog;

		public final Collection<ActivityTarget> streamingTargets;
		public final Collection<ActivityTarget> uriTargets;
		
		private ViewerOptions(String alternateMimeType, boolean streaming) {
			// A null alternate type falls back to the resolver's own MIME type, which may itself
			// be null.
			String useMimeType = alternateMimeType != null ? alternateMimeType : ViewerIntentResolver.this.mimeType;
			this.mimeType = useMimeType;
			this.targets = resolveActivities(useMimeType, false);
			
			ArchiveFormat archiveFormat;
			boolean titled = (source instanceof Titled);
			
			archiveFormat = ArchiveFormat.fromMimeType(useMimeType);

			// Extraction needs a recognised archive format and a titled node; with a named file
			// and a local file it is always allowed, otherwise the format's own extractable flag
			// decides.
			if(archiveFormat != null && titled) {
				if(fileSource != null && hasLocalFile) {
					archiveExtractable = true;
				} else {
					archiveExtractable = archiveFormat.extractable;
				}
			} else {
				archiveExtractable = false;
			}
			
			// A recognised archive format counts as handled directly; otherwise the resolved
			// targets are scanned for one specific extractor activity class name.
			boolean fxArchiveHandlerInstalled = false;
			if(archiveFormat != null) {
				fxArchiveHandlerInstalled = true;
			} else {
				for(ActivityTarget target: targets) {
					ActivityInfo activityInfo = target.info.activityInfo;
					String name = activityInfo == null ? null : activityInfo.name;
					if("nextapp.fx.ui.viewer.ExtractorActivity".equals(name)) {
						fxArchiveHandlerInstalled = true;
						break;
					}
				}
			}
			
			archiveSupported = fxArchiveHandlerInstalled;
			protectedFile = source instanceof Protectable && ((Protectable) source).isProtected();

			if(titled) {
				// These checks use the resolver's own MIME type, not the alternate one, so a shell
				// script stays executable even when options are built for another type.
				if("application/x-sh".equals(ViewerIntentResolver.this.mimeType) || "text/x-sh".equals(ViewerIntentResolver.this.mimeType)) {
					executable = true;
				} else if(source instanceof ActionableNode) {
					int permissions = ((ActionableNode) source).getMode();
					// Any of the execute permission bits.
					executable = 0 != (permissions & 0x49);
				} else {
					executable = false;
				}
			} else {
				executable = false;
			}
			
			// A null type counts as textual, while image and media need a non-null type; media
			// also needs a registered MediaPlayer action.
			textual = useMimeType == null || MimeTypes.isTextual(useMimeType);
			image = useMimeType != null && useMimeType.startsWith("image/");
			
			media = ActionRegistry.isRegistered("MediaPlayer") && useMimeType != null && (useMimeType.startsWith("video/") || useMimeType.startsWith("audio/"));
		
			androidPackage = "application/vnd.android.package-archive".equals(useMimeType);
			
			rootInstallable = RootAccess.isRooted(context) && androidPackage;
			
			networkCatalog = source.getCatalog().getKind().isRemote();
			
			Collection<ActivityTarget> mediaTargets;
			// Streaming targets are resolved only when requested, for FileSource nodes that are
			// not FileEntryCatalog nodes, and for media types; otherwise the field stays null
			// rather than empty.
			if(streaming && !(source instanceof FileEntryCatalog) && source instanceof FileSource && MimeTypes.isMedia(useMimeType)) {
				mediaTargets = resolveActivities(useMimeType, true);
			} else {
				mediaTargets = null;
			}
			streamingTargets = mediaTargets;
			
			// Null when the node has no subtype or the query fails.
			Collection<ActivityTarget> uriTargets = resolveUriActivities();
			this.uriTargets = uriTargets;
		}
	}

	/**
	 * Orders activities by loaded label, then package name, then identity hash, so distinct
	 * entries with the same label and package still get a nonzero order; an entry without
	 * activityInfo sorts before one that has it.
	 */
	private class LabelComparator implements Comparator<ResolveInfo> {
		@Override
		public int compare(ResolveInfo first, ResolveInfo second) {
			if(first == second) {
				return 0;
			}
			
			if(first.activityInfo == null) {
				return -1;
			} else if(second.activityInfo == null) {
				return 1;
			}
			
			int result = String.valueOf(first.activityInfo.loadLabel(packageManager)).compareTo(String.valueOf(second.activityInfo.loadLabel(packageManager)));
			if(result != 0) {
				return result;
			}
			
			result = first.activityInfo.packageName.compareTo(second.activityInfo.packageName);
			if(result != 0) {
				return result;
			}
			
			return System.identityHashCode(first) - System.identityHashCode(second);
		}
	}
	
	/**
	 * Class names of the application's own viewer, editor, player, extractor and exec activities.
	 */
	public static final Set<String> VIEWER_ACTIVITY_NAMES;
	static {
		Set<String> tempNames = new HashSet<String>();
		tempNames.add("nextapp.fx.ui.textedit.EditorActivity");
		tempNames.add("nextapp.fx.ui.viewer.TextViewerActivity");
		tempNames.add("nextapp.fx.ui.viewer.image.ImageViewerActivity");
		tempNames.add("nextapp.fx.ui.player.MediaPlayerActivity");
		tempNames.add("nextapp.fx.ui.viewer.BinaryViewerActivity");
		tempNames.add("nextapp.fx.ui.viewer.ExtractorActivity");
		tempNames.add("nextapp.fx.ui.viewer.ExecActivity");
		VIEWER_ACTIVITY_NAMES = Collections.unmodifiableSet(tempNames);
	}
	
	/**
	 * Shared empty, immutable result returned when no intent can be built or a query fails.
	 */
	private final List<ActivityTarget> noViewers = Collections.emptyList();
	
	private final Context context;
	private final PackageManager packageManager;
	public final FileNode source;
	public final NamedFile fileSource;
	public final boolean isStreamable;
	public final File file;
	public final boolean hasLocalFile;
	public final Uri contentUri;
	private final String mimeType;
	private final String defaultMimeType;
	
	private final Preferences preferences;
	
	/**
	 * Picks a local file or content URI from the node's concrete type: a shell file's title is
	 * used as a path only if it is readable, a FileEntryCatalog supplies its file, and a QISFile
	 * supplies a content URI with no file. Other nodes get neither, so view intents for them can
	 * only be built when a type is given.
	 */
	public ViewerIntentResolver(Context context, FileNode source) {
		PackageManager pm = context.getPackageManager();
		this.packageManager = pm;
		this.context = context;
		this.preferences = Preferences.getInstance(context);
		this.source = source;
		this.fileSource = source instanceof NamedFile ? (NamedFile) source : null;
		this.isStreamable = source instanceof NamedFile;
		
		File f;
		Uri uri;
		boolean hlf;
		if(source instanceof ShellFile) {
			ShellFile shellFile = (ShellFile) source;
			File test = new File(shellFile.getTitle());
			if(test.canRead()) {
				hlf = true;
				f = test;
			} else {
				hlf = false;
				f = null;
			}
			uri = null;
		} else if(source instanceof FileEntryCatalog) {
			hlf = true;
			FileEntryCatalog fileEntryCatalog = (FileEntryCatalog) source;
			f = fileEntryCatalog.getFile();
			uri = null;
		} else if(source instanceof QISFile) {
			hlf = true;
			QISFile qisFile = (QISFile) source;
			f = null;
			uri = qisFile.getUri();
		} else {
			hlf = false;
			f = null;
			uri = null;
		}
		this.file = f;
		this.hasLocalFile = hlf;
		this.contentUri = uri;
		
		String mimeType = source.getMimeType();
		// When the node reports no type, the local file is inspected instead; with no file the
		// type stays null.
		if(mimeType == null && file != null) {
			mimeType = MediaTypeDetector.detectFromFile(file);
		}
		this.mimeType = mimeType;

		// Only NamedFileNode sources carry a subtype; it later feeds resolveUriActivities.
		this.defaultMimeType = source instanceof NamedFileNode ? ((NamedFileNode) source).getSubtype() : null;
	}
	
	/**
	 * With a file or content URI and no real alternate type, only the data is set so receivers
	 * infer the type from the path; the value x/x-infer-by-path is treated like null. With
	 * neither, a null type returns null, and otherwise a placeholder data.dat URI in the external
	 * files directory is paired with the type, so matching is by type alone.
	 */
	private Intent buildViewIntent(String alternateMimeType, UriMode uriMode) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri uri;
		if(file != null) {
			uri = FileProvider.buildUriFor(context, file, uriMode);
			if(alternateMimeType == null || alternateMimeType.equals("x/x-infer-by-path")) {
				// No additional MimeType:
				intent.setData(uri);
				return intent;
			}
		} else if(contentUri != null) {
			if(alternateMimeType == null || alternateMimeType.equals("x/x-infer-by-path")) {
				// No additional MimeType:
				intent.setData(contentUri);
				return intent;
			}
			uri = contentUri;
		} else {
			if(alternateMimeType == null) {
				// Nothing to resolve without a file or a type:
				return null;
			}
			File temp = new File(context.getExternalFilesDir(null), "data.dat");
			uri = FileProvider.buildUriFor(context, temp, uriMode);
		}
		intent.setDataAndType(uri, alternateMimeType);
		return intent;
	}
	
	/**
	 * The stream URI is derived from the node's name alone via the media HTTP server.
	 */
	private Intent buildMediaIntent(String alternateMimeType) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri uri = MediaHttpServer.getStreamUri(source.getName());
		if(alternateMimeType == null) {
			intent.setData(uri);
		} else {
			intent.setDataAndType(uri, alternateMimeType);
		}
		return intent;
	}
	
	/**
	 * Returns an unmodifiable list, or the shared empty list when the intent cannot be built or
	 * the main query fails. Order is probe matches, then main matches, then file-URI matches from
	 * packages absent from the main matches. Example: in content-URI mode, if packages A and B
	 * match the content intent and A and C match the file intent, only C is added as
	 * APPLICATION_LEGACY_FILE_URI.
	 */
	private List<ActivityTarget> resolveActivities(String alternateMimeType, boolean streaming) {
		Intent activitiesIntent;
		List<ResolveInfo> list;
		List<ActivityTarget> result;
		boolean doProbe;
		Intent probeIntent;
		
		if(streaming) {
			// Use streaming:
			doProbe = false;
			activitiesIntent = buildMediaIntent(alternateMimeType);
			probeIntent = null;
		}
		else if(preferences.isContentUriOpen()) {
			// Use content URIs:
			activitiesIntent = buildViewIntent(alternateMimeType, UriMode.CONTENT_REQUIRED);
			if(activitiesIntent == null) {
				return noViewers;
			}
			// Probing applies only to a real file with no explicit type, where matching depends on
			// the path.
			doProbe = (file != null && (alternateMimeType == null || alternateMimeType.equals("x/x-infer-by-path")));
			probeIntent = buildViewIntent(alternateMimeType, UriMode.FILE_REQUIRED);
		} else {
			// Use legacy files:
			doProbe = false;
			activitiesIntent = buildViewIntent(alternateMimeType, UriMode.FILE_REQUIRED);
			if(activitiesIntent == null) {
				return noViewers;
			}
			probeIntent = null;
		}
		
		list = queryActivities(activitiesIntent);
		
		Collection<ActivityTarget> probeResult = doProbe ? resolveProbeActivities() : noViewers;
		if(list == null) {
			return noViewers;
		}
		
		List<ResolveInfo> legacyList;
		if(probeIntent == null) {
			legacyList = null;
		} else {
			legacyList = queryActivities(probeIntent);
		}
		
		if(legacyList != null) {
			// Drops file-URI entries whose package already matched the content intent, so such a
			// package is listed under the content-URI mode only.
			removeMatchingPackages(legacyList, list);
		}
		
		result = new ArrayList<>(list.size() + (legacyList == null ? 0 : legacyList.size()));
		
		result.addAll(probeResult);
		
		for(ResolveInfo info: list) {
			result.add(new ActivityTarget(info, streaming ? ActivityTarget.LaunchMode.STREAMING : ActivityTarget.LaunchMode.APPLICATION));
		}
		
		if(legacyList != null) {
			for(ResolveInfo info: legacyList) {
				result.add(new ActivityTarget(info, ActivityTarget.LaunchMode.APPLICATION_LEGACY_FILE_URI));
			}
		}

		return Collections.unmodifiableList(result);
	}
	
	/**
	 * Finds activities matching a wildcard-typed content URI for the file by path, then queries
	 * the same kind of intent for a randomly named sibling file ending in .___. Path matches that
	 * also accept that made-up file are dropped, leaving those whose path filter matches this file
	 * specifically. Entries are compared by package name plus targetActivity.
	 */
	private List<ActivityTarget> resolveProbeActivities() {
		Intent commonIntent = buildViewIntent("*/*", UriMode.CONTENT_REQUIRED);
		if(commonIntent == null || file == null) {
			return noViewers;
		}
		List<ResolveInfo> list = queryActivities(commonIntent);
		
		if(list == null) {
			return noViewers;
		}
		
		// Try viewing a nonexistent file:
		File probeFile = new File(file.getParentFile(), (long) (Math.random() * (double) 0xFFFFFFFFL) + ".___");
		
		Intent probeIntent = new Intent(Intent.ACTION_VIEW);
		Uri probeUri = FileProvider.buildUriFor(context, probeFile, UriMode.CONTENT_REQUIRED);
		probeIntent.setDataAndType(probeUri, "*/*");
		
		List<ResolveInfo> probeList = queryActivities(probeIntent);
		if(probeList == null) {
			return noViewers;
		}
		
		Set<String> probeData = new HashSet<String>(probeList.size());
		for(ResolveInfo info: probeList) {
			probeData.add(info.activityInfo.packageName + "/" + info.activityInfo.targetActivity);
		}
		
		// Keep path-matching activities that do not also accept the nonexistent file.
		List<ActivityTarget> result = new ArrayList<ActivityTarget>();
		for(ResolveInfo info: list) {
			if((info.match & IntentFilter.MATCH_CATEGORY_PATH) != 0) {
				if(!probeData.contains(info.activityInfo.packageName + "/" + info.activityInfo.targetActivity)) {
					result.add(new ActivityTarget(info, ActivityTarget.LaunchMode.APPLICATION));
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Parses the subtype string as a URI and returns every activity that views it, each tagged
	 * URI; returns null, not an empty list, when there is no subtype or the query fails.
	 */
	private List<ActivityTarget> resolveUriActivities() {
		if(defaultMimeType == null) {
			return null;
		}
		
		Uri uri = Uri.parse(defaultMimeType); 
		
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		List<ResolveInfo> list = queryActivities(intent);
		if(list == null) {
			return null;
		}

		List<ActivityTarget> result = new ArrayList<>(list.size());
		for(ResolveInfo info: list) {
			ActivityTarget target = new ActivityTarget(info, ActivityTarget.LaunchMode.URI);
			result.add(target);
		}
		
		return result;
	}
	
	/**
	 * Copies the package manager's result into a mutable list sorted by label; a RuntimeException
	 * from the query is logged and reported as null.
	 */
	private List<ResolveInfo> queryActivities(Intent intent) {
		List<ResolveInfo> result;
		try {
			result = new ArrayList<ResolveInfo>(packageManager.queryIntentActivities(intent, 0));
		} catch(RuntimeException e) {
			Log.w("nextapp.fx", "Error resolving available activities.", e);
			return null;
		}
		
		Collections.sort(result, new LabelComparator());
		return result;
	}
	
	/**
	 * Removes from list, in place, every entry without activityInfo and every entry whose package
	 * appears in against.
	 */
	private void removeMatchingPackages(List<ResolveInfo> list, List<ResolveInfo> against) {
		Set<String> usedPackages = new HashSet<String>();
		for(ResolveInfo info: against) {
			ActivityInfo activityInfo = info.activityInfo;
			if(activityInfo == null) {
				continue;
			}
			usedPackages.add(activityInfo.packageName);
		}
		
		Iterator<ResolveInfo> it = list.iterator();
		while(it.hasNext()) {
			ResolveInfo info = it.next();
			ActivityInfo activityInfo = info.activityInfo;
			if(activityInfo == null || usedPackages.contains(activityInfo.packageName)) {
				it.remove();
			}
		}
	}

	/**
	 * Each call builds new options and reruns all activity queries.
	 */
	public ViewerOptions createOptions(String alternateMimeType, boolean streaming) {
		return new ViewerOptions(alternateMimeType, streaming);
	}
	
	/**
	 * Builds an explicit view intent for the chosen activity, always in a new task, attaching the
	 * resolver's own MIME type when known. Flag bit 1 grants read and bit 2 grants write URI
	 * permission, so flags 3 grants both.
	 */
	public Intent createLaunchIntent(ResolveInfo info, Uri uri, int flags) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		if(mimeType == null) {
			intent.setData(uri);
		} else {
			intent.setDataAndType(uri, mimeType);
		}
		intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if((flags & 1) != 0) {
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		if((flags & 2) != 0) {
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		}
		return intent;
	}
}
