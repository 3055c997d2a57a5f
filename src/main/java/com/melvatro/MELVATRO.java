package com.melvatro;

import com.melvatro.cache.CacheItem;
import com.melvatro.cache.FileCache;
import com.melvatro.fonts.FontCache;
import com.melvatro.html.doc.ComputedStyle;
import com.melvatro.html.doc.HtmlDocumentBuilder;
import com.melvatro.html.doc.ParseContext;
import com.melvatro.html.doc.render.RenderBox;
import com.melvatro.html.doc.render.rtf.DocumentRenderer;
import com.melvatro.html.doc.render.rtf.LayoutState;
import com.melvatro.html.doc.render.rtf.PageRenderer;
import com.melvatro.html.doc.render.rtf.PdfStreamRenderer;
import com.melvatro.html.doc.render.rtf.RenderResult;
import com.melvatro.html.doc.render.rtf.RtfRenderer;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.parser.HtmlStreamParser;
import com.melvatro.util.EnvironmentUtil;
import com.melvatro.util.ImageEncoder;
import com.melvatro.util.Licensing.LicenseInfo;
import com.melvatro.util.LoggingResourceBase;
import com.melvatro.util.PageSetup;
import com.melvatro.util.PendingText;
import com.melvatro.util.StringUtil;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Converts HTML documents to PDF, RTF or images.
 */
public class MELVATRO {

    private static final String fontPropertiesFileName = "pd4fonts.properties";

    private static final String FILE_ENCODING_PROPERTY = "file.encoding";

    private static final int MAX_ADDITIONAL_STYLES = 40;

    private static final String licenseFileName = "melvatro.lic";

