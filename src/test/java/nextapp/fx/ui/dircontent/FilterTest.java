/*
 * Opens the filter bar from the menu on the Browser's sample tree and types into its field. The
 * listing narrows to names containing the text regardless of case, shows the empty-state message
 * when nothing matches, and returns in full once the bar's close button is pressed.
 */
package nextapp.fx.ui.dircontent;

import static org.junit.Assert.assertNull;

import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.ui.dialog2.FilterBar;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class FilterTest {

    @Test
    public void filtersByNameFragmentAndShowsTheEmptyState() throws Exception {
        Browser b = new Browser().tree().start();
        b.menu("Filter label");
        FilterBar bar = b.all(FilterBar.class).get(0);
        EditText field = b.all(EditText.class).get(0);

        field.setText("AP");
        b.expect("apple.txt");
        field.setText("zz");
        b.waitFor("the empty state", () -> b.find("Folder message empty supported") != null);
        // A single letter keeps every name holding an a in either case; movie.mp4 has none and
        // stays out.
        field.setText("a");
        b.expect("Alpha", "Beta", "apple.txt", "zeta.mp3");

        // The bar's close button ends filtering.
        ((ImageView) b.all(ImageView.class).stream().filter(v -> v.getParent().getParent() == bar).findFirst().get()).performClick();
        b.expect("Alpha", "Beta", "apple.txt", "movie.mp4", "zeta.mp3");
        assertNull(b.find("Folder message empty supported"));
    }
}
