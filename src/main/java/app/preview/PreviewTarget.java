/*
 * Receives preview output: loaders hand it a drawable or a node's icon, and it reports whether it
 * is active.
 */
package app.preview;

import android.graphics.drawable.Drawable;

import node.BaseNode;

public interface PreviewTarget {

    public void setDrawable(Drawable drawable, boolean internalControls);

    public boolean isActive();

    public void reset();

    public void setSource(PreviewLoader source);

    public void setIcon(BaseNode source, Drawable icon, boolean tag);
}
