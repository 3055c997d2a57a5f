/*
 * Opens a connection for a cache href and returns the body stream, or reports the outcome as an
 * exception or null. The href is first made absolute, stripped of its fragment and given the
 * session id. Proxy, timeouts, user agent, authorization and cookies then come from the FileCache,
 * whose proxy and basicAuth fields it fills in. The mime type, encoding and final URL are left on
 * inherited fields for the caller, and the next call overwrites them.
 */
package com.melvatro.cache;

import com.melvatro.ResourceProvider;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Loads "http:" resources through HttpURLConnection: proxy, basic authentication, cookies,
 * session id and timeouts come from the file cache; a redirect is handed back to the cache
 * as a RedirectException.
 */
public class WebResourceProvider extends ResourceProvider {

    protected String scheme() {
        return "http:";
    }

    /**
     * A scheme-relative "//host/..." takes the scheme of the base URL.
     */
    private static String absolute(String href, FileCache cache) {
        if (!href.startsWith("//")) return href;
        return (cache.baseUrl != null && cache.baseUrl.startsWith("https:") ? "https:" : "http:") + href;
    }

    @Override
    public boolean canLoad(String href, FileCache cache) {
        return href != null && absolute(href, cache).startsWith(scheme());
    }

    @Override
    public BufferedInputStream getResourceAsStream(String href, FileCache cache) throws IOException {
        logLevel = cache.getLogLevel();
        mimeType = null;
        encoding = null;
        finalUrl = null;
        href = absolute(href, cache);
        int hash = href.indexOf('#');
        // The fragment is never sent to the server, and hash > 0 leaves an href that starts with
        // '#' whole.
        if (hash > 0) href = href.substring(0, hash);
        if (cache.sessionId != null && cache.appendSessionId && href.indexOf(";" + cache.sessionIdVarName + "=") < 0) {
            int q = href.indexOf('?');
            String sid = ";" + cache.sessionIdVarName + "=" + cache.sessionId;
            href = q < 0 ? href + sid : href.substring(0, q) + sid + href.substring(q);
        }
        if (cache.properties != null) {
            // The value is written back into the cache, so the properties are read only while the
            // field is still null.
            if (cache.proxy == null)
                cache.proxy = cache.properties.getProperty(FileCache.HTTP_PROXY_PROPERTY);
            if (cache.basicAuth == null)
                cache.basicAuth = cache.properties.getProperty(FileCache.BASIC_AUTHENTICATION_PROPERTY);
        }
        URL url = new URL(href);
        URLConnection conn = null;
        if (cache.proxy != null && cache.proxy.length() > 0)
            conn = ProxyConnector.openProxyConnection(url, cache);
        // A null from ProxyConnector falls back to a direct connection.
        if (conn == null)
            conn = url.openConnection();
        connection = conn;
        if (cache.socketTimeout > 0) {
            conn.setConnectTimeout(cache.socketTimeout);
            conn.setReadTimeout(cache.socketTimeout);
        }
        if (cache.fakeBrowser)
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
        if (cache.basicAuth != null && cache.basicAuth.length() > 0) {
            // "user:password" is encoded here; anything else is taken as already encoded
            String credentials = cache.basicAuth.indexOf(':') < 0 ? cache.basicAuth
                    : Base64.getEncoder().encodeToString(cache.basicAuth.getBytes(StandardCharsets.UTF_8));
            conn.setRequestProperty("Authorization", "Basic " + credentials);
        }
        CookieManager cookies = cache.getCookieManager();
        cookies.setCookies(conn, cache.sessionIdVarName.toUpperCase(), cache.sessionId);
        log(128, "opening " + href);
        if (conn instanceof HttpURLConnection) {
            HttpURLConnection http = (HttpURLConnection) conn;
            http.setInstanceFollowRedirects(false);
            int code = http.getResponseCode();
            cookies.storeCookies(conn);
            if (code >= 300 && code < 400 && http.getHeaderField("Location") != null) {
                String location = new URL(url, http.getHeaderField("Location")).toString();
                http.disconnect();
                throw new RedirectException(location);
            }
            // With httpErrorsEnabled the message is kept in cache.httpError and thrown; otherwise
            // it is only logged and null is returned.
            if (code >= 400) {
                String error = "HTTP " + code + " " + http.getResponseMessage() + ": " + href;
                http.disconnect();
                if (cache.httpErrorsEnabled) {
                    cache.httpError = error;
                    throw new IOException(error);
                }
                log(8, error);
                return null;
            }
        }
        finalUrl = conn.getURL();
        String type = conn.getContentType();
        if (type != null) {
            int semi = type.indexOf(';');
            mimeType = (semi < 0 ? type : type.substring(0, semi)).trim();
            // For example, "text/html; charset=\"UTF-8\"; x=y" gives mime type text/html and
            // encoding UTF-8, with the later parameter and the quotes cut off.
            int cs = type.toLowerCase().indexOf("charset=");
            if (cs > 0) {
                encoding = type.substring(cs + 8).trim();
                int end = encoding.indexOf(';');
                if (end > 0) encoding = encoding.substring(0, end);
                encoding = encoding.replace("\"", "").trim();
            }
        }
        return new BufferedInputStream(conn.getInputStream());
    }
}
