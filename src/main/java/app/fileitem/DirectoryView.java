/*
 * A grid that shows a folder's nodes through a DirectoryCellRenderer. setFolderSorted, setFolder
 * and setFilter each rebuild a fresh renderer from the current mode, container, zoom, items, sort
 * key and filter. setViewMode, setContainer and setViewZoom only store values, which take effect
 * at the next rebuild, while refreshZoom applies zoom at once. One ThumbnailCache selection and
 * one RenderWorker are created in the constructor and passed to every renderer, so they survive
 * rebuilds; the selection is cleared when the view mode changes.
 */
package app.fileitem;

import app.core2.ViewMode;
import app.core3.ObjectUtils;
import app.error.FilePath;
import app.preview.PreviewLoader;
import app.preview.ThumbnailCache;
import app.render.RenderCallback;
import app.render.RenderWorker;
import app.resources.StyleAttrIds;
import app.resources.ThemeAttrIds;
import app.ui.action.ActionHandler;
import app.ui.layout.LayoutMode;
import app.ui.layout.ThemeBuilder;
import app.ui.layout.Zoom;
import node.BaseNode;
import node.NodeSorter;

import android.content.Context;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;

import nextapp.maui.ui.dataview.DataGridView;
import nextapp.maui.ui.dataview.SectionProvider;

public class DirectoryView extends DataGridView<BaseNode> {

	/**
	 * Null until the first rebuild; replaced by a new renderer on every rebuild.
	 */
	DirectoryCellRenderer adapter2;
	
	private boolean animated;
	
	private final ThumbnailCache selection;
	private ActionHandler<BaseNode> contextActionListener;
	private final ThemeBuilder settings;
	private View headerContent;

	private String filterText;
	private FilePath currentFolder;

	/**
	 * Light-surface flag from setContainer; it picks the list divider colour and is passed to each
	 * renderer through setShowHidden.
	 */
	private boolean compact;

	private final RenderWorker<PreviewLoader, ItemNode> cache;
	private BaseNode[] items = new BaseNode[0];
	private ViewMode viewMode = ViewMode.ICON;
	private ThemeBuilder.Surface container = ThemeBuilder.Surface.WINDOW;
	private Zoom viewZoom = Zoom.FIXED;
	private NodeSorter.SortMode sortKey = NodeSorter.SortMode.NAME;

	public DirectoryView(Context context) {
		super(context, null, StyleAttrIds.styleAttrId);
		animated = false;
		setLayerType(View.LAYER_TYPE_HARDWARE, null);
		settings = ThemeBuilder.from(context);
		settings.applyScrollHandleColor(this);
		selection = new ThumbnailCache();
		setDivider(0, 0);
		// The worker's render step calls load on the loader, and its cancelRender step calls apply
		// with the cell.
		cache = new RenderWorker<>(new RenderCallback<PreviewLoader, ItemNode>() {
			
			@Override
			public void render(PreviewLoader operand, ItemNode helper) {
				operand.load();
			}

			@Override
			public void cancelRender(PreviewLoader operand, ItemNode helper) {
				operand.apply(helper);
			}
		});
	}
	
	private SectionProvider createKindHeader() {
		// A kind header exists only when sorting by KIND after a renderer has been built, and it
		// covers only the filtered items.
		if (adapter2 == null || sortKey != NodeSorter.SortMode.KIND) {
			return null;
		}
		return new FileCategoryAdapter(getContext(), viewMode, adapter2.getFilteredItems(), compact);
	}
	
	/**
	 * Starts from the total selection size and subtracts each selected visible node; a remainder
	 * means selected nodes are hidden by the filter, e.g. 5 selected with 3 visible gives 2, so
	 * true.
	 */
	private boolean hasSelectionOutside() {
		if (adapter2 == null) {
			return false;
		}
		int count = getSelectionSize();
		for (BaseNode node : adapter2.getFilteredItems()) {
			if (isValueSelected(node)) {
				count--;
			}
		}
		return count != 0;
	}

