/*
 * Extends the file-name dialog with an action-bar item that shows the chosen character encoding,
 * UTF-8 by default. Tapping the item opens a charset picker preselected with the current value. A
 * pick stores the new encoding, retitles the item and confirms the change in a toast.
 */
package nextapp.fx.ui.textedit;

import android.content.Context;

import dialogs.FileNameDialog;

import items.BasicItem;
import items.ClickableItem;
import items.Section;

import nextapp.fx.ui.res.ActionIcons;
import nextapp.fx.ui.widget.CharsetDialog;

import app.res.Strings;

import app.ui.util.ToastUtil;

class EncodingEditor extends FileNameDialog {

    private String encoding = "UTF-8";
    private BasicItem encodingItem;

    EncodingEditor(Context context) {
        super(context);
    }

    /**
     * This runs as the picker's selection listener; it updates the state before announcing the
     * change.
     */
    private void applyEncoding(String charset) {
        setEncoding(charset);
        ToastUtil.showToast(context, context.getString(Strings.encoding_changed_format, charset));
    }

    private void showEncodingPicker(ClickableItem item) {
        CharsetDialog picker = new CharsetDialog(context, false);
        picker.setSelectedCharset(encoding);
        picker.setSelectionListener(this::applyEncoding);
        picker.show();

    }

    @Override
    protected void addActionBarItems(Section rootSection) {
        super.addActionBarItems(rootSection);
        // The item title is built from the encoding at the moment the action bar is built; later
        // changes go through setEncoding.
        encodingItem = new BasicItem(resources.getString(Strings.encoding_format, encoding), ActionIcons.getIconAlt(resources, "action_character", backgroundLight), this::showEncodingPicker);
        rootSection.addItem(encodingItem);
    }

    public String getEncoding() {
        return encoding;
    }

    /**
     * Precondition: addActionBarItems must already have run, because it creates encodingItem.
     */
    public void setEncoding(String encoding) {
        this.encoding = encoding;
        encodingItem.setTitle(getContext().getString(Strings.encoding_format, encoding));
    }
}
