/*
 * Always-visible title item whose title is set once in the constructor and never changes.
 */
package items;

public class SimpleTitleItem implements TitleItem {
    private final CharSequence title;

    public SimpleTitleItem(CharSequence title) {
        this.title = title;
    }

    @Override
    public boolean isVisible() {
        return true;
    }

    @Override
    public CharSequence getTitle() {
        return title;
    }
}
