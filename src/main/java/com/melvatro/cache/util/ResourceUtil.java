package com.melvatro.cache.util;

import java.util.Locale;

/**
 * MIME types and resource types from resource names.
 */
public final class ResourceUtil {

    /** the type of a data: URL that names none (RFC 2397) */
    public static final String defaultMimeType = "text/plain";

    private static final String[][] TYPES = {
            {"html", "text/html"}, {"htm", "text/html"}, {"xhtml", "application/xhtml+xml"},
            {"css", "text/css"}, {"txt", "text/plain"}, {"xml", "text/xml"}, {"js", "text/javascript"},
            {"png", "image/png"}, {"jpg", "image/jpeg"}, {"jpeg", "image/jpeg"}, {"gif", "image/gif"},
            {"bmp", "image/bmp"}, {"tif", "image/tiff"}, {"tiff", "image/tiff"}, {"svg", "image/svg+xml"},
            {"wmf", "image/wmf"}, {"ttf", "font/ttf"}, {"otf", "font/otf"}, {"woff", "font/woff"},
            {"pdf", "application/pdf"}};

    private ResourceUtil() {
    }

    /** @return the MIME type for the extension of the name, or application/octet-stream */
    public static String getMimeType(String name) {
        String ext = detectResourceType(name);
        for (String[] t : TYPES) {
            if (t[0].equals(ext)) {
                return t[1];
            }
        }
        return "application/octet-stream";
    }

    /**
     * @return the lower-case extension of the last path segment of a name or URL, without query
     * or fragment ("" if it has none)
     */
    public static String detectResourceType(String name) {
        String path = name;
        int cut = path.indexOf('?');
        if (cut >= 0) path = path.substring(0, cut);
        cut = path.indexOf('#');
        if (cut >= 0) path = path.substring(0, cut);
        int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        int dot = path.lastIndexOf('.');
        return dot > slash ? path.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
    }
}
