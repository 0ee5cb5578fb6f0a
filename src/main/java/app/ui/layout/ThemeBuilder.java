/*
 * Builds themed Android views, drawables and colors from a theme that ThemeCache loads by the name
 * stored in Preferences, together with the user's trim colors. The constructor reads the theme's
 * flags once and derives text colors and pixel sizes into final fields. Factory and styling
 * methods take a Surface and turn it into light or dark choices and colors through isLightSurface,
 * primaryTextFor, surfaceColor, textColorFor and related lookups. Trim colors, the selection
 * ColorStateList, an opposite-theme Context wrapper, screen width per orientation and a drawable
 * cache keyed by style and surface are filled on first use, so reusing one instance (as
 * ThemeProvider allows through from()) keeps them. Throughout, a theme color of 0 counts as not
 * set and is replaced by a resource color or a computed blend.
 */
package app.ui.layout;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.card.Edge;
import app.card.EdgeDrawable;
import app.card.CircleProgressView;
import app.card.ColorSwatch;
import app.card.DataTable;
import app.card.IconTextCard;
import app.card.ListItemView;
import app.card.OptionView;
import app.card.RefreshContainer;
import app.card.ShadowPreset;
import app.card.TableTextView;

import app.cardview.CardViewBase;

import app.res.ColorIds;
import app.res.DrawableIds;
import app.res.Attrs;
import app.res.Styles;

import app.ui.breadcrumb.BreadCrumb;
import app.ui.util.Fonts;
import app.ui.util.ViewUtil;

import app.drawable.ColorUtil;
import app.drawable.DrawableUtil;
import app.drawable.RoundRectDrawable2;

import app.core2.CountMap;
import app.core2.Preferences;

import app.core3.StorageCompat;

import app.text.SpanText;

import java.util.HashMap;
import java.util.Map;

import nextapp.fx.ui.res.ItemIcons;
import nextapp.fx.ui.res.Theme;
import nextapp.fx.ui.res.ThemeCache;

import nextapp.maui.ui.dataview.DataGridView;

/**
 * The type Theme builder.
 */
public class ThemeBuilder {

    /**
     * Shadow preset that createFloatingButton gives each floating button; being static, it is
     * shared by every builder.
     */
    public static final ShadowPreset shadowStyle = ShadowPreset.Z3;

    /**
     * Base context for creating views; themedContext() wraps it when a surface needs the theme
     * opposite to the app's.
     */
    private final Context context;
    public final Preferences settings;
    private final Resources resources;

    /**
     * Theme looked up by the name stored in settings. Colors read from it are treated as not set
     * when they equal 0, and the reading methods then fall back to resource colors or computed
     * blends.
     */
    public final Theme palette;
    public final boolean lightTheme;
    public final boolean translucent;
    public final boolean actionBarLight;
    public final boolean contentTransparent;
    public final boolean light;
    public final boolean lightIcon;
    public final int boxBackgroundColor;
    public final int boxPressedColor;
    public final boolean contentLight;
    public final int primaryTextColor;
    public final int secondaryTextColor;
    public final int contentTextColor;
    public final int contentSecondaryTextColor;
    /**
     * Spacing comes from 10 sp through ViewUtil.spToPx, so it follows the user's font scale, while
     * baseSize and the sizes derived from it come from dp.
     */
    public final int spacing;
    public final int baseSize;
    public final int smallSize;
    public final int largeSize;
    public final int quarterSize;
    public final int cornerRadius;
    public final int strokeWidth;
    public final boolean roundedCorners;
    /**
     * Built by selectionColorStates on the first ripple request and reused for every later ripple
     * from this builder.
     */
    private ColorStateList stateColors;
    /**
     * Two-level cache, keyed first by background style and then by surface, created on the first
     * createStateDrawable call. It holds only non-null drawables and is never cleared while the
     * builder lives.
     */
    private Map<BackgroundStyle,Map<Surface,Drawable>> drawableCache;

    /**
     * 0 marks "not resolved yet" for both trim colors; see trimBaseColor and trimAccentColor.
     */
    private int cachedTrimBase;
    private int cachedTrimAccent;
    private Context themedContext;
    /**
     * -1 marks "not measured yet". Each orientation keeps its own value because widthPixels
     * differs between portrait and landscape.
     */
    private int cachedPortraitWidthDp = -1;
    private int cachedLandscapeWidthDp = -1;

    /**
     * Wraps content in a RippleDrawable whose colors come from selectionColorStates.
     * RippleDrawable exists only from API 21, hence the annotation. The only caller is
     * createStateDrawable, and only when bit 0 of its style argument is set.
     */
    @TargetApi(21)
    private Drawable rippleDrawable(Drawable content, Drawable mask) {
        return new RippleDrawable(selectionColorStates(), content, mask);
    }

    /**
     * Every field assigned here is final, so a change of theme or preferences needs a new builder.
     * Sizes at density 2.0: baseSize 32 px, smallSize 32*10/16 = 20, largeSize 60, quarterSize and
     * cornerRadius 8, strokeWidth 32/12 = 2 after integer division.
     */
    private ThemeBuilder(Context context, Preferences settings) {
        this.context = context;
        this.settings = settings;
        this.resources = context.getResources();

        // The theme name comes from preferences, and the returned theme object serves all later
        // color lookups.
        this.palette = ThemeCache.getTheme(context, settings.getThemeName());
        this.lightTheme = palette.getFlag(Theme.ThemeFlag.light);
        this.translucent = palette.getFlag(Theme.ThemeFlag.translucent);

        this.actionBarLight =
                palette.getFlag(Theme.ThemeFlag.actionBarBackgroundLight);

        // contentTransparent, light and lightIcon are plain copies of translucent and lightTheme,
        // so they always agree with them; themedContextFor still compares them as separate values.
        this.contentTransparent = this.translucent;
        this.light = this.lightTheme;
        this.lightIcon = this.lightTheme;

        this.boxBackgroundColor = palette.getColor(
                resources,
                Theme.ThemeColor.boxBackground
        );

        this.boxPressedColor = palette.getColor(
                resources,
                Theme.ThemeColor.boxPressedBackground
        );

        // A translucent theme always gets dark content, meaning light text over a see-through
        // background, whatever its light flag says.
        this.contentLight = translucent ? false : lightTheme;

        // Primary text is black or white with alpha byte 0xDF. Secondary text uses alpha byte
        // 0x6F, so it looks dimmer over the same background.
        this.primaryTextColor =
                light ? 0xDF000000 : 0xDFFFFFFF;

        this.secondaryTextColor =
                light ? 0x6F000000 : 0x6FFFFFFF;
        // On translucent themes, content text is forced to the white variants, which matches
        // contentLight being false there.
        this.contentTextColor =
                !translucent ? primaryTextColor : 0xDFFFFFFF;

        this.contentSecondaryTextColor =
                !translucent ? secondaryTextColor : 0x6FFFFFFF;

        this.spacing = ViewUtil.spToPx(context, 10);

        // baseSize is 16 dp in pixels, and the other sizes scale from it: smallSize is ten
        // sixteenths of it, largeSize is three smallSizes, and quarterSize is a quarter.
        this.baseSize = ViewUtil.dpToPxInt(context, 16);
        this.smallSize = this.baseSize * 10 / 16;
        this.largeSize = this.smallSize * 3;

        this.quarterSize = this.baseSize / 4;

        this.cornerRadius = this.quarterSize;
        // Integer division means the stroke width is 0 whenever baseSize is below 12 px.
        this.strokeWidth = this.baseSize / 12;
        this.roundedCorners = settings.isRoundedCorners();
    }

    /**
     * Created lazily once and reused. The wrapper theme is the opposite of the builder-wide light
     * flag, since it is only used for surfaces whose lightness differs from the app's.
     */
    private Context themedContext() {
        // The early return keeps a single wrapper per builder. The light flag is final, so the
        // cached wrapper never goes out of date.
        if (this.themedContext != null) return this.themedContext;

        if (!this.light) {
            this.themedContext = new ContextThemeWrapper(
                    context,
                    Styles.apptheme_light
            );
        } else {
            this.themedContext = new ContextThemeWrapper(
                    context,
                    Styles.apptheme_dark
            );
        }
        return this.themedContext;
    }

    /**
     * A fully opaque color is returned unchanged. A see-through color is combined with the
     * surface's base color through ColorUtil.blend, but only when that base is itself opaque.
     * Example: on CONTENT with a translucent theme, baseColor is 0, its alpha byte is not 0xFF,
     * and the see-through color comes back unblended.
     */
    private int resolveColor(Surface surface, int color) {
        if ((color & 0xFF000000) == 0xFF000000) return color;

        int baseColor = baseColor(surface);
        if ((baseColor & 0xFF000000) != 0xFF000000) return color;

        return ColorUtil.blend(baseColor, color);
    }

    /**
     * Converts the pixel width to dp: 1080 px at density 3.0 gives 360 dp. The value is cached per
     * orientation, so a later display change within the same orientation still returns the first
     * measurement.
     */
    private int screenWidthDp() {
        if (resources.getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE) {

            if (this.cachedLandscapeWidthDp == -1) {
                DisplayMetrics displayMetrics = resources.getDisplayMetrics();
                this.cachedLandscapeWidthDp =
                        (int) (displayMetrics.widthPixels / displayMetrics.density);
            }
            return this.cachedLandscapeWidthDp;
        }

        if (this.cachedPortraitWidthDp == -1) {
            DisplayMetrics displayMetrics = resources.getDisplayMetrics();
            this.cachedPortraitWidthDp =
                    (int) (displayMetrics.widthPixels / displayMetrics.density);
        }
        return this.cachedPortraitWidthDp;
    }

