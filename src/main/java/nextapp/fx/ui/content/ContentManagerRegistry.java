/*
 * Maps content-type keys to ContentInfo managers, creating each one lazily. A key comes from an
 * object ("root" for null, an ArchiveDescriptor's key, otherwise the class name). That key is
 * looked up in the config's viewsById to get a view class, whose nested Manager is loaded by
 * reflection and cached. findManagerForRequest walks the path elements from the first and returns
 * the first manager whose isPathSupported accepts the whole path. Without setConfig, only names
 * already cached can resolve.
 */
package nextapp.fx.ui.content;

import android.util.Log;

import app.error.ArchiveDescriptor;
import app.error.FilePath;

import java.util.HashMap;
import java.util.Map;

public class ContentManagerRegistry {

    private final Map<String,ContentInfo> managers = new HashMap<String, ContentInfo>();
    private CatalogRegistry config;

    private synchronized ContentInfo findManagerByName(String name) {
        ContentInfo manager = managers.get(name);

        if (manager == null) {
            if (config == null) {
                return null;
            }
            String className = config.viewsById.get(name);
            if (className == null) {
                return null;
            }
            // For example, a view class LargeFileContentView resolves to
            // LargeFileContentView$Manager, which must have a no-argument constructor.
            className += "$Manager";
            manager = instantiateManager(className);
            // Failures are not cached, so the same name is retried on the next lookup.
            if (manager == null) {
                return null;
            }
            managers.put(name, manager);
        }

        return manager;
    }

    private synchronized String getTypeKey(Object context) {
        if (context == null) {
            return "root";
        }

        String key = null;
        if (context instanceof ArchiveDescriptor) {
            key = ((ArchiveDescriptor)context).getKey();
        }
        // An ArchiveDescriptor whose key is null falls back to its class name.
        if (key == null) {
            key = context.getClass().getName();
        }

        return key;
    }

    private ContentInfo instantiateManager(String className) {
        try {
            Class contentInfoClass = Class.forName(className);
            return (ContentInfo) contentInfoClass.newInstance();
        } catch (ClassNotFoundException|IllegalAccessException|java.lang.InstantiationException|SecurityException|IllegalArgumentException e) {
            Log.e("nextapp.fx", "Unable to load ContentManager for class: " + className, e);
            return null;
        }
    }

    synchronized ContentInfo getManager(Object context) {
        return findManagerByName(getTypeKey(context));
    }

    synchronized ContentInfo findManagerForRequest(WindowModel windowModel, ContentRequest contentRequest) {
        FilePath location = contentRequest.getItem();
        int segmentCount = location.size();
        // An empty path always goes to the "root" manager.
        if (location.size() == 0) {
            return getManager(null);
        }

        for (int i = 0; i < segmentCount; ++i) {
            ContentInfo contentInfo = getManager(location.getElement(i));
            // Elements with no manager are skipped. If no element's manager supports the path, the
            // result is null.
            if (contentInfo == null) {
                continue;
            }
            if (contentInfo.isPathSupported(location)) {
                return contentInfo;
            }
        }

        return null;
    }

    public void setConfig(CatalogRegistry config) {
        this.config = config;
    }
}
