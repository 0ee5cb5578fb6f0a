/*
 * Supplies the cells and fast-scroll section labels for a directory grid. The constructor filters
 * the items by name once, into filteredItems. Every position-based method indexes that filtered
 * array, while getItemCount reports the length of the unfiltered array. getCellView builds a cell
 * class chosen by the fixed mode, and bindCell gives it the filtered node at a position. The
 * section title, the section size and the section glyph drawn all depend on the sort key set
 * through setSortKey.
 */
package app.fileitem;

import app.preview.PreviewLoader;
import app.preview.ThumbnailCache;
import app.render.RenderWorker;
import app.ui.action.ActionHandler;
import app.ui.layout.ThemeBuilder;
import app.ui.layout.Zoom;
import app.core3.IntPair;
import app.res.Strings;
import app.scan.FileFilter;
import app.text.TextFormat;
import app.ui.util.ViewUtil;
import node.BaseNode;
import node.ContainerNode;
import node.FileNode;
import node.NodeKind;
import node.NodeSorter;
import node.TimedNode;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.format.DateFormat;
import android.util.Log;

import nextapp.maui.ui.dataview.CellRenderer;
import nextapp.maui.ui.dataview.CellView;
import nextapp.maui.ui.dataview.FastScrollCellRenderer;

class DirectoryCellRenderer implements CellRenderer<BaseNode>, FastScrollCellRenderer {
	
	enum RendererMode { LIST, CARD, ICON, USAGE }
	
	private NodeSorter.SortMode sortKey = NodeSorter.SortMode.NAME;
	
	private final Context context;
	
	/**
	 * Positions passed to getCount, bindCell, getSectionTitle and drawSection all refer to this
	 * array, never to items.
	 */
	private final BaseNode[] filteredItems;
	private final BaseNode[] items;
	
	/**
	 * Sixteen dp in pixels; every section dimension derives from it, e.g. at density 3.0 it is 48,
	 * giving a 12x12 section size, a stroke of 4 and text size 24.
	 */
	private final int iconSize;
	
	/**
	 * Scratch geometry and paints, reused by every drawSection call rather than allocated per
	 * draw.
	 */
	private final Rect clipBounds = new Rect();
	private final RectF rectF = new RectF();
	private final Paint paint = new Paint();
	private final Path path = new Path();
	private final TextPaint textPaint = new TextPaint();

	private Zoom zoom;
	
	private final RendererMode mode;
	
	private final ItemNode.NodeDeps config;
	
	/**
	 * Read only when a cell is created, so changing it afterwards affects only cells made later.
	 */
	private boolean showHidden;
	
	DirectoryCellRenderer(Context context, RendererMode mode, ThemeBuilder.Surface container, Zoom zoom,
			RenderWorker<PreviewLoader, ItemNode> cache, BaseNode[] items, ThumbnailCache selection,
			String filterName, ActionHandler<BaseNode> contextActionListener) {
		super();
		this.iconSize = ViewUtil.dpToPxInt(context, 16);
		paint.setAntiAlias(true);
		textPaint.setAntiAlias(true);
		this.context = context;
		this.mode = mode;
		this.items = items;
		this.zoom = zoom;
		// A null selection is replaced by a fresh ThumbnailCache, so the shared deps never hold a
		// null selection.
		config = new ItemNode.NodeDeps(container, zoom, cache, selection == null ? new ThumbnailCache() : selection, contextActionListener);
		// Filtering happens only here, so a different filter needs a new renderer, which
		// DirectoryView builds in rebuildView.
		filteredItems = FileFilter.filterByName(items, filterName);
	}
	
	@Override
	public void clear() {
	}

	@Override
	public CellView<BaseNode> getCellView() {
		ItemNode itemView;
		// CARD and USAGE share FileItemNode and differ only in its boolean flag; ICON cells get
		// the sort key at creation, so a later setSortKey does not reach cells already made.
		switch (mode) {
		default:
			throw new IllegalStateException("Invalid mode.");
		case LIST:
			itemView = new FileItemView(context, config);
			break;
		case CARD:
			itemView = new FileItemNode(context, config, false);
			break;
		case USAGE:
			itemView = new FileItemNode(context, config, true);
			break;
		case ICON:
			itemView = new IconCell(context, config, sortKey);
			break;
		}
		// Every new cell starts with the showHidden flag (the light-background flag) as its item
		// selected state, which the cells read for their light-background colours.
		itemView.setItemSelected(showHidden);
		return itemView;
	}
	
	@Override
	public String getSectionTitle(int position) {
		// DATE gives "--" for the Long.MIN_VALUE marker; SIZE gives null for -1 or for nodes that
		// are neither FileNode nor TimedNode; NAME and KIND give the uppercased first character,
		// e.g. "readme.txt" gives "R", or "?" for an empty name.
		switch (sortKey) {
		case DATE:
			long lastModified = filteredItems[position].getLastModified();
			if (lastModified == Long.MIN_VALUE) {
				return "--";
			}
			return DateFormat.getMediumDateFormat(context).format(lastModified);
		case SIZE:
			if (filteredItems[position] instanceof FileNode) {
				long size = ((FileNode) filteredItems[position]).getSize();
				return size == -1 ? null : TextFormat.formatSize(size, true).toString();
			} else if (filteredItems[position] instanceof TimedNode) {
				long modified = ((TimedNode) filteredItems[position]).getModified();
				return modified == -1 ? null : TextFormat.formatSize(modified, true).toString();
			} else {
				return null;
			}
		case NAME:
		case KIND:
			String name = filteredItems[position].getName();
			if (name.length() == 0) {
				return "?";
			} else {
				return name.substring(0, 1).toUpperCase();
			}
		default:
			return null;
		}
	}

