/*
 * Checks that picking a theme and an icon shape in Settings changes the explorer behind those
 * screens: the palette loses its light flag and the home screen's recent icon gets a filled
 * corner. The corner is tested by rendering the icon's drawable into a bitmap and reading one
 * pixel. For that reason the class runs in Robolectric's native graphics mode, where drawing on a
 * Canvas yields real pixels.
 */
package nextapp.fx.ui.fxsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import nextapp.fx.Screens;
import nextapp.fx.ui.ExplorerActivity;
import nextapp.fx.ui.fxsystem.theme.ThemeActivity;
import nextapp.fx.ui.res.ShapedIcon;
import nextapp.fx.ui.res.Theme;
import nextapp.fx.ui.widget.ListItemView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThemeTest {

    @Test
    public void chosenThemeAndIconShapeRedrawTheExplorer() {
        ExplorerActivity explorer = Screens.startExplorer();
        assertTrue(explorer.get().palette.getFlag(Theme.ThemeFlag.light));
        // Before any change the corner pixel has alpha 0, which makes it transparent, as the
        // rounded shape leaves it.
        assertEquals("round corner", 0, Color.alpha(homeIconCorner(explorer)));

        Screens.openDrawer(explorer);
        Screens.click("Settings");
        MainPrefActivity main = Screens.startNext(explorer, MainPrefActivity.class).get();
        Screens.click("qd"); // the theme item (its title is a short-coded string)
        ActivityController<ThemeActivity> theme = Screens.startNext(main, ThemeActivity.class);
        // The theme is picked by its view tag. Page 3 of the icon items must be opened before the
        // rectangular shape tag can be clicked, and backTo returns so the explorer shows both
        // choices.
        Screens.clickTagged(theme.get(), "nextapp.fx/materiald_gray");
        Screens.clickIconItem(theme.get(), 3); // the icon set page
        Screens.clickTagged(theme.get(), ShapedIcon.ShapeType.RECT);
        Screens.backTo(explorer);

        assertFalse("dark theme", explorer.get().palette.getFlag(Theme.ThemeFlag.light));
        // The rectangle fills the corner, so the pixel must now equal this exact ARGB value
        // instead of being transparent.
        assertEquals("square corner", 0xFFE0E0E0, homeIconCorner(explorer));
    }

    /** A pixel in the lower left corner of the home screen's "recent" icon, drawn at 48 px. */
    private static int homeIconCorner(ExplorerActivity explorer) {
        // Only the explorer's own decor view is searched, and the first list item whose title
        // equals the text is used.
        for (ListItemView item : Screens.findAll(explorer.getWindow().getDecorView(), ListItemView.class)) {
            if ("Home recent title".contentEquals(item.getTitle())) {
                Drawable icon = item.getIcon();
                // A fixed 48 × 48 ARGB_8888 bitmap, with the bounds set to match, makes the pixel
                // position independent of the icon's intrinsic size; (6, 42) lies 6 px from the
                // left edge and 6 px above the bottom edge.
                Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
                icon.setBounds(0, 0, 48, 48);
                icon.draw(new Canvas(bitmap));
                return bitmap.getPixel(6, 42);
            }
        }
        throw new AssertionError("no recent item on the home screen");
    }
}
