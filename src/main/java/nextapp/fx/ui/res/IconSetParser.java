/*
 * Reads an XML icon-set resource into a map of icon objects keyed by name and returns it wrapped
 * in an IconSet. The private constructor does all the work. It walks the pull parser's events and
 * hands each recognised start tag to a parse method, which reads events up to its own end tag and
 * then returns control to the main loop. An "iconset" element sets the size breakpoints and flags
 * that later image entries depend on. Tint definitions and the default shape live in a ParseState
 * that included files share. Includes recurse into new parser instances that write into the same
 * icon map, so sizes, tints and shape style must be declared before the entries that use them.
 */
package nextapp.fx.ui.res;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Log;

import app.drawable.IconMetrics;
import app.drawable.RoundRectDrawable.IconShape;
import app.ui.util.Fonts;
import icon.Icon2;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Instances exist only while a document is read: parse and parseInclude create them, and the
 * constructor consumes the whole XML stream before returning.
 */
public class IconSetParser {
    private static final String LOG_TAG = "nextapp.fx";

    private final Context context;
    private final Resources resources;
    private final XmlResourceParser parser;
    /**
     * Shared by reference with every included sub-parser, so tints and the default shape defined
     * in one file are visible to files parsed after it.
     */
    private final ParseState state;
    /**
     * Shared with all sub-parsers; HashMap.put means a later definition with the same name
     * replaces an earlier one, even across included files.
     */
    private final Map<String, Icon2> icons;
    /**
     * Null until an "iconset" element with a "sizes" attribute is read, unless the including
     * parser passed its own; a sub-parser's reassignment is never seen by its parent.
     */
    private IconSizes sizes;
    private final GlyphResolver glyphResolver;
    /**
     * Resource ids already included, shared across the whole recursion so each include is parsed
     * at most once, which also stops include cycles.
     */
    private final Set<Integer> parsedIds;
    /**
     * Either 144 or -1 (no limit); images and breakpoints larger than it are dropped everywhere in
     * this parser.
     */
    private final int maxSize;
    
    /**
     * Scratch buffer refilled by parseCompositeLayers for each composite image; layers beyond its
     * 20 slots are ignored.
     */
    private final int[] layerIds = new int[20];
    /**
     * Count of valid leading entries in layerIds from the most recent parseCompositeLayers call.
     */
    private int layerCount = 0;
    /**
     * Set only by this instance's own "iconset" element and passed to icons created afterwards; it
     * is neither inherited by sub-parsers nor returned from them.
     */
    private boolean colorSelect = false;
    /**
     * Unlike colorSelect, this flag and reducedIconTextMargin are also switched on when any
     * included file sets them.
     */
    private boolean adaptive = false;
    private boolean reducedIconTextMargin = false;

    /**
     * Parses the whole document during construction; a null state marks the top-level call, while
     * sub-parsers receive the parent's state, sizes, map and id set.
     */
    private IconSetParser(Context context, Resources resources, XmlResourceParser parser, Map<String, Icon2> icons, Set<Integer> parsedIds, IconSizes sizes, ParseState state) throws IconException {
        this.context = context;
        this.resources = resources;
        this.parser = parser;
        this.icons = icons;
        this.parsedIds = parsedIds;
        this.sizes = sizes;
        this.glyphResolver = new GlyphResolver(context.getResources());
        this.state = (state == null? new ParseState() : state);
        // Computed before the loop because parseIconSet and every image filter read it.
        this.maxSize = maxIconSize(context);

        try {
            int eventType;
            // The current event is checked before advancing, so once next() returns END_DOCUMENT
            // the loop ends. The tag-specific methods leave the parser on their closing tag, and
            // the next iteration resumes after it.
            while((eventType = parser.getEventType()) != XmlPullParser.END_DOCUMENT) {
                eventType = parser.next();
                if (eventType != XmlPullParser.START_TAG) {
                    continue;
                }
                String tagName = parser.getName();
                if (tagName == null) {
                    continue;
                }
                switch (tagName) {
                    case "icon":
                        parseIcon();
                        break;
                    case "composite-icon":
                        parseCompositeIcon();
                        break;
                    case "dynamic-icon":
                        parseDynamicIcon();
                        break;
                    case "include":
                        parseInclude();
                        break;
                    case "tint":
                        parseTint();
                        break;
                    case "shape-icon":
                        parseShapeIcon();
                        break;
                    case "shape-icon-style":
                        parseShapeStyle();
                        break;
                    case "iconset":
                        parseIconSet();
                        break;
                    // Unknown tags are skipped. So are child tags of an element whose parse method
                    // returned early, such as an icon without a name.
                    default:
                        break;
                }
            }
        } catch (XmlPullParserException | IOException ex) {
            throw new IconException(ex);
        }
    }
    
