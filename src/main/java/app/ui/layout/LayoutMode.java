/*
 * Presets of spacing, padding, backgrounds and overlays for a DataGridView, one preset per display
 * style. applyTo builds pixel sizes from a base of 10sp, or 8sp on compact screens, and scales
 * each factor in tenths of that base. It resolves background styles through ThemeBuilder for the
 * given surface and overlay drawables from resources. A null style or a zero resource id clears
 * that setting.
 */
package app.ui.layout;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import app.res.DrawableIds;
import app.ui.layout.ThemeBuilder.BackgroundStyle;
import app.ui.layout.ThemeBuilder.Surface;
import app.ui.util.ViewUtil;

import nextapp.maui.ui.dataview.DataGridView;

public enum LayoutMode {
    /**
     * Arguments in order: default and selected background style, focused and selected overlay
     * resource, then horizontal spacing, vertical spacing and padding factors, each in tenths of
     * the base size.
     */
    CARD(null, null, 0, 0, 5, 5, 5),
    LIST(BackgroundStyle.EFFECT_COLOR_ONLY, BackgroundStyle.SELECTED_COLOR_ONLY, 0, 0, 0, 0, 0),
    ICON(BackgroundStyle.EFFECT_ONLY, BackgroundStyle.SELECTED, 0, 0, 5, 4, 3),
    THUMBNAIL_GRID(null, null, DrawableIds.focused_overlay, DrawableIds.selected_overlay, 1, 1, 0);
    
    private static boolean compactScreen = false;
    private static boolean compactScreenChecked = false;
    private final BackgroundStyle defaultBackground;
    private final int focusedOverlayResId;
    public final int horizontalSpacing;
    private final BackgroundStyle selectedBackground;
    private final int selectedOverlayResId;
    public final int paddingFactor;
    public final int verticalSpacing;

    private LayoutMode(BackgroundStyle defaultBackground, BackgroundStyle selectedBackground, int focusedOverlayResId, int selectedOverlayResId, int horizontalSpacing, int verticalSpacing, int paddingFactor) {
        this.defaultBackground = defaultBackground;
        this.selectedBackground = selectedBackground;
        this.focusedOverlayResId = focusedOverlayResId;
        this.selectedOverlayResId = selectedOverlayResId;
        this.horizontalSpacing = horizontalSpacing;
        this.verticalSpacing = verticalSpacing;
        this.paddingFactor = paddingFactor;
    }

    private static boolean isCompactScreen(Context context) {
        // Computed once and cached: a density of at most 1.05 and an area of at most 153600 pixels
        // count as compact. The unlocked first check can let two threads both compute the flag,
        // and both then store the same result.
        if (!compactScreenChecked) {
            synchronized (LayoutMode.class) {
                DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
                if (displayMetrics.density <= 1.05f && displayMetrics.widthPixels * displayMetrics.heightPixels <= 153600) {
                    compactScreen = true;
                }
                compactScreenChecked = true;
            }
        }
        return compactScreen;
    }

    public void applyTo(Surface surface, DataGridView<?> gridView) {
        Context context = gridView.getContext();
        ThemeBuilder themeBuilder = ThemeBuilder.from(context);
        Resources resources = context.getResources();
        int baseSize = ViewUtil.spToPx(context, isCompactScreen(context) ? 8 : 10);
        // Example: a 10px base with ICON's horizontal factor of 5 gives 10*5/10/2 = 2px after
        // integer division.
        gridView.setCellSpacingHorizontal((baseSize * this.horizontalSpacing) / 10 / 2);
        gridView.setCellSpacingVertical(0);
        // verticalSpacing feeds the overlay padding, while vertical cell spacing stays zero; ICON
        // with a 10px base gives 4px.
        gridView.setOverlayPadding((baseSize * this.verticalSpacing) / 10, 0);
        gridView.setPaddingHorizontal((baseSize * this.paddingFactor) / 10);
        gridView.setDefaultBackground(this.defaultBackground == null ? null : themeBuilder.createBackground(surface, this.defaultBackground));
        gridView.setSelectedBackground(this.selectedBackground == null ? null : themeBuilder.createBackground(surface, this.selectedBackground));
        gridView.setFocusedOverlayBackground(this.focusedOverlayResId == 0 ? null : resources.getDrawable(this.focusedOverlayResId));
        gridView.setSelectedOverlayBackground(this.selectedOverlayResId == 0 ? null : resources.getDrawable(this.selectedOverlayResId));
    }
}
