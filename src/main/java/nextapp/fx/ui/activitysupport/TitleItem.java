/*
 * Title menu item whose title runs through SpanText.capitalWords on every setTitle call; null
 * stays null.
 */
package nextapp.fx.ui.activitysupport;

import app.text.SpanText;

import items.TextStyledItem;

public class TitleItem extends TextStyledItem {
    public TitleItem(CharSequence title) {
        super(title, null, null);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title == null ? null : SpanText.capitalWords(title));
    }
}
