package com.melvatro.cache;

import com.melvatro.ResourceProvider;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads resources via the ServletContext of the current HTTP request.
 */

public class ServletResourceProvider extends ResourceProvider {

    /**
     * @return true, the loaded data is not to be cached
     */
    @Override
    public boolean dontCache() {
        // Bytes loaded through the servlet context are not kept in CacheItem memory; each getData
        // call hands them out once.
        return true;
    }

    @Override
    public File localFile() {
        return null; // the simplest
    }

    /**
     * NB: Do not close resource input stream
     */
    @Override
    public void closeResourceStream() {
    }

    @Override
    public boolean canLoad(String path, FileCache f) {

        // Claims only relative or file: paths, and only while the cache holds an HTTP request and
        // response. http, https, data and java paths are left to other providers.
        return (f.request != null && f.response != null)
            && (f.request instanceof HttpServletRequest
            && f.response instanceof HttpServletResponse)
            && path != null && !path.startsWith("http:") && !path.startsWith("https:")
            && !path.startsWith("data:") && !path.startsWith("java:");
    }

    /**
     * Load requested resource via the ServletContext.
     *
     * @param path  identifies the resource
     * @param cache cache that requests resource
     * @return an InputStream for reading resource as bytes,
     *         or null if the resource could not be found or could not be read
     * @throws IOException on stream opening failure
     */
    @Override
    public BufferedInputStream getResourceAsStream(String path, FileCache cache) throws IOException {

        logLevel = cache.getLogLevel();

        HttpServletRequest req = cache.request;
        // getSession() creates a session if the request has none.
        ServletContext servletContext = req.getSession().getServletContext();

        String resourcePath = path;

        if (path.startsWith("file:")) {
            resourcePath = path.substring(5); // cut off "file:"
        }

        InputStream resourceInputStream = servletContext.getResourceAsStream(resourcePath);

        if (resourceInputStream == null) {
            // When the direct lookup fails, a leading context name is stripped and the lookup
            // retried. Without a context name, the first segment counts as the context only if the
            // context's toString contains it, e.g. "/app/img/a.png" gives "/app".
            String servletCtx = servletContext.getServletContextName();
            if (servletCtx == null) {
                int p = resourcePath.indexOf('/', 1);
                if (p > 0) {
                    servletCtx = resourcePath.substring(0, p);
                }
                if (servletCtx != null && ((Object) servletContext).toString().indexOf(servletCtx) < 0) {
                    servletCtx = null;// i.e. it isn't the identifier
                }
            }
            String ctxPrefix = servletCtx == null ? null : (servletCtx.startsWith("/") ? "" : "/") + servletCtx;
            if (servletCtx != null && resourcePath.startsWith(ctxPrefix)) {
                // Skips the context name and, when it lacks a slash, the leading slash before it,
                // e.g. "/app/img/a.png" becomes "/img/a.png".
                String relativePath = resourcePath.substring((servletCtx.startsWith("/") ? 0 : 1) + servletCtx.length());
                resourceInputStream = servletContext.getResourceAsStream(relativePath);
                if (resourceInputStream == null) {
                    if (logLevel >= 128) {
                        log(128, "failed to load " + path + " via ServletContext(" + servletCtx + ")");
                        if (!relativePath.startsWith(servletCtx)) {
                            // maybe the resource from another servlet/cp
                            log(32, "possible reason: the resource belongs to external webapp, not accessible with current context. " +
                                "Try to use absolute URLs");
                        }
                    }
                }
            }
        }
        if (resourceInputStream == null) {
            return null;
        }
        return new BufferedInputStream(resourceInputStream);
    }
} // RP
