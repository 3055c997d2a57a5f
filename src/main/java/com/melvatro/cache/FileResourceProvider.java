/*
 * Serves file: URLs and plain paths from the local file system, trying a path as given and then
 * relative to the directory of the cache's base URL. canLoad reports whether a matching file
 * exists, and getResourceAsStream repeats the same resolution, keeps the chosen file for localFile
 * and opens it, so an instance holds state between these calls.
 */
package com.melvatro.cache;

import com.melvatro.ResourceProvider;
import com.melvatro.cache.util.ResourceUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * ResourceProvider provides access to files:, resources
 */

public class FileResourceProvider extends ResourceProvider {

    /**
     * File chosen by the last getResourceAsStream call; it is null after a directory was rejected.
     */
    private File resourceFile;

    public FileResourceProvider() {
    }

    @Override
    public boolean canLoad(String href, FileCache fcache) {
        logLevel = fcache.getLogLevel();

        if (href == null) return false;

        // Decoding first lets "a%20b.png" match the file "a b.png"; input that cannot be decoded
        // is kept as it is.
        if (href.indexOf('%') >= 0)
            try {
                href = java.net.URLDecoder.decode(href, "UTF-8");
            } catch (UnsupportedEncodingException uee) {
            } catch (IllegalArgumentException iae) {
            }

        if (href.startsWith("http:") || href.startsWith("https:") || href.startsWith("data:") || href.startsWith("java:"))
            return false;

        if (href.startsWith("file:")) {
            try {
                // Cuts at the later of '#' and '?', e.g. "file:/c:/img/t.jpg?1" becomes
                // "file:/c:/img/t.jpg" before it is turned into a path.
                int hashPos = Math.max(href.indexOf('#'), href.indexOf('?')); // support for: background: url(file:/c:/images/test.jpg?1)
                if (hashPos > 0)
                    href = href.substring(0, hashPos);

                URL fileURL = new URL(href);
                File ofile = new File(fileURL.getPath());
                if (!ofile.exists()) {
                    log(128, href + " not found");
                }
                return ofile.exists();

            } catch (MalformedURLException mue) {
                return false;
            }
        }

        // A relative href is first tried against the working directory, then against the base
        // URL's directory.
        File f = new File(href);
        if (f.exists())
            return true;
        else {

            File base = null;
            try {
                URL turl = new URL(fcache.baseUrl);
                base = new File(turl.getFile());
            } catch (Exception e) {
            }
            // When the base URL names a file, its parent is used, e.g. base "file:/d/page.html"
            // with "img/a.png" checks "/d/img/a.png"; a null base leaves the href relative to the
            // working directory.
            if (base != null && !base.isDirectory())
                base = base.getParentFile();

            f = new File(base, href);
            return f.exists();
        }
    }

    @Override
    public BufferedInputStream getResourceAsStream(String href, FileCache fcache) throws IOException {
        logLevel = fcache.getLogLevel();

        if (href.indexOf('%') >= 0)
            try {
                href = java.net.URLDecoder.decode(href, "UTF-8");
            } catch (UnsupportedEncodingException uee) {
            } catch (IllegalArgumentException iae) {
            }

        if (href.startsWith("file:")) {
            try {
                int hashPos = Math.max(href.indexOf('#'), href.indexOf('?')); // support for: background: url(file:/c:/images/test.jpg?1)
                if (hashPos > 0)
                    href = href.substring(0, hashPos);

                URL theFileURL = new URL(href);
                resourceFile = new File(theFileURL.getPath());
            } catch (MalformedURLException mue) {
            }
        } else {
            File f = new File(href);
            if (f.exists())
                resourceFile = f;
            else {
                File base = null;
                try {
                    URL turl = new URL(fcache.baseUrl);
                    base = new File(turl.getFile());
                } catch (Exception e) {
                }
                if (base != null && !base.isDirectory())
                    base = base.getParentFile();

                // Existence is not checked here, so a missing file makes the FileInputStream below
                // throw FileNotFoundException.
                resourceFile = new File(base, href);
            }
        }

        resourceType = ResourceUtil.detectResourceType(href);

        log(128, "opening " + resourceFile.getAbsolutePath());

        // security: can't allow this: href denotes directory, not file (this does not throw security exception, only produces empty listing)
        if (resourceFile.isDirectory()) {
            log(16, resourceFile.getAbsolutePath() + " is a directory");
            resourceFile = null;
            // Marks the result as a directory so the caller can tell this null apart from a failed
            // open.
            directory = true;
            return null;
        }

        FileInputStream fis = new FileInputStream(resourceFile);

        return new BufferedInputStream(fis);
    }

    @Override
    public File localFile() {
        return resourceFile;
    }

    @Override
    public boolean dontCache() {
        return true;
    }
}
