/*
 * A placeholder content view that shows a centred error message filling the window, with the same
 * padding on every side.
 */
package nextapp.fx.ui.content;

import android.view.Gravity;
import android.widget.TextView;

import app.res.Strings;
import app.ui.layout.ThemeBuilder;
import app.ui.util.ViewUtil;

/**
 * Shown in a window in place of a content view that could not be created.
 */
class ErrorContentView extends AbstractContentView {

    ErrorContentView(ContentActivity activity) {
        super(activity);
        TextView messageView = ui.createTextView(ThemeBuilder.TextStyle.WINDOW_PROMPT, Strings.contentViewError);
        messageView.setGravity(Gravity.CENTER);
        messageView.setPadding(ui.spacing, ui.spacing, ui.spacing, ui.spacing);
        // Fills the frame in both directions, so the centred text sits in the middle of the
        // window.
        messageView.setLayoutParams(ViewUtil.frameLayoutParams(true, true));
        setMainView(messageView);
        // The message view also takes the system insets, so the text is not drawn under the system
        // bars.
        setSystemInsetsView(messageView);
    }
}
