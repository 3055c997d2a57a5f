/*
 * Caches one resource of a FileCache by its path. The bytes are loaded on demand or on the cache's
 * executor, and are kept in memory or, for fonts, moved to a temp file. release() drops them once
 * the item has gone unused for five minutes. The constructor marks an item pending when it goes to
 * the executor; run() then loads it and clears the mark, and every reader first waits in
 * awaitAsync. loadFromProviders does all loading: from a recorded local file, from the provider
 * chosen earlier, or by a search of the cache's providers that follows a bounded number of
 * redirects. getData, writeToTempFile and release read and change the shared state in data,
 * localFile, noCache and failed.
 */
package com.melvatro.cache;

import com.melvatro.ForcedTerminationException;
import com.melvatro.ResourceProvider;
import com.melvatro.cache.util.CharsetUtil;
import com.melvatro.util.LoggingResourceBase;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Object that represents cached resource and ensures it is correctly
 * retrieved from different kinds of origins.
 * <p/>
 * Asynchronous resource loading is implemented via Runnable interface.
 * <p/>
 * Font data may be stored on disk as a temp file.
 */
public class CacheItem extends LoggingResourceBase implements Runnable {
    /**
     * Caps how many redirects found during the provider search are followed. Past that, a further
     * redirect ends the search and the item stays without data.
     */
    public static final int MAX_REDIRECTS = 5;

    /**
     * A name prefix for temp files we create in CacheItem
     */
    private static final String TEMP_PREFIX = "pdtmp";

    public static final int DEFAULT_LOG_LEVEL = 5;

    /**
     * time when item was created or last used
     */
    private long lastAccessTime = System.currentTimeMillis();

    /**
     * Original unparsed path / URL
     */
    public String path;

    /**
     * The cache this item loads through
     */
    public FileCache fileCache;

    /**
     * data is not to be kept in memory
     */
    private boolean noCache;

    /**
     * State flags
     */
    private boolean attempted;
    /**
     * Both flags are set only in loadFromProviders and never cleared. attempted is set by every
     * pass that gets past the failed check. failed is set when a pass ends with neither bytes nor
     * a local file, and every loading method returns early once it is set.
     */
    private boolean failed;

    /**
     * bytes content
     */
    private byte[] data;

    /**
     * Response data
     */
    protected String mimeType;
    /**
     * Starts as the provider's value. A byte order mark found in the data replaces it.
     */
    protected String encoding;

    /**
     * Response data on the basis of file being a directory
     */
    protected boolean directory;

    /**
     * A BOM length, if detected
     */
    private int bomLength;

    /**
     * The file that holds the bytes: either the provider's own file or a copy made by
     * writeToTempFile. While it is set, data may be null, and the bytes are read back from the
     * file.
     */
    private File localFile;
    /**
     * The first provider that returned bytes. Later loads go straight to it until a redirect
     * clears it.
     */
    private ResourceProvider chosenProvider;

    /**
     * The provider's final URL after a load, or the target of the last redirect followed.
     */
    private String redirectUrl;

    /**
     * Asynchronous load has not finished yet
     */
    private volatile boolean asyncPending;

    /**
     * The data was replaced through setData, e.g. by decoded font data
     */
    private boolean decoded;


    /**
     * Sets neither path nor cache, though every loading method reads both.
     */
    protected CacheItem(short logLevel, String logPrefix) {
        super(logLevel, logPrefix);
    }

    /**
     * The path is trimmed. The item keeps the parent it loads through. When the parent has an
     * async executor and isAsync is set, the item is marked pending.
     */
    public CacheItem(String path, FileCache parent, boolean isAsync) {
        // The item logs at its cache's level. A null path or parent throws NullPointerException
        // here.
        super(parent.getLogLevel(), "CACHED ITEM");
        String spath = path.trim();
        this.path = spath;
        this.fileCache = parent;
        if (parent.executor != null && isAsync) {
            // to be loaded asynchronously
            this.asyncPending = true;
            log(128, "enqueue: " + spath);
        }
    }

    @Override
    public String toString() {
        return path;
    }

    /**
     * Polls with a doubling sleep of 1, 2, 4 ... ms, capped at 100 ms, until run() clears
     * asyncPending. An interrupt ends the wait early.
     */
    public void awaitAsync() {
        try {
            int delay = 1;
            while (asyncPending) {
                Thread.sleep(delay);
                delay = Math.min(delay * 2, 100);
            }
        } catch (InterruptedException e) {
        }
    }

