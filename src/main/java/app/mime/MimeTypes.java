/*
 * Maps file names to MIME type strings and sorts type strings into families. A static block fills
 * an extension table and several fixed sets once, then wraps each of them read-only so every
 * caller shares them. getMimeType looks up a name's extension and treats a compressed tar's double
 * extension as one key. The is* predicates test a type either by prefix or by membership in those
 * sets. normalizeMimeType removes the first x- marker that follows a slash.
 */
package app.mime;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class MimeTypes {

    /**
     * Every extension here is mapped to text/plain by a single putForKeys call below.
     */
    private static final String[] TEXT_EXTENSIONS = new String[] {
        "asm", "awk", "asp", "bas", "bat", "c", "cc", "cls", "cmd", "conf", "cpp", "cxx", "cs", "dart", "dtd", "gradle",
        "h", "inf", "info", "java", "json", "jsp", "kt", "ini", "lex", "log", "mk", "nfo", "php", "pl", "prop",
        "properties", "py", "r", "rc", "rs", "s", "sv", "sql", "sub", "swift", "txt", "text", "url", "v", "xsl",
        "xslt", "y"
    };

    /**
     * MIME types for multimedia container formats.
     */
    private static final Set<String> MEDIA_CONTAINER_TYPES;

    /**
     * Extension (without the dot) to type; two-part keys such as tar.gz exist so that getMimeType
     * can choose them over the last extension alone.
     */
    private static final Map<String, String> EXTENSION_TO_MIME;

    /**
     * These are extensions, not types: getMimeType joins them with a preceding .tar to form keys
     * such as tar.gz.
     */
    public static final Collection<String> COMPRESSED_EXTENSIONS;

    /**
     * Types that isDocumentType and isDocumentOrText accept; the google-apps entries never appear
     * as values in EXTENSION_TO_MIME, so they only match types obtained some other way.
     */
    public static final Collection<String> DOCUMENT_TYPES;

    /**
     * Archive and compressed formats, public for callers; no method in this class tests against
     * it.
     */
    public static final Collection<String> ARCHIVE_TYPES;

    /**
     * Types outside text/ that isTextual and isScriptOrText still accept.
     */
    public static final Collection<String> SCRIPT_TYPES;

    /**
     * Extra types that isTextual accepts and isScriptOrText does not.
     */
    public static final Collection<String> XML_LIKE_TYPES;

    static {
        Set<String> s = new HashSet<>();
        s.add("application/vnd.rn-realmedia");
        s.add("application/vnd.rn-realmedia-vbr");
        s.add("application/ogg");
        MEDIA_CONTAINER_TYPES = Collections.unmodifiableSet(s);

        // Filled as a mutable map first; putForKeys gives one type to several extensions, and a
        // key written again later replaces its earlier value.
        final MultiKeyMap<String, String> map = new MultiKeyMap<>();
        map.putForKeys(TEXT_EXTENSIONS, "text/plain");
        map.putForKeys(new String[] { "3gp", "3gpp" }, "video/3gpp");
        map.putForKeys(new String[] { "7z" }, "application/x-7z-compressed");
        map.putForKeys(new String[] { "aac" }, "audio/aac");
        map.putForKeys(new String[] { "apk" }, "application/vnd.android.package-archive");
        map.putForKeys(new String[] { "asc" }, "application/pgp-keys");
        map.putForKeys(new String[] { "atom" }, "application/atom+xml");
        map.putForKeys(new String[] { "avi" }, "video/x-msvideo");
        map.putForKeys(new String[] { "bmp" }, "image/bmp");
        map.putForKeys(new String[] { "bsh" }, "text/x-beanshell");
        map.putForKeys(new String[] { "bz2" }, "application/bzip2");
        map.putForKeys(new String[] { "cab" }, "application/vnd.ms-cab-compressed");
        map.putForKeys(new String[] { "css" }, "text/css");
        map.putForKeys(new String[] { "csv" }, "text/csv");
        map.putForKeys(new String[] { "cue" }, "application/x-cue");
        map.putForKeys(new String[] { "db" }, "application/x-sqlite3");
        map.putForKeys(new String[] { "deb" }, "application/x-deb");
        map.putForKeys(new String[] { "dex", "odex" }, "application/x-dalvik-executable");
        map.putForKeys(new String[] { "doc", "dot" }, "application/msword");
        map.putForKeys(new String[] { "docx", "docm" }, "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        map.putForKeys(new String[] { "divx" }, "video/x-divx");
        map.putForKeys(new String[] { "dmg" }, "application/x-apple-diskimage");
        map.putForKeys(new String[] { "epub" }, "application/epub+zip");
        map.putForKeys(new String[] { "exe", "dll" }, "application/x-msdownload");
        map.putForKeys(new String[] { "flac" }, "audio/flac");
        map.putForKeys(new String[] { "flv" }, "video/x-flv");
        map.putForKeys(new String[] { "fxconfig" }, "application/vnd.nextapp.fx.config");
        map.putForKeys(new String[] { "gif" }, "image/gif");
        map.putForKeys(new String[] { "glb" }, "model/gltf-binary");
        map.putForKeys(new String[] { "gltf" }, "model/gltf+json");
        map.putForKeys(new String[] { "gnumeric" }, "application/x-gnumeric");
        map.putForKeys(new String[] { "gpx" }, "application/gpx+xm");
        map.putForKeys(new String[] { "gz", "gzip" }, "application/x-gzip");
        map.putForKeys(new String[] { "html", "htm" }, "text/html");
        map.putForKeys(new String[] { "ico" }, "image/vnd.microsoft.icon");
        map.putForKeys(new String[] { "iso" }, "application/x-iso9660-image");
        map.putForKeys(new String[] { "jpeg", "jpg", "jpe", "jps" }, "image/jpeg");
        map.putForKeys(new String[] { "jar", "ear", "war" }, "application/java-archive");
        map.putForKeys(new String[] { "js" }, "text/javascript");
        map.putForKeys(new String[] { "kml" }, "application/vnd.google-earth.kml+xml");
        map.putForKeys(new String[] { "lzma" }, "application/x-lzma");
        map.putForKeys(new String[] { "m3u", "m3u8" }, "application/x-mpegurl");
        map.putForKeys(new String[] { "m4a" }, "audio/mp4");
        map.putForKeys(new String[] { "m4b" }, "audio/m4b");
        map.putForKeys(new String[] { "mkv" }, "video/x-matroska");
        map.putForKeys(new String[] { "mobi" }, "application/x-mobipocket-ebook");
        map.putForKeys(new String[] { "mp3" }, "audio/mpeg");
        map.putForKeys(new String[] { "mp4", "m4v" }, "video/mp4");
        map.putForKeys(new String[] { "mpeg", "mp2", "mpa", "mpe", "mpg", "mpv2" }, "video/mpeg");
        map.putForKeys(new String[] { "m2ts", "mts", "ts" }, "video/mp2t");
        map.putForKeys(new String[] { "mov" }, "video/quicktime");
        map.putForKeys(new String[] { "mpo" }, "image/mpo");
        map.putForKeys(new String[] { "odt" }, "application/vnd.oasis.opendocument.text");
        map.putForKeys(new String[] { "ods" }, "application/vnd.oasis.opendocument.spreadsheet");
        map.putForKeys(new String[] { "odp" }, "application/vnd.oasis.opendocument.presentation");
        map.putForKeys(new String[] { "odg" }, "application/vnd.oasis.opendocument.graphics");
        map.putForKeys(new String[] { "ogg", "oga", "opus", "spx" }, "audio/ogg");
        map.putForKeys(new String[] { "ogv" }, "video/ogg");
        map.putForKeys(new String[] { "otf" }, "font/otf");
        map.putForKeys(new String[] { "pdf" }, "application/pdf");
        map.putForKeys(new String[] { "pgp", "gpg" }, "application/pgp");
        map.putForKeys(new String[] { "png", "pns" }, "image/png");
        map.putForKeys(new String[] { "pls" }, "audio/x-scpls");
        map.putForKeys(new String[] { "ps" }, "application/postscript");
        map.putForKeys(new String[] { "ppt", "pot", "pps" }, "application/vnd.ms-powerpoint");
        map.putForKeys(new String[] { "pptx", "pptm" }, "application/vnd.openxmlformats-officedocument.presentationml.presentation");
        map.putForKeys(new String[] { "ra", "ram" }, "audio/x-pn-realaudio");
        map.putForKeys(new String[] { "rm" }, "application/vnd.rn-realmedia");
        map.putForKeys(new String[] { "rmvb" }, "application/vnd.rn-realmedia-vbr");
        map.putForKeys(new String[] { "rpm" }, "application/x-rpm");
        map.putForKeys(new String[] { "rv" }, "video/vnd.rn-realvideo");
        map.putForKeys(new String[] { "rss" }, "application/rss+xml");
        map.putForKeys(new String[] { "rtf" }, "application/rtf");
        map.putForKeys(new String[] { "sgml" }, "text/sgml");
        map.putForKeys(new String[] { "sh" }, "application/x-sh");
        map.putForKeys(new String[] { "smil" }, "application/smil+xml");
        map.putForKeys(new String[] { "svg" }, "image/svg+xml");
        map.putForKeys(new String[] { "srt" }, "application/x-subrip");
        map.putForKeys(new String[] { "swf" }, "application/x-shockwave-flash");
        map.putForKeys(new String[] { "tar" }, "application/x-tar");
        // Two-part keys are reached only through getMimeType's .tar joining; for example,
        // archive.tar.gz is looked up as tar.gz.
        map.putForKeys(new String[] { "tar.gz", "tgz" }, "application/x-compressed-tar");
        map.putForKeys(new String[] { "tar.bz2", "tbz2", "tbz" }, "application/x-bzip-compressed-tar");
        map.putForKeys(new String[] { "tar.lzma" }, "application/x-lzma-compressed-tar");
        map.putForKeys(new String[] { "tar.xz" }, "application/x-xz-compressed-tar");
        map.putForKeys(new String[] { "tex" }, "application/x-latex");
        map.putForKeys(new String[] { "tiff", "tif" }, "image/tiff");
        map.putForKeys(new String[] { "ttf" }, "font/ttf");
        map.putForKeys(new String[] { "woff" }, "font/woff");
        map.putForKeys(new String[] { "woff2" }, "font/woff");
        map.putForKeys(new String[] { "torrent" }, "application/x-bittorrent");
        map.putForKeys(new String[] { "vcf" }, "text/vcard");
        map.putForKeys(new String[] { "wav" }, "audio/wav");
        map.putForKeys(new String[] { "webm" }, "video/webm");
        map.putForKeys(new String[] { "webp" }, "image/webp");
        map.putForKeys(new String[] { "wma" }, "audio/x-ms-wma");
        map.putForKeys(new String[] { "wmv" }, "video/x-ms-wmv");
        map.putForKeys(new String[] { "xcf" }, "image/xcf");
        map.putForKeys(new String[] { "xls", "xla", "xlc", "xlm", "xlt", "xlw" }, "application/vnd.ms-excel");
        map.putForKeys(new String[] { "xlsx", "xlsm" }, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        // rss and atom were mapped above, but these puts run later and overwrite them, so both
        // extensions look up as text/xml.
        map.putForKeys(new String[] { "xml", "rss", "atom" }, "text/xml");
        map.putForKeys(new String[] { "xps", "oxps" }, "application/oxps");
        map.putForKeys(new String[] { "xz" }, "application/x-xz");
        map.putForKeys(new String[] { "z" }, "application/x-compress");
        map.putForKeys(new String[] { "zip" }, "application/zip");
        // Plain HashMap.put, used for single keys.
        map.put("rar", "application/x-rar-compressed");
        // Multi-volume RAR parts: r00 .. r99
        for(int i = 0; i < 100; i++) {
            // Values of i below 10 get a padded zero, so i = 7 yields r07 rather than r7, while i
            // = 42 yields r42.
            map.put(i < 10 ? ("r0" + i) : ("r" + i), "application/x-rar-compressed");
        }

        // Wrapping happens after all puts, so lookups see the finished table and callers cannot
        // change it.
        EXTENSION_TO_MIME = Collections.unmodifiableMap(map);

        final Collection<String> compressed = new HashSet<>();
        compressed.add("gz");
        compressed.add("bz2");
        compressed.add("lzma");
        compressed.add("xz");
        COMPRESSED_EXTENSIONS = Collections.unmodifiableCollection(compressed);

        final Collection<String> documentTypes = new HashSet<>();
        documentTypes.add("application/epub+zip");
        documentTypes.add("application/x-gnumeric");
        documentTypes.add("application/vnd.google-earth.kml+xml");
        documentTypes.add("application/vnd.google-apps.document");
        documentTypes.add("application/vnd.google-apps.form");
        documentTypes.add("application/vnd.google-apps.presentation");
        documentTypes.add("application/vnd.google-apps.spreadsheet");
        documentTypes.add("application/gpx+xm");
        documentTypes.add("application/vnd.ms-excel");
        documentTypes.add("application/vnd.ms-powerpoint");
        documentTypes.add("application/msword");
        documentTypes.add("application/vnd.oasis.opendocument.graphics");
        documentTypes.add("application/vnd.oasis.opendocument.presentation");
        documentTypes.add("application/vnd.oasis.opendocument.spreadsheet");
        documentTypes.add("application/vnd.oasis.opendocument.text");
        documentTypes.add("application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        documentTypes.add("application/vnd.openxmlformats-officedocument.presentationml.presentation");
        documentTypes.add("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        documentTypes.add("application/pdf");
        documentTypes.add("application/postscript");
        documentTypes.add("application/rss+xml");
        documentTypes.add("application/rtf");
        DOCUMENT_TYPES = Collections.unmodifiableCollection(documentTypes);

        final Collection<String> archiveTypes = new HashSet<>();
        archiveTypes.add("application/x-apple-diskimage");
        archiveTypes.add("application/bzip2");
        archiveTypes.add("application/x-gzip");
        archiveTypes.add("application/x-lzma");
        archiveTypes.add("application/vnd.ms-cab-compressed");
        archiveTypes.add("application/x-rar-compressed");
        archiveTypes.add("application/x-tar");
        archiveTypes.add("application/x-bzip-compressed-tar");
        archiveTypes.add("application/x-compressed-tar");
        archiveTypes.add("application/x-lzma-compressed-tar");
        archiveTypes.add("application/x-xz-compressed-tar");
        archiveTypes.add("application/x-xz");
        archiveTypes.add("application/x-compress");
        archiveTypes.add("application/zip");
        ARCHIVE_TYPES = Collections.unmodifiableCollection(archiveTypes);

        final Collection<String> scriptTypes = new HashSet<>();
        scriptTypes.add("application/x-csh");
        scriptTypes.add("application/rtf");
        scriptTypes.add("application/x-sh");
        SCRIPT_TYPES = Collections.unmodifiableCollection(scriptTypes);

        final Collection<String> xmlLikeTypes = new HashSet<>();
        xmlLikeTypes.add("application/atom+xml");
        xmlLikeTypes.add("application/x-cue");
        xmlLikeTypes.add("application/vnd.google-earth.kml+xml");
        xmlLikeTypes.add("application/gpx+xm");
        xmlLikeTypes.add("application/rss+xml");
        xmlLikeTypes.add("application/smil+xml");
        xmlLikeTypes.add("application/x-ssa");
        xmlLikeTypes.add("application/x-ass");
        xmlLikeTypes.add("application/x-subrip");
        XML_LIKE_TYPES = Collections.unmodifiableCollection(xmlLikeTypes);
    }

    /**
     * Takes the extension from PathUtils; for gz, bz2, lzma or xz, it checks whether the name with
     * that extension stripped ends in .tar and, if so, looks up the joined key. Example:
     * backup.tar.xz gives xz, the rest ends in .tar, the key becomes tar.xz, and the result is
     * application/x-xz-compressed-tar; notes.xz keeps xz and gives application/x-xz. An extension
     * absent from the table returns null.
     */
    public static String getMimeType(String filename) {
        String ext = PathUtils.getExtension(filename, true);
        if(COMPRESSED_EXTENSIONS.contains(ext)) {
            String strippedName = PathUtils.stripExtension(filename);
            if(strippedName.endsWith(".tar")) {
                ext = "tar." + ext;
            }
        }
        return EXTENSION_TO_MIME.get(ext);
    }

    /**
     * Exact membership test; a null or unlisted type gives false.
     */
    public static boolean isDocumentType(String type) {
        return DOCUMENT_TYPES.contains(type);
    }

    public static boolean isAudio(String type) {
        return type != null && type.startsWith("audio/");
    }

    /**
     * True for video/ and audio/ prefixes and also for the listed container types, which start
     * with application/ and would otherwise fail both prefix tests.
     */
    public static boolean isMedia(String type) {
        return isVideo(type) || isAudio(type) || isMediaContainer(type);
    }

    /**
     * Text by prefix, or a listed document type; null gives false on both tests.
     */
    public static boolean isDocumentOrText(String type) {
        return isText(type) || isDocumentType(type);
    }

    public static boolean isImage(String type) {
        return type != null && type.startsWith("image/");
    }

    /**
     * The null check comes before the set lookup.
     */
    public static boolean isMediaContainer(String type) {
        return type != null && MEDIA_CONTAINER_TYPES.contains(type);
    }

    public static boolean isText(String type) {
        return type != null && type.startsWith("text/");
    }

    /**
     * The widest textual test: a text/ prefix, SCRIPT_TYPES or XML_LIKE_TYPES; null gives false.
     */
    public static boolean isTextual(String type) {
        return type != null && (
            type.startsWith("text/") || SCRIPT_TYPES.contains(type) || XML_LIKE_TYPES.contains(type)
        );
    }

    /**
     * Like isTextual but without the XML-like set, so application/x-subrip passes there and fails
     * here.
     */
    public static boolean isScriptOrText(String mimeType) {
        return mimeType != null && (
            mimeType.startsWith("text/") || SCRIPT_TYPES.contains(mimeType)
        );
    }

    public static boolean isVideo(String type) {
        return type != null && type.startsWith("video/");
    }

    /**
     * Removes the first /x- but keeps its slash. Example: application/x-gzip has /x- at 11; the
     * result is substring(0, 12) "application/" plus substring(14) "gzip", giving
     * application/gzip. A type without /x- is returned unchanged, and null stays null.
     */
    public static String normalizeMimeType(String type) {
        if(type == null) return null;
        int pos = type.indexOf("/x-");
        if(pos == -1) return type;
        return type.substring(0, pos + 1) + type.substring(pos + 3);
    }

    /**
     * A HashMap with a helper that puts one value under many keys; repeated keys keep the value
     * written last.
     */
    private static class MultiKeyMap<K, V> extends HashMap<K, V> {

        private void putForKeys(K[] keys, V value) {
            for(K k : keys) {
                this.put(k, value);
            }
        }

    }

}
