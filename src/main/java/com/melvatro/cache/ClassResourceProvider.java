/*
 * Resolves names that start with "java:" to class-path resources. canLoad accepts those names, and
 * getResourceAsStream gets its data from getStream. getStream uses findResourceUrl, which cleans
 * the name and asks the context, this class's and the given class's loaders in turn. Each load
 * records the log level and MIME type in inherited fields.
 */
package com.melvatro.cache;

import com.melvatro.ResourceProvider;
import com.melvatro.cache.util.ResourceUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ClassResourceProvider extends ResourceProvider {

    public boolean canLoad(String name, FileCache cache) {
        if (name != null && (name.startsWith("java:"))) return true;
        return false;
    }

    /**
     * Returns null instead of throwing when no loader finds the name; the MIME type is set only
     * once a stream exists.
     */
    public BufferedInputStream getResourceAsStream(String url, FileCache cache) throws IOException {
        logLevel = cache.getLogLevel();
        InputStream is = getStream(url, ClassResourceProvider.class);
        if(is == null) {
            log(128, "cannot load '" + url + "' by the class loader");
            return null;
        }
        mimeType = ResourceUtil.getMimeType(url);
        return new BufferedInputStream(is);
    }

    private static URL findResourceUrl(String url, Class clazz) {
        if (url == null) return null;
        url = cleanupResourceName(url);
        URL u = Thread.currentThread().getContextClassLoader().getResource(url);
        if (u == null) u = ClassResourceProvider.class.getClassLoader().getResource(url);
        if (u == null) {
            ClassLoader cl = clazz.getClassLoader();
            if (cl != null) u = cl.getResource(url);
        }
        // A name that failed as given is tried once more as root-relative. On cleanup the leading
        // tab becomes "/", so the retried name starts with '/' and does not recurse again.
        if (u == null && url.charAt(0) != '/') {
            u = findResourceUrl('\t' + url, clazz); //indicator of root context
        }
        return u;
    }

    public static InputStream getStream(String url, Class clazz) {
        if (url == null) return null;
        URL u = findResourceUrl(url, clazz);
        try {
            // With no URL found, the cleaned name is still offered to the context loader's stream
            // lookup; an IOException from opening a found URL yields null.
            if (u == null) {
                url = cleanupResourceName(url);
                return Thread.currentThread().getContextClassLoader().getResourceAsStream(url);
            } else {
                return u.openStream();
            }
        } catch (IOException ioe) {
        }
        return null;
    }

    public static String cleanupResourceName(String uri) {
        if (uri.startsWith("java:")) {
            uri = uri.substring(5);
        }
        int i = 0;
        while (uri.length() > i && uri.charAt(i) == '/') i++;
        if (i > 0) {
            uri = uri.substring(i);
        }
        // a leading tab marks a root-relative name
        while (uri.length() > 0 && uri.charAt(0) == '\t') {
            uri = "/" + uri.substring(1);
        }
        return uri;
    }


}
