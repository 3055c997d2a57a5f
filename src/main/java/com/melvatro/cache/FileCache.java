/*
 * Resolves resource locations against a base URL, enforces an optional allow-list of location
 * prefixes, and hands out CacheItem objects kept in a static, size-bounded LRU map that every
 * instance shares. Entries in that map are keyed by base URL, href and a digest of the current
 * credentials. The constructor reads system properties first, then the supplied Properties, and
 * builds the ordered provider array with user-supplied providers ahead of the built-in ones. It
 * can also create a thread pool, so that non-binary items are loaded asynchronously. Decoded
 * images are memoized per instance on top of the shared item cache, and page formats and margins
 * collected from CSS are handed over once and then cleared.
 */
package com.melvatro.cache;

import com.melvatro.CustomTag;
import com.melvatro.ForcedTerminationException;
import com.melvatro.MELVATRO;
import com.melvatro.PageMargins;
import com.melvatro.PageSize;
import com.melvatro.ResourceProvider;
import com.melvatro.cache.img.CachedImage;
import com.melvatro.util.EnvironmentUtil;
import com.melvatro.util.LoggingResourceBase;
import com.melvatro.util.LruMap;
import com.melvatro.util.StringUtil;

import java.awt.Image;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Class that reads and caches resources (html, css, images) used in the
 * document, whatever the scheme of their location.
 */
public class FileCache extends LoggingResourceBase {
    /**
     * socket timeout for HTTP/HTTPS requests invoked by FileCache
     */
    public final static String SOCKET_TIMEOUT_PROPERTY = "melvatro.socket.timeout";

    /**
     * allows to set user agent in request header
     */
    public final static String FAKE_BROWSER_PROPERTY = "melvatro.fake.browser";

    /**
     * enables\disables resource bytes caching
     */
    public final static String CACHE_ENABLE_PROPERTY = "melvatro.cache.enable";

    /**
     * allows to enable/disable automatic sessionid appending
     */
    public final static String APPEND_SESSION_ID_PROPERTY = "melvatro.sessionid.append";

    /**
     * http proxy address
     */
    public static final String HTTP_PROXY_PROPERTY = "melvatro.http.proxy";

    /**
     * additional resource loaders
     */
    public final static String EXTRA_RESOURCE_LOADERS_PROPERTY = "melvatro.extra.resource.loaders";

    /**
     * credentials to access protected resources
     */
    public final static String BASIC_AUTHENTICATION_PROPERTY = "melvatro.basic.authentication";

    /**
     * session id variable name for appending in URLs. default value is
     * 'jsessionid'
     */
    public final static String SESSIONID_VARNAME_PROPERTY = "melvatro.sessionid.varname";

    /**
     * Use this property to restrict access to certain resource locations:
     * a comma-separated list of location prefixes.
     * Unset property allows unlimited access.
     * Locations starting with "/" or a drive letter are treated as "file:" locations.
     * "data:" and "java:" resources are always allowed.
     */
    public final static String ALLOWED_RESOURCE_LOCATION_PROPERTY = "melvatro.allowed.resource.location";

    /**
     * Allows you to enable images local caching in OS temp directory.
     */
    public final static String CACHE_IMAGES_IN_TMP_DIR_PROPERTY = "melvatro.cache.images.in.tmp.dir";

    /**
     * Enables MELVATRO to fail on broken links(http errors).
     */
    public final static String ENABLE_HTTP_ERRORS_PROPERTY = "melvatro.enable.http.errors";

    /**
     * default content encoding
     */
    public static final String DEFAULT_ENCODING = "ISO8859_1";

    /**
     * default content enconding
     */
    public String encoding = "ISO8859_1";

    /**
     * socket timeout for file cache requests
     */
    public int socketTimeout = -1;

    /**
     * stylesheets omit patterns
     */
    private ArrayList<String> cssOmitPatterns;

    /**
     * defines, whether to "fake" the browser by setting the user agent header
     */
    public boolean fakeBrowser;

    /**
     * an HTTP error fails the load as any other failure does and then the conversion (ENABLE_HTTP_ERRORS_PROPERTY)
     */
    public boolean httpErrorsEnabled;