    /**
     * Clears the local file reference so that the given bytes take over.
     */
    public void setData(byte[] data) {
        this.localFile = null;
        this.data = data;
        // loadFromProviders clears this flag whenever it goes to the providers, so it stays true
        // only while the bytes come from setData.
        this.decoded = true;
    }

    public boolean isDecoded() {
        return decoded;
    }

    /**
     * Loads the data if nothing is loaded yet and moves it to a temp file where applicable.
     *
     * @throws ForcedTerminationException on force terminate abortion
     */
    public void prepare() throws ForcedTerminationException {
        // Waits for any pending async load so that the load is not repeated here.
        awaitAsync();

        // A recorded local file counts as loaded, so no provider is asked here.
        if (localFile == null && data == null) {
            loadFromProviders(fileCache);
        }
        // Runs even when data was already present, because writeToTempFile acts only if there is
        // data and no local file.
        writeToTempFile(fileCache); // releases memory
    }


    /**
     * Always returns null in this class.
     */
    public BufferedInputStream openStream() {
        return null;
    }

    /**
     * True once content is in memory or on disk. A set failed flag short-circuits this, so a
     * failed item is never retried.
     */
    public boolean isLoadable() throws ForcedTerminationException {
        if (failed) {
            return false; // no check for repeated load attempts
        }
        if (data == null && localFile == null) {
            // This local variable shadows the field. A returned array means the item is loaded,
            // even if getData has already dropped the field because of noCache or freeRam.
            byte[] data = getData(false);
            if (failed) {
                return false;
            }
            if (data == null && localFile == null) {
                return false; // not loaded
            }
            return true;
        } else {
            return true;
        }
    }

    public String getDisplayName() {
        if (path == null) {
            return "NULL";
        }

        // data: URIs are shown as their first 25 characters, padded with spaces when shorter,
        // followed by "...".
        if (path.startsWith("data:")) {

            // e.g. "data:abc" gives "data:abc" followed by 17 spaces and "...".
            return (path + "                         ").substring(0, 25) + "...";
        }
        return path;
    }

    public byte[] getData() throws ForcedTerminationException {
        return getData(false);
    }

    /**
     * Synchronized so that concurrent callers do not load the same item twice. If the bytes were
     * dropped but a local file is still recorded, the first load re-reads that file. If that
     * yields nothing, the reference is cleared and the providers are asked again.
     */
    public synchronized byte[] getData(boolean pdfItem) throws ForcedTerminationException {
        // Waits while holding the lock. run() does not take this lock, so the pending load can
        // still finish, and no second load starts.
        awaitAsync();

        if (failed) {
            return null;
        }
        // Restarts the five-minute window that release() checks.
        touch();

        if (data == null) {
            loadFromProviders(fileCache);

            if (data == null && localFile != null) {
                // maybe it`s been cleaned out from memory or moved to temp file
                localFile = null;
                // If the first call set failed, this call returns at once.
                loadFromProviders(fileCache);
            }
        }
        // Kept before the field may be cleared below, so the caller gets the bytes either way.
        byte[] result = data;
        // With noCache the bytes are handed out once and not retained. When swapping to disk, or
        // for PDF items, the bytes are written out and dropped from memory only if a file now
        // holds them.
        if (noCache) {
            data = null;
        } else if (fileCache.freeRam || pdfItem) {
            // delegate data movement to temp file
            writeToTempFile(fileCache);
            if (localFile != null) {
                data = null; // ok, we have it on disk, get rid of Byte Array method
            }
        }
        return result;
    }

    public int getLength() {
        // Zero when the bytes live only on disk or were released.
        return data != null ? data.length : 0;
    }

    /**
     * @return String mimeType
     */
    public String getMimeType() {
        // Waits for a pending load but starts none, so an item that was never loaded returns null.
        awaitAsync();

        return mimeType;
    }

    public String getEncoding() {
        awaitAsync();

        // Null when neither the provider nor a byte order mark gave an encoding.
        if (encoding == null) {
            return null;
        }
        return CharsetUtil.normalize(encoding);
    }

