/*
 * Searches for a name nothing matches and checks three things: the result list is empty, no result
 * item views exist, and the result header shows a count of 0.
 */
package nextapp.fx.ui.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class EmptySearchTest {

    @Test
    public void aSearchWithNoMatchShowsNoResultsUnderACountOfNone() throws Exception {
        Searcher s = new Searcher().tree().start();
        s.openSearch();
        assertTrue(s.search("zebra").isEmpty());
        // Checks the views themselves, not just the names Searcher reads back.
        assertTrue(s.all(SearchResultItemView.class).isEmpty());
        // The result header counts none.
        SearchInfoView header = s.all(SearchInfoView.class).get(0);
        // The 0 label must lie two parents below the first result header, so this asserts it is
        // that header's count.
        assertEquals(header, s.label("0").getParent().getParent());
    }
}
