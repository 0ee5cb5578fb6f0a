/*
 * Reads the module XML resource of another installed package and builds an in-memory catalog of
 * icon entries and color themes, grouped into icon sets and theme sets. load fetches the package's
 * Resources and label, then walks the document. Each set element hands the same parser to a nested
 * parser, which consumes the set's children and returns at its end tag, so control goes back to
 * the top-level loop just after the set. Entries are indexed twice: by id in module-wide maps used
 * by getIcon and getTheme, and per set in insertion order for the public collections. The inner
 * classes read the owning module's package name and label.
 */
package normevo;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.util.Log;

import app.drawable.ColorMatrixUtils;
import app.xmlres.XmlAttributeResolver;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

public class IconModule {
    /**
     * Static, so one flag is shared by every load call. It is set to true when parsing hits
     * Resources.NotFoundException, and this class never sets it back to false.
     */
    private static boolean loadFailed;

    /**
     * Module-wide indexes keyed by element id. LinkedHashMap keeps document order, and a repeated
     * id replaces the earlier value while keeping its first position.
     */
    private final Map<String,IconEntry> icons = new LinkedHashMap<>();
    private final Map<String,IconTheme> themes = new LinkedHashMap<>();
    private final Map<String,IconThemeSet> iconSets = new LinkedHashMap<>();
    private final Map<String,ThemeSet> themeSets = new LinkedHashMap<>();
    private final String packageName;
    private final String label;

    private IconModule(String packageName, String label) {
        this.packageName = packageName;
        this.label = label;
    }

    /**
     * Records the entry both in the module-wide map and in its icon set. If the set id has not
     * been declared, it creates an untitled set without shape support; this is what happens for
     * top-level icon-theme elements, which are filed under the package's default id.
     */
    private void addIcon(String iconSetId, String resourceId, int resourceNumericId, String title, Drawable icon, boolean fill) {
        IconEntry entry = new IconEntry(resourceId, resourceNumericId, title, icon, fill);
        icons.put(resourceId, entry);

        IconThemeSet iconSet = iconSets.get(iconSetId);
        if(iconSet == null) {
            iconSet = new IconThemeSet(iconSetId, null, false);
            iconSets.put(iconSetId, iconSet);
        }

        iconSet.icons.put(resourceId, entry);
    }

    private void addIconSet(String iconSetId, String title, boolean shapeSupport) {
        iconSets.put(iconSetId, new IconThemeSet(iconSetId, title, shapeSupport));
    }

    /**
     * Unlike addIcon, no set is created on demand here. A theme whose set id is unknown can still
     * be found through getTheme but appears in no ThemeSet. parseTheme returns early for
     * translucent themes, so translucent is false in every call from it.
     */
    private void addTheme(String themeSetId, String resourceId, int resourceNumericId, int color, boolean translucent) {
        IconTheme theme = new IconTheme(resourceId, resourceNumericId, color, translucent);
        themes.put(resourceId, theme);

        ThemeSet themeSet = themeSets.get(themeSetId);
        if(themeSet != null) {
            themeSet.themes.put(resourceId, theme);
        }
    }

    private void addThemeSet(String themeSetId, String title) {
        themeSets.put(themeSetId, new ThemeSet(themeSetId, title));
    }

    /**
     * Example: com.example.icons becomes com.example.icons/default, which is the icon set id used
     * for icon-theme elements found outside any set.
     */
    private static String getDefaultId(String packageName) {
        return packageName + "/default";
    }

    public static boolean hasLoadErrors() {
        return loadFailed;
    }

