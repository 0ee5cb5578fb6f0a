/*
 * Holds the one shared utilities section that item classes add themselves to from their static
 * initializers. It fixes the section's priority at 500 and supplies its localized title.
 */
package nextapp.fx.ui.homeimpl;

import android.content.res.Resources;

import app.res.Strings;

import nextapp.fx.ui.homemodel.StaticHomeSection;

public class UtilityRegistry {
    public static final StaticHomeSection SECTION = new StaticHomeSection() {
        @Override
        public int getPriority() {
            return 500;
        }

        @Override
        public String getTitle(Resources resources) {
            return resources.getString(Strings.home_section_utilities_title);
        }
    };
}
