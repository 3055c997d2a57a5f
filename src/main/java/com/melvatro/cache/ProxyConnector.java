/*
 * Opens a connection to a URL through the HTTP proxy given as "host:port" in the cache's proxy
 * setting. Returns null when that setting is unusable or the connection fails, logging the outcome
 * at level 256.
 */
package com.melvatro.cache;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.StringTokenizer;

public class ProxyConnector {

    public static URLConnection openProxyConnection(URL url, FileCache cache) {

        URLConnection proxyConnection = null;
        // StringTokenizer skips empty tokens, so a value that does not split into exactly two
        // parts, such as a bare host or an IPv6 literal, returns null with no log line.
        StringTokenizer st = new StringTokenizer(cache.proxy, ":");

        if (st.countTokens() == 2) {

            String host = st.nextToken();
            int port = -1;
            try {
                port = Integer.parseInt(st.nextToken());

                // parseInt accepts 0 and negative numbers, so they are rejected here and logged as
                // an invalid specification. Example: "localhost:8080" gives host localhost and
                // port 8080.
                if (port <= 0)
                    throw new NumberFormatException("Negative port number");

                Proxy   proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
                cache.log((short)256, "Using proxy [" + cache.proxy + "]");

                proxyConnection = url.openConnection(proxy);
            }
            catch (IOException e) {
                cache.log((short)256, "Failed to open proxy connection [" + cache.proxy + "]");
            }
            catch (NumberFormatException e) {
                cache.log((short)256, "Invalid proxy specification [" + cache.proxy + "]. Ignored");
            }
        }
        return proxyConnection;
    }


}
