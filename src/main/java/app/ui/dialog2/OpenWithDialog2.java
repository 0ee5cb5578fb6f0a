package app.ui.dialog2;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.card.IconTextCard;
import app.mime.MimeTypes;
import app.res.Strings;
import app.ui.layout.ThemeBuilder;

import node.FileNode;

import nextapp.fx.res.MediaTypeDescriptor;
import nextapp.fx.ui.res.ItemIcons;
import nextapp.fx.ui.widget.ActionBarDialog;

import static app.ui.util.ViewUtil.linearLayoutParamsTopMargin;

/**
 * Asks which MIME type a file should be opened as and reports the choice through a
 * SelectionListener, then closes. A first card shows the type inferred from the file name and is
 * tagged null, and one card follows for each fixed type, tagged with that type string. Every card
 * shares one click handler, which reads the tag and passes it on.
 */
class OpenWithDialog2 extends ActionBarDialog {
    /**
     * Card order follows this array, and every entry, wildcards included, is passed to the
     * listener unchanged.
     */
    private static final String[] mimeTypes = {
            "text/plain",
            "image/*",
            "audio/*",
            "video/*",
            "application/*",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "application/vnd.openxmlformats-officedocument.presentationml.presentation",
            "x/x-infer-by-path"
    };

    private SelectionListener listener;

    OpenWithDialog2(Context context, FileNode file) {
        super(context, DialogType.DEFAULT_WITH_CLOSE);
        Resources r = context.getResources();
        setHeader(Strings.openWithHeader);

        LinearLayout contentLayout = getDefaultContentLayout();
        // Turning off clipping lets the cards draw beyond the layout's bounds and padding.
        contentLayout.setClipChildren(false);
        contentLayout.setClipToPadding(false);

        String promptText = r.getString(Strings.openWithPrompt, file.getName());
        TextView descriptionText = ui.createDefaultTextView(ThemeBuilder.TextStyle.WINDOW_PROMPT, promptText);
        descriptionText.setPadding(0, 0, 0, ui.baseSize / 2);
        contentLayout.addView(descriptionText);

        // Inferred from the name alone; with no match the current-type card is left out.
        String mimeType = MimeTypes.getMimeType(file.getName());
        View.OnClickListener clickListener = v -> onItemClicked(v);
        if (mimeType != null) {
            IconTextCard itemCard = ui.createCard(ThemeBuilder.Surface.WINDOW);
            itemCard.setFocusable(true);
            itemCard.setIcon(ItemIcons.getIcon(r, MediaTypeDescriptor.forMimeType(mimeType).category));
            itemCard.setTitle(Strings.openWithCurrentTitle);
            itemCard.setLine1Text(MediaTypeDescriptor.forMimeType(mimeType).getLabel(context));
            itemCard.setLine2Text(Strings.openWithCurrentSubtitle);
            itemCard.setLine2Color(ui.secondaryTextColor);
            itemCard.setLine2Size(12);
            // A null tag makes a click on this card report null, which stands for the file's
            // current type.
            itemCard.setTag(null);
            itemCard.setOnClickListener(clickListener);
            itemCard.setLayoutParams(linearLayoutParamsTopMargin(true, ui.baseSize / 4));
            contentLayout.addView(itemCard);
        }
        for (String mt : mimeTypes) {
            MediaTypeDescriptor mtd = MediaTypeDescriptor.forMimeType(mt);
            IconTextCard itemCard = ui.createCard(ThemeBuilder.Surface.WINDOW);
            itemCard.setFocusable(true);
            itemCard.setIcon(ItemIcons.getIcon(r, mtd.category));
            itemCard.setTitle(mtd.getLabel(context));
            itemCard.setLine1Text(mt);
            itemCard.setLine1MaxLines(1);
            itemCard.setLine1Ellipsize(TextUtils.TruncateAt.END);
            // The tag carries the exact type string that a click reports.
            itemCard.setTag(mt);
            itemCard.setOnClickListener(clickListener);
            itemCard.setLayoutParams(linearLayoutParamsTopMargin(true, ui.baseSize / 4));
            contentLayout.addView(itemCard);
        }
    }

    private void onItemClicked(View v) {
        // With no listener set, clicks are ignored and the dialog stays open.
        if (listener == null) {
            return;
        }
        String type = (String) v.getTag();
        listener.onSelected(type);
        dismiss();
    }

    interface SelectionListener {
        void onSelected(String mimeType);
    }

    public void setListener(final SelectionListener selectionListener) {
        this.listener = selectionListener;
    }
}
