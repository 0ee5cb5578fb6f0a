/*
 * Builds the checksum tab of the details screen and picks one view from what the loaded item
 * holds. An in-memory byte source gets a hash panel filled from its bytes. A file source with a
 * path gets a selectable hash panel. A folder-only item with a path gets a verification view. That
 * folder view is the only one that starts background work, so release cancels just that.
 */
package nextapp.fx.ui.details;

import android.content.Context;

import app.pager.ScrollListener;

import app.parcel.ParcelableEntryList;

import app.res.Strings;

import node.ByteArrayNode;

import nextapp.fx.ui.tabactivity.BaseTabActivity;
import nextapp.fx.ui.tabactivity.TabPage;

class FileDetailsTab extends TabPage {
    private final FileDetailsLoader item;
    private final ParcelableEntryList listener;
    /**
     * Assigned only in showVerification and null for the other branches, which is why release
     * checks it.
     */
    private VerificationView verificationView;

    FileDetailsTab(Context context, ScrollListener scrollListener, FileDetailsLoader item, ParcelableEntryList listener, BaseTabActivity.Callback callback) {
        super(context, scrollListener);
        this.item = item;
        this.listener = listener;

        // The ByteArrayNode test comes before the path test, so such a source shows hashes even
        // with a null path. A null path on any other item, or both sources null, leaves the tab
        // empty.
        if (item.fileSource instanceof ByteArrayNode) {
            showFileInfo();
        } else if (item.path != null) {
            if (item.fileSource != null) {
                showSummary();
            } else if (item.directorySource != null) {
                showVerification();
            }
        }
    }

    private void showVerification() {
        verificationView = new VerificationView(context, item);
        addPageView(verificationView);
    }

    private void showFileInfo() {
        HashCheckView hashCheckView = HashCheckView.create(context, item.fileSource);
        // The raw, plain and preview byte arrays all come from the same node and go to the panel
        // together.
        hashCheckView.showHashes(((ByteArrayNode) item.fileSource).getRawBytes(), ((ByteArrayNode) item.fileSource).getBytes(), ((ByteArrayNode) item.fileSource).getPreviewBytes());
        addPageView(hashCheckView);
    }

    private void showSummary() {
        HashCheckView hashCheckView = HashCheckView.createWithSelection(context, item.fileSource, listener);
        addPageView(hashCheckView);
    }

    @Override
    public CharSequence getTitle() {
        return r.getString(Strings.details_tab_checksum);
    }

    @Override
    protected void release() {
        super.release();
        // The cancel stops any verification still running when the tab goes away.
        if (verificationView != null) {
            verificationView.cancelVerification();
        }
    }
}