    public boolean isLoadFailed() throws ForcedTerminationException {
        awaitAsync();

        // The only getter that starts a first load, so asking about failure on an unloaded item
        // loads it. Later calls use the recorded flag.
        if (!attempted) {
            loadFromProviders(fileCache);
        }
        return failed;
    }

    public boolean hasLocalContent() {
        awaitAsync();

        // && binds tighter than ||, so this is true if the bytes are in memory, or if a file is
        // recorded and noCache is off.
        return data != null || localFile != null && !noCache;
    }

    public boolean isDirectory() {
        awaitAsync();

        // The provider's directory flag wins. Otherwise the file system decides for a recorded
        // file.
        if (directory) {
            return true;
        }
        if (localFile != null) {
            return localFile.isDirectory();
        }
        return false;
    }

    private void touch() {
        lastAccessTime = System.currentTimeMillis();
    }

    /**
     * Returns true when the item dropped its bytes and false when it was used too recently. A
     * later getData loads again from any kept file or from the providers.
     */
    public boolean release() {
        // called maybe from different thread, so have to wait
        awaitAsync();

        // Items used within the last 300000 ms (5 minutes) are kept, and false is returned.
        if (lastAccessTime + 300000 > System.currentTimeMillis()) {
            return false; // still recently used
        }
        // With noCache set, the recorded file is neither deleted nor forgotten.
        if (localFile != null && !noCache) {
            // Only files whose path contains TEMP_PREFIX are deleted. Any other file is left in
            // place and its reference kept.
            if (localFile.getAbsolutePath().indexOf(TEMP_PREFIX) < 0) { // just in case
                log(16, "attempt to remove non-TMP file: " + localFile.getAbsolutePath());
            } else {
                log(128, "remove file: " + localFile.getAbsolutePath());
                localFile.delete();
                localFile = null;
            }
        }
        // Reached on every path past the time check, including one that keeps a non-temp file.
        data = null;
        return true;
    }

    public File getLocalFile() {
        awaitAsync();
        return localFile;
    }

