/*
 * Shows how much space a folder item uses, in a storage tab. When a non-system root is present,
 * the usage view loads at once; otherwise a button delays it until tapped. A size picked in the
 * usage view goes to sizeListener. The activity listener gets false at once and true one second
 * later. release cancels the usage view only if one was created.
 */
package nextapp.fx.ui.details;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import app.pager.ScrollListener;

import app.res.Strings;

import app.ui.dialog2.DirectoryUsageView;

import app.ui.layout.ThemeBuilder;

import nextapp.fx.ui.tabactivity.BaseTabActivity;
import nextapp.fx.ui.tabactivity.TabPage;

class StorageTab extends TabPage {
    private final FileDetailsLoader item;
    /**
     * May be null; onSizeSelected checks it before use, and unlockActivity is only scheduled after
     * that check.
     */
    private final DetailsActivity.AnimationListener activityListener;
    private final ResultListener sizeListener;
    private DirectoryUsageView usageView;

    interface ResultListener {
        void onResult(long size);
    }

    StorageTab(Context context, ScrollListener scrollListener, FileDetailsLoader item, BaseTabActivity.Callback callback,
               ResultListener sizeListener, DetailsActivity.AnimationListener activityListener) {
        super(context, scrollListener);

        this.item = item;
        this.activityListener = activityListener;
        this.sizeListener = sizeListener;

        // Items without a directory source get an empty tab and no usageView, so release cancels
        // nothing.
        if (item.directorySource == null) {
            return;
        }

        if (DetailsActivity.hasNonSystemRoot(settings.settings, item)) {
            showUsageView();
        } else {
            Button button = settings.createRaisedButton(ThemeBuilder.Surface.WINDOW);
            button.setText(Strings.details_storage_show_usage);
            button.setOnClickListener(this::onSetupClicked);
            content.addView(button);
        }
    }

    private void showUsageView() {
        // When reached by tapping, this removes the setup button so the usage view replaces it
        // instead of sitting below it.
        this.content.removeAllViews();

        usageView = new DirectoryUsageView(context);
        usageView.setBackgroundLight(settings.light);
        usageView.setCollection(item.directorySource);
        // Filesystem usage is shown only when the item has no directory state.
        usageView.setShowFsUsage(!item.hasDirectoryState);
        usageView.load(this::onSizeSelected);
        content.addView(usageView);
    }

    private void unlockActivity() {
        // Sends true, reversing the false sent in onSizeSelected.
        activityListener.onAnimatingChanged(true);
    }


    private void onSizeSelected(long size) {
        // Example: a size picked at time t sends false right away and true at t plus 1000 ms,
        // through the usage view's message queue.
        if (activityListener != null) {
            activityListener.onAnimatingChanged(false);
            // Restore the activity state after a short delay.
            usageView.postDelayed(
                    this::unlockActivity,
                    1000
            );
        }
        if (sizeListener != null) {
            sizeListener.onResult(size);
        }
    }

    private void onSetupClicked(View v) {
        showUsageView();
    }

    @Override
    public CharSequence getTitle() {
        return r.getString(Strings.details_tab_storage);
    }

    @Override
    protected void release() {
        super.release();
        if (usageView != null) {
            usageView.cancel();
        }
    }
}
