/*
 * Builds PopupMenuView instances styled for the surface they open from, using the colours and
 * sizes held in ThemeBuilder. buildMenu first settles whether menu text is light, then runs one
 * switch for layout per style and a second for bar and text colours. It finally applies the popup
 * background, toggle indicators, button highlights and the geometry shared by every style. The
 * style's flag bits and the caller's flags steer parts of this. Throughout, a zero colour read
 * from the theme counts as unset and falls back to a resource or a fixed value.
 */
package app.popup;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;

import app.res.ColorIds;
import app.res.DrawableIds;
import app.res.Styles;

import app.ui.layout.ThemeBuilder;

import items.PopupMenuView;

import nextapp.fx.ui.res.Theme;

@SuppressWarnings("deprecation")
public class PopupMenuFactory {
    private final Context context;
    private final ThemeBuilder settings;
    private final Resources resources;

    /**
     * Each style names the surface handed to createHighlightDrawable, the display mode set on the
     * menu, and the flag bits tested in buildMenu. Flags 3 applies both bits; 0 applies neither.
     */
    public enum PopupStyle {
        CONTENT_VIEW(ThemeBuilder.Surface.CONTENT, PopupMenuView.DisplayMode.ACTION_BAR, 1),
        CONTENT_VIEW_ACTION_MODE(ThemeBuilder.Surface.CONTENT, PopupMenuView.DisplayMode.ACTION_BAR, 1),
        ACTIVITY(ThemeBuilder.Surface.ACTIVITY, PopupMenuView.DisplayMode.ACTION_BAR, 0),
        ACTIVITY_SIDE(ThemeBuilder.Surface.ACTIVITY, PopupMenuView.DisplayMode.GRID, 3),
        ACTIVITY_ACTION_MODE(ThemeBuilder.Surface.CONTENT, PopupMenuView.DisplayMode.ACTION_BAR, 0),
        ACTIVITY_PULLDOWN(ThemeBuilder.Surface.ACTIVITY, PopupMenuView.DisplayMode.ACTION_BAR, 2),
        DIALOG(ThemeBuilder.Surface.WINDOW, PopupMenuView.DisplayMode.DIALOG, 3),
        DIALOG_ACTION_BAR(ThemeBuilder.Surface.WINDOW, PopupMenuView.DisplayMode.ACTION_BAR, 2),
        MENU_DIALOG(ThemeBuilder.Surface.WINDOW, PopupMenuView.DisplayMode.GRID, 3);

        public final ThemeBuilder.Surface origin;
        public final PopupMenuView.DisplayMode displayMode;
        public final int flags;

        PopupStyle(ThemeBuilder.Surface origin, PopupMenuView.DisplayMode displayMode, int flags) {
            this.origin = origin;
            this.displayMode = displayMode;
            this.flags = flags;
        }
    }

    public PopupMenuFactory(Context context, ThemeBuilder settings) {
        this.context = context;
        this.settings = settings;
        this.resources = context.getResources();
    }

    /**
     * Same as buildMenu with no caller flags, so text lightness follows settings.actionBarLight.
     */
    public PopupMenuView createMenu(PopupStyle style, View windowView) {
        return buildMenu(style, windowView, 0);
    }

