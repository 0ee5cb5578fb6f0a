/*
 * Lets a home item supply the archive descriptor that its catalog badge is drawn from.
 */
package nextapp.fx.ui.homemodel;

import app.error.ArchiveDescriptor;

/**
 * A home item that stands for a catalog; the catalog marks the item with its badge.
 */
public interface CatalogHomeItem {

    ArchiveDescriptor getBadgeSpec();
}
