/*
 * Sets up the About screen: a toolbar with a back arrow and a title, four tab pages, and a
 * crossfading logo header. A caller can open it on the privacy tab by putting the privacy value in
 * the ABOUT_TAB extra; any other value, or no extras at all, leaves the default tab.
 */
package nextapp.fx.ui.about;

import android.os.Bundle;

import app.core3.ObjectUtils;

import items.BasicItem;
import items.ClickableItem;
import items.Section;

import app.res.Strings;

import nextapp.fx.ui.activitysupport.TitleItem;
import nextapp.fx.ui.res.ActionIcons;
import nextapp.fx.ui.tabactivity.BaseTabActivity;
import nextapp.fx.ui.tabactivity.CrossfadeImageLayout;

import ui.drawable.ScaledLayerDrawable;

public class AboutActivity extends BaseTabActivity {


    private void onNavigateBack(ClickableItem item) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        resources = getResources();

        Section tabModel = new Section();
        // The back item has no label, only an arrow icon; tapping it finishes the activity.
        tabModel.addItem(new BasicItem(null, ActionIcons.getIconAlt(resources, "action_arrow_left", false), this::onNavigateBack));

        tabModel.addItem(new TitleItem(resources.getString(Strings.about_title)));

        mainView.setModel(tabModel);

        // Page order matters: the index passed to setCurrentTab below depends on it.
        TabPagerAdapter tabs = new TabPagerAdapter();
        tabs.addPage(new SystemInfoTab(this, headerScrollHost));
        tabs.addPage(new AcknowledgementsTab(this, headerScrollHost));
        tabs.addPage(new LicensePage(this, headerScrollHost));
        tabs.addPage(new PrivacyPage(this, headerScrollHost));
        setTabAdapter(tabs);

        setActiveContent(new CrossfadeImageLayout(this, new LogoDrawable(resources), new ScaledLayerDrawable(this)), false);

        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            return;
        }
        String startupTabId = bundle.getString("nextapp.fx.intent.extra.ABOUT_TAB");
        if (ObjectUtils.objectsEqual("nextapp.fx.intent.extra.privacy", startupTabId)) {
            // Counting from zero, 3 is the fourth page added, PrivacyPage, so reordering the
            // addPage calls means updating this index.
            setCurrentTab(3);
        }
    }
}