    /**
     * flags is separate from the style's own flags and only chooses text lightness.
     */
    public PopupMenuView buildMenu(PopupStyle popupStyle, View windowView, int flags) {
        PopupMenuView menu = new PopupMenuView(context);
        menu.setWindowView(windowView);
        menu.setDividerSize(1);

        int context2MenuStyleFlags = popupStyle.flags;
        boolean useLightText;

        // Bits 1 and 2 of flags override the theme's action bar text setting.
        if ((flags & 1) != 0) {
            // Bit 1 is tested first, so flags 3 gives useLightText false.
            useLightText = false;
        } else if ((flags & 2) != 0) {
            useLightText = true;
        } else {
            useLightText = settings.actionBarLight;
        }

        // Set by the styles whose main buttons get the pressed/focused colour list further down
        // instead of the surface highlight.
        boolean transluscentDialog = false;

        // Layout pass. The first three cases and ACTIVITY_PULLDOWN get the same four-column,
        // capitalised setup, while ACTIVITY_ACTION_MODE and MENU_DIALOG keep PopupMenuView's
        // defaults.
        switch (popupStyle) {
            case CONTENT_VIEW:
            case CONTENT_VIEW_ACTION_MODE:
            case ACTIVITY: {
                menu.setPopupAnimation(Styles.popup_fade);
                menu.setColumnCount(4);

                menu.setMinimumWidths(180, 80);
                menu.setTextCapital(true);

                if (settings.roundedCorners) {
                    // Rounded-corner themes use text size 16 instead of 14.
                    menu.setTextSize(16f);
                } else {
                    menu.setTextSize(14f);
                }

                transluscentDialog = true;
                applyCompactStyle(menu);
                break;
            }
            case ACTIVITY_SIDE: {
                menu.setOpenSubmenuOnSide(true);
                // Integer math scales a base height of 40 by spacing/10: spacing 12 gives 48, and
                // spacing 15 gives 60.
                menu.setMenuItemHeight(40 * settings.spacing / 10);
                break;
            }
            case ACTIVITY_PULLDOWN: {
                menu.setPopupAnimation(Styles.popup_fade);
                menu.setColumnCount(4);

                menu.setMinimumWidths(180, 80);
                menu.setTextCapital(true);

                if (settings.roundedCorners) {
                    menu.setTextSize(16f);
                } else {
                    menu.setTextSize(14f);
                }

                transluscentDialog = true;
                applyCompactStyle(menu);
                break;
            }
            case DIALOG_ACTION_BAR: {
                menu.setPopupAnimation(Styles.popup_fade);
                menu.setColumnCount(2);

                menu.setMinimumWidths(180, 80);
                menu.setTextCapital(true);
                menu.setTextSize(15f);

                transluscentDialog = true;
                applyCompactStyle(menu);
                break;
            }
            case DIALOG: {
                // Dialog menus slide in, hide item icons and use the compact popup style.
                menu.setPopupAnimation(Styles.popup_slide);

                applyCompactStyle(menu);

                menu.setDisplayIcons(false);
                menu.setTextCapital(true);

                break;
            }
            case ACTIVITY_ACTION_MODE:
            default:
                // Do nothing.
                break;
        }

        menu.setDisplayMode(popupStyle.displayMode);

        int menuBarColor = 0;
        int contentViewHeaderStyle = 0;

        // Colour pass. Styles with an activity-level bar take the bar colour with the true
        // argument and CONTENT_VIEW with false; both set header text by theme lightness. A
        // menuBarColor left at 0 means no bar colour, and it is replaced further down.
        switch (popupStyle) {
            case ACTIVITY:
            case ACTIVITY_PULLDOWN:
            case DIALOG_ACTION_BAR:
            case ACTIVITY_ACTION_MODE: {
                menuBarColor = settings.actionBarColor(resources, true);
                menu.setTextColor(this.resources.getColor(useLightText ? ColorIds.TEXT_LIGHT : ColorIds.TEXT_DARK));
                contentViewHeaderStyle = settings.light ? ColorIds.HEADER_TEXT_LIGHT : ColorIds.HEADER_TEXT_DARK;
                menu.setHeaderTextColor(resources.getColor(contentViewHeaderStyle));
                break;
            }
            case CONTENT_VIEW: {
                menuBarColor = settings.actionBarColor(resources, false);
                menu.setTextColor(this.resources.getColor(useLightText ? ColorIds.TEXT_LIGHT : ColorIds.TEXT_DARK));
                contentViewHeaderStyle = settings.light ? ColorIds.HEADER_TEXT_LIGHT : ColorIds.HEADER_TEXT_DARK;
                menu.setHeaderTextColor(resources.getColor(contentViewHeaderStyle));
                break;
            }
            case CONTENT_VIEW_ACTION_MODE: {
                // A zero palette entry means the theme defines none. The fallback is then chosen
                // by translucency, and this style sets no header colour.
                menuBarColor = settings.palette.getColor(resources, Theme.ThemeColor.actionModeBackground);

                if (menuBarColor == 0) {
                    menuBarColor = this.resources.getColor(settings.translucent ? ColorIds.ACTION_MODE_BACKGROUND_LIGHT : ColorIds.ACTION_MODE_BACKGROUND_DARK);
                }

                menu.setTextColor(this.resources.getColor(useLightText ? ColorIds.TEXT_LIGHT : ColorIds.TEXT_DARK));
                break;
            }
            case DIALOG: {
                // Text colour precedence: the user option colour if non-zero, then palette
                // optionText, then defaultTrimAccent, then black on light themes and white on dark
                // ones.
                int textColor = settings.palette.getColor(this.resources, Theme.ThemeColor.optionText);

                int customTextColor = this.settings.settings.getOptionTextColor();
                if (customTextColor != 0) {
                    textColor = customTextColor;
                }

                if (textColor == 0) {
                    Theme palette = settings.palette;
                    Resources r = this.resources;
                    if (palette.getColor(r, Theme.ThemeColor.defaultTrimAccent) != 0) {
                        textColor = settings.palette.getColor(this.resources, Theme.ThemeColor.defaultTrimAccent);
                    } else if (settings.light) {
                        textColor = 0xff000000;
                    } else {
                        textColor = 0xffffffff;
                    }
                }
                menu.setTextColor(textColor);
                break;
            }
            default: {
                // The remaining styles, ACTIVITY_SIDE and MENU_DIALOG, ignore the text flags and
                // pick text colour from theme lightness. Their bar colour stays 0.
                menu.setTextColor(this.resources.getColor(settings.light ? ColorIds.TEXT_LIGHT : ColorIds.TEXT_DARK));
                break;
            }
        }

        // Applied now if set. When it is 0, the light/dark block below supplies a mostly opaque
        // colour on translucent themes or a background resource otherwise.
        int popupBackgroundColor = settings.palette.getColor(resources, Theme.ThemeColor.menuBackground);
        if (popupBackgroundColor != 0) {
            menu.setPopupBackgroundColor(popupBackgroundColor);
        }

        ColorOverlayDrawable toggleOffDrawable = new ColorOverlayDrawable(context, settings.light ? 0x1f000000 : 0x6f000000);
        // On dark themes the mask caps the alpha byte at 0xaf while leaving RGB unchanged, so trim
        // 0xff336699 becomes 0xaf336699.
        ColorOverlayDrawable toggleOnDrawable = new ColorOverlayDrawable(context, settings.light ? settings.trimBaseColor() : settings.trimBaseColor() & 0xafffffff);

        menu.setToggleIndicatorOffBackgroundDrawable(toggleOffDrawable);
        menu.setToggleIndicatorOnBackgroundDrawable(toggleOnDrawable);

        // Bit 1 of the style flags keeps the menu bar's inherited background.
        if (settings.light) {
            if (popupBackgroundColor == 0) {
                if (settings.translucent) {
                    menu.setPopupBackgroundColor(0xe7ffffff);
                } else {
                    menu.setPopupBackgroundResource(DrawableIds.POPUP_BACKGROUND_LIGHT);
                }
            }
            menu.setPopupTextColor(this.resources.getColor(ColorIds.TEXT_LIGHT));

            // A menuBarColor of 0 falls back to the theme's plain background colour.
            if ((context2MenuStyleFlags & 1) == 0) {
                if (menuBarColor != 0) {
                    menu.setBackgroundColor(menuBarColor);
                } else {
                    menu.setBackgroundColor(resources.getColor(ColorIds.BACKGROUND_LIGHT));
                }
            }
        } else {
            if (popupBackgroundColor == 0) {
                if (settings.translucent) {
                    menu.setPopupBackgroundColor(0xe7000000);
                } else {
                    menu.setPopupBackgroundResource(DrawableIds.POPUP_BACKGROUND_DARK);
                }
            }
            menu.setPopupTextColor(this.resources.getColor(ColorIds.TEXT_DARK));
            if ((context2MenuStyleFlags & 1) == 0) {
                if (menuBarColor != 0) {
                    menu.setBackgroundColor(menuBarColor);
                } else {
                    menu.setBackgroundColor(resources.getColor(ColorIds.BACKGROUND_DARK));
                }
            }
        }

        if (transluscentDialog) {
            // StateListDrawable takes the first matching entry, so a button that is both pressed
            // and focused shows the overlay colour. With neither state, nothing is drawn.
            StateListDrawable stateListDrawable = new StateListDrawable();
            stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(settings.overlayColor()));
            stateListDrawable.addState(new int[]{android.R.attr.state_focused}, new ColorDrawable(settings.fabBackgroundColor()));

            menu.setButtonBackgroundDrawable(stateListDrawable);
            // Child buttons still get the surface highlight for the style's origin.
            menu.setChildButtonBackgroundDrawable(settings.createHighlightDrawable(popupStyle.origin));
        } else {
            menu.setButtonBackgroundDrawable(settings.createHighlightDrawable(popupStyle.origin));
        }