    /**
     * Throws ModuleException when the package is missing, when it has no module XML resource, or
     * when any element lacks a required attribute. XML, I/O and missing-resource errors are only
     * logged, and the module as parsed up to that point is returned.
     */
    public static IconModule load(Context context, String packageName) throws ModuleException {
        Resources r;
        String label;
        PackageManager pm = context.getPackageManager();
        try {
            r = pm.getResourcesForApplication(packageName);
            CharSequence appLabel = pm.getApplicationInfo(packageName, 0).loadLabel(pm);
            // Falls back to the package name when loadLabel yields null.
            if(appLabel == null) {
                label = packageName;
            } else {
                label = String.valueOf(appLabel);
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new ModuleException(e);
        }

        // getIdentifier returns 0 when the package defines no XML resource with this name, and
        // such a package is rejected as not being a module.
        int modulesId = r.getIdentifier("nextapp_fx_module", "xml", packageName);
        if(modulesId == 0) {
            throw new ModuleException("No icon set defined in theme: " + packageName);
        }

        XmlResourceParser xml = r.getXml(modulesId);

        IconModule iconModule = new IconModule(packageName, label);
        try {
            // The parser starts at START_DOCUMENT, so next is called before any tag is read. The
            // nested parsers advance this same parser, and the loop ends as soon as any of them,
            // or this loop, reaches END_DOCUMENT.
            while (xml.getEventType() != XmlResourceParser.END_DOCUMENT) {
                int eventType = xml.next();
                if (eventType != XmlResourceParser.START_TAG) {
                    continue;
                }

                String name = xml.getName();
                if (name == null) {
                    continue;
                }

                // Any other element name is skipped, including theme elements that sit outside a
                // theme-set.
                switch (name) {
                    case "icon-theme-set":
                        parseIconThemeSet(iconModule, r, xml);
                        break;
                    case "theme-set":
                        parseThemeSet(iconModule, r, xml);
                        break;
                    case "icon-theme":
                        parseIconTheme(iconModule, r, xml, getDefaultId(packageName));
                        break;
                }
            }
        } catch (XmlPullParserException | IOException e) {
            Log.w("normevo", "Error loading module: " + packageName, e);
        } catch(Resources.NotFoundException e) {
            loadFailed = true;
            Log.w("normevo", "Error loading module: " + packageName, e);
        }

        return iconModule;
    }

    /**
     * Reads the attributes of one icon-theme element, in any order. id, resource and title are
     * required; icon, icon-fill, icon-hue and icon-saturation default to no drawable, false, 0 and
     * 0. The parser is left on the start tag, so the caller's loop carries on from there.
     */
    private static void parseIconTheme(IconModule module, Resources r, XmlResourceParser p, String iconThemeSetId) throws ModuleException {
        int attrCount = p.getAttributeCount();
        String id = null;
        int resourceId = 0;
        String title = null;
        boolean fill = false;
        Drawable iconDrawable = null;
        int icon_hue = 0;
        int icon_saturation = 0;
        for(int i = 0; i < attrCount; i++) {
            String name = p.getAttributeName(i);
            if(name == null) {
                continue;
            }

            switch (name) {
                case "icon-hue":
                    icon_hue = p.getAttributeIntValue(i, 0);
                    break;
                case "resource":
                    // getAttributeResourceValue yields 0 when the value is not a resource
                    // reference, and the check below then reports the attribute as missing.
                    resourceId = p.getAttributeResourceValue(i, 0);
                    break;
                case "id":
                    // Taken as the raw attribute value, whereas title is resolved through
                    // XmlAttributeResolver.
                    id = p.getAttributeValue(i);
                    break;
                case "icon-saturation":
                    icon_saturation = p.getAttributeIntValue(i, 0);
                    break;
                case "icon-fill":
                    fill = p.getAttributeBooleanValue(i, false);
                    break;
                case "icon":
                    int iconResId = p.getAttributeResourceValue(i, 0);
                    if(iconResId != 0) {
                        // Can throw Resources.NotFoundException, which escapes to the enclosing
                        // parse loop and ends parsing at that level.
                        iconDrawable = r.getDrawable(iconResId);
                    }
                    break;
                case "title":
                    title = XmlAttributeResolver.resolveString(p, r, i);
                    break;
            }
        }

        if(id == null) {
            throw new ModuleException("<icon-theme> element is missing 'id' attribute.");
        }

        if(resourceId == 0) {
            throw new ModuleException("<icon-theme> element is missing 'resource' attribute.");
        }

        if(title == null) {
            throw new ModuleException("<icon-theme> element is missing 'title' attribute.");
        }

        // A color filter is applied only when hue or saturation is nonzero. mutate is called first
        // so the filter does not change other drawables loaded from the same resource.
        if(iconDrawable != null && (icon_hue != 0 || icon_saturation != 0)) {
            iconDrawable = iconDrawable.mutate();
            iconDrawable.setColorFilter(ColorMatrixUtils.createColorFilter(icon_hue, icon_saturation));
        }

        module.addIcon(iconThemeSetId, id, resourceId, title, iconDrawable, fill);
    }

    /**
     * Registers the set, then advances the shared parser through its children, parsing each
     * icon-theme with this set's id, until the matching end tag. Only id is required; if the title
     * attribute is missing, title stays null.
     */
    private static void parseIconThemeSet(IconModule module, Resources r, XmlResourceParser p) throws ModuleException {
        int attrCount = p.getAttributeCount();
        String id = null;
        String title = null;
        boolean shapeSupport = false;
        for(int i = 0; i < attrCount; i++) {
            String attrName = p.getAttributeName(i);
            if("id".equals(attrName)) {
                id = XmlAttributeResolver.resolveString(p, r, i);
            } else if("title".equals(attrName)) {
                title = XmlAttributeResolver.resolveString(p, r, i);
            } else if("shape-support".equals(attrName)) {
                // Only the exact resolved text true turns shape support on; values such as TRUE or
                // 1 leave it off.
                shapeSupport = "true".equals(XmlAttributeResolver.resolveString(p, r, i));
            }
        }

        if(id == null) {
            throw new ModuleException("<icon-theme-set> element is missing 'id' attribute.");
        }

        // Replaces any set already registered under this id, including one that addIcon created on
        // demand. Icons added to the earlier set then drop out of getIconSets but stay in the
        // module-wide map.
        module.addIconSet(id, title, shapeSupport);

        try {
            while (p.getEventType() != XmlResourceParser.END_DOCUMENT) {
                int eventType = p.next();
                if (eventType == XmlResourceParser.START_TAG) {
                    if ("icon-theme".equals(p.getName())) {
                        parseIconTheme(module, r, p, id);
                    }
                } else if (eventType == XmlResourceParser.END_TAG) {
                    // Nested set elements are not counted, so the first icon-theme-set end tag
                    // ends this set.
                    if ("icon-theme-set".equals(p.getName())) {
                        return;
                    }
                }
            }
        } catch(XmlPullParserException | IOException e) {
            Log.w("normevo", "Error loading module \"" + id  + "/" + title + '"', e);
        } catch(Resources.NotFoundException e) {
            loadFailed = true;
            Log.w("normevo", "Error loading module \"" + id  + "/" + title + '"', e);
        }
    }

    /**
     * Reads one theme element. color is resolved through XmlAttributeResolver and defaults to 0,
     * and translucent is true only for the exact text true. Translucent themes return before the
     * required-attribute checks, so they need neither id nor resource.
     */
    private static void parseTheme(IconModule module, Resources r, XmlResourceParser p, String themeSetId) throws ModuleException {
        int attrCount = p.getAttributeCount();
        String id = null;
        int resourceId = 0;
        int color = 0;
        boolean translucent = false;
        for(int i = 0; i < attrCount; i++) {
            String attrName = p.getAttributeName(i);
            if(attrName == null) {
                continue;
            }

            switch (attrName) {
                case "id":
                    id = p.getAttributeValue(i);
                    break;
                case "resource":
                    resourceId = p.getAttributeResourceValue(i, 0);
                    break;
                case "color":
                    color = XmlAttributeResolver.resolveColor(p, r, i);
                    break;
                case "translucent":
                    translucent = "true".equals(p.getAttributeValue(i));
                    break;
            }
        }

        if(translucent) {
            // Translucent themes are skipped.
            return;
        }

        if(id == null) {
            throw new ModuleException("<theme> element is missing 'id' attribute.");
        }

        if(resourceId == 0) {
            throw new ModuleException("<theme> element is missing 'resource' attribute.");
        }

        module.addTheme(themeSetId, id, resourceId, color, translucent);
    }

    /**
     * Follows the same walk as parseIconThemeSet but for theme children, and here both id and
     * title are required. The id is read raw rather than resolved. The set is registered before
     * its children are parsed, which lets addTheme find it.
     */
    private static void parseThemeSet(IconModule module, Resources r, XmlResourceParser p) throws ModuleException {
        int attrCount = p.getAttributeCount();
        String id = null;
        String title = null;
        for(int i = 0; i < attrCount; i++) {
            String attrName = p.getAttributeName(i);
            if("id".equals(attrName)) {
                id = p.getAttributeValue(i);
            } else if("title".equals(attrName)) {
                title = XmlAttributeResolver.resolveString(p, r, i);
            }
        }

        if(id == null) {
            throw new ModuleException("<theme-set> element is missing 'id' attribute.");
        }

        if(title == null) {
            throw new ModuleException("<theme-set> element is missing 'title' attribute.");
        }

        module.addThemeSet(id, title);

        try {
            while (p.getEventType() != XmlResourceParser.END_DOCUMENT) {
                int eventType = p.next();
                if (eventType == XmlResourceParser.START_TAG) {
                    if ("theme".equals(p.getName())) {
                        parseTheme(module, r, p, id);
                    }
                } else if (eventType == XmlResourceParser.END_TAG) {
                    if ("theme-set".equals(p.getName())) {
                        return;
                    }
                }
            }
        } catch(XmlPullParserException | IOException e) {
            Log.w("normevo", "Error loading module \"" + id  + "/" + title + '"', e);
        } catch(Resources.NotFoundException e) {
            loadFailed = true;
            Log.w("normevo", "Error loading module \"" + id  + "/" + title + '"', e);
        }
    }

    /**
     * Looks up a bare id, as the loaders use it, and returns null when the id is absent. If the
     * same id appears in several sets, the one parsed last is returned.
     */
    IconEntry getIcon(String id) {
        return icons.get(id);
    }

    /**
     * A read-only view backed by the live map, ordered by the first registration of each set id.
     */
    public Collection<IconThemeSet> getIconSets() {
        return Collections.unmodifiableCollection(iconSets.values());
    }

    IconTheme getTheme(String id) {
        return themes.get(id);
    }

    public Collection<ThemeSet> getThemeSets() {
        return Collections.unmodifiableCollection(themeSets.values());
    }

    /**
     * An inner class, so getQualifiedId can prefix the owning module's package name. name holds
     * the element's id and resourceId the XML resource it references.
     */
    public class IconEntry {
        public final String name;
        public final int resourceId;
        public final String title;
        public final Drawable drawable;
        public final boolean fill;

        private IconEntry(String name, int resourceId, String title, Drawable drawable, boolean fill) {
            this.name = name;
            this.resourceId = resourceId;
            this.title = title;
            this.drawable = drawable;
            this.fill = fill;
        }

        /**
         * Example: id dark in package com.example.icons gives com.example.icons/dark, which is the
         * form the loaders split at its first slash.
         */
        public String getQualifiedId() {
            return packageName + "/" + name;
        }
    }

    /**
     * title is null for sets that addIcon creates on demand, and for declared sets that have no
     * title attribute.
     */
    public class IconThemeSet {
        public final String id;
        public final String title;
        public final boolean shapeSupport;
        private final Map<String,IconEntry> icons = new LinkedHashMap<>();

        private IconThemeSet(String id, String title, boolean shapeSupport) {
            this.id = id;
            this.title = title;
            this.shapeSupport = shapeSupport;
        }

        public String getPackageName() {
            return packageName;
        }

        public String getLabel() {
            return label;
        }

        public Map<String,IconEntry> getIcons() {
            return Collections.unmodifiableMap(icons);
        }
    }

    public class IconTheme {
        public final String name;
        public final int resourceId;
        public final int color;
        public final boolean translucent;

        private IconTheme(String name, int resourceId, int color, boolean translucent) {
            this.name = name;
            this.resourceId = resourceId;
            this.color = color;
            this.translucent = translucent;
        }

        /**
         * Gives the same package/id form as IconEntry, so the loaders can split it back into a
         * package and a bare id.
         */
        public String getQualifiedId() {
            return packageName + "/" + name;
        }
    }

    public class ThemeSet {
        public final String id;
        public final String title;
        private final Map<String,IconTheme> themes = new LinkedHashMap<>();

        private ThemeSet(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public Map<String,IconTheme> getThemes() {
            return Collections.unmodifiableMap(themes);
        }
    }

    /**
     * The constructors are private, so only IconModule creates this exception. The Throwable form
     * wraps the failed package lookup.
     */
    public static class ModuleException extends Exception {
        private ModuleException(String message) {
            super(message);
        }

        private ModuleException(Throwable throwable) {
            super(throwable);
        }
    }
}