    static {
        try {
            // Registers a handler for the "java:" scheme so such URLs can be constructed. Its
            // connection does nothing. A JVM allows the factory to be set only once, and a second
            // attempt throws an Error, which is ignored here.
            URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
                public URLStreamHandler createURLStreamHandler(String protocol) {
                    return "java".equals(protocol) ? new URLStreamHandler() {
                        protected URLConnection openConnection(URL u) throws IOException {
                            return new URLConnection(u) {
                                public void connect() throws IOException {}
                            };
                        }
                    } : null;
                }
            });
        } catch(Error e) {
            // ignore, a factory may already be set
        }
    }

    // *********** internal fields ***********

    private InputStream inputStream;

    private OutputStream outputStream;

    private URL baseUrl;

    private int htmlWidth = -1;

    private boolean adjustHtmlWidthEnabled;

    private StringBuilder log = new StringBuilder();

    private short logLevel;

    private boolean noDefaultStyle;

    // true while renderHtml adds the banners of demo and evaluation mode, which take no styles from the document
    private boolean banner;

    private String documentEncoding = "ISO8859_1";

    private boolean outlinesFromHeadings;

    private boolean outlinesFromAnchors;

    private boolean hyperlinksDisabled;

    private boolean encodingOverridden;

    private URL[] urls;

    private HtmlDocumentBuilder.StyleSource[] additionalStyles = new HtmlDocumentBuilder.StyleSource[40];

    private Properties params;

    private HashMap<String, String> metadata;

    private HashMap<String, String> cookies;

    private String outputRange;

    private int totalPages;

    private int documentHeightPx;

    private int rightEdgePx;

    private Vector<StatusMessage> statusMessages;

    private ParseContext parseContext;

    private RenderBox rootBox;

    private ArrayList<Integer> pageBreaks;

    private boolean noScaling;

    private Object httpRequest;

    private Object httpResponse;

    private List<String> customResourceProviders;

    private Map<String, CustomTag> customTagHandlers;

    private short fitPageVerticallyMode;

    private int initialPageNumber = 1;

    private Vector<String> fontPaths;

    private boolean embedTtfs, embedAllFonts;

    private String sessionId;

    private PdfDocument mergeDocument;

    private int mergeStartPage, mergeEndPage;

    private boolean mergeAsOverlay;

    private ProgressListener progressListener;
    private PageSetup progressMonitor;

    private File renderOutputDir;

    private String renderOutputName;

    private LicenseInfo license;

    private boolean kerningEnabled;



    private Map renderingHints;


    private FontCache fontCache;

    private String proxyHost;

    private String basicAuthCredentials;

    private DocumentRenderer lastRenderer;

    private boolean terminated;

    private int asyncResourceThreads;

    private Map<String,String> dynamicData;

    private boolean protectPhysicalUnits;

    private String permissions;

    private int permissionFlags;

    private boolean permissionsSet;

    private Map<String, String> documentActionHandlers;

    private boolean pdfFormsEnabled;

    private String pdfFormsScope;

    private String pdfFormsOptions;



    private int multicolumnCount = 1;

    private float multicolumnSpacing = 0;

    private boolean omitDefaultStyle;

    private HashMap<String, PageSize> pageSizes;

    private HashMap<String, PageMargins> pageMarginsMap;

    private ArrayList<PendingText> injectedHtml;

    private String documentTitle;

    private String authorName;


    // *********** constructors ***********

    /**
     * Creates an instance of <code>MELVATRO</code>.
     */
    public MELVATRO() {
            this("", 0);
    }

    public MELVATRO(String jsonLicense, int logLevel) {
        this.logLevel = (short) logLevel;
        log.append("Version: " + getVersion() + "\n");
        log.append("JDK version: " + System.getProperty("java.version") + "\n");
        log.append("OS version: " + System.getProperty("os.name") + " ");
        log.append(System.getProperty("os.version") + "\n");
        statusMessages = new Vector<>();
        try {
            log.append("file encoding: " + System.getProperty(FILE_ENCODING_PROPERTY) + "\n");
        } catch(Throwable t) {
            // ignore, undefined
        }

        // An empty license string looks for the license file in the working directory first, then
        // on the classpath. A null license is only logged, so the instance runs in demo mode.
        if (jsonLicense!=null && jsonLicense.length() > 0)
                applyLicense(jsonLicense);
        else if (jsonLicense == null)
            log.append("'null' license in API call\n");
        else if (new File(licenseFileName).exists())
                applyLicense("file:"+licenseFileName);
        else
            applyLicense("java:"+licenseFileName);

        // TTF embedding is on by default.
        embedTtfs = true;
    }

    /**
     * Creates an instance of <code>MELVATRO</code> with log level set.
     * @param level the logging level, 0 - no logging
     */
    public MELVATRO(int level) {
        this("", level);
    }

    /**
     * Creates an instance of <code>MELVATRO</code> with license code set.
     */
    public MELVATRO(String jsonLicense) {
        this(jsonLicense, 0);
    }

    public boolean applyLicense(String jsonLicense) {
        license = new LicenseInfo(jsonLicense);
        if (license.invalid) {
            // A string that does not parse as a license is retried as a location of a .lic file,
            // read through the file cache.
            FileCache fileCache = new FileCache(this, baseUrl == null? "file:." : baseUrl.toString(), customResourceProviders, httpRequest, httpResponse,  params, 0, logLevel);
            try {
                logMessage(256, "given license bytes are not a valid license; trying to interpret them as a .lic file location...");
                byte[] loaded = fileCache.getBytes(jsonLicense, false);
                if (loaded!=null && loaded.length > 0) {
                    String licenseInfo = new String(loaded);
                    license = new LicenseInfo(licenseInfo);
                }
            } catch (ForcedTerminationException e) {
            }
        }
        if (license.invalid) {
            // Only the first 25 characters of the supplied value are logged.
            String lc_msg = jsonLicense!=null ? "supplied license '" + jsonLicense.substring(0, Math.min(jsonLicense.length(),25)) + "...' is invalid\n" : "'null' license supplied\n";
            logMessage(8, lc_msg);
            log.append(lc_msg);
        } else {
            String lc_msg = "supplied license '" + jsonLicense.substring(0, Math.min(jsonLicense.length(),25)) + "...': v=" + license.licenseVersion() + ", i=" + license.allowsImages() + ", p=" + license.isProduction() + ", pa=" + license.pdfaEnabled() + ", pb=" + license.pdfbEnabled() + ", pr=" + license.proEnabled() +", rt="+  license.rtfEnabled() + "\n";
            log.append(lc_msg);
            logMessage(32, lc_msg);
        }
        return !license.invalid;
    }

    public final boolean isDemoMode() {
        return license == null || license.invalid;
    }

    public final boolean isPro() {
        return license!=null && license.proEnabled();
    }

    public static String getVersion() {
        // Snapshot builds replace the 8-character "SNAPSHOT" suffix with the build timestamp.
        if(LicenseInfo.versionNumber.endsWith("SNAPSHOT"))
            return LicenseInfo.versionNumber.substring(0, LicenseInfo.versionNumber.length() - 8) + LicenseInfo.buildTimestamp;
        return LicenseInfo.versionNumber;
    }

    public static Date getVersionBuildDate() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmm z");
        try {
            // The timestamp is read as GMT. On a parse failure null is returned.
            return sdf.parse(LicenseInfo.buildTimestamp + " GMT");
        } catch (ParseException e) {
            return null;
        }
    }

    



    /**
     * Merges pages of the given PDF document with the output.
     * Takes no effect in non-Pro versions.
     * @param src PDF document to merge from
     * @param startPage the first page of the source document to be merged (one based)
     * @param endPage the last page of the source document to be merged (negative means the last page)
     * @param overlay true to place the generated content over the pages of the source document
     */
    public void merge(PdfDocument src, int startPage, int endPage, boolean overlay) {
        // A non-Pro license records a status message, but the merge settings are still stored.
        if (!isPro()) {
            statusMessages.add(StatusMessage.getMessage(6,null));
            if (logLevel > 0) {
                System.err.println("WARNING: merge() takes no effect in non-Pro MELVATRO versions");
            }
        }
        mergeDocument = src;
        mergeStartPage = startPage;
        mergeEndPage = endPage;
        mergeAsOverlay = overlay;
    }

    /**
     * Requests termination of a running conversion and clears the font cache.
     */
    public void terminate() {
        // Only sets a flag. Running work stops at its next testTermination() check.
        terminated = true;
        if (fontCache!=null) {
            fontCache.clearCache();
        }
    }


    /**
     * Starts HTML parsing given the InputStream
     * @param in the source of HTML/XHTML document
     * @see #readHTML(InputStream,URL,String)
     */
    public void readHTML(InputStream in) throws InvokeException, IOException {
        readHTML(in, null, null);
    }

    /**
     * Starts HTML parsing given the InputStream and the base URL
     * @param in the source of HTML/XHTML document (the default JVM encoding is used to decode the stream into characters)
     * @see #readHTML(InputStream,URL,String)
     */
    public void readHTML(InputStream in, URL baseURL) throws InvokeException, IOException {
        readHTML(in, baseURL, "default");
    }

    /**
	 * Starts HTML parsing.
     * To let the rendering engine generate output call one of .writePDF()/writeRTF()/renderAsImages() afterwards.
     * <b>The method can't be called for one MELVATRO instance twice</b> (the renderer will throw InvokeException in an attempt of
     * a second invocation)
	 * @param in the source of HTML/XHTML document
	 * @param baseURL the base URL for resolving resources like CSS and images
     * @param encoding the encoding to be used to decode the InputStream into characters (use "default" to have JVM default encoding applied)
	 */
	public void readHTML(InputStream in, URL baseURL, String encoding) throws InvokeException, IOException {
		if (in == null) {
            throw new InvokeException("input stream reader is null");
		}

        inputStream = in;
        if ("default".equalsIgnoreCase(encoding)) {
            try {
                // "default" uses the JVM file encoding. If it cannot be read, ISO8859_1 is used.
                documentEncoding = System.getProperty(FILE_ENCODING_PROPERTY, "ISO8859_1");
            } catch(Throwable t) {
                // ignore, undefined
                documentEncoding = "ISO8859_1";
            }
        } else {
            documentEncoding = encoding;
            // A null encoding is not marked as overridden, so the parser may take the one declared
            // by the document.
            if (encoding != null) {
                encodingOverridden = true;
            }
        }

        baseUrl = baseURL;

        renderHtml();
    }

	/**
	 * Starts HTML parsing given the URL as the source of HTML/XHTML document.
     * To let the rendering engine generate output call one of .writePDF()/writeRTF()/renderAsImages() afterwards.
     * <b>The method can't be called for one MELVATRO instance twice</b> (the renderer will throw InvokeException in an attempt of
     * a second invocation)
	 * @param url the URL of the source populated with HTML/XHTML document
     * @see #readHTML(URL,String) for custom encoding
	 */
    public void readHTML(URL url) throws InvokeException, IOException {
        readHTML(url, null);
    }

    /**
    * Starts HTML parsing given the URL as the source of HTML/XHTML document.
     * To let the rendering engine generate output call one of .writePDF()/writeRTF()/renderAsImages() afterwards.
     * <b>The method can't be called for one MELVATRO instance twice</b> (the renderer will throw InvokeException in an attempt of
     * a second invocation)
    * @param url the URL of the source populated with HTML/XHTML document
     * @param encoding the encoding to be used to decode the stream obtained by the URL into characters (use "default" to have JVM default encoding applied)
    */
    public void readHTML(URL url, String encoding) throws MalformedURLException, InvokeException, IOException {
        if (url == null) {
            throw new InvokeException("URL is null");
        } else {
            if ("default".equalsIgnoreCase(encoding)) {
                try {
                    documentEncoding = System.getProperty(FILE_ENCODING_PROPERTY, "ISO8859_1");
                } catch(Throwable t) {
                    // ignore, undefined
                    documentEncoding = "ISO8859_1";
                }
            } else {
                documentEncoding = encoding;
                if (encoding != null) {
                    encodingOverridden = true;
                }
            }

            urls = new URL[1];
            urls[0] = url;
            baseUrl = url;
            renderHtml();
        }
    }


    // *********** settings ************

    /**
     * Sets the log level.
     * @param level 0 - no logging
     */
    public void setLogLevel(int level) {
        logLevel = (short) level;
    }

    /**
     * Enables one more source of fonts.
     * Could be applied several times.
     *
     * @param path the font location (directory, file: URL, http:, https: or java: location)
     */
    public void useTTF(String path) throws FileNotFoundException {
        if (path == null || "".equals(path)) {
            logMessage(16, "Given font directory path is null or blank");
        } else {
            if (logLevel > 0) {
                if (!isPro())
                    logMessage(16, "useTTF() takes no effect in non-Pro MELVATRO versions");
            }
            String lcPath = path.toLowerCase();
            // Remote and classpath locations are not checked here. Local paths must exist.
            if (!lcPath.startsWith("http:") && !lcPath.startsWith("https:") && !lcPath.startsWith("java:")) {
                if (lcPath.startsWith("file:")) {
                    try {
                        URL u = new URL(path);
                        if (!new File(u.getPath()).exists()) {
                            throw new FileNotFoundException(u.getPath() + " not found");
                        }
                    } catch (MalformedURLException mue) {
                        throw new FileNotFoundException(mue.getMessage());
                    }
                } else {
                    File ttfDir = new File(path);
                    if (!ttfDir.exists()) {
                        throw new FileNotFoundException(ttfDir.getAbsolutePath() + " not found");
                    }
                }
            }

            log.append("ttf: " + path + "\n");
            if (fontPaths == null) {
                fontPaths = new Vector<String>();
            }
            fontPaths.addElement(path);
        }
    }

    /**
     * Enables one more source of fonts.
     * Could be applied several times.
     *
     * @param path the font location
     * @param generateProperties true to generate pd4fonts.properties in a local font directory if it does not exist
     */
    public void useTTF(String path, boolean generateProperties) throws FileNotFoundException {
        if (path == null || "".equals(path)) {
            logMessage(16, "Given font directory path is null or blank");
        } else {
            if (logLevel > 0) {
                if (!isPro())
                    logMessage(16, "useTTF() takes no effect in non-Pro MELVATRO versions");
            }
            String lcPath = path.toLowerCase();
            if (!lcPath.startsWith("http:") && !lcPath.startsWith("https:") && !lcPath.startsWith("java:")) {
                if (lcPath.startsWith("file:")) {
                    try {
                        URL u = new URL(path);
                        File dir = new File(u.getPath());
                        if (!dir.exists()) {
                            throw new FileNotFoundException(u.getPath() + " not found");
                        }
                        // The properties file is generated only for an existing directory that
                        // does not have one yet.
                        if (generateProperties && dir.isDirectory() && !new File(dir, fontPropertiesFileName).exists()) {
                            try {
                                FontCache.generateFontPropertiesFile(dir.getAbsolutePath(), dir.getAbsolutePath(), logLevel);
                            } catch (IOException e) {
                                throw new FileNotFoundException(e.getMessage());
                            }
                        }
                    } catch (MalformedURLException mue) {
                        throw new FileNotFoundException(mue.getMessage());
                    }
                } else {
                    File ttfDir = new File(path);
                    if (!ttfDir.exists()) {
                        throw new FileNotFoundException(path + " not found");
                    }
                    if (generateProperties && ttfDir.isDirectory() && !new File(ttfDir, fontPropertiesFileName).exists()) {
                        try {
                            FontCache.generateFontPropertiesFile(ttfDir.getAbsolutePath(), ttfDir.getAbsolutePath(), logLevel);
                        } catch (IOException e) {
                            throw new FileNotFoundException(e.getMessage());
                        }
                    }
                }
            }
            log.append("ttf*: " + path + "\n");
            if (fontPaths == null) {
                fontPaths = new Vector<String>();
            }
            fontPaths.addElement(path);
        }
    }

    /**
     * Enables one more source of fonts.
     * Could be applied several times.
     *
     * @param path the font location
     * @param propertiesFileName the prefix of the properties file generated in the temporary directory
     * for a local font directory
     */
    public void useTTF(String path, String propertiesFileName) throws FileNotFoundException {
        if (path == null || "".equals(path)) {
            logMessage(16, "Given font directory path is null or blank");
        } else {
            if (logLevel > 0) {
                if (!isPro())
                    logMessage(16, "useTTF() takes no effect in non-Pro MELVATRO versions");
            }
            log.append("ttf: " + path + ", [" + propertiesFileName + "]\n");
            File propertiesFile = null;
            String lcPath = path.toLowerCase();
            if (!lcPath.startsWith("http:") && !lcPath.startsWith("https:") && !lcPath.startsWith("java:")) {
                if (lcPath.startsWith("file:")) {
                    try {
                        URL u = new URL(path);
                        File dir = new File(u.getPath());
                        if (!dir.exists()) {
                            throw new FileNotFoundException(u.getPath() + " not found");
                        }
                        if (dir.isDirectory()) {
                            File tmpDirFile = new File(System.getProperty("java.io.tmpdir"));
                            // The generated file lives in the temp directory. Its name joins the
                            // prefix, the hash of the lower-cased path and the properties file
                            // name, so each directory and prefix keeps its own cached file.
                            propertiesFile = new File(tmpDirFile, propertiesFileName + "-" + u.getPath().toLowerCase().hashCode()
                                    + "-" + fontPropertiesFileName);

                            if (!propertiesFile.exists()) {
                                try {
                                    FontCache.generateFontPropertiesFile(dir.getAbsolutePath(), propertiesFile.getAbsolutePath(), propertiesFileName, logLevel);
                                } catch (IOException e) {
                                    throw new FileNotFoundException(e.getMessage());
                                }
                            }

                        }
                    } catch (MalformedURLException mue) {
                        throw new FileNotFoundException(mue.getMessage());
                    }
                } else {
                    File ttfDir = new File(path);
                    if (!ttfDir.exists()) {
                        throw new FileNotFoundException(path + " not found");
                    }
                    if (ttfDir.isDirectory()) {
                        File tmpDirFile = new File(System.getProperty("java.io.tmpdir"));
                        propertiesFile = new File(tmpDirFile, propertiesFileName + "-" + ttfDir.getPath().toLowerCase().hashCode()
                                + "-" + fontPropertiesFileName);
                        if (!propertiesFile.exists()) {
                            try {
                                FontCache.generateFontPropertiesFile(ttfDir.getAbsolutePath(), propertiesFile.getAbsolutePath(), propertiesFileName, logLevel);
                            } catch (IOException e) {
                                throw new FileNotFoundException(e.getMessage());
                            }
                        }
                    }

                }
            }
            // This overload registers the generated properties file rather than the font
            // directory. Remote and java: paths, and plain files, add nothing.
            if (propertiesFile !=null && propertiesFile.exists()) {
                if (fontPaths == null) {
                    fontPaths = new Vector<String>();
                }
                fontPaths.addElement(propertiesFile.getPath());  // replace ttf location with the properties file location
            }
        }
    }

    /**
     * Controls embedding of TTF fonts into the PDF.
     *
     * @param embedAll true to embed the fonts
     */
    public void embedTTFs(boolean embedAll, boolean limitFonts) {
        log.append("embedttf: " + embedAll + ", " + limitFonts + "\n");
        embedTtfs = embedAll;
        embedAllFonts = limitFonts;
    }

    /**
     * Generates PDF form fields out of FORM fields in HTML body.
     * Takes no effect in non-Pro versions.
     * @param generate true to render form fields as PDF form
     * @param method the form submission method
     */
    public void generateForms(boolean generate, String method) {
        log.append("pdfforms: " + generate + ", " + method + "\n");
        if (logLevel > 0)
            if (!isPro())
                System.err.println("WARNING: generatePdfForms() takes no effect in non-Pro MELVATRO versions");

        pdfFormsEnabled = generate;
        pdfFormsScope = method;
    }

    /**
     * Generates PDF form fields out of FORM fields in HTML body.
     * Takes no effect in non-Pro versions.
     * @param generate true to render form fields as PDF form
     * @param method the form submission method
     * @param submitOption an additional form submission option
     */
    public void generateForms(boolean generate, String method, String submitOption) {
        log.append("pdfforms: " + generate + ", " + method + ", [" + submitOption + "]\n");
        if (logLevel > 0)
            if (!isPro())
                System.err.println("WARNING: generatePdfForms() takes no effect in non-Pro MELVATRO versions");

        pdfFormsEnabled = generate;
        pdfFormsScope = method;
        pdfFormsOptions = submitOption;
    }

    /**
     * Turns on multicolumn output.
     * @param columns the number of columns
     * @param space the space between columns
     * @param isFromPdfa2rtf true if the space is given in mm, false if in pt
     */
    public void generateMulticolumn(int columns, int space, boolean isFromPdfa2rtf) {
        log.append("multicolumn: " + columns + ", " + space + (isFromPdfa2rtf? "mm":"pt") + "\n");
        if (logLevel > 0)
            if (!isPro())
                System.err.println("WARNING: generateMulticolumn() takes no effect in non-Pro MELVATRO versions");

        // The column count is at least 1. Spacing is converted from mm only when the flag is set.
        multicolumnCount = Math.max(1, columns);
        if (isFromPdfa2rtf) {
            multicolumnSpacing = translateToPt(space);
        } else {    
            multicolumnSpacing = space;
        }
    }

    /**
	 * Delivers servlet context objects to the resource loaders.
	 * @param httpRequest the servlet request
	 * @param httpResponse the servlet response
	 */
	public void useHttpRequest(HttpServletRequest httpRequest, HttpServletResponse httpResponse) {
        log.append("useHttpRequest\n");
        this.httpRequest = httpRequest;
        this.httpResponse = httpResponse;
    }

	/**
	 * Adds a custom resource provider class.
	 * @param className the full name of the provider class
	 */
    public void addCustomResourceProvider(String className) {
        log.append("addCustomResourceProvider: " + className + "\n");
        if (customResourceProviders == null) {
            customResourceProviders = new ArrayList<String>();
        }
        customResourceProviders.add(className);
    }

	/**
	 * Adds a custom tag handler.
	 * @param tagName the name of the tag to be processed by the handler
	 * @param handler the instance of class implementing <code>com.melvatro.CustomTag</code> interface
	 * @see CustomTag
	 */
    public void addCustomTagHandler(String tagName, CustomTag handler) {
        log.append("addCustomTagHandler: " + tagName + "\n");
        if (customTagHandlers == null) {
            customTagHandlers = new HashMap<String, CustomTag>();
        }
        customTagHandlers.put(tagName, handler);
    }

	/**
	 * Turns on bookmark generation from headings (and off from anchors).
	 * @param fromHeadings generate from headings
	 */
    public void generateBookmarksFromHeadings(boolean fromHeadings) {
        // The two bookmark sources exclude each other. The last call of either method decides.
        log.append("outlines: from headings=" + fromHeadings + "\n");
        outlinesFromHeadings = fromHeadings;
        outlinesFromAnchors = !fromHeadings;
    }

    /**
     * Turns on bookmark generation from anchors (and off from headings).
     * @param fromAnchors true to generate from anchors
     */
    public void generateBookmarksFromAnchors(boolean fromAnchors) {
        log.append("outlines: from anchors=" + fromAnchors + "\n");
        outlinesFromAnchors = fromAnchors;
        outlinesFromHeadings = !fromAnchors;
    }

    /**
	 * Allows to supply java server session identifier.
	 * Remark - the method should be called before readHTML()
	 * @param id the session identifier
	 */
    public void setSessionID(String id) {
        // Settings that feed parsing are refused once readHTML() has built the parse context.
        if (parseContext != null) throw new InvokeException("the method should be called before readHTML()");

        log.append("sessionID: " + id + "\n");
        sessionId = id;
    }

    /**
	 * Sets the document encoding.
	 * Remark - the method should be called before readHTML()
    * @param encoding the encoding to be used instead of any one implied by content
	 */
    public void overrideDocumentEncoding(String encoding) {
        if (parseContext != null) throw new InvokeException("the method should be called before readHTML()");

        log.append("override encoding: " + encoding + "\n");
        documentEncoding = encoding;
        encodingOverridden = true;
    }

    /**
     * Enables or disables hyperlinks
     * @param enable false to disable
     */
    public void enableHyperlinks(boolean enable) {
        log.append("enable hyperlinks=" + enable + "\n");
        hyperlinksDisabled = !enable;
    }

	/**
	 * Sets the header for every page.
	 * Remark - the method should be called before readHTML()
	 * @param headerHTML the HTML code to render on top of every page
	 * @param height the header height in px, not applied if not positive
	 */
	public void setPageHeader(String headerHTML, int height) throws InvokeException {
        setPageHeader(headerHTML, height, null);
    }

    /**
     * Sets the header for defined pages.
     * Remark - the method should be called before readHTML()
     * @param headerHTML the HTML code to render on top of the page
     * @param scope the comma separated string with ranges (like "1", "3-7", "1-2, 5, 11+")
     *  if null specified, it is treated as "1+"
     */
    public void setPageHeader(String headerHTML, int height, String scope) throws InvokeException {
        if (headerHTML == null) throw new InvokeException("invalid header config (null)");
        if (parseContext != null) throw new InvokeException("the method should be called before readHTML()");

        log.append("header HTML: " + headerHTML.length() + "bytes, height=" + height + ", scope: [" + scope + "]\n");
        if (scope == null) {
            scope = "1+";
        }
        // Height is added as an inline style only when positive. A null scope becomes "1+",
        // meaning every page from 1.
        injectHtml("<melvatro:page.header injected scope=\"" + scope + "\"" + (height >0 ? " style=\"height: " + height + "px;\"" : "") + ">"
                + headerHTML + "</melvatro:page.header>", true);
    }

	/**
	 * Sets the footer for every page.
	 * Remark - the method should be called before readHTML()
	 * @param footerHTML the HTML code to render on the bottom of every page
	 * @param height the footer height in px, not applied if not positive
	 */
	public void setPageFooter(String footerHTML, int height) throws InvokeException {
        setPageFooter(footerHTML, height, null);
    }

    /**
     * Sets the footer for defined pages.
     * Remark - the method should be called before readHTML()
     * @param footerHTML the HTML code to render on the bottom of the page
     * @param scope the comma separated string with ranges (like "1", "3-7", "1-2, 5, 11+")
     *  if null specified, it is treated as "1+"
     */
    public void setPageFooter(String footerHTML, int height, String scope) throws InvokeException {
        if (footerHTML == null) throw new InvokeException("invalid header config (null)");
        if (parseContext != null) throw new InvokeException("the method should be called before readHTML()");

        log.append("footer HTML: " + footerHTML.length() + "bytes, height=" + height + ", scope: [" + scope + "]\n");
        if (scope == null) {
            scope = "1+";
        }
        injectHtml("<melvatro:page.footer injected scope=\"" + scope + "\"" + (height >0 ? " style=\"height: " + height + "px;\"" : "") + ">"
                + footerHTML + "</melvatro:page.footer>", true);
    }

    /**
     * Places a watermark HTML code to the pages.
     * Remark - the method should be called before readHTML()
     * @param watermarkHTML the HTML code to render as watermark
     * @param left the horizontal position of the watermark
     * @param top the vertical position of the watermark
     * @param opacity a value in [0..1] range
     * @param angle the rotation angle in degrees
     * @param scale the scale factor
     * @param onScreen true to show the watermark on screen
     * @param onPrinter true to show the watermark on print
     * @param scope the comma separated string with ranges (like "1", "3-7", "1-2, 5, 11+"), if null specified, it is treated as "1+"
     */
    public void setWatermark(String watermarkHTML, float left, float top, float opacity, float angle, float scale, boolean onScreen, boolean onPrinter, String scope) {
        if (watermarkHTML == null) throw new InvokeException("invalid watermark config (null)");
        if (parseContext != null) throw new InvokeException("the method should be called before readHTML()");

        log.append("setWatermark: " + watermarkHTML.length() + "," + left + "," + top + "," + opacity + "," + angle + "," + scale + "," + onScreen + "," + onPrinter + "," + scope + "\n");
        // A watermark shown neither on screen nor in print is dropped after logging.
        if (!onPrinter && !onScreen) {
            return;
        }
        if (scope == null) {
            scope = "1+";
        }
        // Opacity and scale are given as fractions and written as percentages. 0.7 becomes 70.0%.
        injectHtml("<melvatro:watermark injected" + (banner ? "=\"banner\"" : "") + "  style=\"opacity: " + ( opacity * 100f ) + "%; left: " + left 
                + "; top: " + top + "; scale: " + ( scale * 100f ) + "%; angle: " + angle + "deg; media:"
                + ( onScreen ? " screen" : "" ) + ( onScreen && onPrinter ? "," : "" ) + ( onPrinter ? " print" : "" ) + ";\" scope=\"" + scope + "\""
                + ">"
                + watermarkHTML + "</melvatro:watermark>", true);
    }

    /**
     * Places background HTML code to every page.
     * Remark - the method should be called before readHTML()
     * @param backgroundHTML the HTML code to render on every page as background
     */
    public void setPageBackground(String backgroundHTML) {
        setPageBackground(backgroundHTML, null);
    }

    /**
     * Sets background for defined pages.
     * Remark - the method should be called before readHTML()
     * @param backgroundHTML the HTML code to render as a page background
     * @param scope the comma separated string with ranges (like "1", "3-7", "1-2, 5, 11+")
     *  if null specified, it is treated as "1+"
     */
    public void setPageBackground(String backgroundHTML, String scope) {
        if (backgroundHTML == null) throw new InvokeException("invalid page background config (null)");
        if (parseContext != null) throw new InvokeException("the method should be called before readHTML()");

        log.append("setPageBackground: " + backgroundHTML.length() + " " + scope  +  "\n");
        if (scope == null) {
            scope = "1+";
        }
        injectHtml("<melvatro:page.background scope=\"" + scope + "\">"
                + backgroundHTML + "</melvatro:page.background>", true);
    }

    /**
     * Protects generated PDF document with a password and permission flags.
     * @param userPassword the password; a blank one is treated as none
     * @param encryptionStrength the permission flags
     */
    public void setPermissions(String userPassword, int encryptionStrength) {
        // A password of only whitespace is treated as none, while the permission flags still
        // apply.
        if (userPassword != null && userPassword.trim().length() == 0) {
            userPassword = null;
        }
        permissions = userPassword;
        log.append("setPermissions: " + encryptionStrength + "\n");
        permissionsSet = true;
        permissionFlags = encryptionStrength;
    }

    /**
     * Sets a cookie for resource requests.
     * Blank names or values are ignored.
     */
    public void setCookie(String name, String value) {
        // Entries whose name or value is blank are skipped silently. A repeated name replaces the
        // earlier value.
        if (name == null || value == null || name.trim().length() ==0 || value.trim().length() == 0) return;

        log.append("setCookie: " + name + "\n");
        if (cookies == null) {
            cookies = new HashMap<String, String>();
        }
        cookies.put(name, value);
    }

    /**
     * Sets the HTTP proxy and basic authentication for resource loading.
     * Remark - the method should be called before readHTML()
     * @param proxy is a proxy host along with its port
     * @param basicAuthCredentials are the basic authentication credentials
     */
    public void setHttpOptions(String proxy, String basicAuthCredentials) {
        if (parseContext != null) throw new InvokeException("the method should be called before readHTML()");

        log.append("setHttpOptions: proxy: " + proxy
                + ", basic auth: " + ( basicAuthCredentials==null? "not set":"set") + "\n");
        proxyHost = proxy;
        this.basicAuthCredentials = basicAuthCredentials;
    }

    /**
     * Adds a document action handler. Unknown action names are ignored.
     * @param actionName the kind of action: OpenAction | printdialog | silentprint | DC | DS | WS | DP | WP
     * @param javaScriptSource the JavaScript source of the action
     */
    public void addDocumentActionHandler(String actionName, String javaScriptSource) {
        log.append("setActionHandler: " + actionName + "\n");
        // Only these action names are stored. Others return without any error, and a repeated name
        // replaces the earlier handler.
        if (!actionName.equals("OpenAction") && !actionName.equals("printdialog") && !actionName.equals("silentprint")
                && !actionName.equals("DC") && !actionName.equals("WS") && !actionName.equals("DS")
                && !actionName.equals("WP") && !actionName.equals("DP")) {
            return;
        }
        if (documentActionHandlers == null) {
            documentActionHandlers = new HashMap<String, String>();
        }
        documentActionHandlers.put(actionName, javaScriptSource);
    }

	/**
	 * Assigns the page size for the given page scope.
	 * @param pageSize the page format
	 * @param scope the page ranges, if null specified, it is treated as "1+"
	 */
	public void setPageSize(PageSize pageSize, String scope) {
        if (pageSize == null) throw new InvokeException("invalid page size (null)");
        if (pageSize.width <= 0) throw new InvokeException("invalid page width");
        if (pageSize.height <= 0) throw new InvokeException("invalid page height");
        log.append("setPageSize: " + scope + "," + pageSize.toString() + "\n");
        if (pageSizes == null) {
            pageSizes = new HashMap<String, PageSize>();
        }
        // A null scope is stored under "1+". A repeated scope replaces the earlier size.
        if (scope == null) scope = "1+"; 
        pageSizes.put(scope, pageSize);
    }

	/**
	 * Assigns the page size for all pages.
	 * @param pageSize the page format
	 */
    public void setPageSize(PageSize pageSize) throws InvokeException {
        setPageSize(pageSize, null);
    }

    public PageSize getPageSize(int pageNo) {
        return  DocumentRenderer.findPageSize(pageNo, pageSizes);
    }

	/**
	 * Sets the page margins for all pages.
	 * @param sides the page margins
	 */
    public void setPageMargins(PageMargins sides) {
        setPageMargins(sides, null);
    }

	/**
	 * Sets the page margins for the given page scope.
	 * @param sides the page margins
	 * @param scope the page ranges, if null specified, it is treated as "1+"
	 */
    public void setPageMargins(PageMargins sides, String scope) {
        if (sides == null) throw new InvokeException("invalid insets (null)");
        if (sides.top < 0 || sides.bottom < 0 || sides.right < 0 || sides.left < 0) throw new InvokeException("invalid insets (some are less than 0)");
        log.append("setPageMargins: [" + scope + "] " + sides.toString() + "\n");
        if (pageMarginsMap == null) {
            pageMarginsMap = new HashMap<String, PageMargins>();
        }
        if (scope == null) scope = "1+";
        pageMarginsMap.put(scope, sides);
    }

    /**
     * Looks up the page margins
     * @param pageNo page number (one-based)
     * @param zeroOnEmpty true to return zero margins if none are set
     * @return PageMargins object pertinent to the requested page
     */
    public PageMargins getPageMargins(int pageNo, boolean zeroOnEmpty) {
        // Margins are the default ones, or zero when zeroOnEmpty is true. They are used when no
        // stored scope covers the page.
        PageMargins pageMargins = !zeroOnEmpty ? PageMargins.DEFAULT_PAGE_MARGINS : new PageMargins(0, 0, 0, 0);
        if (pageMarginsMap == null) return pageMargins;

        // Map order decides which of several overlapping scopes wins.
        for (String pageRange : pageMarginsMap.keySet()) {
            if (StringUtil.inRange(pageNo, pageRange)) {
                return pageMarginsMap.get(pageRange);
            }
        }
        return pageMargins;
    }

	/**
	 * Assigns the HTML layout width.
	 * @param points the new width of the document
	 */
    public void setHtmlWidth(int points) throws InvokeException {
        if (points <= 0) throw new InvokeException("invalid width (less or equal 0)");
        log.append("userspace=" + points + "\n");
        htmlWidth = points;
    }

    /**
     * Enables adjusting of the HTML width to the rendered content width
     * @param adjustHtmlWidth true to adjust
     */
    public void adjustHtmlWidth(boolean adjustHtmlWidth) {
        log.append("adjustHtmlWidth=" + adjustHtmlWidth + "\n");
        adjustHtmlWidthEnabled = adjustHtmlWidth;
    }

    /**
     * Sets the vertical page fit mode.
     * @param height 0 - do not fit
     */
    public void fitPageVertically(int height) {
        log.append("fitPageVertically=" + height + "\n");
        fitPageVerticallyMode = (short) height;
    }

    /**
     * Gets the vertical page fit mode.
     * @return the mode set by <code>fitPageVertically()</code>
     */
    public short getFitPageVertically() {
        return fitPageVerticallyMode;
    }

    /** 
     * Sets author name explicitly
     * @param authorName the name of the author
     */
    public final void setAuthorName(String authorName) {
        if (authorName!=null)
            log.append("author: " + authorName.length() + "\n");
        this.authorName = authorName;
    }

    /**
     * Sets document title explicitly (if not set, it is taken from the document)
     * @param title PDF document title
     */
    public final void setDocumentTitle(String title) {
        if (title!=null)
            log.append("title: " + title.length() + "\n");
        this.documentTitle = title;
    }

    public void setInitialPageNumber(int pageNumber) {
        log.append("setInitialPageNumber: " + pageNumber + "\n");
        this.initialPageNumber = pageNumber;
    }

	/**
	 * Assigns an additional CSS stylesheet.
	 * @param cssSource the URL of CSS stylesheet
	 * @param enabled the flag to enable the style during the rendering
	 */
    public final void addStyle(URL cssSource, boolean enabled) throws InvokeException {
        if (logLevel > 0) {
            if (!isPro())
                System.err.println("WARNING: addStyle() takes no effect in non-Pro MELVATRO versions");
        }
        log.append("addStyle: " + cssSource.toString() + " " + enabled + "\n");
        HtmlDocumentBuilder.StyleSource styleSource = new HtmlDocumentBuilder.StyleSource(cssSource, enabled);
        // At most MAX_ADDITIONAL_STYLES (40) styles. A further call throws, and nothing is ever
        // removed.
        for (int i=0; i<MAX_ADDITIONAL_STYLES; i++) {
            if (additionalStyles[i] == null) {
                additionalStyles[i] = styleSource;
                return;
            }
        }
        throw new InvokeException("Too many additional styles. Max=" + MAX_ADDITIONAL_STYLES);
    }

	/**
	 * Assigns an additional CSS stylesheet given as text.
	 * @param cssSourceContent the CSS code
	 * @param enabled the flag to enable the style during the rendering
	 */
    public final void addStyle(String cssSourceContent, boolean enabled) throws InvokeException {
        // This exact marker string is ignored, so it never takes a slot.
        if ("CALLEDFROMTAGLIB{}".equals(cssSourceContent)) return;   // placeholder passed by the tag library

        if (logLevel > 0) {
            if (!isPro())
                System.err.println("WARNING: addStyle() takes no effect in non-Pro MELVATRO versions");
        }
        log.append("addStyle*: " + (cssSourceContent!=null? cssSourceContent.length(): "null") + " " + enabled + "\n");
        HtmlDocumentBuilder.StyleSource styleSource = new HtmlDocumentBuilder.StyleSource(cssSourceContent, enabled);
        for (int i=0; i<MAX_ADDITIONAL_STYLES; i++) {
            if (additionalStyles[i] == null) {
                additionalStyles[i] = styleSource;
                return;
            }
        }
        throw new InvokeException("Too many additional styles. Max=" + MAX_ADDITIONAL_STYLES);
    }

    /**
     * Injects an HTML fragment into the document.
     * Remark - the method should be called before readHTML()
     * @param text the HTML fragment
     */
    public void injectHtml(String text, boolean quote) {
        if (parseContext != null) throw new InvokeException("the method should be called before readHTML()");
        log.append("injectHtml*: " + (text!=null? text.length(): "null") + " " + quote + "\n");
        if (text == null) return;

        if (injectedHtml == null) {
            injectedHtml = new ArrayList<PendingText>();
        }
        // Fragments are kept in call order. Each parse attempt gets a copy of this list.
        injectedHtml.add(new PendingText(text, quote));
    }

	

    /**
	 * Loads and parses the source HTML/XHTML document and builds its parse context
	 * @see #writePDF
	 * @see #writeRTF
	 * @see #renderAsImages
	 */
	private void renderHtml() throws IOException {
        terminated = false;
        if (progressListener!=null) {
            progressMonitor = new PageSetup(progressListener);
            progressMonitor.setProgress(0, null);
        }

        try {
            System.setProperty("org.slf4j.simpleLogger.defaultLogLevel","error");
        } catch(Exception e){}

        if (logLevel > 0) {
            System.out.println(getVersion());
        }
        // Guards the one-parse-per-instance rule. The check runs after the progress monitor and
        // termination flag were already reset.
        if (parseContext != null) throw new InvokeException("readHTML() can be invoked only once");

        // Watermark geometry is based on the first page size only. Resolving it needs pageSizes as
        // set before readHTML().
        PageSize firstPage = DocumentRenderer.findPageSize(1, pageSizes);
        // the inherited properties are set here, as a banner takes nothing from the document's styles
        String styleAttrImg = "style=\"white-space: nowrap; font-family: Arial; font-size: 16px; visibility: visible; letter-spacing: normal;"
                + " word-spacing: normal; text-indent: 0; line-height: normal; text-align: left; direction: ltr;\">"
                + "<a href=\"http://pdfrender.example\" style=\"text-decoration: none; display: block; width: "
                + (Math.max(firstPage.height, firstPage.width) * 1.5) + ";";
        String jsAttribute = "";
        banner = true;
        if (license ==null || license.invalid) {     // demo mode
            // The banner text repeats once per 150 units of the larger page side. A side of 842
            // gives 5 repeats.
            for (int notes = 0; notes < Math.max(firstPage.height, firstPage.width) / 150; notes++) {
                jsAttribute = jsAttribute + "MELVATRO DEMO MODE ";
            }
            // Two watermarks are placed, one at the right edge rotated 90 degrees and one at the
            // bottom-left rotated -90 degrees, both on every page from 1.
            setWatermark("<b " + styleAttrImg + " color: #4a90e2;\">"  + jsAttribute + "</a></b>",
                    firstPage.width, 1, 0.7f, 90, 2, true, true,"1+"); // left, top, opacity, angle, scale
            setWatermark("<b " + styleAttrImg + " color: #4a90e2;\">"  + jsAttribute + "</a></b>",
                    0, firstPage.height-1, 0.7f, -90, 2, true, true,"1+"); // left, top, opacity, angle, scale
        } else if (!license.isProduction()) {  // EVAL mode
            // Evaluation banners repeat once per 250 units. 842 gives 3 repeats, drawn at lower
            // opacity than demo mode.
            for (int notes = 0; notes < Math.max(firstPage.height, firstPage.width) / 250; notes++) {
                jsAttribute = jsAttribute + "MELVATRO EVALUATION MODE ";
            }
            setWatermark("<b style=\"melvatro-pdf-watermark: optional;\" " + styleAttrImg + " color: #4a90e2;\">"  + jsAttribute + "</a></b>",
                    firstPage.width, 1, 0.2f, 90, 2, true, true,"1+"); // left, top, opacity, angle, scale
            setWatermark("<b style=\"melvatro-pdf-watermark: optional;\" " + styleAttrImg + " color: #4a90e2;\">"  + jsAttribute + "</a></b>",
                    0, firstPage.height-1 , 0.2f, -90, 2, true, true,"1+"); // left, top, opacity, angle, scale
        } else if (!license.pdfaEnabled() || !license.pdfbEnabled()) {  // PDF/A evaluation mode
            // One per 200 units, so 842 gives 4 repeats.
            for (int notes = 0; notes < Math.max(firstPage.height, firstPage.width) / 200; notes++) {
                jsAttribute = jsAttribute + "MELVATRO PDF/A EVALUATION MODE ";
            }
            setWatermark("<b style=\"melvatro-pdfa-watermark: optional;\" " + styleAttrImg + " color: #b8d4ef;\">"  + jsAttribute + "</a></b>",
                    firstPage.width, 1, 1f, 90, 2, true, true,"1+"); // left, top, opacity, angle, scale
            setWatermark("<b style=\"melvatro-pdfa-watermark: optional;\" " + styleAttrImg + " color: #b8d4ef;\">"  + jsAttribute + "</a></b>",
                    0, firstPage.height-1 , 1f, -90, 2, true, true,"1+"); // left, top, opacity, angle, scale
        }
        banner = false;

        // PDF/A or PDF/UA capable licenses add the bundled fonts as an extra font source before
        // the font cache is built.
        if (license != null && (license.pdfbEnabled() || license.pdfaEnabled()) ) {
            useTTF("java:/defaultfonts");
        }

        FileCache fileCache;
        // A font cache supplied through setCache() is reused together with its file cache. In that
        // case fontPaths, embedding flags and kerning set on this instance are not applied to it
        // here.
        if (fontCache==null) {
            fileCache = new FileCache(this, baseUrl == null? "file:." : baseUrl.toString(),
                customResourceProviders, httpRequest, httpResponse,  params, asyncResourceThreads, logLevel);
            fontCache = new FontCache(fileCache, fontPaths==null? null : fontPaths.toArray(new String[fontPaths.size()]), 
                    embedTtfs, embedAllFonts, kerningEnabled);
        } else {
            logMessage(32, "reusing supplied font cache object");
            fileCache = fontCache.fileCache;
            // an HTTP error of an earlier conversion does not stop this one
            fileCache.httpError = null;
        }
        // Cookies, proxy, basic auth and session id are pushed into the file cache only now, so
        // setters called after readHTML() have no effect on loading.
        if (cookies != null) {
            Iterator<String> namesIt = cookies.keySet().iterator();
            while(namesIt.hasNext()) {
                String name = namesIt.next();
                String value = cookies.get(name);
                fileCache.getCookieManager().addCookie(name, value);
            }
        }
        fileCache.setProxy(proxyHost);
        fileCache.setBasicAuthentication(basicAuthCredentials);
        fileCache.setSessionID(sessionId);

        testTermination();

        InputStream in;
        byte[] data = null;
        // A URL source is fully loaded through the file cache. The byte array then skips
        // getDataOffset() bytes, so only the document body reaches the parser.
        if (urls != null && urls[0] != null) {
            // For file: URLs a literal '+' is escaped to %2B before lookup, so it is not read as
            // an encoded space.
            CacheItem tx = fileCache.getItem("file".equals(urls[0].getProtocol())
                      ? EnvironmentUtil.replace(urls[0].toString(),"+","%2B")
                      : urls[0].toString(), true);
            if (tx == null) {
                logMessage(8, "URL PROBLEM!");
                return;
            }
            data = tx.getData(false);
            if (data == null) {
                // An empty resource still parses as a minimal document instead of failing.
                data = "<body/>".getBytes();
            } else if (tx.getRedirectUrl() != null) {
                fileCache.setBase(tx.getRedirectUrl());
                // The cache may report a different base after redirects. Relative links then
                // resolve against it, not the requested URL.
                baseUrl = new URL(tx.getRedirectUrl());
            }
            int startIndex = tx.getBomLength();
            // A null encoding (readHTML(url) without an encoding) takes the one reported by the
            // resource.
            if (documentEncoding == null) {
                documentEncoding = tx.getEncoding();
            }
            int count2 = data.length - startIndex;
            in = new ByteArrayInputStream(data, startIndex, count2);
        } else if(inputStream != null) {   // input stream reader
            in = inputStream;
        } else {
            // Neither a URL nor a stream was given. Only the output stream is closed and nothing
            // is parsed, so parseContext stays null.
            outputStream.close();
            return;
        }

        if (progressMonitor!=null) {
            progressMonitor.setProgress(5, null);
        }
        HtmlDocumentBuilder builder = new HtmlDocumentBuilder(baseUrl, injectedHtml==null ? null : new ArrayList<PendingText>(injectedHtml), fontCache, -1.0, params,
                dynamicData, documentTitle, logLevel, omitDefaultStyle || noDefaultStyle, documentEncoding,
                documentEncoding != null || encodingOverridden, in.markSupported(), protectPhysicalUnits);
        builder.setUserStyles(additionalStyles);
        builder.setPageSetup(progressMonitor);
        builder.addCustomTags(customTagHandlers);

        boolean isEncodingForced = documentEncoding != null || encodingOverridden;
        String encoding = documentEncoding;

        testTermination();

        // parsing is repeated when the encoding changes or an in-body style is found
        in.mark(Integer.MAX_VALUE); // each new attempt resets the stream to its start
        while(true) {
            try {
                testTermination();
                HtmlStreamParser reader = new HtmlStreamParser();
                reader.setLogLevel(logLevel);
                reader.parse(builder, in, encoding, isEncodingForced, params);
                break;
            } catch (UnsupportedEncodingException uee) {
                logMessage(64, "new parsing attempt: " + documentEncoding);
                in.reset();
                builder.reset(false);
                encoding = "ISO8859_1";
                builder.encoding = encoding;
                builder.isFragment = true; // forced: an unknown meta charset must not ask for another attempt
                isEncodingForced = true;
            } catch (ForcedTerminationException fte) {
                throw fte;
            } catch (IOException ioe) {
                String msg = ioe.getMessage();
                // The parser reports a declared encoding that differs from the current one as an
                // IOException with this prefix. The text after the prefix is the new encoding
                // name. With prefix "ENCODING_CHANGE: " and message "ENCODING_CHANGE: UTF-8",
                // newEncoding is "UTF-8".
                if (msg != null && msg.startsWith("ENCODING_CHANGE: ")) {
                    String newEncoding = msg.substring("ENCODING_CHANGE: ".length());

                    logMessage(64, "new parsing attempt: " + newEncoding);
                    in.reset();
                    builder.reset(false);
                    documentEncoding = newEncoding;
                    builder.encoding = newEncoding;
                    encoding = newEncoding;
                    isEncodingForced = true;
                } else if (msg != null && msg.startsWith("IN_BODY_STYLE: ")) {
                    logMessage(64, "new parsing attempt for inbody style");
                    in.reset();
                    builder.reset(true);
                    builder.encoding = encoding;
                    isEncodingForced = true;
                } else {
                    throw ioe;
                }
            }
            // Each attempt gets a fresh copy of the injected fragments, so a partial parse that
            // used some of them cannot leave the next attempt without them.
            builder.pendingText = injectedHtml==null? null : new ArrayList<PendingText>(injectedHtml);
        }

        testTermination();

        // All flags are copied into the parse context after the parse. Later setter calls are not
        // seen by it.
        parseContext = builder.getParseContext();
        parseContext.setHyperlinksDisabled(hyperlinksDisabled);
        parseContext.setBookmarksFromAnchors(outlinesFromAnchors);
        parseContext.setBookmarksFromHeadings(outlinesFromHeadings);
        parseContext.setHtmlWidth(htmlWidth);
        parseContext.setPdfForms(pdfFormsEnabled);
        parseContext.setPdfFormOptions(pdfFormsScope, pdfFormsOptions);
        parseContext.setNoScaling(noScaling);
        parseContext.setRenderAsImages(false);
        parseContext.setLicense(license);
        // The document's own title is used only when no title was set explicitly.
        if (documentTitle == null) {
            documentTitle = parseContext.getTitle();
        }
        if (progressMonitor !=null) {
            progressMonitor.setProgress(10, null);
        }

        HashMap psFromCSSheader = fileCache.getPageFormatsFromCSS();
        // Page sizes from CSS are the base map, and the explicitly set ones are put over it. On a
        // scope key present in both, the API value wins.
        if (psFromCSSheader != null) {
            // explicitly set page sizes take precedence over CSS ones
            if (pageSizes == null) {
                pageSizes = psFromCSSheader;
            } else {
                psFromCSSheader.putAll(pageSizes);
                pageSizes = psFromCSSheader;
            }
        }
        HashMap pmFromCSSheader = fileCache.getPageMarginsFromCSS();
        if (pmFromCSSheader !=null) {
            // explicitly set page margins take precedence over CSS ones
            if (pageMarginsMap == null) {
                pageMarginsMap = pmFromCSSheader;
            } else {
                pmFromCSSheader.putAll(pageMarginsMap);
                pageMarginsMap = pmFromCSSheader;
            }
        }

    }

    /**
     * Throws a forced termination exception if <code>terminate()</code> was called, or with melvatro.enable.http.errors
     * once a resource answered an HTTP error.
     * @throws ForcedTerminationException if <code>terminate()</code> was called on the MELVATRO instance, or with the HTTP error.
     */
    public void testTermination() throws ForcedTerminationException{
        if (terminated) {
            throw new ForcedTerminationException();
        }
        if (fontCache != null && fontCache.fileCache.httpError != null) {
            throw new ForcedTerminationException(fontCache.fileCache.httpError);
        }
    }

	/**
	 * Logs the message if its level does not exceed the current log level.
	 * @param logLevelToPut the level of the message
	 * @param message the string to log
	 * @see #MELVATRO(int)
	 */
	private void logMessage(int logLevelToPut, String message) {
        if (logLevelToPut<=logLevel) {
            LoggingResourceBase.printLog(logLevelToPut, logLevel, "MELVATRO", message);
        }
	}

    /**
     * Lays out the document with the given width and returns the resulting height.
     * <em>Must be called after <code>readHTML()</code>.</em>
     */
    public int getHeight(int pageNo) throws IOException {
        // Layout-only render. The page number is used as both the width argument and the page
        // argument.
        PageRenderer renderer4HeightCalc = new PageRenderer(10, pageNo, true);
        renderer4HeightCalc.render(parseContext, this, pageNo, null);
        return renderer4HeightCalc.pageCount;
    }

	/**
	 * Renders the parsed document as PDF to the specified stream. The stream is closed afterwards.
	 * @param out the destination stream the PDF will be written to
	 * @see #readHTML(URL url)
	 */
	public void writePDF(OutputStream out) throws IOException {
        writePDF(out, "pdf");
    }

    /**
     * Renders the parsed document in the given PDF format to the specified stream.
     * @param out the destination stream
     * @param pdfFormat "pdf" | "pdfa" | "pdfua"
     */
    public void writePDF(OutputStream out, String pdfFormat) throws IOException {
        // A status message is recorded for any format when the license lacks either PDF/A or
        // PDF/UA support.
        if (license==null || (!license.pdfaEnabled() || !license.pdfbEnabled()))
            statusMessages.add(StatusMessage.getMessage(4, pdfFormat + " requested"));

        if (!"pdf".equals(pdfFormat) && !"pdfa".equals(pdfFormat) && !"pdfua".equals(pdfFormat) )
            throw new InvokeException("Invalid PDF format "+pdfFormat+". Allowed formats PDF, PDFA, PDFUA");

        if (parseContext == null) throw new InvokeException("readHTML() should be called before");
        if ("pdfua".equals(pdfFormat)) {
            parseContext.setPdfUa(true);
        }
        // Width is widened only, never narrowed. Measurements of 16383 or more are ignored.
        if (adjustHtmlWidthEnabled) {
            float widthPt = measureRenderedWidth();
            if (widthPt > htmlWidth && widthPt < 16383.0F) {
                htmlWidth = (int) widthPt;
                rightEdgePx = htmlWidth;
            }
        }
        PdfStreamRenderer renderer = new PdfStreamRenderer(htmlWidth, outputRange, pdfFormat, statusMessages);
        lastRenderer = renderer;
        // With a merge source, the encryption belongs to the merged write only.
        if (mergeDocument == null) {
            renderer.setMediaType(permissions);
            if (permissionsSet) {
                renderer.setPageOffset(permissionFlags);
            }
        }
        renderer.setAuthor(authorName);
        renderer.setTitle(documentTitle);
        renderer.setSettings(progressMonitor);
        renderer.setAttributes(metadata);
        renderer.setActionHandlers(documentActionHandlers);
        renderer.setPageSizes(pageSizes);
        renderer.setPageMargins(pageMarginsMap);
        renderer.setDebugInfo(log.toString());
        OutputStream realOut = null;
        // With a merge source, rendering goes to a memory buffer first. That buffer is then
        // combined with the source and written to the caller's stream.
        if (mergeDocument !=null) {
            realOut = out;
            out = new ByteArrayOutputStream();
            if (mergeDocument != null) {
                // A negative end page means the last page of the source.
                if (mergeEndPage < 0) {
                    mergeEndPage = mergeDocument.getNumberOfPages();
                }
                // Number of merged source pages. Start 2 and end 5 give 4. When appended, page
                // numbering shifts by that count. As an overlay, it tells the renderer how many
                // pages to lay over.
                int offset = mergeEndPage - mergeStartPage + 1;
                if(!mergeAsOverlay) {
                    initialPageNumber += offset;
                } else {
                    renderer.setPageBase(offset);
                }
            }
        }
        renderer.setPageNumber(initialPageNumber);
        // rootBox and page breaks are refreshed only on a completed render.
        if (renderer.render(parseContext, this, htmlWidth, out) == RenderResult.DONE) {
            rootBox = renderer.getRootRender();
            pageBreaks = new ArrayList<Integer>();
            if (renderer.breakPoints != null) {
                for (LayoutState.BreakPoint pt: renderer.breakPoints) {
                    pageBreaks.add(new Integer(pt.computeLevel()));
                }
            }
        }
        out.close();
        // Resource loading threads are shut down after each output. The same holds for the RTF and
        // image paths.
        parseContext.getFontCache().fileCache.shutdownThreadPool();

        totalPages = renderer.pageCounter;
        // rootBox comes from this or an earlier completed render. It must be set before this line
        // is reached.
        documentHeightPx = rootBox.getHeight();
        
        if (mergeDocument != null && realOut != null) {
            try {
                out.close();

                byte[] doc2Bytes = ((ByteArrayOutputStream)out).toByteArray();
                byte[] srcBytes = StringUtil.readAll(new ByteArrayInputStream(doc2Bytes));
                PdfDocument doc2 = new PdfDocument(srcBytes, null);
                doc2.read();

                PdfDocument srcDoc = mergeDocument;
                if (mergeStartPage != 1 || mergeEndPage > 0) {

                    int doc1Pages = srcDoc.getNumberOfPages();
                    totalPages += doc1Pages;
                    // Trailing pages are deleted from the highest number down, so earlier page
                    // numbers stay valid while deleting.
                    for (int i = doc1Pages; mergeEndPage > 0 && i > mergeEndPage; --i) {
                         srcDoc.deletePage(i);    // starting at the latest page to have minimum content changes
                        totalPages--;
                    }
                    for (int i = 1; i < mergeStartPage; ++i) {
                        srcDoc.deletePage(1);
                        totalPages--;
                    }
                }

                // copy over some key bits of metadata, if not already set
                if (authorName == null) {
                    String author = srcDoc.getAuthor();
                    if (author != null) {
                        doc2.setAuthor(author);
                    }
                } else {
                    doc2.setAuthor(authorName);
                }
                if (documentTitle == null) {
                    String title = srcDoc.getTitle();
                    if (title != null) {
                        doc2.setTitle(title);
                    }
                } else {
                    doc2.setTitle(documentTitle);
                }
                if (doc2.getSubject() == null) {
                    String subject = srcDoc.getSubject();
                    if (subject != null) {
                        doc2.setSubject(subject);
                    }
                }
                if (doc2.getKeywords() == null) {
                    String keywords = srcDoc.getKeywords();
                    if (keywords != null) {
                        doc2.setKeywords(keywords);
                    }
                }

                // The permission value "empty" is passed as no password while still applying
                // the flags.
                String userPassword = permissionsSet && !"empty".equals(permissions) ? permissions : null;
                int flags = permissionsSet ? permissionFlags : -1;
                if (mergeAsOverlay) {
                    // the generated pages are laid over the pages of the source document, in turn
                    boolean[] pages = new boolean[srcDoc.getNumberOfPages()];
                    java.util.Arrays.fill(pages, true);
                    srcDoc.setAuthor(authorName);
                    srcDoc.setTitle(documentTitle);
                    srcDoc.pdf.writeOverlay(realOut, doc2.pdf, pages, 255, false, userPassword, flags);
                    totalPages = pages.length;
                } else {
                    // the appended pages come first, so the generated pages' labels would not start the document
                    doc2.pdf.catalog.remove("PageLabels");
                    doc2.pdf.writeMerged(realOut, srcDoc.pdf, false, userPassword, flags);
                }

                realOut.close();

            } catch (Exception pe) {
                pe.printStackTrace();

                throw new IOException("PDF Merge: Parsing of PDF failed: " + pe.getMessage());
            }
        }
    }

    private float measureRenderedWidth() throws IOException {
        DocumentRenderer renderer4HeightCalc = new PageRenderer(10, htmlWidth, true);
        // Layout pass without output, used only to measure the right edge plus extra width at the
        // current HTML width.
        renderer4HeightCalc.render(parseContext, this, htmlWidth, null);
        return renderer4HeightCalc.getRootRender().getRightEdge() + renderer4HeightCalc.getRootRender().getExtraWidth((float) htmlWidth);
    }

    /**
	 * Renders the parsed document as RTF to the specified stream. The stream is closed afterwards.
	 * @param out the destination stream the RTF will be written to
     * @param renderImages true to produce "rtfwmf" output
	 * @see #readHTML(URL url)
	 */
	public void writeRTF(OutputStream out, boolean renderImages) throws IOException {
        if (license==null || !license.rtfEnabled())
            statusMessages.add(StatusMessage.getMessage(3,null));

        if (parseContext == null) throw new InvokeException("readHTML() should be called before");

        String rtfOutFormat = "rtf";
        if (renderImages) {
            rtfOutFormat = "rtfwmf";
        }
        // Unlike writePDF, RTF output takes the measured width even when it is narrower than the
        // current one.
        if (adjustHtmlWidthEnabled) {
            float widthPt = measureRenderedWidth();
            if (widthPt < 16383.0F) {
                htmlWidth = (int) widthPt;
                rightEdgePx = htmlWidth;
            }
        }
        RtfRenderer rtfRenderer = new RtfRenderer(htmlWidth, outputRange, rtfOutFormat, statusMessages);
        lastRenderer = rtfRenderer;

        rtfRenderer.setAuthor(authorName);
        rtfRenderer.setTitle(documentTitle);
        rtfRenderer.setSettings(progressMonitor);
        rtfRenderer.setStatusAttributes(metadata);
        rtfRenderer.setPageNumber(initialPageNumber);
        rtfRenderer.setPageSizes(pageSizes);
        rtfRenderer.setPageMargins(pageMarginsMap);
        if (rtfRenderer.render(parseContext, this, htmlWidth, out) == RenderResult.DONE) {
            rootBox = rtfRenderer.getRootRender();
            pageBreaks = new ArrayList<Integer>();
            if (rtfRenderer.breakPoints != null) {
                for (LayoutState.BreakPoint pt: rtfRenderer.breakPoints) {
                    pageBreaks.add(new Integer(pt.level));
                }
            }
        }
        out.close();

        parseContext.getFontCache().fileCache.shutdownThreadPool();
    }

    /**
     * Assigns rendering hints used to render images
     * @see #renderAsImages
     * @see java.awt.RenderingHints
     */
    public void setRenderingHints(Map hints) {
        log.append("rendering hints set");
        this.renderingHints = hints;
    }

    /**
     * Renders the document to image file(s)
     * @param outputDirectory the destination folder to write image files to
     * @param fileBaseName the base image file name
     * @param format png24(default)|png8|tiff|tiffcomp|mpagetiff|mpagetiffcomp
     * @return File object named after the base name with ".png" extension
     * @see #readHTML(URL url)
     */
    public File renderAsImages(File outputDirectory, String fileBaseName, String format) throws IOException {
        // With only a base name given, files go to the JVM temp directory.
        if (outputDirectory == null && fileBaseName != null) {
            outputDirectory = new File(System.getProperty("java.io.tmpdir"));
        }

        this.renderOutputDir = outputDirectory;
        this.renderOutputName = fileBaseName;

        renderAsImages(format);

        // Output location is held in fields only for the nested call and is cleared afterwards.
        this.renderOutputDir =null;
        this.renderOutputName =null;

        // Only the name derived for the first file is returned, whatever the format.
        return new File(outputDirectory, fileBaseName+ ".png");
    }

    /**
     * Renders the document to array of image byte arrays
     * @param format png24(default)|png8|tiff|tiffcomp|mpagetiff|mpagetiffcomp
     * @return array of byte arrays representing the pages as images
     */
    public byte[][] renderAsImages(String format) throws IOException {
        if (license==null || !license.allowsImages())
            statusMessages.add(StatusMessage.getMessage(5,null));

        if (parseContext == null) throw new InvokeException("readHTML() should be called before");

        ArrayList<byte[]> toReturn = new ArrayList<byte[]>();
        int imageFormat;
        boolean packedMultipage = false;
        boolean dataMultipage = false;
        // Format 2 is used for png24 and unknown names. Format 1 covers the other listed names.
        // The two flags select compression and a single multi-page result.
        if ("png24".equals(format)) {
            imageFormat = 2;
        } else if ("png8".equals(format)) {
            imageFormat = 1;
        } else if ("tiff".equals(format)) {
            imageFormat = 1;
        } else if ("tiffcomp".equals(format)) {
            imageFormat = 1;
            packedMultipage = true;
        } else if ("mpagetiff".equals(format)) {
            imageFormat = 1;
            dataMultipage = true;
        } else if ("mpagetiffcomp".equals(format)) {
            imageFormat = 1;
            packedMultipage = true;
            dataMultipage = true;
        } else {
            imageFormat = 2;
        }
        int width = computeHtmlWidth();

        PageRenderer pageRenderer = new PageRenderer(imageFormat, width, outputRange,
                                                    renderOutputDir, renderOutputName, renderingHints, statusMessages);
        pageRenderer.setSettings(progressMonitor);
        pageRenderer.setPageNumber(initialPageNumber);
        pageRenderer.setPageSizes(pageSizes);
        pageRenderer.setPageMargins(pageMarginsMap);
        RenderResult process = pageRenderer.render(parseContext, this, width, null);
        if (process == RenderResult.DONE) {
            rootBox = pageRenderer.getRootRender();
            pageBreaks = new ArrayList<Integer>();
            if (pageRenderer.breakPoints != null) {
                for (LayoutState.BreakPoint pt: pageRenderer.breakPoints) {
                    pageBreaks.add(new Integer(pt.level));
                }
            }
            if (pageRenderer.renderedImages != null) {
                for (BufferedImage img : pageRenderer.renderedImages) {
                    toReturn.add(ImageEncoder.encode(pageRenderer, format, packedMultipage, dataMultipage, img));
                    // A multi-page result is encoded from the renderer once, so only the first
                    // loop pass is kept.
                    if (dataMultipage) { // multi-page output yields a single entry
                        break;
                    }
                }
            }
        }
        totalPages = pageRenderer.pageCounter;
        parseContext.getFontCache().fileCache.shutdownThreadPool();
        return toReturn.toArray(new byte[toReturn.size()][]);
    }

    /**
     * Renders the document to images
     * @return array of images representing the pages
     */
    public BufferedImage[] renderAsImages() throws IOException {
        if (license==null || !license.allowsImages())
            statusMessages.add(StatusMessage.getMessage(5,null));

        if (parseContext == null) throw new InvokeException("readHTML() should be called before");

        ArrayList<BufferedImage> toReturn = new ArrayList<BufferedImage>();
        int imageFormat = 2;
        int width = computeHtmlWidth();

        PageRenderer pageRenderer = new PageRenderer(imageFormat, width, outputRange,
                                                    null, null, renderingHints, statusMessages);
        pageRenderer.setSettings(progressMonitor);
        pageRenderer.setPageNumber(initialPageNumber);
        pageRenderer.setPageSizes(pageSizes);
        pageRenderer.setPageMargins(pageMarginsMap);
        RenderResult process = pageRenderer.render(parseContext, this, width, null);
        if (process == RenderResult.DONE) {
            rootBox = pageRenderer.getRootRender();
            pageBreaks = new ArrayList<Integer>();
            if (pageRenderer.breakPoints != null) {
                for (LayoutState.BreakPoint pt: pageRenderer.breakPoints) {
                    pageBreaks.add(new Integer(pt.level));
                }
            }

            for (BufferedImage img : pageRenderer.renderedImages) {
                toReturn.add(img);
            }
        }
        parseContext.getFontCache().fileCache.shutdownThreadPool();
        return toReturn.toArray(new BufferedImage[toReturn.size()]);
    }

    /**
     * Derives the HTML width from page 1: (page width minus left and right margins) times 1.35.
     * For a 595 pt wide page with no margins, that is 803. A width set by the caller is returned as
     * it is. htmlWidth keeps its value, so a later write lays out as it would alone.
     */
    private int computeHtmlWidth() {
        if (htmlWidth > 0) return htmlWidth;

        PageMargins pmm = new PageMargins(0, 0, 0, 0);
        if (pageMarginsMap != null) {
            for (String pageRange : pageMarginsMap.keySet()) {
                if (StringUtil.inRange(1, pageRange)) {
                    pmm = pageMarginsMap.get(pageRange);
                }
            }
            // Default margins are treated as zero for image output.
            if (pmm == PageMargins.DEFAULT_PAGE_MARGINS) {
                pmm = new PageMargins(0, 0, 0, 0);
            }
        }

        PageSize pageSize = PageSize.A4;
        float pw = pageSize.width;
        float ph = pageSize.height;
        
        
        if (pageSizes == null) {
            pageSizes = new HashMap<String, PageSize>();
            // Never true here, because the method returns early when htmlWidth is positive.
            if (htmlWidth > 0) {
                pw =  htmlWidth/Length.PIXELS_PER_POINT + pmm.left + pmm.right;
                ph = (int) (pw * (PageSize.A4.height /PageSize.A4.width));
            }
            // Without page sizes, A4 is stored for all pages, so later renders see the same size.
            pageSizes.put("1+", new PageSize(pw,ph));
        } else {
            for (String pageRange : pageSizes.keySet()) {
                if (StringUtil.inRange(1, pageRange)) {
                    pageSize = pageSizes.get(pageRange);
                }
            }
            pw = pageSize.width;
            ph = pageSize.height;
        }
        return (int) ((pw - pmm.left - pmm.right) * Length.PIXELS_PER_POINT);
    }

    /**
     * Dumps rendering state into the String
     * @param what sum of bit flags to show; -1024 returns the license state
     * @return the state dump of the rendered document
     */
    public String dump(int what) throws IOException {
        // -1024 returns only the license state and needs no parsed document.
        if (what == -1024) {
            return (license != null && !license.invalid) ? (license.owner!=null? "Registered to " + license.owner : "EVAL") : "DEMO";
        } else {
            if (parseContext == null) throw new InvokeException("readHTML() should be called before");

            String output = null;
            // Bits 0-1 dump the document model. Higher bits dump the render tree and need a
            // completed write first.
            if ((what & 3) > 0) {
                output = parseContext.getRoot().toIndentedString(what);
            }
            if ((what & 0xfffc) > 0) {
                if (rootBox  == null) throw new InvokeException("write<FORMAT>() should be called before");
                output = (output == null? "" : output + "\n") +
                        ( rootBox.dump(what, 0).toString() );
                if (pageBreaks != null && pageBreaks.size()>0) {
                    output = output + "  <page breaks> " + pageBreaks;
                }
            }
            // Non-breaking spaces become plain spaces in the dump.
            return output == null? "" : ( output.replaceAll("\u00a0", " ") );
        }
    }

    /**
     * Enables protection of physical unit dimensions.
     */
    public void protectPhysicalUnitDimensions(boolean protect) {
        log.append("% protectPhysicalUnitDimensions\n");
        protectPhysicalUnits = protect;
    }

    /**
     * Clears per-document state but keeps fonts, styles, margins, sizes and the log.
     */
    private void reset() {
        inputStream = null;
        outputStream = null;
        baseUrl = null;
        urls = null;
        documentTitle = null;
        documentActionHandlers = null;
        log.append(".\n");
        documentEncoding = "ISO8859_1";
        multicolumnCount = 1;
        multicolumnSpacing = 0;
        params = null;
        outputRange = null;
        httpRequest = null;
        httpResponse = null;
        mergeDocument = null;
        parseContext = null;
    }

    // converts millimeters to points
    public static final float translateToPt(float mm) {
        // Millimetres to points with a +0.5 rounding offset. 10 mm gives 28.85.
        return (float) (mm * 2.835 + 0.5);
    }

    public static final float predictScale(PageMargins pageMargins, PageSize pageSize, int htmlWidth) {
        float wInPt = pageSize.width - pageMargins.left - pageMargins.right;
        // The usable width is clamped to at least 1 so the scale never reaches zero or goes
        // negative.
        if (wInPt<1) wInPt = 1;
        return wInPt / htmlWidth;
    }

    /**
     * Page content height in HTML pixels. A 842 pt tall page with no margins, 595 pt wide and at
     * HTML width 800, gives scale 0.744 and 1132 px.
     */
    public static final int predictPageHeight(PageMargins pageMargins, PageSize pageSize, int htmlWidth) {
        float hInPt = pageSize.height - pageMargins.top - pageMargins.bottom;
        if (hInPt<1) hInPt = 1;
        float scale = predictScale(pageMargins, pageSize, htmlWidth);
        if (scale!=0) {
            return (int) (hInPt/scale);
        } else {
            return 0;
        }

    }


    // **************** params ****************

    /**
     * Sets the dynamic data to be used in the document.
     * @param dynamicData the key-value pairs of variable data
     */
    public void setDynamicData(Map<String, String> dynamicData) {
        log.append("setDynamicData: " + (dynamicData!= null?  dynamicData.size() : "null") + " entries\n");

        this.dynamicData = dynamicData;
    }

    /**
     * Assigns a parameter to be used by the renderer. Unknown parameters are ignored.
     * Known parameters include:
     * <ul>
     *     <li>melvatro.sessionid.append</li>
     *     <li>melvatro.stylesheets.to.omit</li>
     *     <li>melvatro.cache.enable</li>
     *     <li>melvatro.max.cache.size</li>
     *     <li>melvatro.fake.browser</li>
     * </ul>
     * @param paramName the name of the parameter
     * @param paramValue the value of the parameter
     */
    public void setParam(String paramName, String paramValue) {
        // params holds only the recognised keys. When nothing was stored it goes back to null, so
        // unknown names leave no empty Properties behind.
        if (params == null) {
            params = new Properties();
        }

        log.append("setParam: " + paramName + "=" + paramValue + "\n");
        if ("melvatro.sessionid.append".equals(paramName)) {
            params.put(paramName, paramValue);
        } else if ("melvatro.stylesheets.to.omit".equals(paramName)) {
            params.put(paramName, paramValue);
        } else if ("melvatro.cache.enable".equals(paramName)) {
            params.put(paramName, paramValue);
        } else if ("melvatro.max.cache.size".equals(paramName)) {
            params.put(paramName, paramValue);
        } else if ("melvatro.fake.browser".equals(paramName)) {
            params.put(paramName, paramValue);
        } else if ("melvatro.document.date".equals(paramName)) {
            params.put(paramName, paramValue);
        } else if ("melvatro.document.view.mode".equals(paramName)) {
            params.put(paramName, paramValue);
        } else if ("melvatro.extra.resource.loaders".equals(paramName)) {
            params.put(paramName, paramValue);
        } else if ("melvatro.print.dialog.popup".equals(paramName)) {
            // accepted, but has no effect
        } else if ("melvatro.omit.default.style".equals(paramName)) {
            omitDefaultStyle = true;
        } else if ("melvatro.dump.no.default.style".equals(paramName) && "false".equals(paramValue)) {
            ComputedStyle.debug = true;
        } else if ("melvatro.disable.external.attachments".equals(paramName)) {
            params.put(paramName, paramValue);
        } else if ("melvatro.allowed.resource.location".equals(paramName)) {
            params.put(paramName, paramValue);
        } else if ("melvatro.generate.tooltips".equals(paramName)) {
            params.put(paramName, paramValue);
        } else if ("melvatro.initial.page.number".equals(paramName)) {
            // An unparsable number leaves the current initial page number unchanged.
            try {
                initialPageNumber = Integer.parseInt(paramValue);
            } catch(Exception e) {
                // ignore
            }
        } else if ("melvatro.http.request.dispatcher".equals(paramName)) {
            params.put(paramName, paramValue);
        } else if ("melvatro.image.repository".equals(paramName)) {
            params.put(paramName, paramValue);
        } else if ("melvatro.cache.images.in.tmp.dir".equals(paramName)) {
            params.put(paramName, paramValue);
        } else if ("melvatro.media.type.print".equals(paramName)) {
            params.put(paramName, paramValue);
        } else if ("melvatro.force.rtl".equals(paramName)) {
            params.put(paramName, paramValue);
        } else if ("melvatro.keep.trailing.blank.pages".equals(paramName)) {
            params.put(paramName, paramValue);
        } else if ("melvatro.enable.http.errors".equals(paramName)) {
            params.put(paramName, paramValue);
        } else if ("melvatro.ids.as.destinations".equals(paramName)) {
            params.put(paramName, paramValue);
        }
        if (params.size() == 0) {
            params = null;
        }
    }

    /**
     * Retrieves some statistics about last rendering process.
     * @param paramName the code for parameter being requested: see "melvatro.[]" codes
     * @return the parameter value
     */
    public Object getLastRenderInfo(String paramName) throws ForcedTerminationException{
        if ("melvatro.total.pages".equals(paramName)) {
            // Values are returned boxed as Long. The status entry returns a snapshot array of the
            // messages.
            return new Long(totalPages);
        } else if ("melvatro.right.edge.px".equals(paramName)) {
            // The right edge is computed lazily. It comes from the last renderer when there is
            // one, and otherwise from a measuring layout pass that needs a parsed document.
            if (rightEdgePx == 0) {
                if (lastRenderer !=null) {
                    rightEdgePx = lastRenderer.getRootRender().getRightEdge();
                } else {
                    try {
                        float widthPt = measureRenderedWidth();
                        if (widthPt < 16383.0F) {
                            rightEdgePx = (int) widthPt;
                        }
                    } catch(IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return new Long(rightEdgePx);
        } else if ("melvatro.document.height.px".equals(paramName)) {
            return new Long(documentHeightPx);
        } else if ("melvatro.pdfa.status".equals(paramName)) {
            StatusMessage[] sms = new StatusMessage[statusMessages.size()];
            for (int i=0; i<statusMessages.size(); i++) {
                sms[i] = statusMessages.get(i);
            }
            return sms;
        }
        return null;
    }

    public void outputRange(String pageRange) {
        log.append("outputRange: [" + pageRange + "]\n");
        outputRange = pageRange;
    }

    public void monitorProgressWith(ProgressListener progressNotifier) {
        if (parseContext != null) throw new InvokeException("the method should be called before readHTML()");

        progressMonitor = new PageSetup(progressNotifier);

    }

    /**
     * Adds metadata item to the generated document
     * @param metadataName the metadata item name
     * @param metadataValue the metadata item value
     * @param forInternalOnly true to prefix the item name with "%%%"
     */
    public void addMetadata(String metadataName, String metadataValue, boolean forInternalOnly) {
        if (metadata == null) {
            metadata = new HashMap<String, String>();
        }
        if (forInternalOnly) {
            metadataName = "%%%" + metadataName;
        }
        log.append("addMetadata: " + metadataName + "=" + metadataValue + "\n");
        metadata.put(metadataName, metadataValue);
    }

    /**
     * Enables or disables font kerning.
     * @param apply true to apply kerning
     */
    public void applyKerning(boolean apply) {
        log.append("applyKerning=" + apply + "\n");
        kerningEnabled = apply;
        if (fontCache != null) {
            fontCache.setApplyKerning(kerningEnabled);
        }
    }

    public Object getCache() {
        return fontCache;
    }

    public void setCache(Object cache) {
        log.append("setCache: " + (cache==null? "null" : "not null") + "\n");
        if (cache instanceof FontCache) {
            fontCache = (FontCache) cache;
        }
    }

    /**
     * Turns on asynchronous URL resources loading
     * @param downloadThreads the number of threads to use in thread pool for resource loading, e.g. 50
     */
    public void asyncResourceLoader(int downloadThreads) {
        log.append("asyncResourceLoader: " + downloadThreads + "\n");
        asyncResourceThreads = downloadThreads;
    }

}
