package nextapp.fx.ui.tabactivity;

/**
 * Interface defining facilities required by implementors of tab activity tab content.
 * These facilities include support for expandable/collapsable header and for releasing references.
 */
public interface HeaderContent {

    /**
     * BaseTabActivity calls this when the content is replaced and when the activity is destroyed.
     */
    void release();

    /**
     * @param baseHeight The height of the header in pixels.
     */
    void setBaseHeight(int baseHeight);
}
