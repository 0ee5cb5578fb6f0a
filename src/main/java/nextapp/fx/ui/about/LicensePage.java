/*
 * Shows the bundled asset license/license.txt as the License tab, through an AssetTextLayout added
 * as the page view.
 */
package nextapp.fx.ui.about;

import android.content.Context;

import app.pager.ScrollListener;

import app.res.Strings;

import nextapp.fx.ui.tabactivity.TabPage;
import nextapp.fx.ui.widget.AssetTextLayout;

class LicensePage extends TabPage {
    LicensePage(Context context, ScrollListener scrollListener) {
        super(context, scrollListener);

        AssetTextLayout assetTextLayout = new AssetTextLayout(context);
        assetTextLayout.setAsset("license/license.txt");
        addPageView(assetTextLayout);

    }

    @Override
    public CharSequence getTitle() {
        // The tab label comes from a string resource, not from the asset text.
        return context.getString(Strings.about_tab_license);
    }
}