        menu.setButtonSelectionBackgroundDrawable(new ColorDrawable(settings.overlayColor()));
        menu.setTextSelectionColor(Color.WHITE);

        // Bit 2 of the style flags disables overlaid popups.
        if ((context2MenuStyleFlags & 2) != 0) {
            menu.setOverlayPopups(false);
        }

        // Multiplying before dividing keeps precision. baseSize 32 gives 320/16 = 20 and an inset
        // of 16; baseSize 10 gives 6 and 5.
        menu.setPopupCornerRadius(5 * settings.baseSize * 2 / 16);
        menu.setPopupEdgeInset(settings.baseSize / 2);

        return menu;
    }

    /**
     * Caps popup widths and lists popup items in a single column. buildMenu applies it to all
     * styles except ACTIVITY_SIDE, ACTIVITY_ACTION_MODE and MENU_DIALOG.
     */
    public void applyCompactStyle(PopupMenuView menuView) {
        menuView.setMaxWidths(240, 240);
        menuView.setPopupTextSize(16f);
        menuView.setPopupDisplayMode(PopupMenuView.DisplayMode.COLUMN);
    }

    /**
     * Sets wider limits than the compact style and lays popup items out as a grid.
     */
    public void applyGridStyle(PopupMenuView menuView) {
        menuView.setMaxWidths(320, 480);
        menuView.setPopupTextSize(15f);
        menuView.setPopupDisplayMode(PopupMenuView.DisplayMode.GRID);
    }
}