    /**
     * Create theme builder.
     *
     * @param context  the context
     * @param settings the settings
     * @return the theme builder
     */
    public static ThemeBuilder create(Context context, Preferences settings) {
        // Always builds a new builder with empty caches and reloads the theme; from() can hand
        // back a shared instance instead.
        return new ThemeBuilder(context, settings);
    }

    /**
     * From theme builder.
     *
     * @param context the context
     * @return the theme builder
     */
    public static ThemeBuilder from(Context context) {
        // A context that implements ThemeProvider supplies its own builder, so repeated calls
        // share that builder's caches instead of loading the theme again.
        if (context instanceof ThemeProvider)
            return ((ThemeProvider) context).get();

        // Any other context gets a fresh builder that reads the global preferences instance.
        return create(context, Preferences.getInstance(context));
    }

    /**
     * Base color that resolveColor blends see-through colors onto. CONTENT and ACTIVITY use the
     * content background, which is 0 on translucent themes. SPECIAL_BG_DARK and SPECIAL_BG_LIGHT
     * fall through to the window background.
     */
    private int baseColor(Surface surface) {
        switch (surface) {
            case CONTENT:
            case ACTIVITY:
                return contentBackgroundColor();
            case WINDOW:
            case WINDOW_HEADER:
            default:
                return windowBackgroundColor();
        }
    }

    /**
     * Built once and cached. ColorStateList uses the first state set that matches, and pressed is
     * listed before focused, so a view that is both shows the pressed color. Either color falls
     * back to trimBaseColor when the theme leaves it at 0.
     */
    private ColorStateList selectionColorStates() {
        if (stateColors == null) {
            int surfaceColor =
                    palette.getColor(
                            resources,
                            Theme.ThemeColor.controlSelectionBackground
                    );

            if (surfaceColor == 0)
                surfaceColor = trimBaseColor();

            int focusColor =
                    palette.getColor(
                            resources,
                            Theme.ThemeColor.controlFocusedBackground
                    );

            if (focusColor == 0)
                focusColor = trimBaseColor();

            stateColors = new ColorStateList(
                    new int[][]{
                            new int[]{android.R.attr.state_pressed},
                            new int[]{android.R.attr.state_focused}
                    },
                    new int[]{
                            surfaceColor,
                            focusColor
                    }
            );
        }

        return stateColors;
    }

    /**
     * Focused control color int.
     *
     * @param surface the surface
     * @return the int
     */
    public int focusedControlColor(Surface surface) {
        // Uses the theme's focused-control color when it is set. Otherwise it derives one from the
        // action bar color (the opaque variant on translucent themes) through
        // ColorUtil.interpolate: toward white with 0.7 on light surfaces, toward black with 0.2 on
        // dark ones.
        int uiColor =
                palette.getColor(
                        resources,
                        Theme.ThemeColor.controlFocusedBackground
                );

        if (uiColor == 0) {
            if (isLightSurface(surface)) {
                uiColor = ColorUtil.interpolate(
                        actionBarColor(resources, true),
                        0xFFFFFFFF,
                        0.7f,
                        false
                );
            } else {
                uiColor = ColorUtil.interpolate(
                        actionBarColor(resources, true),
                        0xFF000000,
                        0.2f,
                        false
                );
            }
        }

        return uiColor;
    }

    /**
     * Apply window background.
     *
     * @param activity    the activity
     * @param translucent the translucent
     */
    public void applyWindowBackground(Activity activity, boolean translucent) {
        // Does nothing for translucent windows, so the decor view keeps the background it already
        // has.
        if (!translucent) {
            int color =
                    palette.getColor(
                            resources,
                            Theme.ThemeColor.contentBackground
                    );

            // When the theme has no content background, the resource activity background matching
            // the builder-wide light flag is used.
            if (color == 0) {
                color = resources.getColor(
                        light ? ColorIds.activityBackgroundLight : ColorIds.activityBackgroundDark
                );
            }

            activity.getWindow()
                    .getDecorView()
                    .setBackgroundColor(color);
        }
    }

    /**
     * Selection focused color int.
     *
     * @param surface the surface
     * @return the int
     */
    public int selectionFocusedColor(Surface surface) {
        // Same fallback scheme as focusedControlColor, but starting from the theme's
        // selection-focused color and using factors 0.5 toward white and 0.3 toward black.
        int uiColor =
                palette.getColor(
                        resources,
                        Theme.ThemeColor.selectionFocusedBackground
                );

        if (uiColor == 0) {
            if (isLightSurface(surface)) {
                uiColor = ColorUtil.interpolate(
                        actionBarColor(resources, true),
                        0xFFFFFFFF,
                        0.5f,
                        false
                );
            } else {
                uiColor = ColorUtil.interpolate(
                        actionBarColor(resources, true),
                        0xFF000000,
                        0.3f,
                        false
                );
            }
        }

        return uiColor;
    }