    /**
     * the HTTP error that fails the conversion at its next termination test, when httpErrorsEnabled
     */
    public volatile String httpError;

    /**
     * memory-saving mode flag
     */
    public boolean freeRam;

    /**
     * When true, getItem neither returns nor stores shared cache entries; it is set only when
     * CACHE_ENABLE_PROPERTY equals "false", ignoring case.
     */
    private boolean cacheDisabled;

    /**
     * Static map from cache key to a SoftReference holding a CacheItem, shared by all FileCache
     * instances; it is a synchronized view over lruCache, created lazily by the first getItem
     * call.
     */
    private static Map<String, SoftReference> itemCache;

    /**
     * The LRU map behind itemCache, kept as its own field so setCacheSize can change its bound and
     * eviction can release the evicted item.
     */
    private static LruMap lruCache;

    /**
     * Bound passed to the LRU map when it is first created; the "melvatro.max.cache.size" property
     * or setCacheSize can change it.
     */
    private int cacheSize = 1024;

    /*
     * default resource provider class names, resolved in this package
     */
    private String[] resourceLoaders = new String[]{
            "EmbeddedResourceProvider",
            "WebResourceProvider",
            "ClassResourceProvider",
            "DispatchedResourceProvider",
            "ServletResourceProvider",
            "SslResourceProvider",
            "FileResourceProvider"
    };

    /**
     * Providers in lookup order: classes named by customResLoaders and
     * EXTRA_RESOURCE_LOADERS_PROPERTY first, then the defaults; the array is sized before loading,
     * so slots for default classes that fail to load stay null at the end.
     */
    public ResourceProvider[] providers;

    /**
     * Created on demand by getCookieManager or getItem while still null.
     */
    public CookieManager cookieManager;

    /**
     * Set only by the constructor taking request and response; when present, its session id,
     * Cookie and Authorization headers enter credentialScope and so every cache key.
     */
    public HttpServletRequest request;

    public HttpServletResponse response;

    /**
     * May be null, in which case the constructor skips all property-driven settings and
     * credentialScope leaves out the basic-authentication property.
     */
    public Properties properties;


    public boolean enableDebug;

    public boolean sessionIdCheck;


    /**
     * Base for resolving relative hrefs and the first part of every cache key; when null, relative
     * resolution fails, is logged, and the href is used unchanged.
     */
    public String baseUrl;

    public String proxy;

    /**
     * Turned off when APPEND_SESSION_ID_PROPERTY is "false" in either the system properties or the
     * supplied Properties.
     */
    public boolean appendSessionId = true;

    public String sessionIdVarName = "jsessionid";

    /**
     * Per-instance memo of decoded images by href, created on the first getImage call; unlike
     * itemCache it has no size bound.
     */
    private Map<String, CachedImage> images;
    /**
     * Page sizes collected from CSS, keyed by their criteria; getPageFormatsFromCSS returns the
     * map and clears the field, so each batch is consumed once.
     */
    private HashMap<String, PageSize> pageFormats;
    private HashMap<String, PageMargins> pageMargins;
    /**
     * Comma-separated list of location prefixes from ALLOWED_RESOURCE_LOCATION_PROPERTY; null
     * turns off the location check in getItem.
     */
    private String allowedResourceLocation;
    public Map<String, CustomTag> tagHandlers;
    public String basicAuth;

    /**
     * Part of credentialScope, so changing it makes later lookups use different cache keys.
     */
    public String sessionId;

    protected final MELVATRO melvatro;

    /**
     * Non-null only when the constructor got parallel > 1 (fixed pool) or parallel < 0 (cached
     * pool); otherwise getItem submits nothing to a pool.
     */
    ExecutorService executor;

    public boolean supportsAsync() {
        return executor != null;
    }

