/*
 * Decides how a node is opened when it is chosen. A container is opened as a path in the content
 * view when in-app opening is requested. A file that is catalog-backed and whose MIME type the
 * registry flags is first opened in the content view through its catalog entry. Any other file
 * goes to ItemOpener, and nodes of other kinds are left alone.
 */
package app.ui.dialog2;

import android.graphics.Rect;

import app.error.ArchiveDescriptor;
import app.error.ArchiveException;
import app.error.FilePath;
import app.scan.FilePathUtil;
import app.scan.ProviderRegistry;

import node.BaseNode;
import node.CatalogBackedNode;
import node.ContainerNode;
import node.FileNode;

import nextapp.fx.ui.content.AbstractContentView;
import nextapp.fx.ui.content.ContentActivity;
import nextapp.fx.ui.widget.MessageUtil;

public class ContentOpener {

    /**
     * Builds a path from the node's parent path with the catalog entry as its last element, then
     * opens it in the content view; returns false when there is no entry, or after showing the
     * error on ArchiveException, and openPathAt then falls back to opening the file externally.
     */
    public static boolean openFileInApp(ContentActivity activity, AbstractContentView contentView, CatalogBackedNode node) {
        try {
            ArchiveDescriptor catalogEntry = node.getCatalogEntry(activity);
            if (catalogEntry == null) {
                return false;
            }
            FilePath temp = FilePathUtil.getParentPath(node.getPath());
            FilePath fp = new FilePath(temp, new Object[] { catalogEntry });
            contentView.openPath(fp);
            return true;
        } catch (ArchiveException e) {
            MessageUtil.showErrorText(activity, e.describe(activity));
            return false;
        }
    }

    public static void openPath(ContentActivity activity, AbstractContentView contentView, BaseNode node, ItemOpener.OpenCallback openCallback, boolean openContainerInApp) {
        // Same as openPathAt with no start or end bounds.
        openPathAt(activity, contentView, node, openCallback, openContainerInApp, null, null);
    }

    public static void openPathAt(ContentActivity activity, AbstractContentView contentView, BaseNode node,
                                ItemOpener.OpenCallback openCallback, boolean openContainerInApp, Rect startBounds, Rect endBounds) {
        if (openContainerInApp && node instanceof ContainerNode) {
            contentView.openPath(node.getPath());
        } else if (node instanceof FileNode) {
            FileNode fileNode = (FileNode) node;
            String mimeType = fileNode.getMimeType();
            boolean openExternally = true;
            // In-app opening is tried only when it is requested, the node is catalog-backed and
            // the registry flags its MIME type.
            if (openContainerInApp && node instanceof CatalogBackedNode && ProviderRegistry.supportsFlag(mimeType)) {
                openExternally = !openFileInApp(activity, contentView, (CatalogBackedNode) node);
            }
            if (openExternally) {
                ItemOpener.open(activity, fileNode, openCallback, startBounds, endBounds, 0);
            }
        }
    }
}
