/*
 * Shows a three-page appearance editor under an action bar whose buttons switch pages. The current
 * page number is saved in the instance state. When a change of colour theme calls recreate(), the
 * rebuilt activity shows the same page in the new theme. themeName records the theme seen at
 * creation so later option changes can be compared against it.
 */
package nextapp.fx.ui.fxsystem.theme;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;

import app.res.Strings;

import items.BasicItem;
import items.Section;

import nextapp.fx.ui.activitysupport.ContentActivity;
import nextapp.fx.ui.activitysupport.TitleItem;
import nextapp.fx.ui.res.ActionIcons;

/**
 * Appearance settings on three pages: colour theme and wallpaper (ThemeOptionsView), accent and
 * text colours (CustomThemeView), icon set and shape (ThemeListView). A new colour theme
 * recreates the screen so it is drawn in that theme; icon changes are read by ItemIcons.updateTheme
 * when the explorer resumes.
 */
public class ThemeActivity extends ContentActivity {
    /**
     * Bundle key for the page shown, restored in onCreate.
     */
    private static final String PAGE_KEY = "page";

    /**
     * 0 = options, 1 = custom colours, 2 = icon list. It is saved by onSaveInstanceState.
     */
    private int page;
    /**
     * The theme in effect when this instance was created. After recreate(), onCreate reads it
     * afresh.
     */
    private String themeName;

    /**
     * Each call builds a new view, so a page loses any unsaved state in its old view when the user
     * switches away and back.
     */
    private void showPage(int page) {
        this.page = page;
        View view;
        switch (page) {
            case 1:
                view = new CustomThemeView(this);
                break;
            case 2:
                view = new ThemeListView(this);
                break;
            // Page 0 and any other unknown number land here. A bad saved value therefore shows the
            // options page.
            default:
                ThemeOptionsView optionsView = new ThemeOptionsView(this);
                optionsView.setChangeListener(this::onOptionsChanged);
                view = optionsView;
                break;
        }
        setInsetView(view);
        showView(view);
    }

    private void onOptionsChanged() {
        // Only a different colour theme needs the screen rebuilt; wallpaper changes are stored
        // as they are made.
        if (!themeName.equals(settings.getThemeName())) {
            // recreate() saves page (still 0 here) and runs onCreate again, so the options page
            // returns, now drawn in the new theme.
            recreate();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        themeName = settings.getThemeName();

        Resources r = getResources();
        Section section = new Section();
        section.addItem(new BasicItem(null, ActionIcons.getIconAlt(r, "action_arrow_left", lifecycle.actionBarLight), item -> finish()));
        section.addItem(new TitleItem(r.getString(Strings.THEME)));
        section.addItem(new BasicItem(null, ActionIcons.getIconAlt(r, "action_theme", lifecycle.actionBarLight), item -> showPage(0)));
        section.addItem(new BasicItem(null, ActionIcons.getIconAlt(r, "action_color", lifecycle.actionBarLight), item -> showPage(1)));
        section.addItem(new BasicItem(null, ActionIcons.getIconAlt(r, "action_folder", lifecycle.actionBarLight), item -> showPage(2)));
        mainView.setModel(section);

        // A fresh start always opens the options page. A restore reopens the saved page, or page 0
        // if the key is absent.
        showPage(savedInstanceState == null ? 0 : savedInstanceState.getInt(PAGE_KEY, 0));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(PAGE_KEY, page);
    }
}