    /**
     * shutdownNow tries to interrupt running loads and drops queued ones; clearing the field makes
     * later getItem calls stop submitting items and supportsAsync return false.
     */
    public void shutdownThreadPool() {
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    /**
     * @param baseUrl    string description for file location where page to be rendered
     *                   is located. it can be file://... or http://..., doesn't matter
     * @param logLevel   how verbose report we want to debug resources resolving
     * @param properties properties passed to MELVATRO for fine configuration
     */
    public FileCache(MELVATRO melvatro, String baseUrl, List<String> customResLoaders, Properties properties, short logLevel) {
        // Passes parallel 0, so no thread pool is created.
        this(melvatro, baseUrl, customResLoaders, properties, 0, logLevel);
    }

    /**
     * @param baseUrl    string description for file location where page to be rendered
     *                   is located. it can be file://... or http://..., doesn't matter
     * @param logLevel   how verbose report we want to debug resources resolving
     * @param properties properties passed to MELVATRO for fine configuration
     */
    public FileCache(MELVATRO melvatro, String baseUrl, List<String> customResLoaders, Properties properties, int parallel, short logLevel) {
        super(logLevel, "FILE CACHE");
        this.baseUrl = baseUrl;
        this.properties = properties;
        this.melvatro = melvatro;

        // Example: parallel 4 gives a fixed pool of 4 threads, -1 gives an unbounded cached pool,
        // and 0 or 1 gives no pool.
        if (parallel > 1) {
            executor = Executors.newFixedThreadPool(parallel);
        } else if (parallel < 0) {
            executor = Executors.newCachedThreadPool();
        }

        // Classes of user-supplied providers, each instantiated once below, in list order.
        ArrayList<Class> singleInstantiationRLs = new ArrayList<>();
        try {
            // System properties are read first so that values in the supplied Properties, read
            // below, override them.
            sessionIdVarName = System.getProperty(SESSIONID_VARNAME_PROPERTY, sessionIdVarName);
            if ("false".equalsIgnoreCase(
                    System.getProperty(APPEND_SESSION_ID_PROPERTY, "true")))
                appendSessionId = false;
        } catch (Throwable t) { // even System.getProperty() can be prohibited
        }

        if (properties != null) {
            allowedResourceLocation = properties.getProperty(ALLOWED_RESOURCE_LOCATION_PROPERTY);

            try {
                // An unparsable value leaves the default of 1024 in place.
                cacheSize = Integer.parseInt(properties.getProperty("melvatro.max.cache.size", "" + cacheSize));
            } catch (NumberFormatException nfe) {
            }

            sessionIdVarName = properties.getProperty(SESSIONID_VARNAME_PROPERTY, sessionIdVarName);
            if ("false".equalsIgnoreCase(
                    properties.getProperty(APPEND_SESSION_ID_PROPERTY, "true")))
                appendSessionId = false;

            // Semicolon-separated substrings; ignoreCSS skips any stylesheet whose location
            // contains one of them, e.g. "print;legacy" yields the patterns "print" and "legacy".
            String sto =
                    properties.getProperty("melvatro.stylesheets.to.omit", null);
            if (sto != null) {
                StringTokenizer st = new StringTokenizer(sto, ";");
                while (st.hasMoreTokens()) {
                    String element = st.nextToken();
                    if (cssOmitPatterns == null)
                        cssOmitPatterns = new ArrayList<>();
                    String cssOmitPattern_ = element;
                    cssOmitPatterns.add(cssOmitPattern_);
                }
            }

            String erl = properties.getProperty(EXTRA_RESOURCE_LOADERS_PROPERTY);
            if (erl != null) {
                // named like those of addCustomResourceProvider, comma- or semicolon-separated
                customResLoaders = new ArrayList<>(customResLoaders == null ? new ArrayList<String>() : customResLoaders);
                StringTokenizer st = new StringTokenizer(erl, ",;");
                while (st.hasMoreTokens())
                    customResLoaders.add(st.nextToken().trim());
            }

            if ("true".equalsIgnoreCase(properties.getProperty(FAKE_BROWSER_PROPERTY, "false"))) {
                fakeBrowser = true;
            }
            if ("false".equalsIgnoreCase(properties.getProperty(CACHE_ENABLE_PROPERTY, "true"))) {
                cacheDisabled = true;
            }

            // In a restricted environment the Properties timeout is ignored, but the system
            // property read below can still set it.
            if (!EnvironmentUtil.isRestrictedEnvironment())
                socketTimeout = Integer.parseInt(properties.getProperty(SOCKET_TIMEOUT_PROPERTY, "-1"));
        }

        try {
            // The system property overrides the Properties value; when it is unset, the string
            // default keeps the current value.
            socketTimeout = Integer.parseInt(System.getProperty(SOCKET_TIMEOUT_PROPERTY, "" + socketTimeout));
        } catch (Throwable t) {
        }

        // Each name is tried with Class.forName, then the context class loader, then this class's
        // own loader; a name that none of them finds is dropped without a log entry.
        for (int i = 0; customResLoaders != null && i < customResLoaders.size(); i++) {
            String customPrvdrClassName = customResLoaders.get(i);

            Class rproviderClass = null;
            try {
                rproviderClass = Class.forName(customPrvdrClassName);
            } catch (ClassNotFoundException cnfe1) {
                try {
                    rproviderClass = Thread.currentThread().getContextClassLoader().loadClass(customPrvdrClassName);
                } catch (ClassNotFoundException cnfe3) {
                    try {
                        rproviderClass = FileCache.class.getClassLoader().loadClass(customPrvdrClassName);
                    } catch (ClassNotFoundException cnfe4) {
                    }
                }
            }
            if (rproviderClass != null) {
                singleInstantiationRLs.add(rproviderClass);
            }
        }

        // Next free slot in providers; it stays below the array length when a default class could
        // not be loaded.
        int rlAutoloader = 0;
        providers = new ResourceProvider[singleInstantiationRLs.size() + resourceLoaders.length];

        // Default provider names are resolved relative to the package of the runtime class, which
        // is this package unless a subclass lives elsewhere.
        String packageName = this.getClass().getPackage().getName();
        try {

            for (Class singleInstantiationRL : singleInstantiationRLs) // create user-provided resloaders
            {
                // Requires a public no-argument constructor; any failure jumps to the outer catch,
                // which leaves every later slot null, including all default providers.
                providers[rlAutoloader++] = (ResourceProvider) singleInstantiationRL.newInstance();
            }

            // create default melvatro resource loaders
            for (int i = 0; i < resourceLoaders.length; i++) {
                String rl = resourceLoaders[i];

                // The Ssl provider has separate classes for Java 1.3 and 1.4+.
                if (rl.startsWith("Ssl"))
                    rl += EnvironmentUtil.isJava13() ? "13" : "14";

                try {
                    // A default class that cannot be loaded, for example one depending on the
                    // servlet API, is skipped, and its slot is left unused.
                    ResourceProvider resourceProvider =
                            (ResourceProvider) Class.forName(packageName + "." + rl).newInstance();
                    providers[rlAutoloader++] = resourceProvider;
                } catch (NoClassDefFoundError | ClassNotFoundException conf) {
                    if (response != null) {
                        log((short) 8, "servlet-api.jar seems to be not in the classpath");
                    }
                }
            }
        } catch (Exception rle) {
            log((short) 4, "cannot initialize MELVATRO resources (loaders)");
            rle.printStackTrace(System.err);
        }
    }

    public void log(short lvl, String msg) {
        super.log(lvl, msg);
    }

    /**
     * Same as the main constructor, then records sessionId, which becomes part of the cache keys
     * through credentialScope.
     */
    public FileCache(final MELVATRO pmd, String baseUrl,
                     List<String> customIds, String sessionId,
                     Properties prop, int threads, short logLevel) {
        this(pmd, baseUrl, customIds, prop, threads, logLevel);
        this.sessionId = sessionId;
    }

    /*
    * request and response are passed as Object and cast to the servlet types
    */
    public FileCache(final MELVATRO pmd, String baseUrl,
                     List<String> customIds,
                     Object request, Object response,
                     Properties prop, int threads, short logLevel) {

        // The casts throw ClassCastException for objects that are not servlet request or response
        // types; null values pass through unchanged.
        this(pmd, baseUrl, customIds, prop, threads, logLevel);
        this.request = (HttpServletRequest) request;
        this.response = (HttpServletResponse) response;
    }


    /**
     * Delegates to the owning MELVATRO so that long loads can be aborted; with a null owner it
     * never throws.
     */
    public void testTermination() throws ForcedTerminationException {
        if (melvatro != null)
            melvatro.testTermination();
    }

    public void setBase(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * Replaces the default name list rather than appending to it.
     */
    public void addResourceLoaders(String[] s) {
        resourceLoaders = s;
    }

    public void setLogLevel(short ll) {
        logLevel = ll;
    }

    public short getLogLevel() {
        return logLevel;
    }

    public CookieManager getCookieManager() {
        if (cookieManager == null)
            cookieManager = new CookieManager();
        return cookieManager;
    }

    public void setCookieManager(CookieManager cookieManager) {
        this.cookieManager = cookieManager;
    }

    /**
     * With reread true, any cached entry is dropped and the new item is not stored; the result is
     * null when the location is rejected.
     */
    public byte[] getBytes(String href, boolean reread) throws ForcedTerminationException {
        CacheItem item = getItem(href, reread);
        if (item == null) return null;
        return item.getData(false);
    }

    public String getEncoding(String href) {
        CacheItem item = getItem(href);
        if (item == null) return null;
        return item.getEncoding();
    }


    public CustomTag getTagHandler(String tagName) {
        return tagHandlers.get(tagName);
    }

    public CacheItem getItem(String href) {
        return getItem(href, false);
    }

    /**
     * Returns a cached or newly created CacheItem, or null when the allow-list rejects href; force
     * discards any cached entry and keeps the new item out of the cache.
     */
    public CacheItem getItem(String href, boolean force) {
        // data: and java: locations always skip the allow-list check, and every location skips it
        // when no list is configured.
        if (!href.startsWith("data:") && allowedResourceLocation != null && !href.startsWith("java:")) {
            String currentHref = StringUtil.normalizeUrl(resolveUrl(baseUrl, href));

            // Both the raw and the percent-decoded form are checked, so an encoded form such as
            // %2E%2E is rejected too.
            if (href.indexOf("..") >= 0 || decodeHref(href).indexOf("..") >= 0) {
                log((short) 128, "Loading of '" + href + "' is rejected. '..' in the resource path is prohibited when 'MELVATRO_ALLOWED_RESOURCE_LOCATION != null'");
                return null;
            }

            String alrCopy = allowedResourceLocation;

            boolean allowed = false;

            String[] split = alrCopy.split(",");
            for (String alrPart : split) {

                // An entry starting with "/" or with a drive letter such as "C:" becomes a file:
                // prefix, e.g. "/srv/res" allows "file:/srv/res/a.css"; the match is a
                // case-insensitive prefix test.
                if (alrPart.trim().startsWith("/") || (alrPart.trim().length() > 1 && alrPart.trim().charAt(1) == ':'))
                    alrPart = "file:" + alrPart.trim();
                if (currentHref.toLowerCase().startsWith(alrPart.trim().toLowerCase())) {
                    allowed = true;
                    break;
                }
            }

            if (!allowed) {
                log((short) 128, "Loading of '" + href + "' is rejected. '" + currentHref +
                        "' is out of scope defined with 'MELVATRO_ALLOWED_RESOURCE_LOCATION=" + allowedResourceLocation + "'");
                return null;
            }
        }

        // Built on first use with the cacheSize of whichever instance gets here first; all later
        // instances share it.
        if (itemCache == null) {
            lruCache = new LruMap(cacheSize) {
                @Override
                protected void onEvict(Object key, Object cacheItem) {
                    FileCache.this.log((short) 128, "purge: " + key + ", " + cacheItem.getClass().getSimpleName());
                    // The garbage collector may already have cleared the reference, in which case
                    // there is nothing to release.
                    CacheItem ci = (CacheItem) ((SoftReference) cacheItem).get();
                    if (ci != null)
                        ci.release();
                }
            };


            // A synchronizedMap locks on itself, so the synchronized (itemCache) block below makes
            // the whole lookup-create-store sequence atomic.
            itemCache = Collections.synchronizedMap((Map) lruCache);
        }

        if (cookieManager == null)
            cookieManager = new CookieManager();

        String hoc;

        hoc = (baseUrl == null ? "" : baseUrl) + "#" + (href.length() > 280 ? "" + ((long) href.hashCode()) : href)
                + "#" + credentialScope();

        SoftReference cacheItemRef;
        synchronized (itemCache) {
            cacheItemRef = itemCache.get(hoc);

            if (cacheItemRef != null) {
                // A forced read or a disabled cache removes the stale entry, so the code below
                // always builds a fresh item.
                if (force || cacheDisabled) {
                    itemCache.remove(hoc);
                    cacheItemRef = null;
                }
            }

            if (cacheItemRef != null) {
                log((short) 128, "got from cache: " + hoc);
                // A reference already cleared by the collector falls through, and the item is
                // rebuilt and stored again under the same key.
                CacheItem cacheItem = ((CacheItem) cacheItemRef.get());
                if (cacheItem != null) {
                    return cacheItem;
                }
            }

            String fullResURL = resolveUrl(baseUrl, href);

            log((short) 128, "first time read: " + hoc + " from " + fullResURL);

            boolean binaryResource = isBinaryResource(fullResURL);

            CacheItem e = new CacheItem(fullResURL, this, !binaryResource);
            cacheItemRef = new SoftReference(e);
            // Forced and uncached loads still return a fresh item, but it is never stored in the
            // shared cache.
            if (!force && !cacheDisabled) {
                itemCache.put(hoc, cacheItemRef);
            }
            // The item runs as a Runnable on the pool so loading overlaps with the caller's work;
            // binary resources are never queued.
            if (executor != null && !binaryResource) {
                executor.execute(e);
            }
            return e;
        }
    }

    /**
     * Builds a hex SHA-256 digest of the session id, basic-auth values and, when a request is
     * present, its session id plus Cookie and Authorization headers; null parts appear as "null".
     * If digesting fails, the string's hashCode is used instead.
     */
    private String credentialScope() {
        StringBuilder sb = new StringBuilder();
        sb.append(sessionId).append('\n').append(basicAuth);
        if (properties != null)
            sb.append('\n').append(properties.getProperty(BASIC_AUTHENTICATION_PROPERTY));
        if (request != null)
            sb.append('\n').append(request.getRequestedSessionId()).append('\n').append(request.getHeader("Cookie"))
                    .append('\n').append(request.getHeader("Authorization"));
        try {
            byte[] d = java.security.MessageDigest.getInstance("SHA-256").digest(sb.toString().getBytes("UTF-8"));
            return new java.math.BigInteger(1, d).toString(16);
        } catch (Exception e) {
            return "" + sb.toString().hashCode();
        }
    }

    /**
     * Returns href unchanged when it contains no '%' or when decoding fails, for instance on a
     * malformed escape such as "%zz".
     */
    private static String decodeHref(String href) {
        if (href.indexOf('%') < 0)
            return href;
        try {
            return java.net.URLDecoder.decode(href, "UTF-8");
        } catch (Exception e) {
            return href;
        }
    }

    private boolean isBinaryResource(String fullResURL) {
        String resLC = fullResURL.trim().toLowerCase();
        if (resLC.endsWith("/") || resLC.endsWith(".lic") || // folder or license file
                resLC.endsWith(".ttf") || resLC.endsWith(".otf") ||
                resLC.endsWith(".ttc") || resLC.contains(".ttc_") ||
                resLC.endsWith(".woff") || resLC.endsWith(".woff2") ||
                resLC.endsWith(".properties")
        )
            return true;
        return false;
    }

    private String resolveUrl(String baseUrl, String href) {
        if (!href.startsWith("file:") && !href.startsWith("http:") && !href.startsWith("https:") &&
                !href.startsWith("data:") && !href.startsWith("java:") && !href.startsWith("//"))
            try {
                URL turl = new URL(baseUrl);
                href = new URL(turl, href).toURI().toString();
            } catch (Exception e) {
                log((short) 256, "cannot resolve relative URL: \"" + baseUrl + "\" + \"" + href + "\"");
            }
        return href;
    }

    /**
     * "none" is treated as no image; otherwise the per-instance memo is checked first, then the
     * shared item cache.
     */
    public CachedImage getImage(String href) throws ForcedTerminationException {
        if ("none".equals(href))
            return null;

        if (images == null) {
            images = new HashMap<>();
        } else {
            CachedImage ce = images.get(href);
            if (ce != null)
                return ce;
        }

        CacheItem item = getItem(href);

        // Failed or rejected loads return null without memoizing, so a later call tries again.
        if (item == null || item.isLoadFailed())
            return null;

        try {
            CachedImage ce = new CachedImage(item);
            // Unavailable or unrecognized images are not memoized either.
            if (ce.isUnavailable() || ce.getType() == CachedImage.ImageType.UNKNOWN)
                return null;
            images.put(href, ce);
            return ce;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Wraps an already decoded AWT image; the result is stored in neither cache.
     */
    public CachedImage cacheImage(Image img, String descr) {
        return new CachedImage(img, descr);
    }

    /**
     * Static, so it empties the item cache shared by every instance.
     */
    public static void clearCache() {
        if (itemCache != null)
            itemCache.clear();
    }

    public void setFreeRam(boolean fr) {
        freeRam = fr;
    }

    public int getCacheSize() {
        return cacheSize;
    }

    /**
     * Changes the live bound under the map's lock when the shared cache exists; otherwise the
     * value takes effect when the cache is first created, for every instance.
     */
    public void setCacheSize(int cacheSize) {
        this.cacheSize = cacheSize;
        if (itemCache != null)
            synchronized (itemCache) {
                lruCache.setMaxSize(cacheSize);
            }
    }

    /**
     * A null or empty location always counts as ignored; otherwise a plain substring match against
     * each omit pattern decides, e.g. "print" excludes "css/print-a4.css".
     */
    public boolean ignoreCSS(String css, short ll) {
        if (css == null || css.length() == 0) return true;
        if (cssOmitPatterns == null) return false;

        for (String exclude : cssOmitPatterns) {
            if (css.indexOf(exclude) >= 0) {
                log((short) 256, "Stylesheet '" + css + "' disabled by '" + exclude + "' CSS omit pattern.");
                return true;
            }
        }
        return false;
    }

    /**
     * Hands over the collected formats and resets the field, so a second call returns null until
     * more are added.
     */
    public HashMap<String, PageSize> getPageFormatsFromCSS() {
        HashMap<String, PageSize> formats = pageFormats;
        pageFormats = null;
        return formats;
    }

    /**
     * A later format with the same criteria replaces the earlier one.
     */
    public void addPageFormatFromCSS(PageSize ps, String criteria) {
        if (pageFormats == null) {
            pageFormats = new HashMap();
        }
        pageFormats.put(criteria, ps);
    }

    public HashMap<String, PageMargins> getPageMarginsFromCSS() {
        HashMap<String, PageMargins> margins = pageMargins;
        pageMargins = null;
        return margins;
    }

    /**
     * A later margin set with the same criteria replaces the earlier one.
     */
    public void addPageMarginsFromCSS(PageMargins pm, String criteria) {
        if (pageMargins == null) {
            pageMargins = new HashMap<>();
        }
        pageMargins.put(criteria, pm);
    }

    public void cleanInlineResources() {
    }

    public String getBasicAuthentication() {
        return basicAuth;
    }

    public void setBasicAuthentication(String s) {
        this.basicAuth = s;
    }

    public String getProxy() {
        return proxy;
    }

    public void setProxy(String proxy) {
        this.proxy = proxy;
    }

    public void setSessionID(String s) {
        sessionId = s;
    }

    /**
     * Shuts down the pool if the cache is finalized without an explicit shutdownThreadPool call.
     */
    @SuppressWarnings("deprecation")
    protected void finalize() throws Throwable {
        super.finalize();
        shutdownThreadPool();
    }
}
