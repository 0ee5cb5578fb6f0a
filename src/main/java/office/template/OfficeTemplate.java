/*
 * Names three blank Office documents bundled as app assets and serves them as streams. getSize
 * learns the byte length once by reading the whole asset and counting bytes, then caches it under
 * the object's lock.
 */
package office.template;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

public class OfficeTemplate {
    public static final OfficeTemplate DOCX_TEMPLATE = new OfficeTemplate("doctemplate/Blank.docx");
    public static final OfficeTemplate XLSX_TEMPLATE = new OfficeTemplate("doctemplate/Blank.xlsx");
    public static final OfficeTemplate PPTX_TEMPLATE = new OfficeTemplate("doctemplate/Blank.pptx");
    private final String assetPath;
    /**
     * -1 means not yet measured; an empty asset measures as 0.
     */
    private long size = -1;

    private OfficeTemplate(String assetPath) {
        this.assetPath = assetPath;
    }

    private void measureSize(Context context) throws IOException {
        InputStream in = context.getAssets().open(assetPath);
        try {
            byte[] buffer = new byte[4096];
            long total = 0;
            while (true) {
                int read = in.read(buffer);
                if (read == -1) break;
                total += read;
            }
            // Set only after the read loop finishes, so a failed read leaves the size at -1 and
            // the next call measures again.
            size = total;
        } finally {
            in.close();
        }
    }

    public synchronized long getSize(Context context) throws IOException {
        if (size == -1) {
            measureSize(context);
        }
        return size;
    }

    public InputStream openStream(Context context) throws IOException {
        return context.getAssets().open(assetPath);
    }
}