    /**
     * Returns a cap only for screens at or below high density. For example, densityDpi 160 gives
     * 144 and densityDpi 320 gives -1, meaning every size is kept.
     */
    public static int maxIconSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        if (metrics.densityDpi <= DisplayMetrics.DENSITY_HIGH) {
            return 144;
        }
        return -1;
    }
    
    /**
     * Linear search for the position of size in the breakpoints. With breakpoints {48, 96, 144},
     * size 96 gives 1. An image without a size attribute arrives as 0 and throws unless 0 was
     * listed.
     */
    private int sizeIndex(int size) throws IconException {
        if (sizes == null) {
            throw new IconException("Parse error, no size data.", null);
        }
        int i = -1;
        int index = 0;
        for (int arrayEntry : sizes.breakpoints) {
            if (arrayEntry == size) {
                i = index;
                break;
            }
            index++;
        }
        if (i == -1) {
            throw new IconException("Specified icon size is not in \"iconset\" element: " + size, null);
        }
        return i;
    }

    /**
     * Creates the tint map lazily inside the shared state, so a map started by any parser in the
     * include tree is reused by all of them.
     */
    private Map<String, TintEntry> tints() {
        if (state.tints == null) {
            state.tints = new HashMap<>();
        }
        return state.tints;
    }
    
    /**
     * Starts a top-level parse with a fresh icon map and included-id set. The two flags are read
     * after the constructor has consumed the whole document, including every nested include.
     */
    public static IconSet parse(Context context, Resources resources, XmlResourceParser parser) throws IconException {
        Map<String, Icon2> icons = new HashMap<>();
        Set<Integer> parsedIds = new HashSet<>();
        IconSetParser iconSetParser = new IconSetParser(context, resources, parser, icons, parsedIds, null, null);
        return new IconSet(icons, iconSetParser.adaptive, iconSetParser.reducedIconTextMargin);
    }

    /**
     * Returns the first "name" attribute of the current tag, or null. Callers then return at once
     * without consuming the element's children, which the main loop ignores.
     */
    private String readName() {
        String name = null;
        int attributeCount = parser.getAttributeCount();
        for (int i = 0; i < attributeCount; i++) {
            if ("name".equals(parser.getAttributeName(i))) {
                name = parser.getAttributeValue(i);
                break;
            }
        }
        return name;
    }

    /**
     * Parses the attribute as a decimal int and reports a malformed or missing value as an
     * IconException carrying the text.
     */
    private int intAttribute(int i) throws IconException {
        String value = parser.getAttributeValue(i);
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ex) {
            throw new IconException("Invalid int value: " + value, ex);
        }
    }

    /**
     * Only checks that the number parses and that breakpoints exist. Whether the value is one of
     * the breakpoints is checked later, after the maxSize filter. A malformed number is reported
     * before the missing-sizes error.
     */
    private int sizeAttribute(int i) throws IconException {
        String value = parser.getAttributeValue(i);
        try {
            int pixels = Integer.parseInt(value);
            if (sizes == null) {
                throw new IconException("Icon specifies size, but no size values were defined in \"iconset\" element.", null);
            }
            return pixels;
        } catch (NumberFormatException ex) {
            throw new IconException("Invalid size value: " + value, ex);
        }
    }
    
    /**
     * Builds a layered icon with one layer slot per breakpoint, or a single slot when no sizes are
     * defined. Attributes are applied in document order, so a "tint" reference overrides an
     * earlier "hue" or "saturation" and is overridden by a later one. An unknown tint name leaves
     * both values unchanged.
     */
    private void parseCompositeIcon() throws IOException, IconException, XmlPullParserException {
        CompositeIcon.IconLayer[] iconLayers = new CompositeIcon.IconLayer[sizes == null ? 1 : sizes.breakpoints.length];
        String name = readName();
        if (name == null) {
            return;
        }
        int tintColor = 0;
        int tintMode = 0;
        
        int attributeCount = parser.getAttributeCount();
        for (int i = 0; i < attributeCount; i++) {
            String attributeName = parser.getAttributeName(i);
            switch (attributeName) {
                case "hue":
                    tintColor = parser.getAttributeIntValue(i, 0);
                    break;
                case "saturation":
                    tintMode = parser.getAttributeIntValue(i, 0);
                    break;
                case "tint":
                    TintEntry tintEntry = tints().get(parser.getAttributeValue(i));
                    if (tintEntry != null) {
                        tintColor = tintEntry.hue;
                        tintMode = tintEntry.saturation;
                    }
                    break;
            }
        }
        OverlaySpec labelSpec = null;
        // Reads image and label children until the matching composite-icon end tag.
        for (int eventType; (eventType = parser.getEventType()) != XmlPullParser.END_DOCUMENT; ) {
            eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                String tagName = parser.getName();
                if ("image".equals(tagName)) {
                    // Start parsing an individual image definition inside a composite icon.
                    int size = 0;

                    int attrCount = parser.getAttributeCount();
                    for (int i = 0; i < attrCount; i++) {
                        String attrName = parser.getAttributeName(i);
                        if ("size".equals(attrName)) {
                            size = sizeAttribute(i);
                        }
                    }

                    // The image's layer children are read before the size filter, so an image that
                    // is skipped has already been consumed up to its end tag.
                    parseCompositeLayers();
                    // Copied out because layerIds is overwritten by the next image's layers.
                    int[] drawableIds = new int[layerCount];
                    if (layerCount > 0) {
                        System.arraycopy(layerIds, 0, drawableIds, 0, layerCount);
                    }

                    if (maxSize != -1 && size > maxSize) {
                        continue;
                    }

                    // Size 0 uses slot 0, which exists even when sizes is null. Any nonzero size
                    // already passed sizeAttribute, so sizes is non-null here. For breakpoints
                    // {48, 96} and size 96 the loop stops with index 1.
                    int index = 0;
                    if (size != 0) {
                        int i2 = -1;
                        for (int arrayEntry : sizes.breakpoints) {
                            if (arrayEntry == size) {
                                i2 = index;
                                break;
                            }
                            index++;
                        }
                        if (i2 == -1) {
                            throw new IconException("Specified icon size is not in \"iconset\" element: " + size, null);
                        }
                        index = i2;
                    }

                    // A second image with the same size replaces the first; slots with no image
                    // stay null.
                    iconLayers[index] = new CompositeIcon.IconLayer(drawableIds);
                } else if ("label".equals(tagName)) {
                    // If several labels appear, the last one wins; a label whose text cannot be
                    // resolved yields null.
                    labelSpec = parseLabel();
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if ("composite-icon".equals(parser.getName())) {
                    break;
                }
            }
        }
        CompositeIcon compositeIcon = new CompositeIcon(resources, sizes, iconLayers, labelSpec);
        compositeIcon.tintColor = tintColor;
        compositeIcon.tintMode = tintMode;
        icons.put(name, compositeIcon);
    }
    
    /**
     * Collects nonzero resource ids from "layer" children until the enclosing image's end tag. A
     * layer without a usable "value" is skipped rather than stored as 0. A self-closing image
     * still produces an end-tag event, so the loop terminates.
     */
    private void parseCompositeLayers() throws IOException, XmlPullParserException {
        int layerIndex = 0;
        for (int eventType; (eventType = parser.getEventType()) != XmlPullParser.END_DOCUMENT; ) {
            eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                String tagName = parser.getName();
                if ("layer".equals(tagName)) {
                    int value = 0;
                    int attrCount = parser.getAttributeCount();
                    for (int i = 0; i < attrCount; i++) {
                        String attrName = parser.getAttributeName(i);
                        if ("value".equals(attrName)) {
                            value = parser.getAttributeResourceValue(i, 0);
                            break;
                        }
                    }
                    if (value != 0 && layerIndex < layerIds.length) {
                        layerIds[layerIndex++] = value;
                    }
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if ("image".equals(parser.getName())) {
                    break;
                }
            }
        }
        layerCount = layerIndex;
    }

    /**
     * Builds a ShapedIcon from image pairs (main drawable plus overlay) at each breakpoint, with
     * separate arrays for images marked background="light". Overlay contrast defaults to 25 when
     * the attribute is absent.
     */
    private void parseDynamicIcon() throws IOException, IconException, XmlPullParserException {
        String name = readName();
        if (name == null) {
            return;
        }
        int overlayAngle = 0;
        int overlayContrast = 25;
        int backgroundColor = 0;
        int padding = 0;
        boolean tinted = false;
        ShapedIcon.ShapeType shapeType = null;
        Rect bounds = null;
        IconMetrics skew = null;
        int tintColor = 0;
        int tintMode = 0;
        
        int attributeCount = parser.getAttributeCount();
        for (int i = 0; i < attributeCount; i++) {
            String attributeName = parser.getAttributeName(i);
            switch (attributeName) {
                case "color":
                    backgroundColor = parseColor(parser.getAttributeValue(i));
                    break;
                case "color-dark":
                    padding = parseColor(parser.getAttributeValue(i));
                    break;
                case "shape":
                    shapeType = ShapedIcon.ShapeType.fromLabel(parser.getAttributeValue(i));
                    break;
                case "overlay-mode":
                    if ("above".equals(parser.getAttributeValue(i))) {
                        tinted = true;
                    }
                    break;
                case "overlay-inset":
                    bounds = parseRect(parser.getAttributeValue(i));
                    break;
                case "overlay-skew":
                    skew = parseSkew(parser.getAttributeValue(i));
                    break;
                case "hue":
                    tintColor = parser.getAttributeIntValue(i, 0);
                    break;
                case "saturation":
                    tintMode = parser.getAttributeIntValue(i, 0);
                    break;
                case "tint":
                    TintEntry tintEntry = tints().get(parser.getAttributeValue(i));
                    if (tintEntry != null) {
                        tintColor = tintEntry.hue;
                        tintMode = tintEntry.saturation;
                    }
                    break;
                case "overlay-contrast":
                    overlayContrast = intAttribute(i);
                    break;
                case "overlay-angle":
                    overlayAngle = intAttribute(i);
                    break;
            }
        }
        OverlaySpec labelSpec = null;
        int[] primaryIds = null;
        int[] backgroundIds = null;
        int[] overlayIds = null;
        int[] altOverlayIds = null;
        // Each image contributes a primary id from "value" and an overlay id from "overlay".
        // Either id defaults to 0 when its attribute is missing or not a resource reference.
        for (int eventType; (eventType = parser.getEventType()) != XmlPullParser.END_DOCUMENT; ) {
            eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                String tagName = parser.getName();
                if ("image".equals(tagName)) {
                    int size = 0;
                    boolean alt = false;
                    int primaryId = 0;
                    int secondaryId = 0;
                    int attrCount = parser.getAttributeCount();
                    for (int i = 0; i < attrCount; i++) {
                        String attrName = parser.getAttributeName(i);
                        switch (attrName) {
                            case "size":
                                size = sizeAttribute(i);
                                break;
                            case "value":
                                primaryId = parser.getAttributeResourceValue(i, 0);
                                break;
                            case "overlay":
                                secondaryId = parser.getAttributeResourceValue(i, 0);
                                break;
                            case "background":
                                alt = "light".equals(parser.getAttributeValue(i));
                                break;
                        }
                    }

                    // Must come before the lookup because parseIconSet removed these sizes from
                    // the breakpoints, so sizeIndex would throw for them.
                    if (this.maxSize != -1 && size > this.maxSize) {
                        continue;
                    }
                    
                    // With no sizes defined this throws "no size data". That happens even for an
                    // image without a size attribute, unlike composite icons.
                    int i = sizeIndex(size);

                    // Arrays are allocated on first use with one entry per breakpoint; breakpoints
                    // with no image keep id 0.
                    if (alt) {
                        if (backgroundIds == null) {
                            backgroundIds = new int[sizes.breakpoints.length];
                        }
                        if (altOverlayIds == null) {
                            altOverlayIds = new int[sizes.breakpoints.length];
                        }
                        backgroundIds[i] = primaryId;
                        altOverlayIds[i] = secondaryId;
                    } else {
                        if (primaryIds == null) {
                            primaryIds = new int[sizes.breakpoints.length];
                        }
                        if (overlayIds == null) {
                            overlayIds = new int[sizes.breakpoints.length];
                        }
                        primaryIds[i] = primaryId;
                        overlayIds[i] = secondaryId;
                    }
                } else if ("label".equals(tagName)) {
                    labelSpec = parseLabel();
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if ("dynamic-icon".equals(parser.getName())) {
                    break;
                }
            }
        }
        
        // With no usable images the name is not registered, so an earlier icon of the same name
        // survives.
        if (backgroundIds == null && primaryIds == null) {
            return;
        }
        
        // When only one variant was given, both variants share the same arrays, so either
        // background yields the same drawables.
        if (backgroundIds == null) {
            backgroundIds = primaryIds;
            altOverlayIds = overlayIds;
        } else if (primaryIds == null) {
            primaryIds = backgroundIds;
            overlayIds = altOverlayIds;
        }
        
        ShapedIcon shapedIcon = new ShapedIcon(this.resources, sizes, backgroundIds, primaryIds, altOverlayIds, overlayIds, shapeType, colorSelect, labelSpec);
        shapedIcon.offset = backgroundColor;
        shapedIcon.spacing = padding;
        shapedIcon.bounds = bounds;
        shapedIcon.tinted = tinted;
        shapedIcon.extraInfo = skew;
        shapedIcon.inset = overlayContrast;
        shapedIcon.flags = overlayAngle;
        shapedIcon.tintColor = tintColor;
        shapedIcon.tintMode = tintMode;

        icons.put(name, shapedIcon);
    }

    /**
     * Builds a SimpleIcon from one drawable id per breakpoint, kept in separate arrays for default
     * and background="light" images. Unlike composite and dynamic icons, label children are not
     * read here.
     */
    private void parseIcon() throws IOException, IconException, XmlPullParserException {
        int tintColor = 0;
        int tintMode = 0;
        int overlayContrast = 25;
        boolean overlayAbove = false;
        Rect bounds = null;
        IconMetrics extraInfo = null;
        
        String name = readName();
        if (name == null) {
            return;
        }
        
        int attributeCount = parser.getAttributeCount();
        for (int i = 0; i < attributeCount; i++) {
            String attributeName = parser.getAttributeName(i);
            switch (attributeName) {
                case "overlay-inset":
                    bounds = parseRect(parser.getAttributeValue(i));
                    break;
                case "overlay-mode":
                    if ("above".equals(parser.getAttributeValue(i))) {
                        overlayAbove = true;
                    }
                    break;
                case "overlay-skew":
                    extraInfo = parseSkew(parser.getAttributeValue(i));
                    break;
                case "hue":
                    tintColor = parser.getAttributeIntValue(i, 0);
                    break;
                case "saturation":
                    tintMode = parser.getAttributeIntValue(i, 0);
                    break;
                case "tint":
                    TintEntry tintEntry = tints().get(parser.getAttributeValue(i));
                    if (tintEntry != null) {
                        tintColor = tintEntry.hue;
                        tintMode = tintEntry.saturation;
                    }
                    break;
                case "overlay-contrast":
                    overlayContrast = intAttribute(i);
                    break;
            }
        }
        int[] primaryIds = null;
        int[] backgroundIds = null;
        for (int eventType; (eventType = parser.getEventType()) != XmlPullParser.END_DOCUMENT; ) {
            eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                String tagName = parser.getName();
                if ("image".equals(tagName)) {
                    int size = 0;
                    boolean alt = false;
                    int primaryId = 0;
                    int attrCount = parser.getAttributeCount();
                    for (int i = 0; i < attrCount; i++) {
                        String attrName = parser.getAttributeName(i);
                        switch (attrName) {
                            case "size":
                                size = sizeAttribute(i);
                                break;
                            case "value":
                                primaryId = parser.getAttributeResourceValue(i, 0);
                                break;
                            case "background":
                                alt = "light".equals(parser.getAttributeValue(i));
                                break;
                        }
                    }
                    // Same ordering reason as in parseDynamicIcon: oversized breakpoints were
                    // removed, so the lookup must not see them.
                    if (this.maxSize != -1 && size > this.maxSize) {
                        continue;
                    }
                    int i = sizeIndex(size);

                    if (alt) {
                        if (backgroundIds == null) {
                            backgroundIds = new int[sizes.breakpoints.length];
                        }
                        backgroundIds[i] = primaryId;
                    } else {
                        if (primaryIds == null) {
                            primaryIds = new int[sizes.breakpoints.length];
                        }
                        primaryIds[i] = primaryId;
                    }
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if ("icon".equals(parser.getName())) {
                    break;
                }
            }
        }

        // Nothing usable was declared, so the icon is dropped and any earlier icon of this name
        // stays.
        if (backgroundIds == null && primaryIds == null) {
            return;
        }

        // A missing variant reuses the other variant's array object.
        if (backgroundIds == null) {
            backgroundIds = primaryIds;
        } else if (primaryIds == null) {
            primaryIds = backgroundIds;
        }

        SimpleIcon icon = new SimpleIcon(this.resources, this.sizes, backgroundIds, primaryIds, colorSelect);
        icon.padding = bounds;
        icon.stretchable = overlayAbove;
        icon.border = extraInfo;
        icon.threshold = overlayContrast;
        
        icon.tintColor = tintColor;
        icon.tintLevel = tintMode;

        icons.put(name, icon);
    }
    
    /**
     * Reads the set-wide settings. Flags other than color-select take the result of comparing with
     * "true", so a later "false" clears them. color-select can only switch on.
     */
    private void parseIconSet() throws IconException {
        int attributeCount = parser.getAttributeCount();
        for (int i = 0; i < attributeCount; i++) {
            String attributeName = parser.getAttributeName(i);
            if ("sizes".equals(attributeName)) {
                String sizeText = parser.getAttributeValue(i);
                // The TreeSet sorts and removes duplicates. For example, "96,48,144,96,192" on a
                // high-density screen gives {48, 96, 144}, and on higher densities {48, 96, 144,
                // 192}. Integer.parseInt does not trim, so "48, 96" throws.
                String[] values = sizeText.split(",");
                Set<Integer> sizeSet = new TreeSet<>();
                for (String value : values) {
                    try {
                        int pixels = Integer.parseInt(value);
                        if (maxSize != -1 && pixels > maxSize) {
                            continue;
                        }
                        sizeSet.add(pixels);
                    } catch (NumberFormatException ex) {
                        throw new IconException("Invalid size attribute value (a comma-delimited list of px sizes is expected): " + "\"" + sizeText + "\"", ex);
                    }
                }
                if (sizes == null) {
                    int[] a = new int[sizeSet.size()];
                    int index = 0;
                    for (int value : sizeSet) {
                        a[index++] = value;
                    }
                    sizes = new IconSizes(a);
                }
                int[] a = new int[sizeSet.size()];
                int index = 0;
                for (int value : sizeSet) {
                    a[index++] = value;
                }
                // Replaces any breakpoints inherited from the including parser or set by an
                // earlier iconset element in this file.
                sizes = new IconSizes(a);
            } else if ("adaptive".equals(attributeName)) {
                adaptive = "true".equals(parser.getAttributeValue(i));                
            } else if ("reduced-icon-text-margin".equals(attributeName)) {
                reducedIconTextMargin = "true".equals(parser.getAttributeValue(i));
            } else if ("color-select".equals(attributeName)) {
                if ("true".equals(parser.getAttributeValue(i))) {
                    colorSelect = true;
                }
            }
        }
    }

    /**
     * Follows the "name" attribute as an XML resource reference; a value that is not a reference
     * reads as 0 and ends the method. The sub-parser adds icons, tints and shape style to the
     * shared map and state. Only its adaptive and margin flags come back here.
     */
    private void parseInclude() throws IconException {
        int attributeCount = parser.getAttributeCount();
        for (int i = 0; i < attributeCount; i++) {
            String attributeName = parser.getAttributeName(i);
            if ("name".equals(attributeName)) {
                int id = parser.getAttributeResourceValue(i, 0);
                if (id == 0) {
                    return;
                }
                if (!parsedIds.contains(id)) {
                    XmlResourceParser parser = resources.getXml(id);
                    // The id is recorded before recursing, so a file that includes itself,
                    // directly or through others, is not parsed again.
                    parsedIds.add(id);
                    // Receives the current breakpoints, so the included file's images are matched
                    // against them unless it declares its own iconset.
                    IconSetParser subParser = new IconSetParser(context, resources, parser, icons, parsedIds, sizes, state);
                    if (subParser.adaptive) {
                        adaptive = true;
                    }
                    if (subParser.reducedIconTextMargin) {
                        reducedIconTextMargin = true;
                    }
                }
            }
        }
    }

    /**
     * Reads only the attributes of the current label tag and consumes no events. The "value"
     * attribute must reference a string resource. When it is absent, or the resource lookup fails,
     * the method returns null; only the failed lookup is logged.
     */
    private OverlaySpec parseLabel() {
        int value = 0;
        float x = 0f, y = 0f;
        float xMargin = 0f;
        int backgroundColor = 0;
        int textColor = 0;
        float textSize = 0f;
        boolean uppercase = false;
        boolean lowercase = false;
        boolean bold = false;
        String typeface = null;

        int attrCount = parser.getAttributeCount();
        for (int i = 0; i < attrCount; i++) {
            String attrName = parser.getAttributeName(i);
            switch (attrName) {
                case "x":
                    x = parser.getAttributeFloatValue(i, 0);
                    break;
                case "y":
                    y = parser.getAttributeFloatValue(i, 0);
                    break;
                case "x-margin":
                    xMargin = parser.getAttributeFloatValue(i, 0);
                    break;
                case "value":
                    value = parser.getAttributeResourceValue(i, 0);
                    break;
                case "background-color":
                    backgroundColor = parseColor(parser.getAttributeValue(i));
                    break;
                case "text-color":
                    textColor = parseColor(parser.getAttributeValue(i));
                    break;
                case "text-size":
                    textSize = parser.getAttributeFloatValue(i, 0);
                    break;
                case "uppercase":
                    uppercase = parser.getAttributeBooleanValue(i, false);
                    break;
                case "lowercase":
                    lowercase = parser.getAttributeBooleanValue(i, false);
                    break;
                case "bold":
                    bold = parser.getAttributeBooleanValue(i, false);
                    break;
                case "typeface":
                    typeface = parser.getAttributeValue(i);
                    break;
            }
        }
        if (value == 0) {
            return null;
        } else {
            String text;
            try {
                text = resources.getString(value);
            } catch (Resources.NotFoundException ex) {
                Log.w(LOG_TAG, "Theme parse error, no value found for resource id: " + value);
                return null;
            }
            OverlaySpec labelSpec = new OverlaySpec(text, x, y, xMargin);
            labelSpec.setPadding(backgroundColor);
            labelSpec.setTextColor(textColor);
            labelSpec.setUpperCase(uppercase);
            labelSpec.setLowerCase(lowercase);
            labelSpec.setBold(bold);
            // Absent text-size reads as 0, so values below 1 are never passed on and the spec
            // keeps its own default.
            if (textSize >= 1) {
                labelSpec.setLetterSpacing(textSize);
            }
            if (typeface != null) {
                // "light" is the only recognised typeface; any other value is ignored.
                switch (typeface) {
                    case "light":
                        labelSpec.setTypeface(Fonts.light);
                        break;
                }
            }
            return labelSpec;
        }
    }
    
    /**
     * Collects per-breakpoint drawable ids like parseIcon, then adds a letter overlay and the
     * default shape from the shared state. Only a shape-icon-style element read earlier affects
     * this icon.
     */
    private void parseShapeIcon() throws IOException, IconException, XmlPullParserException {
        int[] backgroundIds = null;        
        int[] primaryIds = null;
        
        String name = readName();
        if (name == null) {
            return;
        }
        
        for (int eventType; (eventType = parser.getEventType()) != XmlPullParser.END_DOCUMENT; ) {
            eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                String tagName = parser.getName();
                if ("image".equals(tagName)) {
                    int size = 0;
                    boolean alt = false;
                    int primaryId = 0;
                    int attrCount = parser.getAttributeCount();
                    for (int i = 0; i < attrCount; i++) {
                        String attrName = parser.getAttributeName(i);
                        switch (attrName) {
                            case "size":
                                size = sizeAttribute(i);
                                break;
                            case "value":
                                primaryId = parser.getAttributeResourceValue(i, 0);
                                break;
                            case "background":
                                alt = "light".equals(parser.getAttributeValue(i));
                                break;
                        }
                    }
                    // Oversized images are skipped before the lookup, since parseIconSet removed
                    // their sizes from the breakpoints.
                    if (this.maxSize != -1 && size > this.maxSize) {
                        continue;
                    }
                    int i = -1;
                    int index = 0;
                    if (sizes == null) {
                        throw new IconException("Parse error, no size data.", null);
                    }

                    for (int arrayEntry : sizes.breakpoints) {
                        if (arrayEntry == size) {
                            i = index;
                            break;
                        }
                        index++;
                    }
                    if (i == -1) {
                        throw new IconException("Specified icon size is not in \"iconset\" element: " + size, null);
                    }

                    if (alt) {
                        if (backgroundIds == null) {
                            backgroundIds = new int[sizes.breakpoints.length];
                        }
                        backgroundIds[i] = primaryId;
                    } else {
                        if (primaryIds == null) {
                            primaryIds = new int[sizes.breakpoints.length];
                        }
                        primaryIds[i] = primaryId;
                    }
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if ("shape-icon".equals(parser.getName())) {
                    break;
                }
            }
        }

        // No usable images means no icon is registered under this name.
        if (backgroundIds == null && primaryIds == null) {
            return;
        }

        if (backgroundIds == null) {
            backgroundIds = primaryIds;
        } else if (primaryIds == null) {
            primaryIds = backgroundIds;
        }
        
        // Overlay glyph is a capital letter A-Z derived from the icon name.
        char ch = (char) ('A' + (name.hashCode() & 0x7fffffff) % 26);
        // Masking the sign bit keeps the remainder in 0..25, because Java's % keeps the dividend's
        // sign. For a hash of -1 the mask gives 2147483647, whose remainder by 26 is 23, so the
        // letter is 'X'.
        int overlayId = glyphResolver.colorForChar(ch);

        ShapeIcon shapeIcon = new ShapeIcon(this.resources, state.defaultShape, overlayId, this.sizes, backgroundIds, primaryIds, colorSelect);
        icons.put(name, shapeIcon);
    }
    
    /**
     * Updates the default shape in the shared state, which affects only shape-icons parsed after
     * this point, including those in files included afterwards. "none" clears the shape; unknown
     * values leave it unchanged.
     */
    private void parseShapeStyle() {
        for (int i = 0, attributeCount = parser.getAttributeCount(); i < attributeCount; i++) {
            String attributeName = parser.getAttributeName(i);
            if ("shape".equals(attributeName)) {
                String value = parser.getAttributeValue(i);
                if (value != null) {
                    switch (value) {
                        case "rect":
                            state.defaultShape = IconShape.RECT;
                            break;
                        case "roundrect":
                            state.defaultShape = IconShape.ROUNDRECT;
                            break;
                        case "circle":
                            state.defaultShape = IconShape.CIRCLE;
                            break;
                        case "none":
                            state.defaultShape = null;
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    
    /**
     * Defines a named hue/saturation pair that icons parsed later can reference through a "tint"
     * attribute. Missing values stay 0, and a second definition with the same name replaces the
     * first.
     */
    private void parseTint() {
        String name = readName();
        if (name == null) {
            return;
        }

        TintEntry tintEntry = new TintEntry();

        int attributeCount = parser.getAttributeCount();
        for (int i = 0; i < attributeCount; i++) {
            String attributeName = parser.getAttributeName(i);
            switch (attributeName) {
                case "hue":
                    tintEntry.hue = parser.getAttributeIntValue(i, 0);
                    break;
                case "saturation":
                    tintEntry.saturation = parser.getAttributeIntValue(i, 0);
                    break;
            }
        }
        tints().put(name, tintEntry);
    }

    /**
     * Relies on Color.parseColor, which accepts forms such as "#RRGGBB" and "#AARRGGBB". A null
     * value gives 0 silently; a value Color.parseColor rejects is logged and also gives 0.
     */
    private int parseColor(String value) {
        int color;
        if (value == null) {
            color = 0;
        } else {
            try {
                color = Color.parseColor(value);
            } catch (IllegalArgumentException ex) {
                Log.w(LOG_TAG, "Invalid color in icon set:" + value);
                color = 0;
            }
        }
        return color;
    }

    /**
     * Expects exactly four comma-separated integers in left, top, right, bottom order; "2,4,2,4"
     * gives Rect(2, 4, 2, 4). Whitespace around a number makes Integer.parseInt fail.
     */
    private Rect parseRect(String value) throws IconException {
        String[] values = value.split(",");
        if (values.length != 4) {
            throw new IconException("Invalid rect values:" + value, null);
        }
        try {
            int left = Integer.parseInt(values[0]);
            int top = Integer.parseInt(values[1]);
            int right = Integer.parseInt(values[2]);
            int bottom = Integer.parseInt(values[3]);
            return new Rect(left, top, right, bottom);
        } catch (NumberFormatException ex) {
            throw new IconException(ex);
        }
    }
    
    /**
     * Expects exactly four comma-separated floats, for example "0.1,0,2,0". Float.parseFloat trims
     * surrounding whitespace, so "0.1, 0, 2, 0" is also accepted, unlike parseRect.
     */
    private IconMetrics parseSkew(String value) throws IconException {
        String[] values = value.split(",");
        if (values.length != 4) {
            throw new IconException("Invalid skew values:" + value, null);
        }
        try {
            float x = Float.parseFloat(values[0]);
            float y = Float.parseFloat(values[1]);
            float tx = Float.parseFloat(values[2]);
            float ty = Float.parseFloat(values[3]);
            return new IconMetrics(x, y, tx, ty);
        } catch (NumberFormatException ex) {
            throw new IconException(ex);
        }        
    }
    
    /**
     * Value stored per tint name; both components default to 0 when the tint element omits them.
     */
    private static class TintEntry {        
        private int hue = 0;
        private int saturation = 0;
    }
    
    /**
     * One instance is created by the top-level parser and passed by reference to every included
     * parser.
     */
    private class ParseState {
        private IconShape defaultShape;
        private Map<String, TintEntry> tints;
    }
}