	@Override
	public IntPair getSectionSize() {
		// Only DATE and SIZE sorting get a fixed square section of iconSize/4 per side; other keys
		// return null.
		switch (sortKey) {
		case DATE:
		case SIZE:
			return new IntPair(iconSize / 4, iconSize / 4);
		default:
			return null;
		}
	}

	@Override
	public void bindCell(int position, CellView<BaseNode> view) {
		setZoom(zoom);
		BaseNode item = null;
		// A position past the filtered length logs a warning and binds null to the cell instead of
		// throwing.
		if (position < filteredItems.length) {
			item = filteredItems[position];
		} else {
			Log.w("nextapp.fx", "Invalid DirectoryCellRenderer model state: " + position + "/" + filteredItems.length);
		}
		view.setValue(item);
	}


	@Override
	public String getTitle() {
		// A fixed placeholder shaped like a section label for the current key: a medium date, a
		// size, or a single letter.
		switch (sortKey) {
		case DATE:
			return "Mmm 88, 8888";
		case SIZE:
			return "888.8M";
		default:
			return "M";
		}
	}

	@Override
	public void drawSection(int position, Canvas canvas) {
		// For NAME or KIND sorting with a container node, a white stroked folder outline is drawn
		// inside the clip bounds, e.g. with iconSize 48: inset 8, corner 16, tab height 16, stroke
		// 4.
		if ((sortKey == NodeSorter.SortMode.NAME || sortKey == NodeSorter.SortMode.KIND) && filteredItems[position] instanceof ContainerNode) {
			canvas.getClipBounds(clipBounds);
			paint.setColor(0xFFFFFFFF);
			paint.setStrokeWidth(iconSize / 12f);
			paint.setStyle(Paint.Style.STROKE);
			int inset = iconSize / 6;
			int cornerSize = iconSize / 3;
			float tabHeight = iconSize / 3f;
			path.rewind();
			int cornerSizeX2 = cornerSize * 2;
			
			// Folder outline: rounded rectangle with a slanted tab step along the top edge.
			rectF.set(clipBounds.left + inset, clipBounds.top + inset, clipBounds.left + inset + cornerSizeX2, clipBounds.top + inset + cornerSizeX2);
			// The outline starts with the top-left arc, runs to the tab at 55% of the width,
			// slants down by tabHeight, then goes clockwise through the other three rounded
			// corners.
			path.addArc(rectF, -180, 90);
			float tabX = clipBounds.left + (clipBounds.right - clipBounds.left) * 0.55f;
			float halfTab = tabHeight / 2f;
			path.lineTo(tabX - halfTab, clipBounds.top + inset);
			path.lineTo(tabX + halfTab, clipBounds.top + inset + tabHeight);
			path.lineTo(clipBounds.right - inset - cornerSize, clipBounds.top + inset + tabHeight);
			rectF.set(clipBounds.right - inset - cornerSizeX2, clipBounds.top + inset + tabHeight, clipBounds.right - inset, clipBounds.top + inset + tabHeight + cornerSizeX2);
			path.arcTo(rectF, -90, 90);
			path.lineTo(clipBounds.right - inset, clipBounds.bottom - inset - cornerSize);
			rectF.set(clipBounds.right - inset - cornerSizeX2, clipBounds.bottom - inset - cornerSizeX2, clipBounds.right - inset, clipBounds.bottom - inset);
			path.arcTo(rectF, 0, 90);
			path.lineTo(clipBounds.left + inset + cornerSize, clipBounds.bottom - inset);
			rectF.set(clipBounds.left + inset, clipBounds.bottom - inset - cornerSizeX2, clipBounds.left + inset + cornerSizeX2, clipBounds.bottom - inset);
			path.arcTo(rectF, 90, 90);
			path.close();
			canvas.drawPath(path, paint);
		} else if (sortKey == NodeSorter.SortMode.KIND && filteredItems[position] instanceof FileNode) {
			String title = null;
			NodeKind kind = NodeKind.of((FileNode) filteredItems[position]);
			switch (kind) {
			case AUDIO:
				title = context.getString(Strings.fileKindAudio);
				break;
			case DOCUMENT:
				title = context.getString(Strings.fileKindDocument);
				break;
			case IMAGE:
				title = context.getString(Strings.fileKindImage);
				break;
			case SYSTEM_RESOURCE:
				title = context.getString(Strings.fileKindSystemResource);
				break;
			case VIDEO:
				title = context.getString(Strings.fileKindVideo);
				break;
			default:
				title = context.getString(Strings.fileKindOther);
				break;
			}
			canvas.getClipBounds(clipBounds);
			textPaint.setColor(0xFFFFFFFF);
			textPaint.setTextSize(iconSize / 2f);
			float titleWidth = textPaint.measureText(title);

			// Centred horizontally, e.g. width 100 and title width 40 give x = left + 30; the
			// baseline sits iconSize/4 above the clip bottom.
			canvas.drawText(title, (clipBounds.right - clipBounds.left - titleWidth) / 2f + clipBounds.left, clipBounds.bottom - iconSize / 4f, textPaint);
		}
	}
	
	@Override
	public int getCount() {
		return filteredItems.length;
	}
	
	/**
	 * Callers get the same array the renderer indexes, so they must not modify it.
	 */
	BaseNode[] getFilteredItems() {
		return filteredItems;
	}
	
	int getItemCount() {
		return items.length;
	}
	
	public void setShowHidden(boolean showHidden) {
		this.showHidden = showHidden;
	}
	
	/**
	 * Takes effect at once for section titles, sizes and drawing, but not for IconCells already
	 * created.
	 */
	void setSortKey(NodeSorter.SortMode sort) {
		this.sortKey = sort;
	}

	public void setZoom(Zoom zoom) {
		this.zoom = zoom;
	}
}
