/*
 * Dialog that lists the MIME types reported by an archive node and lets the user pick one.
 * startLoad shows a progress bar and fetches the types on a task thread; the outcome is posted
 * through a handler to the UI thread, which either fills the list with one card per type or shows
 * a message and closes. Clicking a card passes its type, stored as the card's tag, to the listener
 * and dismisses the dialog. Cancellation closes the dialog without a message.
 */
package app.ui.dialog2;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import app.card.IconTextCard;
import app.core3.ObjectUtils;
import app.error.ArchiveException;
import app.mime.MimeTypes;
import app.res.Strings;
import app.task.CancelException;
import app.task.TaskThread;
import app.ui.layout.ThemeBuilder;
import app.ui.util.ViewUtil;
import node.ArchiveNode;
import nextapp.fx.res.MediaTypeDescriptor;
import nextapp.fx.ui.res.ItemIcons;
import nextapp.fx.ui.widget.ActionBarDialog;
import nextapp.fx.ui.widget.MessageUtil;

import java.util.Collection;

class MediaTypeDialog
extends ActionBarDialog {
    private final LinearLayout contentLayout;
    /**
     * Shared by every card; views without a String tag are ignored, otherwise the tag is the
     * chosen MIME type.
     */
    private final View.OnClickListener tagClickListener = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            if (!(v.getTag() instanceof String)) {
                return;
            }
            String mimeType = (String)v.getTag();
            if (MediaTypeDialog.this.listener != null) {
                MediaTypeDialog.this.listener.onSelected(mimeType);
            }
            MediaTypeDialog.this.dismiss();
        }
    };
    private MediaTypeListener listener;
    /**
     * Bound to the thread that builds the dialog, so results posted from the worker run there.
     */
    private final Handler handler = new Handler();

    MediaTypeDialog(Context context) {
        super(context, ActionBarDialog.DialogType.DEFAULT_WITH_CLOSE);
        this.setHeader(Strings.MEDIA_TYPE_TITLE);
        this.setDescription(Strings.MEDIA_TYPE_DESCRIPTION);
        this.contentLayout = this.getDefaultContentLayout();
    }

    /**
     * Replaces the progress bar or earlier cards with one card per listed type, in the
     * collection's iteration order.
     */
    private void populate(Collection<String> mimeTypes) {
        this.contentLayout.removeAllViews();
        Resources r = this.getContext().getResources();
        for (String m : mimeTypes) {
            MediaTypeDescriptor mediaTypeDescriptor = MediaTypeDescriptor.forMimeType(m);
            // Only types without a known descriptor are checked against their normalized form;
            // types with a descriptor are always shown.
            if (mediaTypeDescriptor == MediaTypeDescriptor.DEFAULT) {
                // Skip types whose normalized form is also listed.
                String g = MimeTypes.normalizeMimeType(m);
                if (!ObjectUtils.objectsEqual(g, m) && mimeTypes.contains(g)) continue;
            }
            IconTextCard c = this.ui.createCard(ThemeBuilder.Surface.WINDOW);
            c.setTextColor(this.ui.primaryTextColor);
            // A zero label resource means there is no friendly name, so the raw MIME string is
            // shown instead.
            if (mediaTypeDescriptor.labelResId == 0) {
                c.setTitle(m);
            } else {
                c.setTitle(mediaTypeDescriptor.labelResId);
            }
            c.setIcon(ItemIcons.getIcon(r, mediaTypeDescriptor.category));
            c.setTag(m);
            // 16 is Gravity.CENTER_VERTICAL.
            c.setContentGravity(16);
            c.setOnClickListener(this.tagClickListener);
            c.setLayoutParams(ViewUtil.linearLayoutParamsTopMargin(true, this.ui.quarterSize));
            this.contentLayout.addView(c);
        }
    }

    private void showUnavailable(Context context) {
        MessageUtil.showInfoResource(context, Strings.MEDIA_TYPES_UNAVAILABLE);
        this.dismiss();
    }

    private void onLoaded(Collection<String> mimeTypes) {
        this.populate(mimeTypes);
    }

    private void showAccessDenied(Context context) {
        MessageUtil.showInfoResource(context, Strings.MEDIA_TYPES_LOAD_ERROR);
        this.dismiss();
    }

    /**
     * Runs on the task thread; it touches the views only through posted runnables.
     */
    private void loadItems(ArchiveNode collection, Context context) {
        try {
            final Collection<String> mimeTypes = collection.listEntries(context);
            // A null list means the node cannot report its types: an info message is shown and the
            // dialog closes.
            if (mimeTypes == null) {
                this.handler.post(new Runnable(){

                    @Override
                    public void run() {
                        MediaTypeDialog.this.showUnavailable(context);
                    }
                });
            } else {
                this.handler.post(new Runnable(){

                    @Override
                    public void run() {
                        MediaTypeDialog.this.onLoaded(mimeTypes);
                    }
                });
            }
        }
        catch (Exception e) {
            // listEntries declares no checked exception; a CancelException or ArchiveException
            // raised by the node is still told apart here.
            if (!(e instanceof CancelException) && !(e instanceof ArchiveException)) {
                // Exceptions other than cancellation and archive errors are rethrown, checked ones
                // wrapped in a RuntimeException, so they leave the task instead of being shown as
                // a load error.
                throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
            }
            // Cancellation just closes the dialog; archive errors fall through to the load-error
            // message, which also closes it.
            if (e instanceof CancelException) {
                this.handler.post(new Runnable(){

                    @Override
                    public void run() {
                        MediaTypeDialog.this.dismiss();
                    }
                });
                return;
            }
            this.handler.post(new Runnable(){

                @Override
                public void run() {
                    MediaTypeDialog.this.showAccessDenied(context);
                }
            });
        }
    }

    void startLoad(ArchiveNode node) {
        final Context context = this.getContext();
        // The list is cleared and a spinner shown before the load starts, so earlier content is
        // not visible while loading.
        this.contentLayout.removeAllViews();
        this.contentLayout.addView(new ProgressBar(context));
        final TaskThread task = new TaskThread(MediaTypeDialog.class, context.getString(Strings.MEDIA_TYPE_LOAD_TASK), new Runnable(){

            @Override
            public void run() {
                MediaTypeDialog.this.loadItems(node, context);
            }
        });
        task.start();
    }

    /**
     * The listener is read at click time, so it can be set before or after startLoad.
     */
    void setListener(MediaTypeListener listener) {
        this.listener = listener;
    }

    static interface MediaTypeListener {
        public void onSelected(String mimeType);
    }
}