    /**
     * Enable layout transitions.
     *
     * @param group the group
     */
    public void enableLayoutTransitions(ViewGroup group) {
        // Every change type animates for 180 ms, and each of the four kinds starts 50 ms late. Any
        // transition already set on the group is replaced.
        LayoutTransition layoutTransition = new LayoutTransition();
        layoutTransition.setDuration(180);
        layoutTransition.setStartDelay(LayoutTransition.APPEARING, 50);
        layoutTransition.setStartDelay(LayoutTransition.CHANGE_APPEARING, 50);
        layoutTransition.setStartDelay(LayoutTransition.DISAPPEARING, 50);
        layoutTransition.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 50);
        group.setLayoutTransition(layoutTransition);
    }

    /**
     * Divider color int.
     *
     * @return the int
     */
    public int dividerColor() {
        // Read from resources only, the same for every theme.
        return resources.getColor(ColorIds.divider);
    }

    /**
     * Apply text style.
     *
     * @param view       the view
     * @param surface    the surface
     * @param background the background
     */
    public void applyTextStyle(ListItemView view, Surface surface,
                               BackgroundStyle background) {
        // Text color and background both follow the surface. The background comes from
        // createStateDrawable with style 0, so it has no ripple.
        view.setTextColor(primaryTextFor(surface));
        view.setBackground(createBackground(surface, background));
    }

    /**
     * Style navigation item.
     *
     * @param view    the view
     * @param surface the surface
     */
    public void styleNavigationItem(BreadCrumb view, Surface surface) {
        // Items use the bottom-edge state drawable, which draws something only while an item is
        // pressed or focused.
        view.setItemBackground(createBottomBorderDrawable());

        boolean lightSurface = isLightSurface(surface);
        view.setItemTypeface(Fonts.header, 0);
        view.setTextColor(primaryTextFor(surface));
        // A very faint tint with alpha byte 0x0F: black on light surfaces, white on dark ones.
        view.setBackgroundColor(
                lightSurface ? 0x0F000000 : 0x0FFFFFFF
        );
        view.setBackgroundLight(lightSurface);
    }

    /**
     * Gets subtle drawable.
     *
     * @param surface the surface
     * @return the subtle drawable
     */
    public Drawable getSubtleDrawable(Surface surface) {
        // The border size is a sixth of baseSize, for example 5 px when baseSize is 32.
        return createBorderedDrawable(surface, baseSize / 6);
    }

    /**
     * Style card.
     *
     * @param view     the view
     * @param surface  the surface
     * @param selected the selected
     */
    public void styleCard(IconTextCard view, Surface surface, boolean selected) {
        // A selected card takes the theme selection background and the selection-focused color. An
        // unselected card takes the box background and the focused-control color. Every color
        // passes through resolveColor, so see-through theme colors are blended onto the surface
        // base first when that base is opaque.
        int surfaceColor;
        int textColor;
        int pressedColor;

        if (selected) {
            surfaceColor =
                    resolveColor(surface, palette.getColor(
                            resources,
                            Theme.ThemeColor.selectionBackground
                    ));

            textColor = resolveColor(surface, textColorFor(resources, surface));

            pressedColor =
                    resolveColor(surface, selectionFocusedColor(surface));
        } else {
            surfaceColor =
                    resolveColor(surface, palette.getColor(
                            resources,
                            Theme.ThemeColor.boxBackground
                    ));

            textColor = resolveColor(surface, textColorFor(resources, surface));

            pressedColor =
                    resolveColor(surface, focusedControlColor(surface));
        }

        // From API 28, a card whose color is still not fully opaque after resolveColor gets zero
        // elevation, so no shadow is drawn behind a see-through card.
        if (StorageCompat.sdkInt >= 28) {
            if ((surfaceColor & 0xFF000000) != 0xFF000000) {
                view.setCardElevation(0f);
            }
        }

        // ColorStateList takes the first state set that matches. The empty set is last and matches
        // everything, so surfaceColor is the resting color.
        ColorStateList colorStates =
                new ColorStateList(
                        new int[][]{
                                new int[]{android.R.attr.state_focused},
                                new int[]{android.R.attr.state_pressed},
                                new int[0]
                        },
                        new int[]{
                                pressedColor,
                                textColor,
                                surfaceColor
                        }
                );

        view.setCardBackgroundColor(colorStates);
    }

    /**
     * Create bordered drawable drawable.
     *
     * @param surface the surface
     * @param size    the size
     * @return the drawable
     */
    public Drawable createBorderedDrawable(Surface surface, int size) {
        // Both colors follow the surface. The zeros and size are passed straight on to
        // RoundRectDrawable2.createStateList.
        int iconColor = textColorFor(resources, surface);
        int strokeColor = focusedControlColor(surface);

        return RoundRectDrawable2.createStateList(
                0,
                iconColor,
                strokeColor,
                0,
                0,
                size
        );
    }

    /**
     * Style toolbar card.
     *
     * @param card    the card
     * @param surface the surface
     */
    public void styleToolbarCard(CardViewBase card, Surface surface) {
        // The pressed color comes from textColorFor, the box pressed color for this surface.
        int surfaceColor = surfaceColor(resources, surface);

        int pressedColor =
                textColorFor(resources, surface);

        card.setCardBackgroundColor(
                new ColorStateList(
                        new int[][]{
                                new int[]{android.R.attr.state_pressed},
                                new int[0]
                        },
                        new int[]{
                                pressedColor,
                                surfaceColor
                        }
                )
        );

        // Elevation is a thirty-second of baseSize but never less than 1 px: baseSize 32 gives 1,
        // and baseSize 48 gives 1.5.
        card.setCardElevation(
                Math.max(1, baseSize * 0.03125f)
        );
    }

    /**
     * Apply scroll handle color.
     *
     * @param dataView the data view
     */
    public void applyScrollHandleColor(DataGridView<?> dataView) {
        // The scroll handle takes the accent trim color, chosen by the user or else by the theme.
        dataView.setScrollHandleColor(trimAccentColor());
    }

    /**
     * Position fab.
     *
     * @param fab     the fab
     * @param padding the padding
     */
    @SuppressLint("RtlHardcoded")
    public void positionFab(CircleProgressView fab, Rect padding) {
        // Anchors the button bottom-right using the hard-coded RIGHT gravity, which is why the RTL
        // lint warning is suppressed. Inset padding is added to the margins. With spacing 20 and a
        // padding of bottom 30 and right 0, the bottom margin is 10 + 30 = 40 and the right margin
        // is 40.
        FrameLayout.LayoutParams params =
                ViewUtil.frameLayoutParams(false, false);

        params.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        params.bottomMargin = halfSpacing() + padding.bottom;
        params.rightMargin = 2 * spacing + padding.right;

        fab.setLayoutParams(params);
    }

    /**
     * Secondary text for int.
     *
     * @param surface the surface
     * @return the int
     */
    public int secondaryTextFor(Surface surface) {
        // SPECIAL_BG surfaces ignore the theme and get fixed white or black at secondary alpha.
        // ACTIVITY is not listed, so it takes the default window color.
        switch (surface) {
            case CONTENT:
                return contentSecondaryTextColor;
            case SPECIAL_BG_DARK:
                return 0x6FFFFFFF;
            case SPECIAL_BG_LIGHT:
                return 0x6F000000;
            case WINDOW:
            case WINDOW_HEADER:
            default:
                return secondaryTextColor;
        }
    }

    /**
     * Primary text for int.
     *
     * @param surface the surface
     * @return the int
     */
    public int primaryTextFor(Surface surface) {
        // Same mapping as secondaryTextFor, but at primary alpha.
        switch (surface) {
            case CONTENT:
                return contentTextColor;
            case SPECIAL_BG_DARK:
                return 0xDFFFFFFF;
            case SPECIAL_BG_LIGHT:
                return 0xDF000000;
            case WINDOW:
            case WINDOW_HEADER:
            default:
                return primaryTextColor;
        }
    }

    /**
     * Editor syntax colors count map.
     *
     * @return the count map
     */
    public CountMap editorSyntaxColors() {
        // When the theme has no editor background, the method returns the
        // Preferences.SCHEME_DEFAULT object itself rather than a new map, so changing the result
        // would change that shared default.
        if (palette.getColor(resources, Theme.ThemeColor.editorBackground) == 0)
            return Preferences.SCHEME_DEFAULT;

        // Otherwise a new map is built under the four names below, each holding a theme color int.
        CountMap counts = new CountMap();
        counts.setCount("background",
                palette.getColor(resources, Theme.ThemeColor.editorBackground));
        counts.setCount("foregroundText",
                palette.getColor(resources, Theme.ThemeColor.editorText));
        counts.setCount("foregroundIndex",
                palette.getColor(resources, Theme.ThemeColor.editorIndex));
        counts.setCount("foregroundHex",
                palette.getColor(resources, Theme.ThemeColor.editorHex));
        return counts;
    }

    /**
     * Light editor colors count map.
     *
     * @return the count map
     */
    public CountMap lightEditorColors() {
        // Same as editorSyntaxColors, except it uses the compact default and has no foregroundHex
        // entry.
        if (palette.getColor(resources, Theme.ThemeColor.editorBackground) == 0)
            return Preferences.SCHEME_DEFAULT_COMPACT;

        CountMap counts = new CountMap();
        counts.setCount("background",
                palette.getColor(resources, Theme.ThemeColor.editorBackground));
        counts.setCount("foregroundText",
                palette.getColor(resources, Theme.ThemeColor.editorText));
        counts.setCount("foregroundIndex",
                palette.getColor(resources, Theme.ThemeColor.editorIndex));
        return counts;
    }

    /**
     * Trim accent color int.
     *
     * @return the int
     */
    public int trimAccentColor() {
        // 0 also serves as the "not resolved" marker. The lookup tries the user's setting, then
        // the theme's default accent, then the resource color. If the final value were 0, the
        // lookup would run again on every call.
        if (this.cachedTrimAccent != 0) return this.cachedTrimAccent;

        this.cachedTrimAccent = settings.getTrimColorAccent();
        if (this.cachedTrimAccent == 0) {
            this.cachedTrimAccent =
                    palette.getColor(resources, Theme.ThemeColor.defaultTrimAccent) != 0
                            ? palette.getColor(resources, Theme.ThemeColor.defaultTrimAccent)
                            : resources.getColor(ColorIds.defaultTrimAccent);
        }
        return this.cachedTrimAccent;
    }

    /**
     * Trim base color int.
     *
     * @return the int
     */
    public int trimBaseColor() {
        // Same order and caching as trimAccentColor: user setting, then theme default base, then
        // resource color.
        if (this.cachedTrimBase != 0) return this.cachedTrimBase;

        this.cachedTrimBase = settings.getTrimColorBase();
        if (this.cachedTrimBase == 0) {
            this.cachedTrimBase =
                    palette.getColor(resources, Theme.ThemeColor.defaultTrimBase) != 0
                            ? palette.getColor(resources, Theme.ThemeColor.defaultTrimBase)
                            : resources.getColor(ColorIds.defaultTrimBase);
        }
        return this.cachedTrimBase;
    }

    /**
     * Window background color int.
     *
     * @return the int
     */
    public int windowBackgroundColor() {
        // Not cached: each call reads the theme again. Without a theme value, the light or dark
        // resource color is chosen by the builder-wide light flag.
        int surfaceColor =
                palette.getColor(
                        resources,
                        Theme.ThemeColor.windowBackground
                );

        if (surfaceColor == 0) {
            if (light) {
                return resources.getColor(ColorIds.windowBackgroundLight);
            } else {
                return resources.getColor(ColorIds.windowBackgroundDark);
            }
        }

        return surfaceColor;
    }

    /**
     * Is light color scheme boolean.
     *
     * @param resources the resources
     * @return the boolean
     */
    public boolean isLightColorScheme(Resources resources) {
        // Uses the opaque action bar variant on translucent themes. A perceived brightness above
        // 127 counts as light. The resources argument is used here, not the field.
        int color = actionBarColor(resources, true);
        return ColorUtil.perceivedBrightness(color) > 127;
    }

    /**
     * Is light surface boolean.
     *
     * @param surface the surface
     * @return the boolean
     */
    public boolean isLightSurface(Surface surface) {
        // CONTENT follows contentLight, which is dark on every translucent theme. The SPECIAL
        // surfaces are fixed. WINDOW, WINDOW_HEADER and ACTIVITY follow the theme's light flag.
        switch (surface) {
            case CONTENT:
                return contentLight;
            case SPECIAL_BG_DARK:
                return false;
            case SPECIAL_BG_LIGHT:
                return true;
            case WINDOW:
            case WINDOW_HEADER:
            default:
                return light;
        }
    }

    /**
     * Is tablet boolean.
     *
     * @return the boolean
     */
    public boolean isTablet() {
        // A diagonal of at least 800 dp counts as a tablet. Example: 1200 x 1920 px at density 2.0
        // gives about 2264 px, or 1132 dp, so true. 1080 x 1920 px at density 3.0 gives about 2203
        // px, or 734 dp, so false.
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;

        double diagonalPixels = Math.sqrt(width * width + height * height);
        double diagonalDp = diagonalPixels / (double)displayMetrics.density;
        return (diagonalDp >= 800);
    }

    /**
     * Create action icon list item view.
     *
     * @param surface  the surface
     * @param style    the style
     * @param selected the selected
     * @return the list item view
     */
    public ListItemView createActionIcon(Surface surface,
                                         BackgroundStyle style,
                                         boolean selected) {

        // The icon is 48 sp square when selected and 32 sp otherwise. Text color and background
        // then come from applyTextStyle.
        ListItemView result = new ListItemView(context);
        int actionSize = ViewUtil.spToPx(context, selected ? 48 : 32);
        result.setIconSize(actionSize, actionSize);
        applyTextStyle(result, surface, style);
        return result;
    }

    /**
     * Create raised button button.
     *
     * @param surface the surface
     * @return the button
     */
    public Button createRaisedButton(Surface surface) {
        // A raised button gets the filled DEFAULT background wrapped in a ripple.
        return createButton(surface, ButtonStyle.RAISED);
    }

    /**
     * Create button button.
     *
     * @param surface the surface
     * @param style   the style
     * @return the button
     */
    public Button createButton(Surface surface, ButtonStyle style) {
        int textColor = primaryTextFor(surface);

        Button button = new Button(context);

        // FLAT uses EFFECT_ONLY, whose resting color is transparent, and RAISED uses the filled
        // DEFAULT drawable. Both pass style 1, so both are wrapped in a ripple.
        switch (style) {
            case FLAT:
                button.setBackground(
                        createStateDrawable(
                                surface,
                                BackgroundStyle.EFFECT_ONLY,
                                1
                        )
                );
                break;
            case RAISED:
                button.setBackground(
                        createStateDrawable(
                                surface,
                                BackgroundStyle.DEFAULT,
                                1
                        )
                );
                break;
        }

        button.setTextSize(16f);
        button.setTextColor(textColor);

        // Both the View and the TextView minimum height are set, because each enforces its own.
        // With spacing 20: minimum height 50, top padding 20/2 - 4 = 6, bottom padding 10, side
        // padding 20.
        button.setMinimumHeight(5 * spacing / 2);
        button.setMinHeight(5 * spacing / 2);
        button.setPadding(
                spacing,
                spacing / 2 - 4,
                spacing,
                spacing / 2
        );

        return button;
    }

    /**
     * Create card icon text card.
     *
     * @param surface the surface
     * @return the icon text card
     */
    public IconTextCard createCard(Surface surface) {
        // Styled as unselected. At baseSize 32 the three layout sizes are 96, 8 and 8.
        IconTextCard result = new IconTextCard(context);
        styleCard(result, surface, false);

        result.setLayoutSizes(
                baseSize * 3,
                baseSize / 4,
                baseSize / 4
        );

        result.setTitleTypeface(Fonts.card, 0);
        result.setLine1Typeface(Fonts.card, 0);
        return result;
    }

    /**
     * Create check box check box.
     *
     * @param surface    the surface
     * @param textResource the text
     * @return the check box
     */
    public CheckBox createCheckBoxFromResource(Surface surface, int textResource) {
        // Resource id 0 means no text, so null is passed on instead of looking up a string.
        String text = textResource == 0 ?
                null :
                context.getString(textResource);
        return createCheckBox(surface, text);
    }

    /**
     * Create check box check box.
     *
     * @param surface the surface
     * @param text    the text
     * @return the check box
     */
    public CheckBox createCheckBox(Surface surface, CharSequence text) {
        // Created from the surface's themed context, so the theme-drawn parts of the box match the
        // surface's lightness rather than the app's.
        Context themedContext = themedContextFor(surface);
        CheckBox result = new CheckBox(themedContext);
        result.setText(text);
        result.setTextColor(primaryTextFor(surface));
        return result;
    }

    /**
     * Create option item option view.
     *
     * @param surface the surface
     * @return the option view
     */
    public OptionView createOptionItem(Surface surface) {
        // An option with no text and no icon.
        return createOptionItemWithIcon(surface, null, null);
    }

    /**
     * Set flip progress.
     *
     * @param v        the v
     * @param progress the progress
     */
    public void setFlipProgress(CircleProgressView v, float progress) {
        // Alpha falls and rotation grows together as progress goes from 0 to 1, and both are
        // clamped at the ends. Progress 0.25 gives alpha 0.75 and 22.5 degrees. Progress 1.5 gives
        // alpha 0 and 90 degrees, edge-on to the viewer.
        v.setAlpha(
                Math.max(0f, Math.min(1f, 1f - progress))
        );

        v.setRotationY(
                (float) Math.max(0.0f, Math.min(1.f, progress)) * 90.0f
        );
    }

    /**
     * Create option item with icon option view.
     *
     * @param surface  the surface
     * @param text     the text
     * @param iconName the icon name
     * @return the option view
     */
    public OptionView createOptionItemWithIcon(Surface surface, String text, String iconName) {
        OptionView view = new OptionView(context);
        view.setOptionSelectionColor(trimAccentColor());
        // Background color of the surface, used below to derive the stroke and fill colors.
        int base = baseColor(surface);

        view.setTextColor(secondaryTextFor(surface));

        int optionColor;

        // Light surfaces get a white stroke and a fill moved 0.3 toward white from the surface
        // base. Dark surfaces use that same blend as the stroke, and a fill moved 0.15 toward
        // white from the window background.
        if (isLightSurface(surface)) {
            view.setOptionStrokeColor(0xFFFFFFFF);
            optionColor = ColorUtil.interpolate(base, 0xFFFFFFFF, 0.3f, false);
        } else {
            view.setOptionStrokeColor(
                    ColorUtil.interpolate(base, 0xFFFFFFFF, 0.3f, false));
            optionColor = ColorUtil.interpolate(windowBackgroundColor(), 0xFFFFFFFF, 0.15f, false);
        }

        view.setOptionColor(optionColor);

        if (text != null) view.setText(text);
        if (iconName != null) {
            // An icon that ItemIcons reports as having a shape fills the full size and passes 8 to
            // getUnscaledIcon. Any other icon is drawn at 70 percent and passes 0.
            boolean ringless = ItemIcons.hasShape(resources, iconName);
            view.setIconSizeRatio(ringless ? 1f : 0.7f);
            view.setIcon(ItemIcons.getUnscaledIcon(resources, iconName, (ringless ? 8 : 0)));
        }

        return view;
    }

    /**
     * Apply elevation.
     *
     * @param view the view
     */
    public void applyElevation(View view) {
        // Elevation is an eighth of baseSize, for example 4 px at baseSize 32.
        view.setElevation(this.baseSize / 8f);
    }

    /**
     * Create selection indicator color swatch.
     *
     * @return the color swatch
     */
    public ColorSwatch createSelectionIndicator() {
        // Uses the same stroke and fill blends as createOptionItemWithIcon, but always starts from
        // the window background and the builder-wide light flag, not from a surface.
        ColorSwatch view = new ColorSwatch(context);
        view.setSelectionColor(trimAccentColor());
        if (light) {
            view.setStrokeColor(0xFFFFFFFF);
            view.setColor(ColorUtil.interpolate(
                    windowBackgroundColor(), 0xFFFFFFFF, 0.3f, false));
        } else {
            view.setStrokeColor(
                    ColorUtil.interpolate(windowBackgroundColor(), 0xFFFFFFFF, 0.3f, false));
            view.setColor(ColorUtil.interpolate(
                    windowBackgroundColor(), 0xFFFFFFFF, 0.15f, false));
        }
        return view;
    }

    /**
     * Create state background drawable.
     *
     * @param normalColor the normal color
     * @return the drawable
     */
    public Drawable createStateBackground(int normalColor) {
        // The focused color is normalColor moved halfway toward white.
        int focusColor = ColorUtil.interpolate(normalColor, 0xFFFFFFFF, 0.5f, false);
        StateListDrawable drawable = new StateListDrawable();
        float r = baseSize / 4f;
        // RoundRectShape takes eight values, an x and a y radius for each of the four corners. All
        // of them are baseSize / 4 here.
        float[] roundedRadius = new float[]{
                r, r, r, r, r, r, r, r
        };
        RoundRectShape roundRect = new RoundRectShape(roundedRadius, null, null);
        ShapeDrawable normalDrawable = new ShapeDrawable(roundRect);
        normalDrawable.getPaint().setColor(normalColor);
        ShapeDrawable focusDrawable = new ShapeDrawable(roundRect);
        focusDrawable.getPaint().setColor(focusColor);
        // The focused state is added before the empty catch-all set because StateListDrawable uses
        // the first match; in the other order the focus drawable would never show. Both drawables
        // share one shape instance.
        drawable.addState(new int[]{android.R.attr.state_focused}, focusDrawable);
        drawable.addState(new int[0], normalDrawable);
        return drawable;
    }

    /**
     * Create data view data grid view.
     *
     * @param <T> the type parameter
     * @return the data grid view
     */
    public <T> DataGridView<T> createDataView() {
        // Passing the style attribute lets the grid take its defaults from the theme; the scroll
        // handle color is set afterward.
        DataGridView<T> dataView = new DataGridView<T>(context, null, Attrs.dataViewStyle);
        applyScrollHandleColor(dataView);
        return dataView;
    }

    /**
     * Action bar color int.
     *
     * @param resources          the resources
     * @param transparentAllowed the transparent allowed
     * @return the int
     */
    public int actionBarColor(Resources resources, boolean transparentAllowed) {
        // When transparentAllowed is true on a translucent theme, the opaque action bar variant is
        // returned, from the theme or else from resources by actionBarLight. Otherwise the raw
        // theme action bar color is returned with no fallback, so it can be 0.
        if (transparentAllowed && translucent) {
            int surfaceColor =
                    palette.getColor(
                            resources,
                            Theme.ThemeColor.actionBarBackgroundOpaque
                    );

            if (surfaceColor == 0) {
                return resources.getColor(
                        actionBarLight ?
                                ColorIds.actionBarOpaqueLight :
                                ColorIds.actionBarOpaqueDark
                );
            } else return surfaceColor;
        } else {
            return palette.getColor(
                    resources,
                    Theme.ThemeColor.actionBarBackground
            );
        }
    }

    /**
     * Create floating button circle progress view.
     *
     * @return the circle progress view
     */
    public CircleProgressView createFloatingButton() {
        // Resting color is the accent trim, pressed color is the base trim. The 56 dp size is the
        // same figure that fabOffset adds.
        CircleProgressView fab = new CircleProgressView(context);
        fab.setShadow(shadowStyle);
        int pressedColor = trimBaseColor();
        int accentColor = trimAccentColor();
        fab.setColor(accentColor);
        fab.setPressedColor(pressedColor);
        int buttonSize = ViewUtil.dpToPxInt(context, 56);
        fab.setSize(buttonSize);
        return fab;
    }

    /**
     * Fab background color int.
     *
     * @return the int
     */
    public int fabBackgroundColor() {
        // Gives a dark overlay when the action bar is light and a light overlay otherwise.
        return contentOverlayColor(actionBarLight);
    }

    /**
     * Create anchored floating button circle progress view.
     *
     * @return the circle progress view
     */
    @SuppressLint("RtlHardcoded")
    public CircleProgressView createAnchoredFloatingButton() {
        // Same placement as positionFab with zero padding: bottom margin of half spacing, right
        // margin of two spacings.
        CircleProgressView fab = createFloatingButton();
        FrameLayout.LayoutParams params =
                ViewUtil.frameLayoutParams(false, false);

        params.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        params.bottomMargin = halfSpacing();
        params.rightMargin = 2 * spacing;

        fab.setLayoutParams(params);
        return fab;
    }

    /**
     * Content overlay color int.
     *
     * @param light the light
     * @return the int
     */
    public int contentOverlayColor(boolean light) {
        // Alpha byte 0x6F, the same strength as secondary text.
        return light ? 0x6F000000 : 0x6FFFFFFF;
    }

    /**
     * Create label table text view.
     *
     * @param surface     the surface
     * @param labelText the text
     * @return the table text view
     */
    public TableTextView createLabel(Surface surface, int labelText) {
        // Resource id 0 gives null text.
        String textSt = labelText == 0 ? null : context.getString(labelText);
        return createLabelText(surface, textSt);
    }

    /**
     * Create label text table text view.
     *
     * @param surface the surface
     * @param text    the text
     * @return the table text view
     */
    public TableTextView createLabelText(Surface surface, CharSequence text) {
        TableTextView textView = new TableTextView(context);
        // The text is turned into a String before SpanText.capitalWords, so any spans are dropped.
        // null stays null.
        textView.setText(text == null ? null : SpanText.capitalWords(text.toString()));
        textView.setBackgroundLight(isLightSurface(surface));
        return textView;
    }

    /**
     * Overlay color int.
     *
     * @return the int
     */
    public int overlayColor() {
        // Keyed on the action bar's lightness, not the window's.
        return overlayColorFor(actionBarLight);
    }

    /**
     * Overlay color for int.
     *
     * @param light the light
     * @return the int
     */
    public int overlayColorFor(boolean light) {
        // Alpha byte 0x4F, fainter than contentOverlayColor.
        return light ? 0x4F000000 : 0x4FFFFFFF;
    }

    /**
     * Create image button image button.
     *
     * @return the image button
     */
    public ImageButton createImageButton() {
        ImageButton imageButton = new ImageButton(context);
        // Always uses the WINDOW surface, whatever the button sits on, and style 0, so there is no
        // ripple.
        imageButton.setBackground(
                createBackground(
                        Surface.WINDOW,
                        BackgroundStyle.EFFECT_ONLY
                )
        );

        return imageButton;
    }

    /**
     * Create bottom border drawable drawable.
     *
     * @return the drawable
     */
    public Drawable createBottomBorderDrawable() {
        // Only pressed and focused states are added, so a resting item draws no edge. The edge is
        // spacing / 4 thick (5 px at spacing 20), black when the action bar is light and white
        // otherwise.
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed},
                new EdgeDrawable(
                        Edge.BOTTOM,
                        spacing / 4,
                        actionBarLight ? 0xFF000000 : 0xFFFFFFFF
                ));
        background.addState(new int[]{android.R.attr.state_focused},
                new EdgeDrawable(
                        Edge.BOTTOM,
                        spacing / 4,
                        !actionBarLight ? 0xFFFFFFFF : 0xFF000000
                ));
        return background;
    }

    /**
     * Create header list data table.
     *
     * @param surface the surface
     * @return the data table
     */
    public DataTable createHeaderList(Surface surface) {
        // Header padding is 15 sp. Header and subheader each get their own getDrawable result
        // rather than one shared instance.
        boolean surfaceLight = isLightSurface(surface);
        DataTable result = new DataTable(context);
        result.setBackgroundLight(surfaceLight);
        result.setHeaderPadding(ViewUtil.spToPx(context, 15));
        result.setHeaderBackground(
                resources.getDrawable(DrawableIds.headerBackground));

        result.setSubheaderBackground(
                resources.getDrawable(DrawableIds.headerBackground));

        return result;
    }

    /**
     * Create alternating list data table.
     *
     * @param surface the surface
     * @return the data table
     */
    public DataTable createAlternatingList(Surface surface) {
        boolean surfaceLight = isLightSurface(surface);
        DataTable result = new DataTable(context);
        result.setBackgroundLight(surfaceLight);

        result.setHeaderBackground(
                resources.getDrawable(DrawableIds.headerBackground));

        result.setSubheaderBackground(
                resources.getDrawable(DrawableIds.headerBackground));

        // Even and odd rows take two resource colors chosen by the surface's lightness.
        result.setItemEvenBackgroundColor(resources.getColor(
                (surfaceLight ? ColorIds.rowEvenLight : ColorIds.rowEvenDark)));

        result.setItemOddBackgroundColor(resources.getColor(
                (surfaceLight ? ColorIds.rowOddLight : ColorIds.rowOddDark)));

        return result;
    }

    /**
     * Resolve editor colors count map.
     *
     * @return the count map
     */
    public CountMap resolveEditorColors() {
        // The user's saved binary-view colors win; otherwise the theme's editor colors or the
        // default scheme apply.
        CountMap colors = settings.getBinaryViewColors();
        if (colors == null) colors = editorSyntaxColors();

        return colors;
    }

    /**
     * Create password edit text edit text.
     *
     * @return the edit text
     */
    public EditText createPasswordEditText() {
        // The password input variation and transformation method hide typed characters.
        // IME_FLAG_NO_EXTRACT_UI stops the keyboard from opening its full-screen editor in
        // landscape.
        EditText passwordView = new EditText(context);
        passwordView.setSingleLine(true);
        passwordView.setInputType(
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordView.setTransformationMethod(new PasswordTransformationMethod());
        passwordView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        return passwordView;
    }

    /**
     * Surface color int.
     *
     * @param resources the resources
     * @param surface   the surface
     * @return the int
     */
    public int surfaceColor(Resources resources, Surface surface) {
        // Only CONTENT uses the theme's box background. Every other surface, SPECIAL_BG_DARK
        // included, gets white on light themes or the dark resource box color.
        if (surface == Surface.CONTENT) return boxBackgroundColor;

        return light ?
                0xFFFFFFFF :
                resources.getColor(ColorIds.boxBackgroundDark);
    }

    /**
     * Create swipe refresh refresh container.
     *
     * @return the refresh container
     */
    public RefreshContainer createSwipeRefresh() {
        // Takes three refresh colors from resources. When the preference is off, the view is
        // disabled and the pull gesture does nothing.
        RefreshContainer view = new RefreshContainer(context);
        view.setColorSchemeResources(
                ColorIds.refreshPrimary,
                ColorIds.refreshSecondary,
                ColorIds.refreshTertiary
        );

        if (!settings.isSwipeRefresh()) view.setEnabled(false);

        return view;
    }

    /**
     * Create background drawable.
     *
     * @param surface         the surface
     * @param backgroundStyle the background style
     * @return the drawable
     */
    public Drawable createBackground(Surface surface, BackgroundStyle backgroundStyle) {
        // Style 0 means the result is never wrapped in a ripple.
        return createStateDrawable(surface, backgroundStyle, 0);
    }

    /**
     * Create swipe refresh compat swipe refresh layout.
     *
     * @return the swipe refresh layout
     */
    public SwipeRefreshLayout createSwipeRefreshCompat() {
        // Same setup as createSwipeRefresh, for the plain library widget.
        SwipeRefreshLayout view = new SwipeRefreshLayout(context);
        view.setColorSchemeResources(
                ColorIds.refreshPrimary,
                ColorIds.refreshSecondary,
                ColorIds.refreshTertiary);

        if (!settings.isSwipeRefresh()) view.setEnabled(false);

        return view;
    }

    /**
     * Create state drawable drawable.
     *
     * @param surface         the surface
     * @param backgroundStyle the background style
     * @param style           the style
     * @return the drawable
     */
    public Drawable createStateDrawable(
            Surface surface,
            BackgroundStyle backgroundStyle,
            int style) {

        // Bit 0 of style asks for a ripple wrapper; no other bit is read.
        boolean rippleSupported = (style & 1) != 0;

        Drawable rdrawable = null;

        if (drawableCache == null) {
            drawableCache = new HashMap<BackgroundStyle, Map<Surface, Drawable>>();
        }

        // The first request for a style creates its inner map and skips the lookup. Later requests
        // that hit the cache return at once with a DrawableUtil.copy of the stored drawable rather
        // than the instance itself, so views do not share one drawable's state and bounds.
        Map<Surface, Drawable> cacheMap = drawableCache.get(backgroundStyle);
        if (cacheMap == null) {
            cacheMap = new HashMap<Surface, Drawable>();
            drawableCache.put(backgroundStyle, cacheMap);
        } else {
            Drawable d = cacheMap.get(surface);
            if (d != null) return DrawableUtil.copy(d, resources);
        }

        switch (backgroundStyle) {
            case NONE:
                // NONE produces null, which is neither cached nor given a background.
                rdrawable = null;
                break;
            case DEFAULT_NON_ACTION: {
                // A single rounded rectangle in the surface color, with no state variants.
                int surfaceColor = surfaceColor(resources, surface);
                rdrawable = new RoundRectDrawable2(
                        surfaceColor,
                        baseSize / 2,
                        baseSize / 4,
                        baseSize / 2
                );
                break;
            }
            case DEFAULT:
                // A state list built from the surface, text and icon colors of this surface.
                int iconColor = iconColorFor(resources, surface);
                int surfaceColor = surfaceColor(resources, surface);
                int strokeColor = textColorFor(resources, surface);
                rdrawable = RoundRectDrawable2.createStateList(
                        surfaceColor,
                        strokeColor,
                        iconColor,
                        baseSize / 2,
                        baseSize / 4,
                        baseSize / 2
                );
                break;
            case EFFECT_ONLY:
                // Transparent resting color, so only the pressed and focused colors show.
                rdrawable = RoundRectDrawable2.createStateList(
                        0x00000000,
                        textColorFor(resources, surface),
                        focusedControlColor(surface),
                        baseSize / 2,
                        baseSize / 4,
                        baseSize / 2
                );
                break;
            case RED:
                // RED, GREEN and BLUE ignore surface and theme. They are fixed tints whose alpha
                // rises 0x5F, 0x8F, 0xAF across the three color arguments.
                rdrawable = RoundRectDrawable2.createStateList(
                        0x5FFFBDBE,
                        0x8FFFBDBE,
                        0xAFFFBDBE,
                        baseSize / 2,
                        baseSize / 4,
                        baseSize / 2
                );
                break;
            case GREEN:
                rdrawable = RoundRectDrawable2.createStateList(
                        0x5FBDFFBE,
                        0x8FBDFFBE,
                        0xAFBDFFBE,
                        baseSize / 2,
                        baseSize / 4,
                        baseSize / 2
                );
                break;
            case BLUE:
                rdrawable = RoundRectDrawable2.createStateList(
                        0x5FBDBEFF,
                        0x8FBDBEFF,
                        0xAFBDBEFF,
                        baseSize / 2,
                        baseSize / 4,
                        baseSize / 2
                );
                break;
            case EFFECT_COLOR_ONLY: {
                // Flat colors with no rounding and no catch-all state, so the resting state draws
                // nothing.
                int color = textColorFor(resources, surface);
                int focusedColor = focusedControlColor(surface);
                StateListDrawable drawable = new StateListDrawable();
                drawable.addState(new int[]{android.R.attr.state_pressed},
                        new ColorDrawable(color));
                drawable.addState(new int[]{android.R.attr.state_focused},
                        new ColorDrawable(focusedColor));

                rdrawable = drawable;
                break;
            }
            case SELECTED_COLOR_ONLY: {
                // The fallback is the same tint as BLUE's resting color. The pressed color
                // defaults to the selection background moved 0.1 toward black.
                int selectionBackground = palette.getColor(resources,
                        Theme.ThemeColor.selectionBackground);
                if (selectionBackground == 0) selectionBackground = 0x5FBDBEFF;

                int selectionPressedBackground = palette.getColor(
                        resources,
                        Theme.ThemeColor.selectionPressedBackground
                );

                if (selectionPressedBackground == 0) {
                    selectionPressedBackground =
                            ColorUtil.interpolate(selectionBackground, 0xFF000000, 0.1f, false);
                }

                StateListDrawable drawable = new StateListDrawable();
                drawable.addState(new int[]{android.R.attr.state_pressed},
                        new ColorDrawable(selectionPressedBackground));
                drawable.addState(new int[]{android.R.attr.state_focused},
                        new ColorDrawable(selectionFocusedColor(surface)));
                // The catch-all state goes last so that pressed and focused can match first.
                drawable.addState(new int[0], new ColorDrawable(selectionBackground));

                rdrawable = drawable;
                break;
            }
            case SELECTED: {
                // Same fallbacks as SELECTED_COLOR_ONLY, but drawn as a rounded state list with a
                // stroke darkened a further 0.1 toward black.
                int selectionBackground = palette.getColor(resources,
                        Theme.ThemeColor.selectionBackground);
                if (selectionBackground == 0) selectionBackground = 0x5FBDBEFF;

                int selectionPressedBackground = palette.getColor(
                        resources,
                        Theme.ThemeColor.selectionPressedBackground
                );

                if (selectionPressedBackground == 0) {
                    selectionPressedBackground =
                            ColorUtil.interpolate(selectionBackground, 0xFF000000, 0.1f, false);
                }

                int selectionStrokeColor =
                        ColorUtil.interpolate(selectionPressedBackground, 0xFF000000, 0.1f, false);

                rdrawable = RoundRectDrawable2.createStateList(
                        selectionBackground,
                        selectionPressedBackground,
                        selectionStrokeColor,
                        baseSize / 2,
                        baseSize / 4,
                        baseSize / 2
                );
                break;
            }
        }

        // Only non-null results are stored, so NONE is recomputed on every call. The stored
        // drawable is the one before any ripple wrapping.
        if (rdrawable != null) cacheMap.put(surface, rdrawable);

        // The ripple wraps the drawable without a mask.
        if (rippleSupported) return rippleDrawable(rdrawable, null);
        else return rdrawable;
    }

    /**
     * Create scroll view scroll view.
     *
     * @param surface the surface
     * @return the scroll view
     */
    public ScrollView createScrollView(Surface surface) {
        ScrollView result = new ScrollView(context);
        // The vertical scroll bar is hidden; the surface argument is not read.
        result.setVerticalScrollBarEnabled(false);
        return result;
    }

    /**
     * Icon color for int.
     *
     * @param resources the resources
     * @param surface   the surface
     * @return the int
     */
    public int iconColorFor(Resources resources, Surface surface) {
        // CONTENT uses the theme's box pressed color, both SPECIAL surfaces use the dark resource
        // pressed color, and window surfaces use focusedControlColor.
        switch (surface) {
            case CONTENT:
                return boxPressedColor;
            case SPECIAL_BG_DARK:
            case SPECIAL_BG_LIGHT:
                return resources.getColor(ColorIds.boxPressedDark);
            case WINDOW:
            case WINDOW_HEADER:
            default:
                return focusedControlColor(surface);
        }
    }

    /**
     * Create sub label table text view.
     *
     * @param surface     the surface
     * @param labelText the text
     * @return the table text view
     */
    public TableTextView createSubLabel(Surface surface, int labelText) {
        String labelSt = labelText == 0 ? null : context.getString(labelText);
        return createSubLabelText(surface, labelSt);
    }

    /**
     * Text color for int.
     *
     * @param resources the resources
     * @param surface   the surface
     * @return the int
     */
    public int textColorFor(Resources resources, Surface surface) {
        // Differs from iconColorFor only for WINDOW, WINDOW_HEADER and ACTIVITY, which get the
        // light or dark resource pressed color by the light flag.
        switch (surface) {
            case CONTENT:
                return boxPressedColor;
            case SPECIAL_BG_DARK:
            case SPECIAL_BG_LIGHT:
                return resources.getColor(ColorIds.boxPressedDark);
            case WINDOW:
            case WINDOW_HEADER:
            default:
                return resources.getColor(
                        light ?
                                ColorIds.boxPressedLight :
                                ColorIds.boxPressedDark
                );
        }
    }

    /**
     * Create sub label text table text view.
     *
     * @param surface the surface
     * @param text    the text
     * @return the table text view
     */
    public TableTextView createSubLabelText(Surface surface, CharSequence text) {
        // Unlike createLabelText, the text is set as given, without capitalization, and keeps its
        // spans.
        TableTextView textView = new TableTextView(context);
        textView.setText(text);
        textView.setType(TableTextView.TextType.SUB);
        textView.setBackgroundLight(isLightSurface(surface));
        return textView;
    }

    /**
     * Translucent background color int.
     *
     * @return the int
     */
    public int translucentBackgroundColor() {
        // Translucent themes use a resource color chosen by the light flag; opaque themes reuse
        // the window background.
        if (translucent) {
            return resources.getColor(
                    light ?
                            ColorIds.translucentBackgroundLight :
                            ColorIds.translucentBackgroundDark
            );
        } else {
            return windowBackgroundColor();
        }
    }

    /**
     * Wrap in frame frame layout.
     *
     * @param view the view
     * @return the frame layout
     */
    public FrameLayout wrapInFrame(View view) {
        FrameLayout frame = new FrameLayout(context);
        // Pads the frame by half a spacing on every side before adding the view.
        frame.setPadding(spacing / 2, spacing / 2, spacing / 2, spacing / 2);
        frame.addView(view);
        return frame;
    }

    /**
     * Themed context for context.
     *
     * @param surface the surface
     * @return the context
     */
    public Context themedContextFor(Surface surface) {
        // A wrapper is needed only when the surface's lightness differs from the theme's:
        // SPECIAL_BG_DARK on light themes, SPECIAL_BG_LIGHT on dark ones, WINDOW_HEADER when the
        // action bar's lightness differs, and CONTENT when contentLight differs. Example: a light
        // translucent theme has lightIcon true and contentLight false, so CONTENT gets the dark
        // wrapper.
        boolean needsThemed;
        switch (surface) {
            case SPECIAL_BG_DARK:
                needsThemed = this.light;
                break;
            case SPECIAL_BG_LIGHT:
                needsThemed = !this.light;
                break;
            case WINDOW_HEADER:
                needsThemed = (this.lightIcon != this.actionBarLight);
                break;
            case CONTENT:
                needsThemed = (this.lightIcon != this.contentLight);
                break;
            case WINDOW:
            case ACTIVITY:
            default:
                needsThemed = false;
        }

        return needsThemed ? themedContext() : this.context;
    }

    /**
     * Create text view text view.
     *
     * @param style     the style
     * @param textResource the text
     * @return the text view
     */
    public TextView createTextView(TextStyle style, int textResource) {
        // Resource id 0 gives null text; the tone is always DEFAULT.
        String textSt = textResource == 0 ? null : context.getString(textResource);
        return createStyledTextView(style, TextTone.DEFAULT, textSt);
    }

    /**
     * Content background color int.
     *
     * @return the int
     */
    public int contentBackgroundColor() {
        // Translucent content returns 0, which also makes resolveColor leave colors unblended on
        // CONTENT and ACTIVITY.
        if (contentTransparent) return 0;

        int surfaceColor =
                palette.getColor(
                        resources,
                        Theme.ThemeColor.contentBackground
                );

        if (surfaceColor == 0) {
            return contentLight ?
                    resources.getColor(ColorIds.contentBackgroundLight)
                    :
                    resources.getColor(ColorIds.contentBackgroundDark);
        } else return surfaceColor;
    }

    /**
     * Create styled text view text view.
     *
     * @param style      the style
     * @param textTone   the text tone
     * @param text       the text
     * @return the text view
     */
    public TextView createStyledTextView(TextStyle style,
                                         TextTone textTone,
                                         CharSequence text) {
        // CONTENT styles take the black-on-light colors when textTone.resolve(contentLight) is
        // true: DEFAULT follows content lightness, LIGHT always picks the black variants and DARK
        // the white ones. ACTION_BAR_HEADER_PROMPT asks the tone about actionBarLight instead.
        // WINDOW styles use the builder-wide light flag and ignore the tone.
        TextView view = new TextView(context);
        switch (style) {
            case CONTENT_TEXT:
                view.setTextColor(textTone.resolve(contentLight) ?
                        0xFF000000 : 0xFFFFFFFF);
                break;
            case CONTENT_TEXT_LIGHT:
                view.setTextColor(textTone.resolve(contentLight) ?
                        0x7F000000 : 0x7FFFFFFF);
                break;
            case CONTENT_HEADER:
                if (textTone.resolve(contentLight)) {
                    view.setTextColor(0xFF000000);
                    view.setTypeface(Fonts.header);
                    view.setTextSize(18);
                } else {
                    view.setTextColor(0xFFFFFFFF);
                    view.setTypeface(Fonts.header);
                    view.setTextSize(18);
                }
                break;
            case CONTENT_HEADER_PROMPT:
                view.setTextColor(textTone.resolve(contentLight) ?
                        0xFF000000 : 0xFFFFFFFF);
                view.setTextSize(15);
                view.setTypeface(null, Typeface.BOLD);
                break;
            case CONTENT_NOTE:
                if (textTone.resolve(contentLight)) {
                    view.setTextColor(0x7F000000);
                    view.setTypeface(Fonts.note, Typeface.ITALIC);
                } else {
                    view.setTextColor(0xAFFFFFFF);
                    view.setTypeface(Fonts.note, Typeface.ITALIC);
                }
                break;
            case CONTENT_WARNING:
                if (textTone.resolve(contentLight)) {
                    view.setTextColor(0xFF5F3F1F);
                } else {
                    view.setTextColor(0xFFFFCF7F);
                }
                break;
            case ACTION_BAR_HEADER_PROMPT:
                view.setTextColor(textTone.resolve(actionBarLight) ?
                        0xFF000000 : 0xFFFFFFFF);
                view.setTypeface(Fonts.header);
                view.setTextSize(18);
                // The text is rewritten here and only set after the switch, so the capitalized
                // form is what the view shows.
                if (text != null) text = SpanText.capitalWords(text);
                break;
            case WINDOW_ERROR:
                view.setTextColor(light ? 0xFF6F0000 : 0xFFFF7F7F);
                view.setTypeface(null, Typeface.BOLD);
                break;
            case WINDOW_HEADER:
                if (light) {
                    view.setTextColor(0xFF000000);
                    view.setTypeface(Fonts.header);
                    view.setTextSize(18);
                } else {
                    view.setTextColor(0xFFFFFFFF);
                    view.setTypeface(Fonts.header);
                    view.setTextSize(18);
                }
                break;
            case WINDOW_HEADER_PROMPT:
                view.setTextColor(light ? 0xFF000000 : 0xFFFFFFFF);
                view.setTypeface(Fonts.header);
                view.setTextSize(18);
                if (text != null) text = SpanText.capitalWords(text);
                break;
            case WINDOW_HEADER_SPECIAL: {
                int specialColor = palette.getColor(resources, Theme.ThemeColor.specialTextColor);
                // The theme's special text color when set, otherwise plain black or white by the
                // light flag.
                if (specialColor == 0) specialColor = light ? 0xFF000000 : 0xFFFFFFFF;
                view.setTextColor(specialColor);
                view.setTextSize(20);
                break;
            }
            case WINDOW_NOTE:
                if (light) {
                    view.setTextColor(0x7F000000);
                    view.setTypeface(Fonts.note, Typeface.ITALIC);
                } else {
                    view.setTextColor(0xAFFFFFFF);
                    view.setTypeface(Fonts.note, Typeface.ITALIC);
                }
                break;
            case WINDOW_PROMPT:
                view.setTextColor(light ? 0x7F000000 : 0xAFFFFFFF);
                break;
            case WINDOW_SUBTEXT_SPECIAL:
                view.setTextColor(light ?
                        0xFF00004F : 0xFFCFDFFF);
                view.setTextSize(12);
                break;
            case WINDOW_SUBTEXT_LIGHT:
                view.setTextColor(secondaryTextColor);
                view.setTextSize(12);
                break;
            case WINDOW_TEXT:
                view.setTextColor(primaryTextColor);
                break;
            case WINDOW_TEXT_LIGHT:
                view.setTextColor(light ? 0x7F000000 : 0x7FFFFFFF);
                break;
            case WINDOW_TEXT_STATUS_WARNING:
                view.setTextColor(
                        light ?
                                resources.getColor(ColorIds.statusWarningLight) :
                                resources.getColor(ColorIds.statusWarningDark));

                break;
            case WINDOW_TEXT_STATUS_OK:
                view.setTextColor(
                        light ?
                                resources.getColor(ColorIds.statusOkLight) :
                                resources.getColor(ColorIds.statusOkDark));

                break;
            case WINDOW_TEXT_STRIKETHROUGH:
                view.setTextColor(lightIcon ?
                        primaryTextColor : primaryTextColor);
                view.setPaintFlags(view.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                break;
            case WINDOW_URI:
                view.setTextColor(
                        light ?
                                resources.getColor(ColorIds.uriTextLight) :
                                resources.getColor(ColorIds.uriTextDark));
                break;
            case WINDOW_WARNING:
                view.setTextColor(light ? 0xFF5F3F1F : 0xFFFFCF7F);
                break;
            // A style with no case keeps the TextView defaults and only gets the text.
            default:
        }

        // The text is set after styling, so the prompt styles' capitalization has already been
        // applied.
        view.setText(text);
        return view;
    }

    /**
     * Text scale float.
     *
     * @return the float
     */
    public float textScale() {
        int widthDp = screenWidthDp();
        // Screens at least 720 dp wide in the current orientation scale text by 1.5; all others by
        // 1.
        if (widthDp >= 720) return 1.5f;

        return 1f;
    }

    /**
     * Create default text view text view.
     *
     * @param style the style
     * @param text  the text
     * @return the text view
     */
    public TextView createDefaultTextView(TextStyle style, CharSequence text) {
        // Same as createStyledTextView with the DEFAULT tone.
        return createStyledTextView(style, TextTone.DEFAULT, text);
    }

    /**
     * Create highlight drawable drawable.
     *
     * @param surface the surface
     * @return the drawable
     */
    public Drawable createHighlightDrawable(Surface surface) {
        StateListDrawable result =
                new StateListDrawable();

        // The pressed color comes from resources by the light flag and the focused color follows
        // the surface. There is no resting state, so an idle view draws nothing.
        int pressedColor =
                resources.getColor(light ? ColorIds.highlightPressedLight : ColorIds.highlightPressedDark);

        result.addState(
                new int[]{android.R.attr.state_pressed},
                new ColorDrawable(pressedColor)
        );

        result.addState(
                new int[]{android.R.attr.state_focused},
                new ColorDrawable(focusedControlColor(surface))
        );

        return result;
    }

    /**
     * Create input edit text edit text.
     *
     * @return the edit text
     */
    public EditText createInputEditText() {
        // Built from the base context, unlike createInputEditTextFor. It is single-line, has no
        // suggestions, and has no full-screen keyboard editor.
        EditText editText = new EditText(context);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        editText.setSingleLine();
        return editText;
    }

    /**
     * Create input edit text for edit text.
     *
     * @param surface the surface
     * @return the edit text
     */
    public EditText createInputEditTextFor(Surface surface) {
        Context themedContext = themedContextFor(surface);
        // Same settings as createInputEditText, but built from the surface's themed context.
        EditText editText = new EditText(themedContext);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        editText.setSingleLine();
        return editText;
    }

    /**
     * Resolve light editor colors count map.
     *
     * @return the count map
     */
    public CountMap resolveLightEditorColors() {
        // Saved text-view colors win; otherwise the theme's compact editor colors or the compact
        // default apply.
        CountMap colors = settings.getTextViewColors();
        if (colors == null) return lightEditorColors();

        return colors;
    }

    /**
     * Create form edit text edit text.
     *
     * @param surface the surface
     * @return the edit text
     */
    public EditText createFormEditText(Surface surface) {
        // Hint and text colors follow the surface's lightness. The 10 sp padding is measured with
        // the themed context.
        Context themedContext = themedContextFor(surface);
        boolean surfaceLight = isLightSurface(surface);

        EditText editText = new EditText(themedContext);

        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        int padding = ViewUtil.spToPx(themedContext, 10);
        editText.setHintTextColor(surfaceLight ? 0xAF3F3F3F : 0xAFAFAFAF);
        editText.setTextColor(surfaceLight ? 0xFF000000 : 0xFFFFFFFF);
        editText.setPadding(padding, padding, padding, padding);
        editText.setSingleLine();
        editText.setTextSize(15);
        return editText;
    }

    /**
     * Half spacing int.
     *
     * @return the int
     */
    public int halfSpacing() {
        // Integer half, so an odd spacing rounds down: 21 gives 10.
        return this.spacing / 2;
    }

    /**
     * Create bordered edit text edit text.
     *
     * @param surface the surface
     * @return the edit text
     */
    public EditText createBorderedEditText(Surface surface) {
        Context themedContext = themedContextFor(surface);
        boolean surfaceLight = isLightSurface(surface);

        EditText editText = new EditText(themedContext);

        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        int padding = ViewUtil.spToPx(themedContext, 10);
        editText.setHintTextColor(surfaceLight ? 0xAF3F3F3F : 0xAFAFAFAF);
        editText.setTextColor(surfaceLight ? 0xFF000000 : 0xFFFFFFFF);
        // The background is set before the padding because a background drawable can replace the
        // view's padding with its own; in the other order the 10 sp padding could be lost.
        editText.setBackgroundResource(surfaceLight ?
                DrawableIds.editTextBackgroundLight
                : DrawableIds.editTextBackgroundDark);

        editText.setPadding(padding, padding, padding, padding);
        editText.setSingleLine();
        editText.setTextSize(15);
        return editText;
    }

    /**
     * Fab offset int.
     *
     * @return the int
     */
    public int fabOffset() {
        // Vertical room taken by an anchored floating button: its half-spacing bottom margin plus
        // the 56 dp size from createFloatingButton.
        return halfSpacing() + ViewUtil.dpToPxInt(context, 56);
    }

    /**
     * Apply padding.
     *
     * @param view              the view
     * @param paddingTop        the padding top
     * @param userSmallestWidth the user smallest width
     */
    public void applyPadding(View view, boolean paddingTop, boolean userSmallestWidth) {
        // Wide screens of at least 720 dp get large padding unless userSmallestWidth is true. With
        // baseSize 32, paddingTop true and a width of 800 dp, the padding is 64 at the sides, 48
        // on top and 32 at the bottom. Otherwise it is 2 at the sides, 16 on top and 0 at the
        // bottom.
        int topPadding = paddingTop ? baseSize / 2 : 0;
        int widthDp = screenWidthDp();
        if (!userSmallestWidth && widthDp >= 720)
            view.setPadding(2 * baseSize, baseSize + topPadding, 2 * baseSize, baseSize);
        else view.setPadding(baseSize / 16, topPadding, baseSize / 16, 0);
    }

    /**
     * The interface Theme provider.
     */
    public interface ThemeProvider {
        /**
         * Get theme builder.
         *
         * @return the theme builder
         */
        ThemeBuilder get();
    }

    /**
     * The enum Text style.
     */
    public enum TextStyle {
        /**
         * Content text text style.
         */
        CONTENT_TEXT,
        /**
         * Content text light text style.
         */
        CONTENT_TEXT_LIGHT,
        /**
         * Content header text style.
         */
        CONTENT_HEADER,
        /**
         * Content warning text style.
         */
        CONTENT_WARNING,
        /**
         * Content note text style.
         */
        CONTENT_NOTE,
        /**
         * Content header prompt text style.
         */
        CONTENT_HEADER_PROMPT,
        /**
         * Window error text style.
         */
        WINDOW_ERROR,
        /**
         * Window header text style.
         */
        WINDOW_HEADER,
        /**
         * Window uri text style.
         */
        WINDOW_URI,
        /**
         * Window prompt text style.
         */
        WINDOW_PROMPT,
        /**
         * Window subtext light text style.
         */
        WINDOW_SUBTEXT_LIGHT,
        /**
         * Window subtext special text style.
         */
        WINDOW_SUBTEXT_SPECIAL,
        /**
         * Window text text style.
         */
        WINDOW_TEXT,
        /**
         * Window text light text style.
         */
        WINDOW_TEXT_LIGHT,
        /**
         * Window text strikethrough text style.
         */
        WINDOW_TEXT_STRIKETHROUGH,
        /**
         * Window warning text style.
         */
        WINDOW_WARNING,
        /**
         * Window text status ok text style.
         */
        WINDOW_TEXT_STATUS_OK,
        /**
         * Window text status warning text style.
         */
        WINDOW_TEXT_STATUS_WARNING,
        /**
         * Window header prompt text style.
         */
        WINDOW_HEADER_PROMPT,
        /**
         * Window header special text style.
         */
        WINDOW_HEADER_SPECIAL,
        /**
         * Window note text style.
         */
        WINDOW_NOTE,
        /**
         * Action bar header prompt text style.
         */
        ACTION_BAR_HEADER_PROMPT
    }

    /**
     * The enum Surface.
     */
    public enum Surface {
        /**
         * Content surface.
         */
        CONTENT,
        /**
         * Special bg dark surface.
         */
        SPECIAL_BG_DARK,
        /**
         * Special bg light surface.
         */
        SPECIAL_BG_LIGHT,
        /**
         * Window surface.
         */
        WINDOW,
        /**
         * Window header surface.
         */
        WINDOW_HEADER,
        /**
         * Activity surface.
         */
        ACTIVITY
    }

    /**
     * The enum Background style.
     */
    public enum BackgroundStyle {
        /**
         * None background style.
         */
        NONE,
        /**
         * Default background style.
         */
        DEFAULT,
        /**
         * Effect only background style.
         */
        EFFECT_ONLY,
        /**
         * Effect color only background style.
         */
        EFFECT_COLOR_ONLY,
        /**
         * Selected background style.
         */
        SELECTED,
        /**
         * Blue background style.
         */
        BLUE,
        /**
         * Green background style.
         */
        GREEN,
        /**
         * Red background style.
         */
        RED,
        /**
         * Selected color only background style.
         */
        SELECTED_COLOR_ONLY,
        /**
         * Default non action background style.
         */
        DEFAULT_NON_ACTION
    }

    /**
     * The enum Button style.
     */
    public enum ButtonStyle {
        /**
         * Raised button style.
         */
        RAISED,
        /**
         * Flat button style.
         */
        FLAT
    }

    /**
     * The enum Text tone.
     */
    public enum TextTone {
        /**
         * Default text tone.
         */
        DEFAULT,
        /**
         * Dark text tone.
         */
        DARK,
        /**
         * Light text tone.
         */
        LIGHT;

        /**
         * Resolve boolean.
         *
         * @param inverted the inverted
         * @return the boolean
         */
        public boolean resolve(boolean inverted) {
            // LIGHT always yields true and DARK false, and DEFAULT passes the given flag through.
            // In createStyledTextView a true result selects the dark text variants.
            switch (this) {
                case LIGHT:
                    return true;
                case DARK:
                    return false;
                case DEFAULT:
                default:
                    return inverted;
            }
        }
    }
}
