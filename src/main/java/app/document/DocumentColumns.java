/*
 * Lists six column names that serve as the default set of columns to request.
 */
package app.document;

public class DocumentColumns {
    public static final String[] defaultColumns = new String[]{"document_id", "_display_name",
            "mime_type", "flags", "_size", "last_modified"};
}
