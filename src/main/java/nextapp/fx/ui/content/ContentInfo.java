package nextapp.fx.ui.content;

import app.error.FilePath;

/**
 * Describes one kind of content: which identities and paths it handles and how its view and texts
 * are made.
 */
public interface ContentInfo {
    class ContentException extends Exception {
    }

    boolean accepts(Object identity);

    AbstractContentView createView(ContentContext context);

    String getContentTitle(ContentContext context, ContentRequest request, WindowModel windowState);

    String getDetail(ContentContext context, ContentRequest request);

    String getDisplayName(ContentContext context, Object addressable);

    String getSummary(ContentContext context, ContentRequest request);

    String getTitle(ContentContext context, Object addressable);

    boolean isPathSupported(FilePath path);
}
