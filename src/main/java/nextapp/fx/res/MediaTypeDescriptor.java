package nextapp.fx.res;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import app.res.Strings;

public class MediaTypeDescriptor {

    /**
     * Declared before the static block so that its initializer runs first, because register writes
     * into it; placed below the block, it would still be null during registration. Only the static
     * initializer adds entries, so after class initialization the map is only read.
     */
    private static final Map<String, MediaTypeDescriptor> descriptorsByMimeType = new HashMap<>();

    /**
     * Result for null or unmatched types; it is never put in the map, so no lookup returns it
     * directly.
     */
    public final static MediaTypeDescriptor DEFAULT;

    static {
        register("audio/*", null, Strings.LABEL_AUDIO, "music");
        register("image/*", null, Strings.LABEL_IMAGE, "image");
        register("text/*", null, Strings.LABEL_TEXT, "text");
        register("video/*", null, Strings.LABEL_VIDEO, "video");

        register("text/plain", "txt", Strings.LABEL_TEXT_PLAIN, "text");
        register("text/x-beanshell", null, Strings.LABEL_TEXT_PLAIN, "script");
        // A label id of 0 marks an entry with no string resource, and getLabel then shows the MIME
        // type itself.
        register("application/x-iso9660-image", "iso", 0, "media_drive");
        register("application/x-apple-diskimage", "dmg", 0, "media_drive");
        register("application/gpx+xm", "gpx", 0, "gps");
        register("application/vnd.google-earth.kml+xml", "kml", 0, "gps");

        register("application/x-7z-compressed", "7z", 0, "package_archive_7z");
        register("application/bzip2", "bzip2", 0, "package_archive_bzip2");
        register("application/x-csh", null, 0, "script");
        register("application/x-deb", "deb", 0, "package_archive_debian");
        register("application/x-dalvik-executable", "dex", 0, "package_archive_dex");
        register("application/x-gzip", "gz", 0, "package_archive_gzip");
        register("application/java-archive", "jar", 0, "package_archive_jar");
        register("application/x-lzma", "lzma", 0, "package_archive_lzma");
        register("application/vnd.ms-cab-compressed", "cab", 0, "package_archive_cab");
        register("application/pgp", "pgp", 0, "pgp");
        register("application/pgp-keys", "asc", 0, "pgp");
        register("application/x-rar-compressed", "rar", 0, "package_archive_rar");
        register("application/x-rpm", "rpm", 0, "package_archive_rpm");

        register("application/x-sh", "sh", 0, "script");
        register("application/x-tar", "tar", 0, "package_archive_tar");
        register("application/x-compressed-tar", "tar.gz", 0, "package_archive_tar_gzip");
        register("application/x-bzip-compressed-tar", "tar.bz2", 0, "package_archive_tar_bzip2");
        register("application/x-xz-compressed-tar", "tar.xz", 0, "package_archive_tar_xz");
        register("application/x-lzma-compressed-tar", "tar.lzma", 0, "package_archive_tar_lzma");
        register("application/x-xz", "xz", 0, "package_archive_xz");
        register("application/x-compress", "Z", 0, "package_archive_z");
        register("application/zip", "zip", 0, "package_archive_zip");
        register("application/vnd.android.package-archive", "apk", 0, "package_android");
        register("application/x-executable", null, 0, "executable");
        register("application/x-msdownload", null, 0, "executable");
        register("text/html", "html", Strings.LABEL_HTML, "html");
        register("text/javascript", "js", 0, "script");

        register("application/vnd.openxmlformats-officedocument.wordprocessingml.document", "docx", Strings.LABEL_DOCUMENT_WORD, "document");
        register("application/vnd.oasis.opendocument.text", "odf", Strings.LABEL_DOCUMENT_ODF, "document");
        register("application/msword", "doc", Strings.LABEL_DOCUMENT_WORD, "document");
        register("application/vnd.openxmlformats-officedocument.presentationml.presentation", "pptx", Strings.LABEL_PRESENTATION_PPTX, "presentation");
        register("application/vnd.oasis.opendocument.presentation", "odf", Strings.LABEL_PRESENTATION_ODP, "presentation");
        register("application/vnd.ms-powerpoint", "ppt", Strings.LABEL_PRESENTATION_PPTX, "presentation");
        register("application/epub+zip", "epub", 0, "book");
        register("application/x-mobipocket-ebook", "mobi", 0, "book");
        register("application/pdf", "pdf", Strings.LABEL_DOCUMENT_PDF, "document_pdf");

        register("font/ttf", "ttf", 0, "font");
        register("font/otf", "otf", 0, "font");
        register("font/woff", "woff", 0, "font");
        register("font/woff2", "woff2", 0, "font");

        register("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "xlsx", Strings.LABEL_SPREADSHEET_XLSX, "spreadsheet");
        register("application/vnd.oasis.opendocument.spreadsheet", "ods", Strings.LABEL_SPREADSHEET_ODS, "spreadsheet");
        register("application/vnd.ms-excel", "xls", Strings.LABEL_SPREADSHEET_XLSX, "spreadsheet");
        register("application/rtf", "rtf", Strings.LABEL_DOCUMENT_RTF, "document");
        register("application/vnd.rn-realmedia", "rm", 0, "video");
        register("application/vnd.rn-realmedia-vbr", "rm", 0, "video");
        register("image/svg+xml", "svg", Strings.LABEL_DRAWING_SVG, "drawing");
        register("application/vnd.oasis.opendocument.graphics", "odg", Strings.LABEL_DRAWING_ODG, "drawing");
        register("text/vcard", "vcard", 0, "address_book");
        register("text/csv", "csv", Strings.LABEL_SPREADSHEET_CSV, "spreadsheet");

        register("text/x-sh", "sh", 0, "script");
        register("application/x-bittorrent", "torrent", 0, "download");
        register("application/x-mpegurl", "m3u8", 0, "playlist");
        register("audio/x-scpls", "scpls", 0, "playlist");

        register("x/x-infer-by-path", null, Strings.LABEL_SYSTEM_STORAGE, "system_storage");
        DEFAULT = new MediaTypeDescriptor("*/*", null, 0, "file_generic");
    }

    public final int labelResId;
    public final String mimeType;
    /**
     * May be null, as for the wildcard entries and the executables, and may hold a compound suffix
     * such as "tar.gz".
     */
    public final String extension;
    public final String category;
    public final boolean wildcard;

    private MediaTypeDescriptor(final String mimeType, final String extension, final int labelResId, final String category) {
        this.mimeType = mimeType;
        this.extension = extension;
        this.category = category;
        this.wildcard = mimeType.indexOf("/*") != -1;
        this.labelResId = labelResId;
    }

    public static MediaTypeDescriptor forMimeType(final String mimeType) {
        if (mimeType == null) return DEFAULT;
        MediaTypeDescriptor result = descriptorsByMimeType.get(mimeType);
        if (result == null) {
            // Fall back to the wildcard entry of the type's top-level part
            int i = mimeType.indexOf('/');
            String wildcardString = i != -1 ? mimeType.substring(0, i) + "/*" : mimeType + "/*";
            result = descriptorsByMimeType.get(wildcardString);
        }
        if (result == null) return DEFAULT;
        return result;
    }

    /**
     * The fourth argument is stored as the descriptor's category. A second call with the same MIME
     * type replaces the earlier descriptor, because HashMap.put overwrites the existing key.
     */
    private static synchronized void register(String mimeType, String extension, int labelResId, String iconName) {
        descriptorsByMimeType.put(mimeType, new MediaTypeDescriptor(mimeType, extension, labelResId, iconName));
    }

    public String getLabel(Context context) {
        if (labelResId == 0) return mimeType;
        return context.getString(labelResId);
    }
}
