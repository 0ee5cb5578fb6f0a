package app.fileitem;

import android.content.Context;

import node.ActionableNode;
import node.BaseNode;
import node.ContainerNode;
import node.Described;
import node.SpecialNode;
import app.res.Strings;

import nextapp.xf.dir.RemoteCatalog;

/**
 * Derives the display name, type label and text color for one node.
 */
class EntryInfo {
	enum EntryType {
		/**
		 * FILESYSTEM has no plain label (0). getLabel builds its text from the link target
		 * instead.
		 */
		LINK(Strings.entryTypeLink), FILESYSTEM(0), BLOCK_DEVICE(Strings.entryTypeBlockDevice), CHARACTER_DEVICE(Strings.entryTypeCharacterDevice), NAMED_PIPE(Strings.entryTypeNamedPipe);
		
		final int labelResId;
		
		EntryType(int labelResId) {
			this.labelResId =labelResId;
		}
	}
	
	private final Context context;
	
	final ActionableNode link;
	final SpecialNode special;
	
	final boolean remote;
	final String name;
	final boolean hidden;
	final boolean symbolicLink;
	final String linkTarget;
	final boolean canLink;
	final EntryType entryType;
	/**
	 * True when the mode has no special bits and the usual permissions for its kind (folders
	 * 0755/0775/0771/0770, files 0644/0664/0660), or the node has no mode.
	 */
	final boolean defaultPermissions;

	EntryInfo(Context context, BaseNode item) {
		this.context = context;
		
		this.name = item instanceof Described ? ((Described) item).getDescription() : item.getName();
		this.hidden = item.isHidden();
		this.symbolicLink = item.isSymbolicLink();
		this.remote = item.getCatalog() instanceof RemoteCatalog;
		this.special = item instanceof SpecialNode ? (SpecialNode) item : null;
		this.link = item instanceof ActionableNode ? (ActionableNode) item : null;
		this.canLink = this.link != null && this.link.isIndexed();
		
		this.linkTarget = this.canLink && this.link != null ? this.link.getTypeName() : null;
		
		// Precedence: the symbolic-link flag gives LINK first. A non-special node gets no type. canLink
		// gives FILESYSTEM. Only then is the special file type mapped, and unknown types give
		// null.
		EntryType entryType;
		if (symbolicLink) {
			entryType = EntryType.LINK;
		} else if (special == null) {
			entryType = null;
		} else if (canLink) {
			entryType = EntryType.FILESYSTEM;
		} else if (special.getFileType() == null) {
			entryType = null;
		} else {
			switch (special.getFileType()) {
			case BLOCK_DEVICE:
				entryType = EntryType.BLOCK_DEVICE;
				break;
			case CHARACTER_DEVICE:
				entryType = EntryType.CHARACTER_DEVICE;
				break;
			case NAMED_PIPE:
				entryType = EntryType.NAMED_PIPE;
				break;
			default:
				entryType = null;
			}
		}
		this.entryType = entryType;
		this.defaultPermissions = special == null || isDefaultMode(special.getMode(), item instanceof ContainerNode);
	}

	private static boolean isDefaultMode(int mode, boolean container) {
		if ((mode & 07000) != 0) {
			return false;
		}
		switch (mode & 0777) {
			case 0755: case 0775: case 0771: case 0770:
				return container;
			case 0644: case 0664: case 0660:
				return !container;
			default:
				return false;
		}
	}

	String getLabel() {
		if (entryType == null) {
			return null;
		}
		if (entryType == EntryType.FILESYSTEM) {
			return context.getString(Strings.entryTypeFilesystem, linkTarget);
		}
		// A labelResId of 0 means no label.
		return entryType.labelResId == 0 ? null : context.getString(entryType.labelResId);
	}
	
	int getColor(boolean selectionStateOn) {
		// An entry type's color takes precedence over the hidden color. Each color has one
		// variant for selection on and one for off.
		if (entryType != null) {
			switch (entryType) {
			case LINK:
				return selectionStateOn ? 0xFF7F5F4F : 0xFFFFBF8F;
			case FILESYSTEM:
				return selectionStateOn ? 0xFF3F5F7F : 0xFF8FBFFF;
			case BLOCK_DEVICE:
			case CHARACTER_DEVICE:
			case NAMED_PIPE:
				return selectionStateOn ? 0xFF3F7F3F : 0xFFBFFFBF;
			}
		}
		if (hidden) {
			return selectionStateOn ? 0xFF8D6E63 : 0xFFBCAAA4;
		} else {
			return selectionStateOn ? 0xFF000000 : 0xFFFFFFFF;
		}
	}
}