	private void rebuildView(boolean fileChanged) {
		// The layout animation is loaded only when the folder changed and animation is enabled;
		// filter rebuilds pass false.
		if (fileChanged && animated) {
			int animId = ThemeAttrIds.themeAttrId;
			LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(getContext(), animId);
			setLayoutAnimation(controller);
		}
		Context context = getContext();
		// LIST returns early to keep its 1px divider; the other modes fall through to
		// setDivider(0, 0).
		switch (viewMode) {
		case LIST:
			setPaddingTop(0);
			setPaddingBottom(0);
			LayoutMode.LIST.applyTo(container, this);
			adapter2 = new DirectoryCellRenderer(context, DirectoryCellRenderer.RendererMode.LIST, container, viewZoom, cache, items, selection, filterText, contextActionListener);
			adapter2.setShowHidden(compact);
			adapter2.setSortKey(sortKey);
			setRendererImpl(adapter2, createKindHeader(), headerContent);
			setColumns(1);
			// A translucent dark line on light surfaces and a translucent light line otherwise.
			setDivider(1, compact ? 0x4F000000 : 0x2FFFFFFF);
			return;
		case CARD:
		case USAGE:
			setPaddingTop(settings.spacing * 4 / 10);
			setPaddingBottom(settings.spacing * 4 / 10);
			LayoutMode.CARD.applyTo(container, this);
			adapter2 = new DirectoryCellRenderer(context, viewMode == ViewMode.USAGE ? DirectoryCellRenderer.RendererMode.USAGE : DirectoryCellRenderer.RendererMode.CARD, container, viewZoom, cache, items, selection, filterText, contextActionListener);
			adapter2.setShowHidden(compact);
			adapter2.setSortKey(sortKey);
			setRendererImpl(adapter2, createKindHeader(), headerContent);
			// Card width is interpolated by zoom between 175 and 300; refreshZoom uses the same
			// range and must stay in step.
			setCellWidth(viewZoom.interpolateInt(175, 300));
			break;
		default:
			setPaddingTop(settings.spacing * 4 / 10);
			setPaddingBottom(settings.spacing * 4 / 10);
			LayoutMode.ICON.applyTo(container, this);
			setBackgroundColor(0x00000000);
			adapter2 = new DirectoryCellRenderer(context, DirectoryCellRenderer.RendererMode.ICON, container, viewZoom, cache, items, selection, filterText, contextActionListener);
			adapter2.setSortKey(sortKey);
			adapter2.setShowHidden(compact);
			setRendererImpl(adapter2, createKindHeader(), headerContent);
			setCellWidth(viewZoom.interpolateInt(80, 120));
			break;
		}
		setDivider(0, 0);
	}
	
	@Override
	protected void finalize() throws Throwable {
		try {
			if (cache != null) {
				cache.cancel();
			}
		} finally {
			super.finalize();
		}
	}
	
	public void setAnimated(boolean animated) {
		this.animated = animated;
	}
	
	public void setContainer(ThemeBuilder.Surface container) {
		this.container = container;
		// compact is recomputed here but reaches the renderer only at the next rebuild.
		compact = settings.isLightSurface(container);
	}
	
	public void setHeaderContent(View headerContent) {
		this.headerContent = headerContent;
	}
	
	public void setOnContextActionListener(ActionHandler<BaseNode> contextActionListener) {
		this.contextActionListener = contextActionListener;
	}
	
	public void setViewMode(ViewMode viewMode) {
		// The shared selection is cleared only on an actual mode change, not when the same mode is
		// set again.
		if (this.viewMode != viewMode) {
			selection.clear();
		}
		this.viewMode = viewMode;
	}
	
	public void setViewZoom(Zoom viewZoom) {
		this.viewZoom = viewZoom;
	}

	public void clearCache() {
		cache.cancel();
	}

	public void setFolder(FilePath folder, BaseNode[] items) {
		setFolderSorted(folder, items, NodeSorter.SortMode.NAME);
	}
	
	public void setFolderSorted(FilePath folder, BaseNode[] items, NodeSorter.SortMode sort) {
		// Reloading the same folder with new items rebuilds without the layout animation.
		boolean fileChanged = !ObjectUtils.objectsEqual(currentFolder, folder);
		currentFolder = folder;
		this.items = items;
		sortKey = sort;
		rebuildView(fileChanged);
	}

	public void setFilter(String filter, SelectionCountListener listener) {
		// An unchanged filter, including null to null, returns before any rebuild and without
		// notifying the listener.
		if (ObjectUtils.objectsEqual(filterText, filter)) {
			return;
		}
		filterText = filter;
		rebuildView(false);
		// Computed after the rebuild so it sees the newly filtered items; the listener gets the
		// filtered count, the total count and this flag.
		boolean selectionOutside = hasSelectionOutside();
		if (adapter2 != null && listener != null) {
			listener.onCountChanged(adapter2.getCount(), adapter2.getItemCount(), selectionOutside);
		}
	}
	
	public void refreshZoom() {
		int zoomValue = viewZoom.getLevel();
		viewZoom.setLevel(zoomValue);
		// LIST has no cell width to update; the other modes reapply the same width ranges as
		// rebuildView.
		switch (viewMode) {
		case LIST:
			break;
		case CARD:
		case USAGE:
			setCellWidth(viewZoom.interpolateInt(175, 300));
			break;
		default:
			setCellWidth(viewZoom.interpolateInt(80, 120));
			break;
		}
		if (adapter2 != null) {
			adapter2.setZoom(viewZoom);
		}
		refresh();
	}
}
