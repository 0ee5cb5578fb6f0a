/*
 * Chooses an icon name for a node. For containers the order is: an alias archive's second info,
 * then a per-directory icon from DirectoryOptionStore, then FolderIconMapper, then a plain or
 * bookmark folder. For files it is a fixed name for block, character and pipe device types,
 * otherwise the media category for the MIME type. Any other node gets "file_generic".
 */
package app.preview;

import app.error.AliasInfo;
import app.error.ArchiveDescriptor;
import app.icons.FolderIconMapper;
import node.BaseNode;
import node.ContainerNode;
import node.FileNode;
import node.SpecialNode;
import node.SpecialNode.FileType;

import nextapp.fx.dir.optionstore.DirectoryOptionStore;
import nextapp.fx.res.MediaTypeDescriptor;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class ItemIconResolver {

	/**
	 * Non-virtual, so a folder without a custom icon maps to "folder".
	 */
	public static String getIconName(BaseNode item) {
		return getIconName(item, false);
	}

	public static String getIconName(BaseNode item, boolean virtual) {
		if (item instanceof ContainerNode) {
			ContainerNode directory = (ContainerNode) item;

			Object o = directory.getPath().last();
			if (o instanceof ArchiveDescriptor) {
				// The second info is returned as is, even when null, and no other source is tried.
				if (o instanceof AliasInfo) {
					String secondInfo = ((AliasInfo) o).getSecondInfo();
					return secondInfo;
				}
			}

			String customIcon = DirectoryOptionStore.getIcon(directory);
			if (customIcon != null) {
				return customIcon;
			}

			customIcon= FolderIconMapper.iconFor(directory);
			if (customIcon != null) {
				return customIcon;
			}

			// The virtual flag only picks the bookmark variant of the default folder icon.
			return virtual ? "folder_bookmark" : "folder";
		}

		if (item instanceof FileNode) {
			if (item instanceof SpecialNode) {
				SpecialNode special = (SpecialNode) item;
				FileType specialType = special.getFileType();
				if (specialType != null) {
					// File types missing from this map fall through to the MIME-based category.
					String iconName = deviceIconNames.get(specialType);
					if (iconName != null) {
						return iconName;
					}
				}
			}

			FileNode fileItem = (FileNode) item;
			String mimeType = fileItem.getMimeType();

			MediaTypeDescriptor tk = MediaTypeDescriptor.forMimeType(mimeType);
			return tk.category;
		}
		return "file_generic";
	}

	private final static Map<FileType, String> deviceIconNames;

	static {
		Map<FileType, String> deviceIconMap = new HashMap<FileType, String>();

		deviceIconMap.put(FileType.BLOCK_DEVICE, "device_block");
		deviceIconMap.put(FileType.CHARACTER_DEVICE, "device_character");
		deviceIconMap.put(FileType.NAMED_PIPE, "device_pipe");

		// Wrapped as unmodifiable, so this shared static map cannot change after class
		// initialisation.
		deviceIconNames = Collections.unmodifiableMap(deviceIconMap);
	}
}
