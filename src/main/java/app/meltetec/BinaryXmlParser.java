/*
 * Converts an Android binary XML stream into indented, readable XML text, built entirely during
 * construction and returned by toString. ChunkParser drives the reading: each chunk header goes to
 * parseBody, which dispatches on the chunk type. The document chunk reads its nested chunks in
 * turn and picks up the string pool. Element, text and namespace chunks append to the shared out
 * buffer, with depth tracking indentation. Namespace prefixes are collected as names are written,
 * then inserted as xmlns declarations into the root tag once the whole document is done.
 */
package app.meltetec;

import android.util.Log;

import app.core3.ObjectUtils;
import app.task.CancelException;
import app.core.DebugFlags;
import app.error.IdGenerator;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A binary XML parser.
 * This class is a simple implementation for Android binary XML.
 */
@SuppressWarnings("Convert2Diamond")
public class BinaryXmlParser extends ChunkParser {
    /**
     * The greedy first group leaves only the final digit as the number, e.g. "res1" splits into
     * "res" and "1".
     */
    private static final Pattern NUMBERED_SUFFIX = Pattern.compile("(.*)(\\d+)");

    /**
     * Maps a namespace URI to the prefix written for it; filled by startNamespace chunks and by
     * namespacePrefix for URIs seen without one.
     */
    private final Map<String, String> namespaces = new HashMap<String, String>();
    private final StringBuilder out;
    private StringPool stringPool;
    /**
     * Current element nesting level; each level indents by one space.
     */
    private int depth;
    /**
     * Offset in out just after the root element's name, where xmlns declarations are inserted; -1
     * until the first start tag.
     */
    private int namespaceInsertPos = -1;
    private boolean namespacesWritten = false;

    public BinaryXmlParser(InputStream in) throws CancelException, IOException {
        super(in);
        this.out = new StringBuilder();

        // nextChunk returns null at end of stream and also after any chunk handled by parseBody,
        // which always returns null. The loop therefore continues only past top-level string pool
        // chunks.
        while(nextChunk() != null) { /* */ }
    }

    private String makeUniquePrefix(String prefix) {
        // First, find a prefix which is unique...
        Collection<String> prefixes = namespaces.values();
        // Bumps the numeric suffix until no other URI uses the prefix, e.g. "res" taken gives
        // "res1", then "res2"; if incrementSuffix gives up with null, a fixed marker is returned.
        while (prefix != null && prefixes.contains(prefix)) {
            prefix = incrementSuffix(prefix, 99);
        }
        return prefix == null ? "[ERROR]" : prefix;
    }

    /**
     * Returns the stored prefix for ns, or derives one from the text after its last slash, e.g.
     * "a/b/android" gives "android". A URI without a slash, or with a blank tail, gets "NS0". The
     * new prefix is made unique and remembered so later names reuse it.
     */
    private String namespacePrefix(String ns) {
        String existingPrefix = namespaces.get(ns);
        if (existingPrefix == null) {
            existingPrefix = "NS0";
            int lastSlashPos = ns.lastIndexOf('/');
            if (lastSlashPos != -1) {
                String suffix = ns.substring(lastSlashPos + 1);
                if (suffix.trim().length() != 0) {
                    existingPrefix = suffix;
                }
            }

            // Ensure the prefix is unique within this document...
            existingPrefix = makeUniquePrefix(existingPrefix);
            namespaces.put(ns, existingPrefix);
        }
        return existingPrefix;
    }

    /**
     * Adds one to a trailing number, or appends "1" if there is none, e.g. "NS0" becomes "NS1" and
     * "tools" becomes "tools1"; returns null when the new number would exceed max.
     */
    private static String incrementSuffix(String s, int max) {
        Matcher matcher = NUMBERED_SUFFIX.matcher(s);
        if (matcher.find()) {
            String root = matcher.group(1);
            String suffix = matcher.group(2);
            int index = ObjectUtils.parseIntOrThrow(suffix, 10) + 1;
            if (index > max) {
                return null;
            }
            return root + index;
        }
        else {
            return s + "1";
        }
    }

    private void indent() {
        for(int a = 0; a < depth; a++) {
            out.append(' ');
        }
    }

    private void appendName(String ns, String name) {
        if (ns != null) {
            out.append(namespacePrefix(ns));
            out.append(':');
        }
        out.append(name);
    }

    /**
     * Writes a value that has no string form as its raw data word in hex, e.g. data 255 is written
     * as {R.0xff}; nothing is written for null.
     */
    private void appendResourceRef(ResourceValue startRef) {
        if (startRef == null) {
            return;
        }

        out.append("{R.0x");
        out.append(Integer.toHexString(startRef.data));
        out.append('}');
    }

    /**
     * Skips the two leading ints, then reads the text reference and a typed value; text with no
     * pool string is shown by the typed value instead.
     */
    private void parseText(ChunkHeader header) throws IOException {
        reader.readInt();
        reader.readInt();
        String text = reader.readStringRef(stringPool);
        ResourceValue startElement = reader.readStartElement();

        indent();
        if (text == null) {
            appendResourceRef(startElement);
        }
        else {
            out.append(text);
        }
        out.append('\n');
    }

    private void endTag(ChunkHeader header) throws IOException {
        reader.readInt();
        reader.readInt();
        String namespace = reader.readStringRef(stringPool);
        String name = reader.readStringRef(stringPool);

        // Depth drops before indenting so the closing tag lines up with its opening tag.
        depth--;
        indent();
        out.append("</");
        appendName(namespace, name == null ? "???" : name);
        out.append(">\n");
    }

