/*
 * Collects a folder name in a text input dialog and passes it to the registered listener.
 */
package widgets;

import android.content.Context;

import app.res.Strings;

import nextapp.fx.ui.widget.TextInputDialog;

/**
 * Asks for the name of a new folder and hands it to the listener once confirmed.
 */
public class FolderNameDialog extends TextInputDialog {

    public interface OnNameEnteredListener {
        void onNameEntered(CharSequence name);
    }

    private OnNameEnteredListener listener;

    public FolderNameDialog(Context context) {
        super(context);
        setHeader(Strings.newFolder);
    }

    @Override
    protected void onConfirm(CharSequence name) {
        // Null or whitespace-only names are dropped; an accepted name is passed on untrimmed, and
        // nothing happens without a listener.
        if (listener != null && name != null && name.toString().trim().length() > 0) {
            listener.onNameEntered(name);
        }
    }

    public void setOnNameEntered(OnNameEnteredListener listener) {
        this.listener = listener;
    }
}
