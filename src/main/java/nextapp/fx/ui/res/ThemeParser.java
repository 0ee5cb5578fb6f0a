/*
 * Builds a Theme by walking an XML resource parser once, inside the constructor. Each start tag
 * named color, item or option is read through its name and value attributes and stored in the new
 * Theme; theme tags and unknown tags are passed over. Names that do not match an enum are logged
 * or dropped rather than failing the parse. Only XML or I/O errors abort, wrapped in
 * IconException.
 */
package nextapp.fx.ui.res;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Log;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.xmlres.XmlAttributeResolver;

class ThemeParser {
    private final XmlResourceParser parser;
    private final Resources resources;
    private final Theme theme;

    /**
     * Parsing finishes inside the constructor, so the theme returned here is already complete.
     */
    static Theme parseTheme(Context context, String id, Resources resources, XmlResourceParser parser) throws IconException {
        ThemeParser themeParser = new ThemeParser(context, resources, parser);
        return themeParser.theme;
    }

    private ThemeParser(Context context, Resources resources, XmlResourceParser parser) throws IconException {
        this.resources = resources;
        this.parser = parser;
        theme = new Theme();
        try {
            // next() advances before the tag test, so the event current on entry is never
            // examined. The loop stops once next() has returned END_DOCUMENT.
            while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                int tokenType = parser.next();
                if (tokenType == XmlPullParser.START_TAG) {
                    String tagName = parser.getName();
                    if (tagName == null) {
                        continue;
                    }
                    // End tags and text never reach this switch, and start tags with other names
                    // match no case and are ignored.
                    switch (tagName) {
                        case "theme":
                            skipTag();
                            break;
                        case "item":
                            parseItem();
                            break;
                        case "color":
                            parseColor();
                            break;
                        case "option":
                            parseFlag();
                            break;
                    }
                }
            }
        } catch (XmlPullParserException | java.io.IOException e) {
            throw new IconException(e);
        }
    }

    /**
     * The value attribute is resolved to a resource id, and 0 means it could not be resolved. If
     * an attribute appears twice, its last occurrence wins.
     */
    private void parseColor() {
        int attributeCount = parser.getAttributeCount();
        String name = null;
        int value = 0;
        for (int i = 0; i < attributeCount; i++) {
            if ("name".equals(parser.getAttributeName(i))) {
                name = parser.getAttributeValue(i);
            } else if ("value".equals(parser.getAttributeName(i))) {
                value = XmlAttributeResolver.resolveResourceId(parser, resources, i);
            }
        }
        // A colour with no name or no resolvable value is skipped, so a document cannot store a
        // zero id here.
        if (name == null || value == 0) {
            return;
        }
        try {
            // valueOf throws IllegalArgumentException for names outside ThemeColor, which is
            // caught, logged and skipped.
            Theme.ThemeColor themeColor = Theme.ThemeColor.valueOf(name);
            theme.setColor(themeColor, value);
        } catch (IllegalArgumentException e) {
            Log.w("nextapp.fx", "Invalid color: " + name);
        }
    }

    private void parseItem() {
        int attributeCount = parser.getAttributeCount();
        String name = null;
        String value = null;
        for (int i = 0; i < attributeCount; i++) {
            if ("name".equals(parser.getAttributeName(i))) {
                name = parser.getAttributeValue(i);
            } else if ("value".equals(parser.getAttributeName(i))) {
                value = parser.getAttributeValue(i);
            }
        }
        if (name == null || value == null) {
            return;
        }
        try {
            Theme.ThemeItemKey themeItemKey = Theme.ThemeItemKey.valueOf(name);
            theme.setItem(themeItemKey, value);
        } catch (IllegalArgumentException e) {
            Log.w("nextapp.fx", "Invalid item: " + name);
        }
    }

    /**
     * A missing or unparsable value attribute leaves the flag false, but the flag is still stored,
     * so hasFlag reports it as present.
     */
    private void parseFlag() {
        int attributeCount = parser.getAttributeCount();
        String name = null;
        boolean value = false;
        for (int i = 0; i < attributeCount; i++) {
            if ("name".equals(parser.getAttributeName(i))) {
                name = parser.getAttributeValue(i);
            } else if ("value".equals(parser.getAttributeName(i))) {
                value = parser.getAttributeBooleanValue(i, false);
            }
        }
        if (name == null) {
            return;
        }
        // Unknown flag names are dropped silently here. valueOf below therefore only sees names
        // that exist in ThemeFlag.
        if (!Theme.FLAG_NAMES.contains(name)) {
            return;
        }
        try {
            Theme.ThemeFlag themeFlag = Theme.ThemeFlag.valueOf(name);
            theme.setFlag(themeFlag, value);
        } catch (IllegalArgumentException e) {
            Log.e("nextapp.fx", "Unexpected flag error.", e);
        }
    }


    /**
     * Does nothing; the main loop still visits the theme tag's children, so color, item and option
     * tags nested inside it are parsed.
     */
    private void skipTag() {
        //Ignore
    }
}
