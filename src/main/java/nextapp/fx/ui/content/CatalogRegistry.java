/*
 * Builds a read-only map from catalog id to view class name by scanning each XML resource that
 * ModuleResourceLoader lists for "nextapp.fx.catalogs". Each start tag named "catalog" with
 * non-empty "id" and "view" attributes adds one entry. A later entry with the same id replaces an
 * earlier one.
 */
package nextapp.fx.ui.content;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.startup.ModuleResourceLoader;

import org.xmlpull.v1.XmlPullParserException;

public class CatalogRegistry {
    /**
     * Empty if the resource lookup fails; otherwise an unmodifiable view of the map filled in the
     * constructor.
     */
    final Map<String, String> viewsById;

    public CatalogRegistry(Context context) {
        Resources res = context.getResources();

        List<Integer> resourceIds;
        try {
            resourceIds = ModuleResourceLoader.getModuleResourceIds(context, "nextapp.fx.catalogs");
        } catch (ModuleResourceLoader.ModuleLookupException ex) {
            Log.e("nextapp.fx", "Initialization failure.", ex);
            // The final field must be assigned before this early return, so a lookup failure
            // leaves an empty registry instead of throwing.
            viewsById = Collections.emptyMap();
            return;
        }

        // This local map shadows the field. It is filled first and published once at the end.
        Map<String, String> viewsById = new HashMap<>();

        for (int catalogId : resourceIds) {
            try {
                XmlResourceParser parser = res.getXml(catalogId);
                int event = parser.getEventType();
                while (event != XmlResourceParser.END_DOCUMENT) {
                    if (event == XmlResourceParser.START_TAG) {
                        if ("catalog".equals(parser.getName())) {
                            String anchor = parser.getAttributeValue(null, "id");
                            if (!TextUtils.isEmpty(anchor)) {
                                String handlerClassName = parser.getAttributeValue(null, "view");
                                if (!TextUtils.isEmpty(handlerClassName)) {
                                    viewsById.put(anchor, handlerClassName);
                                }
                            }
                        }
                    }

                    event = parser.next();
                }
            } catch (Resources.NotFoundException nfe) {
                // A failed resource is logged and skipped. Entries already put from it stay, and
                // the remaining resources are still parsed.
                Log.e("nextapp.fx", "Module resource not found.", nfe);
            } catch (XmlPullParserException | IOException e) {
                Log.e("nextapp.fx", "Initialization failure parsing Module XML.", e);
            }
        }

        this.viewsById = Collections.unmodifiableMap(viewsById);
    }
}
