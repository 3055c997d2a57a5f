/*
 * Keeps one ordered name-to-value map per cache and writes it out as the single Cookie request
 * header. The provider calls setCookies before each request and storeCookies once the response
 * code is known, so a cookie set by one response goes out with every later request. Every method
 * locks the instance.
 */
package com.melvatro.cache;

import java.net.URLConnection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Cookies sent with every HTTP request of a file cache: the ones set by the caller and the ones
 * the servers set in their responses.
 */
public class CookieManager {
    private final Map<String, String> cookies = new LinkedHashMap<>();

    public synchronized void addCookie(String name, String value) {
        cookies.put(name, value);
    }

    /**
     * Puts the cookies, and the session id if given, into the request header.
     */
    public synchronized void setCookies(URLConnection connection, String sessionName, String sessionId) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : cookies.entrySet()) {
            if (sb.length() > 0) sb.append("; ");
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        // The session id goes out only when no cookie already has that name, so a session cookie
        // set by the server wins. For example, {A=1} with JSESSIONID and id x gives "A=1;
        // JSESSIONID=x".
        if (sessionId != null && !cookies.containsKey(sessionName)) {
            if (sb.length() > 0) sb.append("; ");
            sb.append(sessionName).append('=').append(sessionId);
        }
        if (sb.length() > 0)
            connection.setRequestProperty("Cookie", sb.toString());
    }

    /**
     * Keeps the name and value of each Set-Cookie header of the response; attributes are dropped.
     */
    public synchronized void storeCookies(URLConnection connection) {
        List<String> set = connection.getHeaderFields().get("Set-Cookie");
        if (set == null) return;
        for (String c : set) {
            int semi = c.indexOf(';');
            String pair = semi < 0 ? c : c.substring(0, semi);
            int eq = pair.indexOf('=');
            // eq > 0 drops pairs with no '=' or with an empty name.
            if (eq > 0)
                cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
        }
    }
}
