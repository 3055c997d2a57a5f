/*
 * Base class of resource loaders. A subclass tells in canLoad whether it handles a location and
 * opens that location in getResourceAsStream. This class reads the stream into bytes and closes
 * it. It also keeps the response details that CacheItem copies after a successful load: MIME type,
 * encoding, directory flag and final URL.
 */
package com.melvatro;

import com.melvatro.cache.FileCache;
import com.melvatro.util.LoggingResourceBase;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Base of the resource loaders of the file cache. FileCache creates each one by name with its
 * no-args constructor; a loader claims a location in canLoad and opens it in getResourceAsStream.
 */
public abstract class ResourceProvider extends LoggingResourceBase {
    /**
     * Set by subclasses during a load and read through getMime, getEncoding and isDirectory. They
     * hold null or false until set.
     */
    protected String mimeType;
    protected String encoding;
    protected String resourceType;
    protected boolean directory;
    /**
     * Holds the stream only while getResourceAsBytes reads it, so one instance serves one load at
     * a time. For that reason CacheItem makes a fresh instance for each asynchronous load.
     */
    protected BufferedInputStream resourceStream;

    /**
     * The open connection of a network loader
     */
    public URLConnection connection;

    /**
     * The location the resource was finally read from, after redirects
     */
    public URL finalUrl;

    protected ResourceProvider() {
        // Starts with log level 0.
        super((short) 0, "RESOURCE PROVIDER");
    }

    public abstract boolean canLoad(String href, FileCache cache);

    public abstract BufferedInputStream getResourceAsStream(String href, FileCache cache) throws IOException;

    /**
     * Reads the whole stream of getResourceAsStream; null when the resource cannot be opened.
     */
    public byte[] getResourceAsBytes(String href, FileCache cache) throws IOException {
        long t = System.currentTimeMillis();
        resourceStream = getResourceAsStream(href, cache);
        // A provider that cannot open the location returns null, and this method then returns null
        // without logging.
        if (resourceStream == null)
            return null;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            byte[] b = new byte[0x2000];
            int n;
            // Stops at the first read that returns no bytes. The 0x2000-byte buffer is reused for
            // every chunk.
            while ((n = resourceStream.read(b)) > 0)
                buf.write(b, 0, n);
        } finally {
            // Runs even when a read fails, so the stream is closed and the field cleared before
            // the exception leaves.
            closeResourceStream();
        }
        // Timing is logged only at level 512 or above.
        if (logLevel >= 512) logLoadTime(href, t);
        return buf.toByteArray();
    }

    /**
     * @return true if the loaded bytes are not to be kept in memory
     */
    public boolean dontCache() {
        return false;
    }

    /**
     * @return the file that holds the resource, if any
     */
    public File localFile() {
        return null;
    }

    public void closeResourceStream() {
        // A second call finds the field null and does nothing. Close errors are ignored.
        if (resourceStream != null) {
            try {
                resourceStream.close();
            } catch (IOException e) {
            }
            resourceStream = null;
        }
    }

    public String getMime() {
        return mimeType;
    }

    public String getEncoding() {
        return encoding;
    }

    public boolean isDirectory() {
        return directory;
    }

    public void logLoadTime(String href, long start) {
        log(512, href + " loaded in " + (System.currentTimeMillis() - start) + " ms");
    }
}
