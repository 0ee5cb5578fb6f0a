/*
 * Shows the contents of a clipboard as a one-column card list with a header, above an end-aligned
 * toolbar holding two actions. setClipboard loads the entries of a ParcelableEntryList, sorted by
 * name, and falls back to the empty message for any other value. Toolbar clicks are forwarded to
 * the listener set with setOnOperationListener, and setPasteSupported enables or disables the
 * first action. The panel starts in the empty state, and headerText and contentView are shared by
 * both display paths.
 */
package nextapp.fx.ui;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.clipboard.Clipboard;
import app.core2.ViewMode;
import app.fileitem.DirectoryView;
import app.ui.layout.ThemeBuilder;
import app.parcel.ParcelableEntryList;
import app.popup.PopupMenuFactory;
import app.ui.util.Fonts;
import app.ui.util.ViewUtil;

import node.BaseNode;
import node.NodeSorter;

import items.BasicItem;
import items.ClickableItem;
import items.PopupMenuView;
import items.Section;

import app.res.Strings;

public class ClipboardPanel extends LinearLayout {
    
    /**
     * Receives the toolbar clicks; the listener is optional, and with none set the clicks do
     * nothing.
     */
    public interface OperationListener {
        void onConfirm();
        void onCancel();
    }

    private final DirectoryView contentView;
    /**
     * Last clipboard passed to setClipboard, kept only for the identity check that skips reloading
     * the same instance.
     */
    private Clipboard<?> clipboard;
    private final Section tabModel;
    private final TextView headerText;
    private OperationListener operationListener;
    private final PopupMenuView toolbar;
    /**
     * Kept so setPasteSupported can enable or disable this item after construction.
     */
    private final BasicItem pasteAction;
    
    public ClipboardPanel(Context context) {
        super(context);
        
        final ThemeBuilder theme = ThemeBuilder.from(context);
        final Resources r = context.getResources();
        setBackgroundColor(theme.translucentBackgroundColor());
        setOrientation(VERTICAL);
        
        // Holds the title and the header text; it is handed to the list as its header content
        // rather than added to the panel directly.
        LinearLayout headerLayout = new LinearLayout(context);
        headerLayout.setOrientation(VERTICAL);
        
        TextView titleText = theme.createTextView(ThemeBuilder.TextStyle.WINDOW_HEADER_SPECIAL, Strings.clipboard_title);
        titleText.setPadding(theme.spacing, theme.spacing, theme.spacing, theme.spacing);
        headerLayout.addView(titleText);
        
        // Shows either the clipboard title or the empty message, depending on which display path
        // ran last.
        headerText = new TextView(getContext());
        headerText.setPadding(theme.spacing, 0, theme.spacing, 0);
        headerText.setTypeface(Fonts.regular);
        headerText.setTextColor(theme.primaryTextColor);
        headerLayout.addView(headerText);
        
        tabModel = new Section();
        
        pasteAction = new BasicItem(r.getString(Strings.clipboard_paste), null, v -> dispatchCancel(v));
        tabModel.addItem(pasteAction);

        tabModel.addItem(new BasicItem(r.getString(Strings.clipboard_clear), null, v -> dispatchConfirm(v)));

        contentView = new DirectoryView(context);
        contentView.setHeaderContent(headerLayout);
        contentView.setViewMode(ViewMode.CARD);
        contentView.setContainer(ThemeBuilder.Surface.WINDOW);
        contentView.setColumns(1);
        
        // Added before the toolbar, so in this vertical layout the toolbar sits below the list.
        contentView.setLayoutParams(ViewUtil.linearLayoutParamsWeighted(true, true, 1));
        addView(contentView);

        toolbar = (new PopupMenuFactory(context, theme)).createMenu(PopupMenuFactory.PopupStyle.DIALOG, this);
        LayoutParams layoutParams = ViewUtil.linearLayoutParams(false, false);
        // END gravity aligns the toolbar to the end side of the panel.
        layoutParams.gravity = Gravity.END;
        toolbar.setLayoutParams(layoutParams);
        toolbar.setModel(tabModel);

        addView(toolbar);

        // Starts with the empty message and no entries, so a panel that never receives a clipboard
        // still shows something.
        showEmptyState();
    }

    /**
     * Both dispatch methods ignore the clicked item and do nothing while no listener is set.
     */
    private void dispatchCancel(ClickableItem v) {
        if (operationListener != null) {
            operationListener.onCancel();
        }
    }

    private void dispatchConfirm(ClickableItem v) {
        if (operationListener != null) {
            operationListener.onConfirm();
        }
    }

    /**
     * Keeps the list visible so its header shows the empty message, and passes an empty array
     * rather than null, so the list drops any earlier entries.
     */
    private void showEmptyState() {
        contentView.setVisibility(View.VISIBLE);
        headerText.setText(Strings.clipboard_empty);
        contentView.setFolder(null, new BaseNode[0]);
    }

    private void setClipboardLoaded(ParcelableEntryList entryList) {
        contentView.setVisibility(View.VISIBLE);
        if (entryList.title == null) {
            headerText.setText(null);
        } else {
            headerText.setText(entryList.title);
        }
        // Copies the entries into an array because the list and the sorter take BaseNode arrays;
        // the sorter's result is not used, so it reorders this array itself before it is shown.
        BaseNode[] content = new BaseNode[entryList.items.size()];
        entryList.items.toArray(content);
        NodeSorter.sort(content, NodeSorter.SortMode.NAME, false, true);

        contentView.setFolder(null, content);
    }
    
    public void setClipboard(Clipboard<?> clipboard) {
        // Comparing references skips rebuilding the list when the same clipboard is set again.
        // Example: the field starts null, so setClipboard(null) right after construction returns
        // here and the constructor's empty state stays.
        if (this.clipboard == clipboard) return;
        this.clipboard = clipboard;
        
        // Any value that is not a ParcelableEntryList, null included, shows the empty state, since
        // instanceof is false for null.
        if (clipboard instanceof ParcelableEntryList) {
            ParcelableEntryList entryList = (ParcelableEntryList) clipboard;
            setClipboardLoaded(entryList);
        } else {
            showEmptyState();
        }
    }
    
    public void setOnOperationListener(OperationListener operationListener) {
        this.operationListener = operationListener;
    }

    public void setPasteSupported(boolean enabled) {
        // The model is set again after the item changes, so the toolbar is handed the updated
        // item.
        pasteAction.setEnabled(enabled);
        toolbar.setModel(tabModel);
    }
    
}
