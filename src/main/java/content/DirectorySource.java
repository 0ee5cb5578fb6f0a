package content;

import node.ContainerNode;

import nextapp.fx.ui.content.ContentSelectable;

import app.parcel.ParcelableEntryList;

/**
 * Source of a ContainerNode directory that decides which entry lists it accepts.
 */
public interface DirectorySource extends ContentSelectable {
    boolean accepts(ParcelableEntryList entryList);
    ContainerNode getDirectory();

    /**
     * True when items dropped (pasted) here are moved rather than copied.
     */
    boolean isMove();
}
