/*
 * Prepares one list item's icon and thumbnail source. populate() resets the target and shows a
 * static icon at once. Then, only if image thumbnails are enabled, the item can be deleted and it
 * is not protected, it picks at most one PreviewLoader by MIME type and node kind and hands it to
 * the target through setSource(). The branches are tested in order and the first match wins. When
 * nothing matched, a text preview or a package icon is the fallback.
 */
package app.preview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import app.core2.Preferences;
import app.mime.MimeTypes;
import app.ui.util.ViewUtil;
import archive.ArchiveDirectory;
import node.BaseNode;
import node.BasicFileNode;
import node.FileNode;
import node.NamedFile;
import node.Protectable;
import node.StreamableNode;
import node.Titled;

import nextapp.fx.ui.res.ItemIcons;

public class ItemThumbnailDispatcher {
	/** Whether the name contains a '.' character. */
	private static boolean hasExtension(String name) {
		return name != null && name.indexOf('.') != -1;
	}

	public static void populate(Context context, BaseNode item, int thumbnailSize, PreviewTarget target, ThumbnailCache cache, boolean selected) {
		Preferences preferences = Preferences.getInstance(context);

		target.reset();

		Resources r = context.getResources();
		// The thumbnail size is converted from sp to pixels for the static icon only; the loaders
		// receive the raw thumbnailSize.
		int baseSize = ViewUtil.spToPx(context, thumbnailSize);
		String iconRes = ItemIconResolver.getIconName(item);
		// The selected state is passed as icon state 1, otherwise 0.
		Drawable d = ItemIcons.loadIcon(r, iconRes, baseSize, selected ? 1 : 0);
		target.setDrawable(d, false);

		if (!preferences.isFileViewImageThumbnails()) {
			return;
        }

		// Items that cannot be deleted keep only the static icon.
		if (!item.canDelete()) {
			return;
        }

		//  Never obtain thumbnails from protected files.
		if ((item instanceof Protectable) && ((Protectable) item).isProtected()) {
			return;
        }

		// file is set only for NamedFile nodes, and the first four branches require it.
		NamedFile file;
		boolean used = false;
		if (item instanceof NamedFile) {
			file = (NamedFile) item;
		} else {
			file = null;
		}

		if (item instanceof FileNode) {
			FileNode fileItem = (FileNode) item;
			String mimeType = fileItem.getMimeType();

			// Order matters here. A NamedFile image takes this branch even if it is also a
			// BasicFileNode. Images that are not NamedFile go to GeneratedThumbnailTask with
			// "Image" (BasicFileNode) or "Archive" (ArchiveDirectory, when enabled). Streamable
			// remote nodes are tested before archive images.
			if (file != null && mimeType != null && mimeType.startsWith("image/")) {
				PreviewLoader loader = new ImageThumbnailTask(context, file, thumbnailSize, cache);
				target.setSource(loader);
				used = true;
			} else if (file != null && mimeType != null && preferences.isAudioAlbumArt()
					&& mimeType.startsWith("audio/")) {
				PreviewLoader loader = new ProviderThumbnailTask(context, file, thumbnailSize, cache);
				target.setSource(loader);
				used = true;
			} else if (file != null && mimeType != null && mimeType.startsWith("video/")) {
				PreviewLoader loader = new VideoPreview(context, file, thumbnailSize, cache, selected);
				target.setSource(loader);
				used = true;
			} else if (file != null && "application/vnd.android.package-archive".equals(mimeType)) {
				PreviewLoader loader = new PackageIcon(context, file, selected);
				target.setSource(loader);
				used = true;
			} else if (fileItem instanceof BasicFileNode
					&& mimeType != null && mimeType.startsWith("image/")) {
				PreviewLoader loader = new GeneratedThumbnailTask(context, fileItem, thumbnailSize, cache, "Image");
				target.setSource(loader);
				used = true;
			} else if (fileItem instanceof StreamableNode
					&& preferences.isFileViewImageThumbnailsFor("Remote")
					&& ((StreamableNode) fileItem).isStreamable()) {
				StreamableNode streamable = (StreamableNode) fileItem;
				PreviewLoader loader = new RemoteThumbnail(context, streamable, thumbnailSize, cache);
				target.setSource(loader);
				used = true;
			} else if (fileItem instanceof ArchiveDirectory
					&& preferences.isFileViewImageThumbnailsFor("Archive")
					&& mimeType != null && mimeType.startsWith("image/")) {
				PreviewLoader loader = new GeneratedThumbnailTask(context, fileItem, thumbnailSize, cache, "Archive");
				target.setSource(loader);
				used = true;
			}

			// For example, "README" with a null MIME type counts as unknownType, but "data.bin"
			// with a null MIME type does not, because it has an extension.
			if (!used && preferences.isFileViewTextThumbnails()) {
				boolean isText = MimeTypes.isScriptOrText(mimeType);
				boolean unknownType = !isText && mimeType == null && !hasExtension(fileItem.getName());

				// Since && binds tighter than ||, this needs either a NamedFile, or an
				// ArchiveDirectory with archive thumbnails enabled.
				if ((isText || unknownType)
						&& (file != null
						|| fileItem instanceof ArchiveDirectory
						&& preferences.isFileViewImageThumbnailsFor("Archive"))) {
					PreviewLoader loader = new TextPreview(context, fileItem, unknownType);
					target.setSource(loader);
					used = true;
				}
			}
		}

		// Reached also by nodes that are not FileNode. A Titled item on a standard path still gets
		// a package icon when no other loader was chosen.
		if (!used && (item instanceof Titled) && PackageIcon.isStandardPath(item)) {
			target.setSource(new PackageIcon(context, (Titled) item, selected));
		}
	}
}
