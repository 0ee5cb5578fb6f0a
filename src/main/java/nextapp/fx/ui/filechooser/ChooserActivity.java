/*
 * Lets the user browse local files and return one of them to the calling app as a result URI. A
 * FileListView drives navigation. Each path change is stored in static fields, so a later instance
 * in the same process can reopen that folder. Picking a file finishes the activity with RESULT_OK
 * and the URI, while the back arrow, or backing out with nowhere to go up to, finishes with
 * RESULT_CANCELED. An action bar model, with a back arrow, a title and an overflow toggle for
 * hidden files, is built in onCreate.
 */
package nextapp.fx.ui.filechooser;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.widget.LinearLayout;

import app.error.FilePath;

import dialogs.FileListView;

import node.FileNode;

import app.ui.layout.ThemeBuilder;

import items.BasicItem;
import items.ClickableItem;
import items.Section;
import items.TaggedStateItem;

import app.res.Strings;

import app.ui.util.ViewUtil;

import nextapp.fx.dirimpl.file.AbstractFileEntry;
import nextapp.fx.dirimpl.file.FileEntryCatalog;
import nextapp.fx.fileprovider.FileProvider;
import nextapp.fx.ui.activitysupport.ContentActivity;
import nextapp.fx.ui.activitysupport.TitleItem;
import nextapp.fx.ui.res.ActionIcons;

public class ChooserActivity extends ContentActivity {
    /**
     * Time from SystemClock.elapsedRealtime, which keeps counting through sleep and is not
     * affected by wall-clock changes, so the one-hour reuse window stays consistent.
     */
    private static long lastPathTime;
    /**
     * Static state shared by every instance in the process. It is lost when the process dies, and
     * then the chooser starts at the root.
     */
    private static FilePath lastPath;

    private FileListView pathView;
    private TaggedStateItem showHiddenAction;

    private void finishCancelled() {
        setResult(RESULT_CANCELED);
        finish();
    }

    private void finishWithFile(FileNode fileNode) {
        // Selections that are not FileEntryCatalog instances are ignored, and the activity stays
        // open.
        if (!(fileNode instanceof FileEntryCatalog)) {
            return;
        }
        AbstractFileEntry fileEntry = (FileEntryCatalog) fileNode;

        boolean contentRequired = settings.isContentUriOpen();
        Intent resultIntent = new Intent();
        FileProvider.UriMode mode;
        // The settings decide whether callers get a content URI, with a read grant attached so the
        // receiver can open it, or a plain file URI, which needs no grant.
        if (contentRequired) {
            mode = FileProvider.UriMode.CONTENT_REQUIRED;
            resultIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            mode = FileProvider.UriMode.FILE_REQUIRED;
        }

        Uri uri = FileProvider.buildUriFor(this, fileEntry.getFile(), mode);
        resultIntent.setData(uri);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    private static void rememberPath(FilePath filePath) {
        lastPath = filePath;
        lastPathTime = SystemClock.elapsedRealtime();
    }

    private void onCancelPressed(ClickableItem item) {
       finishCancelled();
    }

    /**
     * The TaggedStateItem's selected state is read here; the list is refreshed so the new
     * hidden-file setting takes effect immediately.
     */
    private void onToggleHidden(ClickableItem item) {
        pathView.setDisplayHidden(showHiddenAction.isSelected());
        pathView.refresh();
    }

    @Override
    public boolean onBackKey(int keyCode, KeyEvent event) {
        // The back key is handled in layers. An open menu or overlay is dismissed first. Next, if
        // canGoUp reports true, the key is consumed there. Only after that is the chooser
        // cancelled. Every branch returns true, so the key never reaches the default handler.
        if (mainView.dismiss()) return true;

        if (pathView.canGoUp()) return true;

        finishCancelled();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Resources r = getResources();

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        pathView = new FileListView(this);
        pathView.setContainer(ThemeBuilder.Surface.ACTIVITY);
        pathView.setLayoutParams(ViewUtil.linearLayoutParamsWeighted(true, true, 1));
        setInsetView(pathView);
        // The listener is registered before setPath or resetToRoot is called below, so the
        // starting path is also recorded.
        pathView.setOnPathChangeActionListener(ChooserActivity::rememberPath);

        pathView.setOnFileSelectActionListener(this::finishWithFile);
        pathView.setDisplayLocalBookmarks(true);

        // Reopen the last path if it was used within the past hour
        long now;
        if (lastPath != null && ((now = SystemClock.elapsedRealtime()) - lastPathTime) < 3600000L) {
            // Reusing the saved path restarts its one-hour window from now.
            lastPathTime = now;
            pathView.setPath(lastPath);
        } else {
            pathView.resetToRoot();
        }

        layout.addView(pathView);

        Section section = new Section();

        section.addItem(new BasicItem(null,
                ActionIcons.getIconAlt(r, "action_arrow_left", lifecycle.actionBarLight),
                this::onCancelPressed));
        section.addItem(new TitleItem(r.getString(Strings.chooserTitle)));

        Section subSection = new Section(null,
                ActionIcons.getIconAlt(r, "action_overflow", lifecycle.actionBarLight));

        // The assignment keeps a reference so that onToggleHidden can read the item's current
        // selected state.
        subSection.addItem(showHiddenAction = new TaggedStateItem(r.getString(Strings.menuShowHidden),
                ActionIcons.getIconAlt(r, "action_show_hidden", lifecycle.light),
                this::onToggleHidden));

        section.addItem(subSection);

        mainView.setModel(section);

        showView(layout);
    }

}
