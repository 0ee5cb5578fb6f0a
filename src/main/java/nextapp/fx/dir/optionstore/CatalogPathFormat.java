/*
 * Turns a node into a display string: a titled node gives its title, otherwise the catalog's
 * serialization prefix and serialized path are joined as "//prefix/path", and null comes back when
 * the catalog cannot serialize paths.
 */
package nextapp.fx.dir.optionstore;

import node.BaseNode;
import node.Titled;

import nextapp.xf.dir.CatalogPathSerializationSupport;
import nextapp.xf.dir.DirectoryCatalog;

class CatalogPathFormat {
    static String describePath(BaseNode baseNode) {
        if (baseNode instanceof Titled) {
            return ((Titled) baseNode).getTitle();
        }
        DirectoryCatalog catalog = baseNode.getCatalog();
        if (catalog instanceof CatalogPathSerializationSupport) {
            CatalogPathSerializationSupport cpss = (CatalogPathSerializationSupport) catalog;
            String path = cpss.serializePath(baseNode.getPath());
            StringBuffer sb = new StringBuffer();
            sb.append("//");
            String connectionName = cpss.getSerializationPrefix();
            sb.append(connectionName);
            // A null path gives just the prefix and a slash, e.g. prefix "x" yields "//x/"; a path
            // without a leading slash gets one, so "a/b" yields "//x/a/b".
            if (path == null) {
                sb.append('/');
            } else {
                if (!path.startsWith("/")) {
                    sb.append('/');
                }
                sb.append(path);
            }

            return sb.toString();
        }
        // No path info
        return null;
    }
}
