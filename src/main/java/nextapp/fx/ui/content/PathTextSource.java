/*
 * Supplies a text string on request.
 */
package nextapp.fx.ui.content;

public interface PathTextSource {
    String getPathText();
}
