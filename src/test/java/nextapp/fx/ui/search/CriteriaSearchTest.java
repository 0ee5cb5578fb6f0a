/*
 * Runs file searches with added criteria through the search screen: size bounds, a custom date
 * range and a file kind, each narrowing the same set of files. A second test checks that typed
 * text survives adding a criterion and then combines with it. The tall-screen qualifier applies to
 * both tests.
 */
package nextapp.fx.ui.search;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.card.CircleProgressView;
import nextapp.fx.Screens;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class CriteriaSearchTest {

    @Test
    public void narrowsBySizeByDateRangeAndByKind() throws Exception {
        Searcher s = new Searcher().tree().start();

        // Files over 1K and under 10K.
        s.openSearch();
        Screens.click("Search option size");
        s.sizeButton("Search size 1k", 0);
        s.sizeButton("Search size 10k", 2);
        Screens.click("ACTION CONFIRM");
        assertEquals(Arrays.asList("cat.jpg"), s.search(""));
        // kitten.png is missing here but found by the date search below, so the two back presses
        // leave no size bounds behind and each criterion is tried alone.
        Screens.back(s.activity);
        Screens.back(s.activity);

        // Modified from 15 May to 1 June 2021, both days included.
        s.openSearch();
        Screens.click("Sort date");
        Screens.click("Search date custom range");
        s.pickDay(0, 2021, 5, 15);
        s.pickDay(1, 2021, 6, 1);
        Screens.click("ACTION CONFIRM");
        assertEquals(Arrays.asList("kitten.png", "notes.txt"), s.search(""));
        Screens.back(s.activity);
        Screens.back(s.activity);

        // Images.
        s.openSearch();
        Screens.click("Sort kind");
        Screens.click("Type image");
        assertEquals(Arrays.asList("kitten.png", "cat.jpg"), s.search(""));
    }

    @Test
    public void keepsTypedTextWhenACriterionIsAdded() throws Exception {
        Searcher s = new Searcher().tree().start();

        s.openSearch();
        s.all(EditText.class).get(0).setText("cat");
        Screens.click("Sort kind");
        Screens.click("Type image");
        // The text typed before the image kind was added is still there, so the search combines
        // both and only cat.jpg matches.
        assertEquals("cat", s.all(EditText.class).get(0).getText().toString());
        s.all(CircleProgressView.class).get(0).performClick();
        // The click on the progress circle starts the search, and the test then waits until the
        // result view exists.
        s.waitFor("results", () -> s.resultView() != null);
        assertEquals(Arrays.asList("cat.jpg"), s.results());
    }
}
