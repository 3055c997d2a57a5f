/*
 * Decodes "data:" URLs into bytes held in memory. The text between "data:" and the first comma
 * gives the MIME type and an optional base64 or charset parameter. The text after the comma is
 * either base64-decoded or URL-decoded with a charset. Results are marked not cacheable, and
 * getResourceAsStream just wraps the decoded bytes.
 */
package com.melvatro.cache;

import com.melvatro.ResourceProvider;
import com.melvatro.cache.util.ResourceUtil;
import com.melvatro.util.Base64Util;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLDecoder;

public class EmbeddedResourceProvider extends ResourceProvider {

    public boolean canLoad(String url, FileCache cache) {
        return (url != null && url.startsWith("data:"));
    }

    public BufferedInputStream getResourceAsStream(String url, FileCache cache) throws IOException {
        byte[] bytes = getResourceAsBytes(url, cache);
        return new BufferedInputStream(new ByteArrayInputStream(bytes));
    }

    /**
     * The MIME type starts as the default and is replaced only when the header names one.
     */
    public byte[] getResourceAsBytes(String name, FileCache cache) throws IOException {
        logLevel = cache.getLogLevel();
        mimeType = ResourceUtil.defaultMimeType;
        int p = 0;
        // A comma must exist and not be the first character, or the URL is rejected below.
        if ((p = name.indexOf(',')) > 0) {
            // Example: "data:image/png;base64,iVBO" gives head "image/png;base64" and payload
            // "iVBO".
            String head = name.substring("data:".length(), p);
            int semi;
            // With a ';', the part before it is the MIME type. The part after it must be "base64",
            // a charset parameter, or both; any other parameter is rejected.
            if ((semi = head.indexOf(';')) >= 0) {
                mimeType = head.substring(0, semi);
                if (mimeType == null || "".equals(mimeType)) mimeType = ResourceUtil.defaultMimeType;
                String part = name.substring(p + 1);
                head = head.substring(semi + 1).trim();
                // Matches "base64" alone or as the last parameter, as in
                // "text/plain;charset=UTF-8;base64".
                if ("base64".equalsIgnoreCase(head) || head.toLowerCase().endsWith(";base64")) {
                    // undo percent-encoding inside the base64 payload
                    if ((p = part.indexOf('%')) >= 0) {
                        StringBuilder sb = new StringBuilder(part.substring(0, p));
                        for (int k = p; k < part.length(); k++) {
                            char ch = part.charAt(k);
                            char n1, n2;
                            // Both characters after '%' are checked before parsing. Example: "%2B"
                            // parses as hex 2B, 43, giving '+', and the loop skips the two digits.
                            // A '%' without two such characters is copied unchanged.
                            if (k < part.length() - 2
                                    && ch == '%' && (n1 = part.charAt(k + 1)) >= '0' && n1 <= 'f'
                                    && (n2 = part.charAt(k + 2)) >= '0' && n2 <= 'f') {
                                sb.append((char) Integer.parseInt("" + n1 + n2, 16));
                                k += 2;
                            } else {
                                sb.append(ch);
                            }
                        }
                        part = sb.toString();
                    }
                    return Base64Util.decodeBase64(part, logLevel);
                } else if (head != null && head.startsWith("charset")) {
                    String charset;
                    int eq;
                    // "charset=UTF-8" yields "UTF-8"; a bare "charset" uses the cache default. The
                    // payload is URL-decoded with the named charset, then encoded in the same
                    // one.
                    if ((eq = head.indexOf("=")) > 0) {
                        charset = head.substring(eq + 1).trim();
                    } else {
                        charset = cache.encoding;
                    }
                    // The same charset decodes the percent-escapes and encodes the result back to
                    // bytes.
                    part = URLDecoder.decode(name.substring(p + 1), charset);
                    return part.getBytes(charset);
                } else {
                    throw new MalformedURLException(head + " not supported: " + name.substring(0, p));
                }
            } else {
                // With no ';' the whole header is the MIME type, so "data:text/plain,a%20b" yields
                // the bytes of "a b" in the cache encoding.
                mimeType = head;
                if (mimeType == null || "".equals(mimeType)) mimeType = ResourceUtil.defaultMimeType;
                String part = URLDecoder.decode(name.substring(p + 1), cache.encoding);
                return part.getBytes(cache.encoding);
            }
        } else {
            // A missing comma, or one directly after "data:"'s payload start position 0, is
            // reported as a malformed URL.
            throw new MalformedURLException("invalid embedded image URL: " + name);
        }
    }

    public boolean dontCache() {
        return true;
    }
}
