/*
 * Item that adds only a title text, with no icon.
 */
package items;

public interface TitleItem extends Item {
    public CharSequence getTitle();
}