    /**
     * Stores font resource data to a temp file.
     */
    protected void writeToTempFile(FileCache fileCache) {
        touch();
        // Only font data goes to disk: .ttf, .otf, .ttc_N, .woff and .woff2, matched
        // case-insensitively. Everything else stays in memory. The extension runs from the last
        // dot, or is the whole path if there is no dot; e.g. "a/b.TTF" gives ".ttf".
        if (localFile == null && data != null) {
            try {
                int fd = Math.max(0, path.lastIndexOf('.'));
                String fname, ext = path.substring(fd);
                if (ext != null) {
                    ext = ext.toLowerCase();
                    if (
                        ".ttf".equals(ext) || ".otf".equals(ext) ||
                            ext.startsWith(".ttc_") ||
                            ext.startsWith(".woff") ||
                            ext.startsWith(".woff2")
                    ) {
                        // True means the name comes from the path and an existing file with the
                        // same bytes may be shared. False means a fresh name from createTempFile.
                        boolean tmpReuse = true;
                        File tmpDir = null;
                        try {
                            // With java.io.tmpdir unset, getProperty gives null and the File
                            // constructor throws NullPointerException, which turns reuse off.
                            tmpDir = new File(System.getProperty("java.io.tmpdir"));
                        } catch (Exception e) {
                            tmpReuse = false;
                        }
                        File tempFile = null;
                        if (tmpReuse) {
                            String tmpName = null;
                            // The temp name is the last path segment, lower-cased, placed directly
                            // in java.io.tmpdir so that later items can reuse the same file. A
                            // drive letter just after the last slash, as in "/C:", moves the cut
                            // by one. Fewer than two characters after the cut turns reuse off.
                            int p = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
                            if (p < 0) { // the path is just a file name
                                tmpName = path;
                                tempFile = new File(tmpDir, tmpName);
                            } else {
                                if (p + 2 < path.length() && path.charAt(p + 2) == ':') {
                                    p += 1; // win
                                }
                                if (p + 2 < path.length()) {
                                    tmpName = path.substring(p + 1).toLowerCase();
                                    tempFile = new File(tmpDir, tmpName);
                                } else {
                                    tmpReuse = false;
                                }
                            }
                            // check its availability
                            if (tempFile != null && tempFile.exists() && !sameContent(tempFile, data)) {
                                // oops! pick another name
                                synchronized (fileCache) {
                                    // Tries 1_name, 2_name, ... until a name is free or its file
                                    // has the same content, which is taken as the same font. This
                                    // runs under the fileCache lock so that parallel items of one
                                    // cache settle on a name without racing.
                                    int i = 1;
                                    // e.g. with arial.ttf and 1_arial.ttf both holding other
                                    // bytes, 2_arial.ttf is chosen.
                                    while (true) {
                                        tempFile = new File(tmpDir, i + "_" + tmpName);
                                        if (!tempFile.exists()) {
                                            break; // stop
                                        }
                                        if (tempFile.exists() && sameContent(tempFile, data)) {
                                            break; // compatible
                                        }
                                        i++;
                                    }
                                }
                            }
                        }
                        if (!tmpReuse) {
                            // Falls back to a uniquely named temp file when there is no tmpdir or
                            // no usable name.
                            tempFile = File.createTempFile(TEMP_PREFIX, ext);
                            // deleteOnExit removes the file when the JVM exits normally.
                            tempFile.deleteOnExit();
                        }
                        log(128, "write: " + path + " -> " + (tempFile == null ? "null" : tempFile.getAbsolutePath()));
                        // An existing file with matching content is reused without writing.
                        // noCache then stops release() from deleting it and makes getData hand out
                        // bytes without keeping them.
                        if (tmpReuse && tempFile.exists()) {
                            noCache = true; // reuse the existing file
                        } else {
                            // createTempFile has already made an empty file, so with reuse off
                            // this branch writes into that file.
                            FileOutputStream fos = new FileOutputStream(tempFile);
                            fos.write(data);
                            fos.close();
                            tempFile.deleteOnExit();
                        }
                        // Reached only when no IOException was thrown, so a failed write leaves
                        // localFile null and the bytes in memory.
                        localFile = tempFile; // success
                    } else {
                        fname = '.' + "dat";
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // Errors are printed, and the bytes stay in memory.
                fnfe.printStackTrace();
                // ignore
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asynchronous load.
     */
    @Override
    public void run() {
        // Executor entry point. asyncPending is always cleared in finally so that awaitAsync
        // callers wake up, and the cache reference is dropped. A forced termination leaves the
        // item without data.
        try {
            loadFromProviders(fileCache);

            log(128, "async load completed: " + path);

            // Memory is released the same way as in getData, so an async item may be left with
            // only a file or, with noCache, with nothing.
            if (noCache) {
                data = null;
            } else if (fileCache.freeRam) {
                // delegate data movement to temp file
                writeToTempFile(fileCache);
                if (localFile != null) {
                    data = null; // ok, we have it on disk, get rid of Byte Array method
                }
            }
        } catch (ForcedTerminationException f) {
        } finally {
            // processing finished
            asyncPending = false;
        }
        touch(); // from now this item is valid for at least next 5 min
    }

    /**
     * Answer which provider handles the asked resource and load it
     *
     * @param fileCache cache to operate with
     * @throws ForcedTerminationException on force terminated aborts
     */
    protected void loadFromProviders(FileCache fileCache) throws ForcedTerminationException {
        // A failure is permanent for this item, so later calls return at once.
        if (failed) {
            return; // NB : no more attempts
        }
        touch(); // from now this item is valid for at least next 5 min
        // Set before any outcome, so isLoadFailed does not start another load after this one.
        attempted = true;
        String resourcePath = path;
        // A ".ttc_N" suffix picks a face inside a collection. Providers get the path without it,
        // e.g. "x.ttc_2" becomes "x.ttc".
        if (resourcePath != null && resourcePath.indexOf(".ttc_") > 0) {
            // a workaround for caching multiface-TTF hack
            resourcePath = resourcePath.substring(0, resourcePath.lastIndexOf('_'));
        }
        // A recorded local file that still exists is read back in 2 KB chunks instead of asking
        // the providers. A read error leaves data null.
        if (localFile != null && localFile.exists()) {

            // Reading back asks no provider and leaves mimeType and encoding unchanged.
            log(128, "read:  " + resourcePath + " <- " + localFile.getAbsolutePath());
            try {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                int n;
                byte[] b = new byte[0x800];
                FileInputStream fis = new FileInputStream(localFile);
                // read returns -1 at end of file, which ends the loop. Shorter reads just append
                // what came.
                do {
                    n = fis.read(b, 0, b.length);
                    if (n > 0) {
                        buf.write(b, 0, n);
                    }
                } while (n > -1);
                buf.close();
                fis.close();
                data = buf.toByteArray();
            } catch (IOException e) {
                // ignore
                if (logLevel >= 256) {
                    log(256, "CACHE cannot restore file: " + localFile.getAbsolutePath());
                }
            }

        } else {
            // search suitable provider and load via it
            decoded = false;
            // Counts the redirects the search may still follow.
            int attempt = MAX_REDIRECTS;
            // Repeats only after a redirect; every other outcome reaches the break at the end.
            while (true) {
                if (chosenProvider == null) {
                    boolean redirected = false;
                    boolean capable = false;
                    // Providers are tried in array order. The first one that returns bytes becomes
                    // chosenProvider for all later loads of this item.
                    for (int i = 0; i < fileCache.providers.length; i++) {
                        ResourceProvider resourceProvider = fileCache.providers[i];
                        log(256, "try resource provider: " + (resourceProvider == null ? null : resourceProvider.getClass().getName()));

                        try {
                            // An exception from canLoad lands in the outer catch, and the next
                            // provider is tried.
                            if (resourceProvider != null && resourceProvider.canLoad(resourcePath, fileCache)) {
                                log(128, "capable provider: " + resourceProvider.getClass().getName());

                                capable = true;
                                ResourceProvider tryProviderNew = resourceProvider;
                                // Every other caller waits in awaitAsync first, so only run()
                                // reaches here with asyncPending set. Synchronous loads use the
                                // cache's shared instance.
                                if (asyncPending) {
                                    // a separate instance of provider per asynchronous load;
                                    // this requires no-args constructors in providers
                                    try {
                                        // If the class cannot be instantiated, the whole search
                                        // stops rather than falling back to the shared instance.
                                        tryProviderNew = tryProviderNew.getClass().newInstance();
                                    } catch (NoClassDefFoundError nce) {
                                        log(8, "cannot instantiate " + tryProviderNew.getClass().getName());
                                        break;
                                    }
                                }
                                try {
                                    // maintain state regardless whether no content loaded
                                    this.data = tryProviderNew.getResourceAsBytes(resourcePath, fileCache);
                                    // also collect redirect url if available
                                    redirectUrl = tryProviderNew.finalUrl == null ? null :
                                        tryProviderNew.finalUrl.toString();

                                    if (this.data != null) {
                                        mimeType = tryProviderNew.getMime();
                                        noCache = tryProviderNew.dontCache();
                                        localFile = tryProviderNew.localFile();
                                        encoding = tryProviderNew.getEncoding();
                                        chosenProvider = tryProviderNew; // chosen for all future cases!
                                        // A byte order mark overrides the provider's encoding and
                                        // sets bomLength.
                                        String md = detectEncoding();
                                        if (md != null) {
                                            encoding = md;
                                        }
                                        break;
                                    } else {
                                        // No bytes but a local file, such as a directory, also
                                        // ends the search.
                                        localFile = tryProviderNew.localFile();
                                        directory = tryProviderNew.isDirectory();
                                        if (localFile != null) {
                                            break;
                                        }
                                    }
                                } catch (RedirectException loc) {
                                    // The search restarts with the redirect target while attempts
                                    // remain.
                                    resourcePath = loc.location;
                                    chosenProvider = null;
                                    log(128, "Redirect: " + loc.location);
                                    // attempt-- > 0 lets five redirects through: the values 5 down
                                    // to 1 pass. On the sixth redirect the search ends with
                                    // redirected false.
                                    if (attempt-- > 0) {
                                        redirectUrl = loc.location;
                                        redirected = true;
                                    }
                                    break;
                                } catch (ForcedTerminationException fe) {

                                    // ForcedTerminationException is an IOException, so it is
                                    // caught and rethrown ahead of the catch of Exception below.
                                    throw fe;
                                } catch (Exception e) {
                                    // Any other failure checks for forced termination, then moves
                                    // on to the next provider.
                                    fileCache.testTermination();

                                    tryProviderNew.connection = null; // may have become invalid

                                    log(128, e.getMessage());
                                    if (logLevel >= 256) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        } catch (ForcedTerminationException fe) {
                            // Rethrown for the same reason as the inner catch.
                            throw fe;
                        } catch (Exception e) {

                            log(128, e.getMessage());
                            if (logLevel >= 256) {
                                e.printStackTrace();
                            }
                            // continue with other providers if possible, else -> error
                        }
                    }
                    // The whole provider list is tried again for the new resourcePath, with
                    // capable reset.
                    if (redirected) {
                        continue;
                    }
                    // Without a capable provider, the item ends in the failed check below.
                    if (!capable) {
                        log(128, "no capable resource provider found to load " + resourcePath);
                    }
                } else {
                    // Unlike the search, this refreshes localFile and directory even when no bytes
                    // come back. A redirect here clears the chosen provider and goes back to the
                    // search without using up an attempt.
                    try {
                        log(512, "use resource provider: " + (chosenProvider == null ? null : chosenProvider.getClass().getName()));
                        this.data = chosenProvider.getResourceAsBytes(resourcePath, fileCache);
                        if (data != null) {
                            mimeType = chosenProvider.getMime();
                            encoding = chosenProvider.getEncoding();
                            noCache = chosenProvider.dontCache();
                            String md = detectEncoding();
                            if (md != null) {
                                encoding = md;
                            }
                        }
                        localFile = chosenProvider.localFile();
                        directory = chosenProvider.isDirectory();
                    } catch (RedirectException loc) {
                        resourcePath = loc.location;
                        chosenProvider = null;
                        redirectUrl = loc.location;
                        log(128, "Redirect: " + loc.location);
                        continue;
                    } catch (IOException e) {
                        log(128, e.getMessage());
                        if (logLevel >= 256) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
            } // attempt

            // this way the failure flag is permanent - for this particular resource ID
            if ((data == null) && (localFile == null)) {
                if (resourcePath != "java:/defaultfonts") {

                    log(8, "" + resourcePath + " not found / not readable");
                }
                failed = true;
            }
        } // find / load routine
    }


    /**
     * Zero until a load finds a byte order mark. A later load without one leaves the old value.
     */
    public int getBomLength() {
        awaitAsync();

        return bomLength;
    }

    /**
     * Returns an encoding name for a recognised byte order mark and sets bomLength to its size,
     * e.g. EF BB BF gives "UTF8" and 3. Returns null when no mark matches or data is shorter than
     * the mark. Called only with non-null data.
     */
    private String detectEncoding() {
        String match = null;
        if (data.length < 2) {
            return null;
        }
        // FE FF is stored in match and returned at the end; every other mark returns directly.
        if (((0xff & data[0]) == 0xfe) && ((0xff & data[1]) == 0xff)) {
            match = "UnicodeBig"; // big endian
            bomLength = 2;
        } else if (((0xff & data[0]) == 0xff) && ((0xff & data[1]) == 0xfe) && !(data.length >= 4 && data[2] == 0 && data[3] == 0)) {
            bomLength = 2;
            return "UnicodeLittle"; // little endian
        } else if (data.length < 3) {
            return null;
        } else if (((0xff & data[0]) == 0xef) && ((0xff & data[1]) == 0xbb) && ((0xff & data[2]) == 0xbf)) {
            bomLength = 3;
            return "UTF8";
        } else if (data.length < 4) {
            return null;
        } else if (((0xff & data[0]) == 0) && ((0xff & data[1]) == 0) && ((0xff & data[2]) == 0xfe) && ((0xff & data[3]) == 0xff)) {
            bomLength = 4;
            return "UTF-32BE";
        } else if (((0xff & data[0]) == 0xff) && ((0xff & data[1]) == 0xfe) && ((0xff & data[2]) == 0) && ((0xff & data[3]) == 0)) {
            bomLength = 4;
            return "UTF-32LE";
        }
        return match;
    }

    public String getRedirectUrl() {
        awaitAsync();
        return redirectUrl;
    }

    /**
     * True if the file holds exactly the given bytes.
     */
    private static boolean sameContent(File file, byte[] expected) {
        try {
            // Checking the size first avoids reading a file of a different length. An unreadable
            // file counts as different, which makes writeToTempFile pick another name.
            return file.length() == expected.length && Arrays.equals(Files.readAllBytes(file.toPath()), expected);
        } catch (IOException e) {
            return false;
        }
    }
}