    private void startTag(ChunkHeader header) throws IOException {
        reader.readInt();
        reader.readInt();
        String namespace = reader.readStringRef(stringPool);
        String name = reader.readStringRef(stringPool);
        reader.readShort();
        reader.readShort();
        // Of the six shorts after the name, only the third is used, as the attribute count; the
        // others are read to keep the reader aligned with the attribute records.
        int attributeCount = reader.readShort();
        reader.readShort();
        reader.readShort();
        reader.readShort();

        indent();
        out.append('<');

        appendName(namespace, name == null ? "???" : name);

        // On the first start tag, we write xmlns attribute declarations in to create any needed namespaces
        if (!namespacesWritten) {
            namespacesWritten = true;
            // Recorded right after the root element's name, so the declarations inserted later
            // land before its attributes.
            namespaceInsertPos = out.length();
        }

        // Each attribute record is three string references followed by an eight-byte typed value;
        // an attribute without a raw string is shown by its value data.
        for (int i = 0; i < attributeCount; i++) {
            String ns = reader.readStringRef(stringPool);
            String attrName = reader.readStringRef(stringPool);
            String stringValue = reader.readStringRef(stringPool);
            ResourceValue startName = reader.readStartElement();

            out.append(' ');
            appendName(ns, attrName == null ? "???" : attrName);
            out.append('=');
            if (stringValue == null) {
                appendResourceRef(startName);
            } else {
                out.append('"');
                out.append(stringValue);
                out.append('"');
            }
        }
        out.append(">\n");

        depth++;

        // A debug check only: the position should equal header.end when the attributes were fully
        // consumed. ChunkParser skips any leftover bytes.
        int offset = reader.getPosition();
        if (DebugFlags.ENABLED) {
            Log.d(IdGenerator.logTag, "offset=" + offset + ", final=" + header.end + ", equal=" + (offset == header.end));
        }
    }

    /**
     * Reads the chunk's fields without using them, so the prefix mapping stays in effect for the
     * rest of the document.
     */
    private void endNamespace(ChunkHeader header) throws IOException {
        reader.readInt();
        reader.readInt();
        reader.readStringRef(stringPool);
        reader.readStringRef(stringPool);
    }

    private void startNamespace(ChunkHeader header) throws IOException {
        reader.readInt();
        reader.readInt();
        String prefix = reader.readStringRef(stringPool);
        String uri = reader.readStringRef(stringPool);
        // The file's own prefix replaces any derived one for that URI; a null prefix or URI leaves
        // the map unchanged.
        if (prefix != null && uri != null) {
            namespaces.put(uri, prefix);
        }
    }

    /**
     * Writes a placeholder with the chunk's type and size; ChunkParser skips its body bytes
     * afterwards.
     */
    private void unknownChunk(ChunkHeader header) {
        indent();
        out.append("{Unparsed chunk: Type 0x");
        out.append(Integer.toHexString(header.type));
        out.append(", Length ");
        out.append(header.chunkSize);
        out.append("}\n");
    }

    private void parseDocument(ChunkHeader header) throws CancelException, IOException {
        ChunkBase subChunk;
        // The document chunk's size covers all nested chunks, so reading goes on until the reader
        // passes its end. Nested chunks are handled recursively through nextChunk and parseBody.
        while (reader.getPosition() < header.end) {
            int before = reader.getPosition();
            subChunk = nextChunk();
            // No progress means the stream ended, since a header that hits end of stream consumes
            // nothing; stopping here avoids looping forever.
            if (reader.getPosition() == before) {
                break;
            }
            if (subChunk instanceof StringPool) {
                this.stringPool = (StringPool) subChunk;
            }
        }

        // Runs after all names have been written, so every prefix created by namespacePrefix is
        // included.
        insertNamespaces();
    }

    private void skipChunk(ChunkHeader header) {
        // Deliberately empty.
    }

    private void insertNamespaces() {
        // Nothing is inserted when no start tag was seen or no namespace was used.
        if (namespaceInsertPos == -1 || namespaces.size() == 0) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (String namespace : namespaces.keySet()) {
            String prefix = namespaces.get(namespace);
            sb.append(" xmlns:");
            sb.append(prefix);
            sb.append("=\"");
            sb.append(namespace);
            sb.append('"');
        }

        // Inserting at the saved offset puts all declarations inside the root tag, e.g. <root
        // xmlns:android="a/b/android" attr=...>.
        out.insert(namespaceInsertPos, sb);
    }

    @Override
    ChunkBase parseBody(ChunkHeader header) throws CancelException, IOException {
        // Any type not listed here gets a placeholder through unknownChunk. String pool chunks
        // never arrive here because ChunkParser handles them first.
        switch(header.type) {
            case 0x3:
                parseDocument(header);
                break;
            case 0x100:
                startNamespace(header);
                break;
            case 0x101:
                endNamespace(header);
                break;
            case 0x102:
                startTag(header);
                break;
            case 0x103:
                endTag(header);
                break;
            case 0x104:
                parseText(header);
                break;
            case 0x180:
                skipChunk(header);
                break;
            default:
                unknownChunk(header);
        }
        // Always null, so the caller's nextChunk result is null for every chunk that is not a
        // string pool.
        return null;
    }

    @Override
    public String toString() {
        return out.toString();
    }
}
