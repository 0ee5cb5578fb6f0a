/*
 * Contract for one content type: accepts() tests whether it handles an identity, and createView()
 * builds its view or throws ContentException. The other methods supply the title, summary, detail,
 * display name and path support for a request or item.
 */
package nextapp.fx.ui.content;

import app.error.FilePath;

public interface ContentInfo {
    class ContentException extends Exception {
    }

    boolean accepts(Object identity);

    AbstractContentView createView(ContentActivity context) throws ContentException;

    String getContentTitle(ContentActivity context, ContentRequest request, WindowModel windowState);

    String getDetail(ContentActivity context, ContentRequest request);

    String getDisplayName(ContentActivity context, Object addressable);

    String getSummary(ContentActivity context, ContentRequest request);

    String getTitle(ContentActivity context, Object addressable);

    boolean isPathSupported(FilePath path);
}
