/*
 * Reuses the whole loading path of WebResourceProvider but claims only "https:" hrefs.
 */
package com.melvatro.cache;

/**
 * Loads "https:" resources through the HttpsURLConnection of the JDK.
 */
public class SslResourceProvider14 extends WebResourceProvider {
    @Override
    protected String scheme() {
        return "https:";
    }
}
