/*
 * Puts a single message text view into the padded, scrolling default content area of the dialog,
 * with its text set by subclasses.
 */
package nextapp.fx.ui.widget;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.layout.ThemeBuilder;

public abstract class MessageDialog extends ActionBarDialog {
    private final TextView messageView;

    public MessageDialog(Context context) {
        this(context, DialogType.DEFAULT);
    }

    public MessageDialog(Context context, DialogType type) {
        super(context, type);
        // This call creates the ScrollView content area that holds the message.
        LinearLayout mainLayout = getDefaultContentLayout();

        // The message starts empty until setMessageResId or setMessageText is called.
        messageView = ui.createDefaultTextView(ThemeBuilder.TextStyle.WINDOW_TEXT, null);
        mainLayout.addView(messageView);
    }

    protected void setMessageResId(int stringResourceId) {
        messageView.setText(stringResourceId);
    }

    protected void setMessageText(CharSequence text) {
        messageView.setText(text);
    }
}
