/*
 * Wraps a com.melvatro.MELVATRO engine instance (melvatroNew) with a settings-and-render API that
 * turns HTML from URLs or readers into PDF, RTF or a single image. Most setters forward a value to
 * the engine and append a line to commentLog. Some also keep a local copy (page size, header,
 * footer, HTML width, encoding) that the geometry check and the image-size prediction read. Each
 * public render() overload validates its arguments, stores input, base URL and output in fields,
 * then calls doRender(). doRender() picks one input source, reads it into the engine and writes
 * the chosen output format. A static PD4ConfigHandler, created by the first constructor that finds
 * melvatro.config.file set, is applied either in the constructor or before each render, as its
 * applyLate flag decides.
 */
package org.wellarel.melvatro;

import com.melvatro.Dimensions;
import com.melvatro.ForcedTerminationException;
import com.melvatro.InvalidPasswordException;
import com.melvatro.InvokeException;
import com.melvatro.PageMargins;
import com.melvatro.PageSize;
import com.melvatro.PdfDocument;
import com.melvatro.ProgressListener;
import com.melvatro.cache.FileCache;
import com.melvatro.util.ReaderSource;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.SequenceInputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidParameterException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Facade over com.melvatro.MELVATRO (held in melvatroNew). Most setters forward to it and also append a "%
 * ..." line to commentLog. Some setters only log and change nothing else.
 */
public class MELVATRO extends PD4Constants {
    /**
     * Fallback charset name, used when file.encoding is absent or cannot be read.
     */
    private static final String LATIN1_ENCODING = "ISO8859_1";
    /**
     * Charset name used to encode and decode reader input whenever this.encoding is null.
     */
    private static final String UTF8_ENCODING = "UTF8";
    private static final String FILE_ENCODING_PROPERTY = "file.encoding";

    private static final String COMPRESSION_PROPERTY = "melvatro.compression";

    /**
     * Read only by the PDF/A warning checks in generatePdfa() and outputFormat(), and only when
     * debugEnabled is set.
     */
    private static boolean dmsOrSourceLicense=true;
    /**
     * Returns a constant; the isPro() checks in the setters below gate only a stderr warning,
     * never the forwarding itself.
     */
    public static final boolean isDemoMode() {
        return false;
    }

    public static final boolean isPro() {
        return true;
    }

    /**
     * Static delegate to the engine's version; the constructor writes this value into commentLog.
     */
    public static String getVersion() {
        return com.melvatro.MELVATRO.getVersion();
    }

    /**
     * Passes state, return code and error code straight to the engine's StatusMessage.
     */
    public static class StatusMessage extends com.melvatro.StatusMessage {
        public StatusMessage(int state, int retCode, String errCode) {
            super(state, retCode, errCode);
        }
    }

    /**
     * Each instance gets its own engine in the constructor; every forwarding setter, merge(), the
     * renderAsImages() overloads and doRender() act on this one object.
     */
    public com.melvatro.MELVATRO melvatroNew;

    /**
     * doRender() compares this value case-insensitively with "rtf", "rtfwmf", "png8", "png24" and
     * "tiff"; any other value, including the default "pdf" and "pdfa", leads to writePDF().
     */
    private String outputFormat = "pdf";
    /**
     * Set by each render() overload; only the image branch of doRender() writes to it directly,
     * flushing and closing it afterwards.
     */
    private OutputStream output;
    /**
     * Single reader set by the one-reader render() overloads; doRender() consults it only when
     * urls is null or empty.
     */
    private Reader inputReader;
    /**
     * Reader array set by render(StringReader[], ...); doRender() consults it only when neither
     * urls nor inputReader is set.
     */
    private Reader[] inputReaders;
    /**
     * Base URL handed to readHTML for reader input; render(URL, ...) also sets it to the document
     * URL.
     */
    private URL baseUrl;
    /**
     * Reader-based render() overloads set this to null so URLs from an earlier call are not picked
     * up, because doRender() checks urls first.
     */
    private URL[] urls;
    /**
     * Default HTML layout width in pixels; doRender() also uses it as the default image width and
     * as the divisor for the predicted page height.
     */
    private int htmlWidth = 640;
    /**
     * Local copy of the page size, read by checkPageGeometry() and by the image-height prediction
     * in doRender().
     */
    private Dimension pageSize = A4;
    /**
     * java.awt.Insets takes top, left, bottom, right, so this is top 25, left 50, bottom 25, right
     * 25; only the local geometry and prediction code reads it.
     */
    private Insets pageInsets = new Insets(25, 50, 25, 25);
    /**
     * Kept so checkPageGeometry() can subtract its area height from the page height.
     */
    private PD4PageMark pageHeader;
    /**
     * Kept for the same geometry check as pageHeader.
     */
    private PD4PageMark pageFooter;
    /**
     * The first non-null map passed to setDynamicParams() is stored by reference, and later maps
     * are merged into it.
     */
    private Map dynamicParams;
    /**
     * Static, so one handler is shared by every instance. It is created and initialised only once,
     * by the first constructor that sees melvatro.config.file set.
     */
    private static PD4ConfigHandler configHandler;
    /**
     * Each entry is one line starting with "% ", recording which settings and render calls were
     * made.
     */
    private StringBuilder commentLog = new StringBuilder();
    /**
     * Charset name used both to encode reader text into bytes and as the readHTML encoding; null
     * means UTF-8.
     */
    private String encoding;

    /**
     * When true, doRender()'s PDF branch asks writePDF for "pdfa" regardless of outputFormat.
     */
    private boolean pdfaEnabled;

    /**
     * Set only from the "melvatro.initial.page.number" dynamic parameter.
     */
    private int initialPageNumber;
    /**
     * Set to true only when the "melvatro.header.height.limit" dynamic parameter is "false".
     */
    private boolean ignoreHeaderHeightLimit;
    /**
     * A value of -1 means unset: doRender() fills it from htmlWidth for image output;
     * outputFormat(format, width, height) sets it to at least 32.
     */
    private int imageWidth=-1;
    /**
     * A value of -1 means unset: doRender() fills it with predictPageHeight(); once filled, later
     * image renders reuse the stored value.
     */
    private int imageHeight=-1;

    /**
     * Wrapped by getCache() and replaced by setCache(); clearCache() and the constructor set it to
     * null.
     */
    private FileCache cache = null;
    /**
     * Collects the recognised dynamic parameters as string values; the first non-empty set is
     * stored and later ones are merged in.
     */
    private Properties melvatroProperties;

    /**
     * Set only by enableDebugInfo(); gates the stderr warnings in the setters.
     */
    private boolean debugEnabled;

    /**
     * Builds a fresh engine, sets up or applies the shared config handler, then logs version, JDK,
     * OS and file-encoding lines. Any failure during handler setup is swallowed, so construction
     * itself does not fail for config problems.
     */
    public MELVATRO() {
        melvatroNew=new com.melvatro.MELVATRO();
        try {
            // Handler setup happens only when this system property is present and no handler
            // exists yet, so the static handler is created at most once per class loader.
            String configFile = System.getProperty("melvatro.config.file");
            if (configFile != null && configHandler == null) {
                // An optional custom handler class; when absent, the default PD4ConfigHandler is
                // used.
                String baseClassName = System.getProperty("melvatro.config.handler.class");
                if (baseClassName != null) {
                    Class baseClass = null;
                    try {
                        // Three loaders are tried in turn: Class.forName, then the thread's
                        // context loader, then the loader of FileCache. A failure of the last one
                        // propagates to the outer catch, and no handler is created.
                        baseClass = Class.forName(baseClassName);
                    } catch (ClassNotFoundException e) {
                        try {
                            baseClass = Thread.currentThread().getContextClassLoader().loadClass(baseClassName);
                        } catch (ClassNotFoundException e1) {
                            baseClass = FileCache.class.getClassLoader().loadClass(baseClassName);
                        }
                    }
                    if (baseClass != null) {
                        // The class must have an accessible no-argument constructor and be a
                        // PD4ConfigHandler; otherwise the exception is swallowed below.
                        configHandler = (PD4ConfigHandler)baseClass.newInstance();
                    }
                } else {
                    configHandler = new PD4ConfigHandler();
                }
                if (configHandler != null) {
                    // init() receives this instance and the config file path, and runs only on the
                    // instance that created the handler.
                    configHandler.init(this, configFile);
                }
            }
            if (configHandler != null) {
                // With applyLate false, the handler's settings are applied now to every new
                // instance; with it true, doRender() applies them just before reading input.
                if (!configHandler.applyLate) {
                    commentLog.append("% extra config begin\n");
                    configHandler.apply(this);
                    commentLog.append("% extra config end\n");
                }
            }
        } catch (Throwable t) {}

        cache = null;
        String docId = null;
        try {
            // Wrapped because System.getProperty can throw SecurityException under a security
            // manager.
            docId = System.getProperty("melvatro.document.id");
        } catch (Throwable th) {}
        // When melvatro.document.id is set, the version, JDK and OS lines are left out of the log.
        if (docId == null) {
            commentLog.append("% MELVATRO version: " + MELVATRO.getVersion() + "\n");
            commentLog.append("% JDK version: " + System.getProperty("java.version") + "\n");
            commentLog.append("% OS version: " + System.getProperty("os.name") + " ");
            commentLog.append(System.getProperty("os.version") + "\n");
        }
        try {
            // Also guarded, so a blocked property read only drops the encoding line.
            commentLog.append("% File encoding: " + System.getProperty("file.encoding") + "\n");
        } catch (Throwable t) {}
    }

    /**
     * Merges pages firstPage..lastPage of an existing PDF from the stream. Read or password errors
     * are rethrown as IllegalStateException.
     */
    public void merge(InputStream source, int firstPage, int lastPage, boolean removeAnnots) {
        // The PDF must be parsed with read() before the engine can merge its pages. Engine,
        // password and I/O errors are all turned into the unchecked IllegalStateException, so this
        // method declares no checked exceptions.
        try {
            PdfDocument doc=new PdfDocument(source,null);
            doc.read();
            melvatroNew.merge(doc,firstPage,lastPage,removeAnnots);
        } catch (InvokeException e) {
            throw new IllegalStateException(e);
        } catch (InvalidPasswordException e) {
            throw new IllegalStateException(e);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Same flow as the stream overload, but the source is a character reader adapted through
     * ReaderSource; the debug warning is printed only when debugEnabled is set.
     */
    public void merge(Reader htmlReader, int firstPage, int lastPage, boolean removeAnnots) {
        if (debugEnabled && !isPro()) {
            System.err.println("WARNING: merge() takes no effect in non-Pro MELVATRO versions");
        }
        try {
            PdfDocument doc=new PdfDocument(new ReaderSource(htmlReader),null);
            doc.read();
            melvatroNew.merge(doc,firstPage,lastPage,removeAnnots);
        } catch (InvokeException e) {
            throw new IllegalStateException(e);
        } catch (InvalidPasswordException e) {
            throw new IllegalStateException(e);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Takes the encoding from the reader's getEncoding(), so the text is later turned back into
     * bytes with the same charset the reader decoded with. urls is cleared so doRender() takes
     * inputReader; baseUrl keeps whatever an earlier call stored.
     */
    public void render(InputStreamReader source, OutputStream destination)
            throws InvalidParameterException, IOException {

    	if (source == null) {
            throw new InvalidParameterException("input stream reader is null");
        }
        if (destination == null) {
            throw new InvalidParameterException("output stream is null");
        }
        this.inputReader = source;
        this.urls = null;
        this.output = destination;
        encoding = source.getEncoding();
        doRender();
    }

    /**
     * Unlike the InputStreamReader overload, this leaves this.encoding as earlier calls set it,
     * e.g. through overrideDocumentEncoding() or the four-argument render().
     */
    public void render(StringReader source, OutputStream destination)
            throws InvalidParameterException, IOException {

        if (source == null) {
            throw new InvalidParameterException("input stream reader is null");
        }
        if (destination == null) {
            throw new InvalidParameterException("output stream is null");
        }
        this.inputReader = source;
        this.urls = null;
        this.output = destination;
        doRender();
    }

    /**
     * Requires a non-null base URL and stores it, then delegates to the two-argument overload for
     * the remaining checks and the render.
     */
    public void render(InputStreamReader source, OutputStream destination, URL baseUrl)
            throws InvalidParameterException, IOException {

        if (baseUrl == null) {
            throw new InvalidParameterException("document base is null. use another render() method");
        }
        this.baseUrl = baseUrl;
        this.encoding = source.getEncoding();
        render(source, destination);
    }

    /**
     * The word "default" (any case) selects the file.encoding property, or Latin-1 if that cannot
     * be read; any other value, including null, is stored as given. A null value later means
     * UTF-8.
     */
    public void render(StringReader source, OutputStream destination, URL baseUrl, String encoding)
            throws InvalidParameterException, IOException {
        if ("default".equalsIgnoreCase(encoding)) {
            try {
                this.encoding = System.getProperty(FILE_ENCODING_PROPERTY, LATIN1_ENCODING);
            } catch (Throwable t) {
                this.encoding = LATIN1_ENCODING;
            }
        } else {
            this.encoding = encoding;
        }
        render(source, destination, baseUrl);

    }

    /**
     * Stores the required base URL, then lets the two-argument StringReader overload validate the
     * rest and render.
     */
    public void render(StringReader source, OutputStream destination, URL baseUrl)
            throws InvalidParameterException, IOException {

        if (baseUrl == null) {
            throw new InvalidParameterException("document base is null. use another render() method");
        }
        this.baseUrl = baseUrl;
        render(source, destination);
    }

    /**
     * The readers' contents are rendered one after the other as one document.
     */
    public void render(StringReader[] source, OutputStream destination, URL baseUrl)
            throws InvalidParameterException, IOException {

        if (source == null) {
            throw new InvalidParameterException("input stream reader array is null");
        }
        if (source.length < 1) {
            throw new InvalidParameterException("input stream reader array is empty");
        }
        if (destination == null) {
            throw new InvalidParameterException("output stream is null");
        }
        this.baseUrl = baseUrl;
        this.inputReaders = source;
        this.urls = null;
        this.output = destination;
        doRender();
    }

    /**
     * The string is parsed before any field changes, so a MalformedURLException leaves the
     * instance untouched.
     */
    public void render(String url, OutputStream destination)
            throws MalformedURLException, InvalidParameterException, IOException {
        render(new URL(url), destination);
    }

    /**
     * The single URL also becomes baseUrl; doRender() then lets the engine read it directly with
     * the current encoding.
     */
    public void render(URL url, OutputStream destination)
            throws InvalidParameterException, IOException {

        if (url == null) {
            throw new InvalidParameterException("URL is null");
        }
        if (destination == null) {
            throw new InvalidParameterException("output stream is null");
        }
        commentLog.append("% call with URL\n");
        this.urls = new URL[1];
        this.urls[0] = url;
        this.baseUrl = url;
        this.output = destination;
        doRender();
    }

    /**
     * The documents are rendered one after the other as one document, with urls[0] as the base
     * URL. Unlike render(URL, ...), this leaves the baseUrl field unchanged.
     */
    public void render(URL[] urls, OutputStream destination)
            throws InvalidParameterException, IOException {

        if (urls == null || urls.length == 0) {
            throw new InvalidParameterException("array of URLs is null or empty");
        }
        if (destination == null) {
            throw new InvalidParameterException("output stream is null");
        }
        for (int i = 0; i < urls.length; i++) {
            if (urls[i] == null) {
                throw new InvalidParameterException("array of URLs contains a null value (index=" + i + ")");
            }
        }
        commentLog.append("% call with URL[]\n");
        this.urls = urls;
        this.output = destination;
        doRender();
    }

    /**
     * Switches on the setter warnings and sets the engine's log level to 1.
     */
    public void enableDebugInfo() {
        debugEnabled = true;
        melvatroNew.setLogLevel(1);
    }

    /**
     * Only the folder path is logged and handed to the engine.
     */
    public void useTTF(String windowsFontFolder, boolean embed) throws FileNotFoundException {
        if (debugEnabled && !isPro()) {
            System.err.println("WARNING: useTTF() takes no effect in non-Pro MELVATRO versions");
        }
        commentLog.append("% ttf: " + windowsFontFolder + "\n");
        melvatroNew.useTTF(windowsFontFolder);
    }

    /**
     * Forwarded directly, with no log entry.
     */
    public void applyKerning(boolean yesNo) {
        melvatroNew.applyKerning(yesNo);
    }

    /**
     * Both the export flag and the encoding are logged and forwarded to the engine's
     * generateForms().
     */
    public void generatePdfForms(boolean export, String encoding) {
        commentLog.append("% pdfforms: " + export + ", " + encoding + "\n");
        if (debugEnabled && !isPro()) {
            System.err.println("WARNING: generatePdfForms() takes no effect in non-Pro MELVATRO versions");
        }
        melvatroNew.generateForms(export,encoding);
    }

    /**
     * The log line carries the gap with an "mm" or "pt" suffix, chosen by inMillimetres; all three
     * values go to the engine unchanged.
     */
    public void generateMulticolumn(int columns, int gap, boolean inMillimetres) {
        commentLog.append("% multicolumn: " + columns + ", " + gap + (inMillimetres ? "mm" : "pt") + "\n");
        if (debugEnabled && !isPro()) {
            System.err.println("WARNING: generateMulticolumn() takes no effect in non-Pro MELVATRO versions");
        }
        melvatroNew.generateMulticolumn(columns,gap,inMillimetres);

    }

    /**
     * Records the call in the log only; the context is not stored.
     */
    public void useServletContext(ServletContext aContext) {
        commentLog.append("% useServletContext\n");
    }

    /**
     * Forwarded directly, with no log entry.
     */
    public void useHttpRequest(HttpServletRequest request, HttpServletResponse response) {
                melvatroNew.useHttpRequest(request, response);
    }

    /**
     * Records the three font paths in the log only; nothing is sent to the engine.
     */
    public void setDefaultTTFs(String serifAbs, String serifBold, String monoAbs) {
        if (debugEnabled && !isPro()) {
            System.err.println("WARNING: setDefaultTTFs() takes no effect in non-Pro MELVATRO versions");
        }
        commentLog.append("% defTTF: " + serifAbs + "/" + serifBold + "/" + monoAbs + "\n");
    }

    /**
     * Records the flag in the log only.
     */
    public void enableRenderingPatch(boolean patch) {
        commentLog.append("% patch: " + patch + "\n");
    }

    /**
     * Records the flag in the log only.
     */
    public void useAdobeFontMetrics(boolean adobe) {
        commentLog.append("% metrics: " + adobe + "\n");
    }

    /**
     * Exactly one engine flag is switched on: heading-based bookmarks for true, anchor-based ones
     * for false; the other is left untouched.
     */
    public void generateOutlines(boolean bookmarksFromHeadingsOnly) {
        commentLog.append("% outlines: " + bookmarksFromHeadingsOnly + "\n");
            if(bookmarksFromHeadingsOnly){
                melvatroNew.generateBookmarksFromHeadings(true);
            }else{
                melvatroNew.generateBookmarksFromAnchors(true);
            }
    }

    /**
     * Logs the session id in clear and forwards it.
     */
    public void setSessionID(String sessionID) {
        commentLog.append("% sessionID: " + sessionID + "\n");
            melvatroNew.setSessionID(sessionID);
    }

    /**
     * Stored locally as well as forwarded, so readToStream() encodes reader text with this charset
     * and doRender() passes the same name to readHTML.
     */
    public void overrideDocumentEncoding(String encoding) {
        commentLog.append("% override encoding: " + encoding + "\n");
        this.encoding = encoding;
        melvatroNew.overrideDocumentEncoding(encoding);
    }

    /**
     * Forwards false to the engine; this class has no call that turns hyperlinks back on.
     */
    public void disableHyperlinks() {
        commentLog.append("% disable hyperlinks\n");
            melvatroNew.enableHyperlinks(false);
    }

    /**
     * Only false adds a rule, and it is added with replaceCss true; true just logs.
     */
    public void enableImgSplit(boolean yesNo) {
        commentLog.append("% image split: " + yesNo + "\n");
        if (!yesNo) {
            addStyle("IMG {page-break-inside: avoid}", true);
        }
    }

    /**
     * Only true adds the no-break rule for rows and tables, appended with replaceCss false; false
     * just logs.
     */
    public void enableTableBreaks(boolean yesNo) {
        commentLog.append("% table breaks: " + yesNo + "\n");
        if (yesNo) {
            addStyle("tr, table { page-break-inside: avoid }", false);
        }
    }

    /**
     * Adds the same no-break rule as enableTableBreaks, but with replaceCss true.
     */
    public void enableSmartTableBreaks(boolean ditto) {
        commentLog.append("% sm table breaks: " + ditto + "\n");
        if (ditto) {
            addStyle("tr, table { page-break-inside: avoid }", true);
        }
    }

    /**
     * A null header is rejected before anything is logged. The field is assigned before the
     * geometry check, so it stays set even when the check throws.
     */
    public void setPageHeader(PD4PageMark pageHeader) throws InvalidParameterException {
        if (pageHeader == null) {
            throw new InvalidParameterException("invalid header config (null)");
        }
        commentLog.append("% header: " + pageHeader.toString() + "\n");
        this.pageHeader = pageHeader;
        try {
            checkPageGeometry();
        } catch (InvalidParameterException e) {
            throw e;
        }
        // The header is turned into melvatro markup and injected into the document, not stored as a
        // setting. Calling this again injects a second block.
        melvatroNew.injectHtml(legacyHeaderToHtml(pageHeader, true), true);
    }

    /**
     * Same flow as setPageHeader(), producing footer markup by passing false to
     * legacyHeaderToHtml.
     */
    public void setPageFooter(PD4PageMark pageFooter) throws InvalidParameterException {
        if (pageFooter == null) {
            throw new InvalidParameterException("invalid footer config (null)");
        }
        commentLog.append("% footer: " + pageFooter.toString() + "\n");
        this.pageFooter = pageFooter;
        try {
            checkPageGeometry();
        } catch (InvalidParameterException e) {
            throw e;
        }
        melvatroNew.injectHtml(legacyHeaderToHtml(pageFooter, false), true);
    }

    /**
     * The predefined constants are matched by reference (==), so they pass through unconverted.
     * Any other Dimension, even one with equal numbers, is treated as millimetres and converted
     * with translate(): 210 x 297 mm becomes 595 x 842.
     */
    public void setPageSizeMM(Dimension pageSize) throws InvalidParameterException {
        if (pageSize == null) {
            throw new InvalidParameterException("invalid page size (null)");
        }
        if (pageSize == A10
         || pageSize == A9
         || pageSize == A8
         || pageSize == A7
         || pageSize == A6
         || pageSize == A5
         || pageSize == A4
         || pageSize == A3
         || pageSize == A2
         || pageSize == A1
         || pageSize == A0
         || pageSize == ISOB5
         || pageSize == ISOB4
         || pageSize == ISOB3
         || pageSize == ISOB2
         || pageSize == ISOB1
         || pageSize == ISOB0
         || pageSize == HALFLETTER
         || pageSize == LETTER
         || pageSize == TABLOID
         || pageSize == LEDGER
         || pageSize == NOTE
         || pageSize == LEGAL) {
            setPageSize(pageSize);
        } else {
            setPageSize(new Dimension(translate(pageSize.width), translate(pageSize.height)));
        }
    }

    /**
     * A header or footer counts only if it has a title or page-number template for page 1; an HTML
     * template or watermark alone adds no height. For example, height 842, insets 25 + 25, header
     * 30 and footer 30 leave 732, which passes; height 100 with header 40, footer 40 and the same
     * insets gives -30 and throws.
     */
    private void checkPageGeometry() throws InvalidParameterException {
        int pageHeaderHeight = 0;
        if (pageHeader != null
         && (pageHeader.getTitleTemplate(1) != null
         || pageHeader.getPageNumberTemplate(1) != null)) {
            pageHeaderHeight = pageHeader.getAreaHeight();
        }
        int pageFooterHeight = 0;
        if (pageFooter != null
         && (pageFooter.getTitleTemplate(1) != null
         || pageFooter.getPageNumberTemplate(1) != null)) {
            pageFooterHeight = pageFooter.getAreaHeight();
        }
        int availableHeight = pageSize.height - pageHeaderHeight - pageFooterHeight
         - pageInsets.top - pageInsets.bottom;
        if (availableHeight <= 0) {
            throw new InvalidParameterException("specified current vertical insets"
                                               + ", header and/or footer heights are greater than page height.");
        }
    }

    /**
     * Forwards the user password and permission bits.
     */
    public void setPermissions(String userPassword, int permissions, boolean use128bit) {
        melvatroNew.setPermissions(userPassword,permissions);
    }

    /**
     * Only the cookie name is logged; the value goes to the engine only.
     */
    public void setCookie(String name, String value) {
        commentLog.append("% setCookie: " + name + "\n");
        melvatroNew.setCookie(name,value);
    }

    /**
     * Only the open-action URL is logged; both URLs are forwarded.
     */
    public void addDocumentActionHandler(String documentOpenActionUrl, String documentCloseActionUrl) {
        commentLog.append("% setActionHandler: " + documentOpenActionUrl + "\n");
        melvatroNew.addDocumentActionHandler(documentOpenActionUrl,documentCloseActionUrl);
    }

    /**
     * The PageSize is built from float width and height with no unit argument, unlike the image
     * path in doRender(), which passes Units.PX.
     */
    public void setPageSize(Dimension pageSize) throws InvalidParameterException {

        // The old size is restored if the geometry check fails, so this.pageSize never holds an
        // invalid value. In that case nothing is sent to melvatroNew.
        Dimension previousSize = this.pageSize;
        this.pageSize = pageSize;
        try {
            checkPageGeometry();
        } catch (InvalidParameterException e) {
            this.pageSize = previousSize;
            throw e;
        }
        melvatroNew.setPageSize(new PageSize((float) pageSize.getWidth(),(float) pageSize.getHeight()));

    }

    /**
     * Insets fields are mapped into the engine's left, top, right, bottom order, with millimetres
     * given explicitly.
     */
    public void setPageInsetsMM(Insets pageInsets) throws InvalidParameterException {
        // The margins go only to melvatroNew. The local pageInsets used by checkPageGeometry() and
        // predictPageHeight() is not changed.
        melvatroNew.setPageMargins(new PageMargins(pageInsets.left,pageInsets.top,pageInsets.right,pageInsets.bottom, Dimensions.Units.MM));
    }

    /**
     * Same mapping as setPageInsetsMM() but with no unit argument; the local pageInsets is
     * likewise left unchanged.
     */
    public void setPageInsets(Insets pageInsets) throws InvalidParameterException {
        melvatroNew.setPageMargins(new PageMargins(pageInsets.left,pageInsets.top,pageInsets.right,pageInsets.bottom));
    }

    /**
     * Non-positive widths are rejected before logging; the value is kept locally for the image
     * defaults and page prediction, and also forwarded.
     */
    public void setHtmlWidth(int htmlWidth) throws InvalidParameterException {
        if (htmlWidth <= 0) {
            throw new InvalidParameterException("invalid width (less or equal 0)");
        }
        commentLog.append("% userspace: " + htmlWidth + "\n");
        this.htmlWidth = htmlWidth;
        melvatroNew.setHtmlWidth(htmlWidth);
    }

    /**
     * Logs the call and switches the engine's HTML width adjustment on.
     */
    public void adjustHtmlWidth() {
        commentLog.append("% adjustHtmlWidth\n");
            melvatroNew.adjustHtmlWidth(true);
    }

    /**
     * Logs the call and passes 1 to the engine's fitPageVertically.
     */
    public void fitPageVertically() {
        commentLog.append("% fitPageVertically\n");
            melvatroNew.fitPageVertically(1);
    }

    /**
     * Sets both pdfaEnabled and outputFormat; passing false resets the format to "pdf", replacing
     * any image or RTF format chosen earlier.
     */
    public final void generatePdfa(boolean yes) {
        if (debugEnabled && !dmsOrSourceLicense) {
            System.err.println("WARNING: generatePdfa() takes effect only in  MELVATRO versions, licensed as DMS or Source Code");
        }
        commentLog.append("% pdfa: " + yes + "\n");
        pdfaEnabled = yes;
        if(pdfaEnabled){
            outputFormat="pdfa";
        }else{
            outputFormat="pdf";
        }
    }

    /**
     * Logs the call and forwards true to the engine.
     */
    public void protectPhysicalUnitDimensions() {
        commentLog.append("% protectPhysicalUnitDimensions\n");
        melvatroNew.protectPhysicalUnitDimensions(true);
    }

    /**
     * Records the flag in the log only.
     */
    public final void interpolateImages(boolean yes) {
        commentLog.append("% interpolate: " + yes + "\n");
    }

    /**
     * Only the name's length is logged, not its text; a null name is forwarded without a log line.
     */
    public final void setAuthorName(String aName) {
        if (aName != null) {
            commentLog.append("% author: " + aName.length() + "\n");
        }
            melvatroNew.setAuthorName(aName);
    }

    /**
     * As with the author name, only the title length is logged and null is forwarded unlogged.
     */
    public final void setDocumentTitle(String title) {
        if (title != null) {
            commentLog.append("% title: " + title.length() + "\n");
        }
            melvatroNew.setDocumentTitle(title);
    }

    /**
     * Forwards the stylesheet URL and replace flag without logging.
     */
    public final void addStyle(URL styleURL, boolean replaceCss)
            throws InvalidParameterException {
            melvatroNew.addStyle(styleURL, replaceCss);
    }

    /**
     * Also used internally by the image-split and table-break setters to inject their CSS rules.
     */
    public final void addStyle(String fullStyleSheet, boolean replaceCss)
            throws InvalidParameterException {
        melvatroNew.addStyle(fullStyleSheet, replaceCss);
    }

    public final void resetAddedStyles() {
    }

    /**
     * Input is chosen in a fixed order: URLs, then the single reader, then the reader array. The
     * fields come from earlier render() calls and are never cleared here. With no input at all,
     * nothing is written.
     */
    private void doRender() throws IOException {

        // The late handler runs on every render, before the input is read, so the settings it
        // applies take effect for this render.
        if (configHandler != null && configHandler.applyLate) {
            commentLog.append("% extra config begin\n");
            configHandler.apply(this);
            commentLog.append("% extra config end\n");
        }


        // With more than one URL, all streams are opened up front in array order.
        // SequenceInputStream then reads them back to back as one document, closing each one as it
        // reaches its end, with urls[0] as the base.
        if (urls != null && urls.length > 1) {
            // Several documents are read one after the other as one document.
            InputStream urlStreams[] = new InputStream[urls.length];
            for (int i = 0; i < urls.length; i++) {
                urlStreams[i] = urls[i].openStream();
            }
            melvatroNew.readHTML(new SequenceInputStream(Collections.enumeration(Arrays.asList(urlStreams))), urls[0], encoding);

        } else if (urls != null && urls.length > 0) {
            // The engine opens the single URL itself; encoding may be null here and is passed as
            // is.
            melvatroNew.readHTML(urls[0],encoding);
        } else if (inputReader != null) {
            // The reader is drained fully into memory and encoded with this.encoding or UTF-8. The
            // same name goes to readHTML, so the bytes are decoded with the charset they were
            // encoded in.
            InputStream readerStream = readToStream(inputReader);
            melvatroNew.readHTML(readerStream, baseUrl, encoding == null ? UTF8_ENCODING : encoding);

        } else if (inputReaders != null && inputReaders.length > 0) {
            // Each reader is converted separately with the same charset, and the resulting byte
            // streams are concatenated in array order.
            InputStream readerStreams[] = new InputStream[inputReaders.length];
            for (int i = 0; i < inputReaders.length; i++) {
                readerStreams[i] = readToStream(inputReaders[i]);
            }
            melvatroNew.readHTML(new SequenceInputStream(Collections.enumeration(Arrays.asList(readerStreams))), baseUrl,
                    encoding == null ? UTF8_ENCODING : encoding);

        } else {
            // With no input set, nothing is read or written and output is left untouched.
            return;
        }
        // Both RTF formats call writeRTF; the flag is false for "rtf" and true for "rtfwmf".
        if ("rtf".equalsIgnoreCase(outputFormat)) {
            melvatroNew.writeRTF(output,false);
            return;
        } else if ("rtfwmf".equalsIgnoreCase(outputFormat)) {
            melvatroNew.writeRTF(output,true);
            return;
        }else if ("png8".equalsIgnoreCase(outputFormat)
                ||"png24".equalsIgnoreCase(outputFormat)
                || "tiff".equalsIgnoreCase(outputFormat)) {
            // Defaults come from the HTML width and the predicted page height. With page 595 x
            // 842, insets left 50, right 25, top 25, bottom 25 and htmlWidth 640: the scale is 520
            // / 640 = 0.8125 and the height is 792 / 0.8125 = 974, so the image is 640 x 974 px.
            if(imageWidth<0){
                imageWidth=htmlWidth;
            }
            if(imageHeight<0){
                imageHeight=predictPageHeight(pageInsets,pageSize,htmlWidth);
            }
            // Only page 1 is rendered, so only the first image is written; the output is then
            // flushed and closed. If the engine returns no images, nothing is written and the
            // stream stays open.
            melvatroNew.outputRange("1");
            melvatroNew.setPageSize(new PageSize(imageWidth,imageHeight, Dimensions.Units.PX));
            byte[][]images=melvatroNew.renderAsImages(outputFormat);

            if(images!=null&&images.length>0){
                output.write(images[0]);
                output.flush();
                output.close();
            }

        }else{
            // All other formats end here; pdfaEnabled, not outputFormat, decides between "pdfa"
            // and "pdf".
            melvatroNew.writePDF(output, pdfaEnabled ? "pdfa" : "pdf");
        }
    }
    /**
     * Bypasses doRender(): no config handler, no log entry, and no stored fields are read; the
     * engine is sized in pixels and its images are returned.
     */
    public BufferedImage[] renderAsImages(URL url,int width, int height)throws IOException{
        melvatroNew.setPageSize(new PageSize(width,height, Dimensions.Units.PX));
        melvatroNew.readHTML(url);
        return melvatroNew.renderAsImages();
    }

    /**
     * Overwrites this.encoding with the platform file encoding (or Latin-1), and the value stays
     * for later render() calls. The reader text is encoded with it before the engine reads it at
     * the given pixel size.
     */
    public BufferedImage[] renderAsImages(StringReader source,URL base,int width, int height) throws IOException {
        if (source == null) {
            throw new InvalidParameterException("input stream reader is null");
        }

        try {
            encoding = System.getProperty(FILE_ENCODING_PROPERTY, LATIN1_ENCODING);
        } catch (Throwable t) {
            encoding = LATIN1_ENCODING;
        }

        InputStream readerStream = readToStream(source);

        melvatroNew.setPageSize(new PageSize(width,height, Dimensions.Units.PX));
        melvatroNew.readHTML(readerStream,base);
        return melvatroNew.renderAsImages();
    }

    /**
     * Reads in 8192-character chunks until read() returns -1, then encodes the whole text with
     * this.encoding or UTF-8. An unknown charset name raises UnsupportedEncodingException. The
     * source reader is closed; closing a ByteArrayInputStream has no effect, so the returned
     * stream is still readable.
     */
    private InputStream readToStream(Reader source) throws IOException, UnsupportedEncodingException {
        char[] cbuf = new char[8192];
        int nRead = 0;
        StringBuilder readerBuffer = new StringBuilder();
        while ((nRead = source.read(cbuf, 0, cbuf.length)) != -1) {
            readerBuffer.append(cbuf, 0, nRead);
        }
        InputStream readerStream = new ByteArrayInputStream(
         readerBuffer.toString().getBytes(encoding == null ? UTF8_ENCODING : encoding));
        source.close();
        readerStream.close();
        return readerStream;
    }

    /**
     * Returns null when the config is null, or when its area height is 0 and it has no watermark.
     * Otherwise it builds a watermark block, then a page-background block, then, for a non-zero
     * height, a header or footer element.
     */
    public static String legacyHeaderToHtml(PD4PageMark pageMarkConfig, boolean isHeader) {
        String result = null;
        if (pageMarkConfig != null) {
            if (pageMarkConfig.getAreaHeight() != 0 || pageMarkConfig.getWatermarkUrl() != null) {
                StringBuffer html = new StringBuffer();

                String watermarkUrl = pageMarkConfig.getWatermarkUrl();
                if (watermarkUrl != null) {
                    // Without bounds the watermark fills the page from 0,0; with bounds, the
                    // rectangle's numbers are written into the CSS with no unit.
                    String wmCssWidthHeight = "width: 100%; height: 100%; ";
                    String wmCss = wmCssWidthHeight + "left: 0px; top: 0; ";
                    if (pageMarkConfig.getWatermarkBounds() != null) {
                        Rectangle info = pageMarkConfig.getWatermarkBounds();
                        wmCssWidthHeight = "width: " + info.width + "; height: " + info.height + "; ";
                        wmCss = wmCssWidthHeight + "left: " + info.x + "; top: " + info.y + "; ";
                    }
                    String wmOpacity = "";
                    // Opacity below 100 is written as a percentage; 100 or more leaves the
                    // property out. The watermark applies from page 1 onward ("1+").
                    if (pageMarkConfig.getWatermarkOpacity() < 100) {
                        wmOpacity = "opacity: " + pageMarkConfig.getWatermarkOpacity() + "%; ";
                    }
                    html.append("<melvatro:watermark style=\"").append(wmOpacity).append(wmCss)
                     .append(" media: screen, print;\" scope=\"1+\">").append("\n").append("<div style=\"").append(wmCssWidthHeight).append("\">")
                     .append("<img src=\"").append(watermarkUrl).append("\" width=\"100%\"/>").append("</div>").append("\n")
                     .append("</melvatro:watermark>").append("\n");
                }

                String pageBackgrUrl = pageMarkConfig.getPageBackgroundImageUrl();
                Color pageBackgrColor = pageMarkConfig.getPageBackgroundColor();
                // Emitted when either a background image or a colour is set; the colour becomes an
                // rgb() CSS value on a full-page div.
                if (pageBackgrUrl != null || pageBackgrColor != null) {
                    String backgrColor = "";
                    if (pageBackgrColor != null) {
                        backgrColor = "background-color: rgb("
                         + pageBackgrColor.getRed() + ", "
                         + pageBackgrColor.getGreen() + ", "
                         + pageBackgrColor.getBlue() + "); ";
                    }
                    html.append("<melvatro:page.background>").append("\n")
                     .append("<div style='width: 100%; height: 100%;").append(backgrColor).append("'>");
                    if (pageBackgrUrl != null) {
                        html.append("<img src=\"").append(pageBackgrUrl).append("\" width=\"100%\" height=\"100%\"/>");
                    }
                    html.append("</div>").append("\n").append("</melvatro:page.background>").append("\n");
                }

                // A zero area height means the config carries only a watermark and/or background,
                // so only that markup is returned.
                if (pageMarkConfig.getAreaHeight() == 0) {
                    return html.toString();
                }

                String cssAttr = "";
                // A page-1 HTML template is used verbatim; in that case cssAttr stays empty, so no
                // height style is added.
                String htmlTemplate = pageMarkConfig.getHtmlTemplate(1);
                if (htmlTemplate == null) {
                    String textLeft = pageMarkConfig.getTitleTemplate(1);
                    String textRight = pageMarkConfig.getPageNumberTemplate(1);

                    int titleAlign = pageMarkConfig.getTitleAlignment();
                    int pageNumberAlign = pageMarkConfig.getPageNumberAlignment();

                    Color color = pageMarkConfig.getColor();
                    Font font = pageMarkConfig.getFont(1);
                    int fontSize = pageMarkConfig.getFontSize();
                    int height = pageMarkConfig.getAreaHeight();

                    // Non-negative heights become a pixel height on the element; negative heights
                    // add no style.
                    if (height >= 0) {
                        cssAttr = " style=\"height: " + height + "px;\"";
                    }
                    // With neither a title nor a page-number template there is nothing to lay out,
                    // and null is returned.
                    if (textLeft == null && textRight == null) {
                        return null;
                    } else {
                        String al = "";
                        String ac = "";
                        String ar = "";

                        if (textLeft == null) {
                            textLeft = "";
                        }
                        if (textRight == null) {
                            textRight = "";
                        }

                        // alignment: 0 = left, 1 = center, 2 = right
                        switch (titleAlign) {
                            case 2:
                                ar += textLeft;
                                break;

                            case 1:
                                ac += textLeft;
                                break;

                            case 0:
                                al += textLeft;
                        }

                        switch (pageNumberAlign) {
                            case 2:
                                ar += " " + textRight;
                                break;

                            case 1:
                                ac += " " + textRight;
                                break;

                            case 0:
                                al += " " + textRight;
                        }

                        String styleAttr = "";
                        if (font != null) {
                            styleAttr += "font-family: " + font.getFamily() + "; ";
                        }
                        if (color != null) {
                            // Setting bit 24 forces exactly seven hex digits, so dropping the
                            // first keeps six with leading zeros: blue gives 0x010000FF, then
                            // "10000ff", then "0000ff".
                            String rgbAsHex = Integer.toHexString(color.getRGB() & 0x00FFFFFF | 0x01000000);
                            styleAttr += "color: #" + rgbAsHex.substring(1) + "; ";
                        }
                        styleAttr += "font-size: " + fontSize + "px; ";
                        // A three-cell row at 33%, 33% and 34% width, with the same font and
                        // colour style on the table and on every cell.
                        htmlTemplate = "<table width=100% border=0 style=\"" + styleAttr + "\">" + "\n"
                         + "<tr>" + "\n"
                         + "<td width=33% style=\"" + styleAttr + "\">" + al
                         + "</td><td align=center width=33% style=\"" + styleAttr + "\">" + ac
                         + "</td><td width=34% align=right style=\"" + styleAttr + "\">" + ar
                         + "</td>" + "\n"
                         + "</tr>" + "\n"
                         + "</table>";
                    }
                }
                // The isHeader flag chooses between the page.header and page.footer element names.
                if (htmlTemplate != null) {
                    if (isHeader) {
                        html.append("<melvatro:page.header" + cssAttr + ">" + htmlTemplate + "</melvatro:page.header>");
                    } else {
                        html.append("<melvatro:page.footer" + cssAttr + ">" + htmlTemplate + "</melvatro:page.footer>");
                    }
                }

                result = html.toString();
            }
        }
        return result;
    }

    /**
     * Clears the per-render input, output, URL, parameter, encoding and property fields, logs a "%
     * ." marker, and cleans the cache's inline resources when a cache is set.
     */
    private void resetState() {
        inputReader = null;
        output = null;
        baseUrl = null;
        urls = null;
        dynamicParams = null;
        commentLog.append("% .\n");
        encoding = null;
        melvatroProperties = null;
        if (cache != null) {
            cache.cleanInlineResources();
        }
    }

    public static void debug(String s) {
    }

    /**
     * millimetres to points
     */
    public static final int translate(int points) {
        // Uses 2.835 points per millimetre with +0.5 rounding for non-negative input: 100 mm gives
        // 283.5 + 0.5 = 284.
        return (int)((double)points * 2.835 + 0.5);
    }

    /**
     * Returns a new Dimension with width and height swapped; neither the argument nor any field is
     * changed.
     */
    public Dimension changePageOrientation(Dimension pageSize) {
        return new Dimension(pageSize.height, pageSize.width);
    }

    /**
     * Returns the ratio of the usable page width to the HTML width, with the usable width clamped
     * to at least 1. Example: (595 - 50 - 25) / 640 = 0.8125.
     */
    public static final float predictScale(Insets pageInsets, Dimension pageSize, int htmlWidth) {
        int availablePageWidth = pageSize.width - pageInsets.left - pageInsets.right;
        if (availablePageWidth < 1) {
            availablePageWidth = 1;
        }
        return (float) availablePageWidth / (float) htmlWidth;
    }

    /**
     * Divides the usable page height, clamped to at least 1, by the scale and truncates the
     * result, giving the HTML height in pixels that fits one page.
     */
    public static final int predictPageHeight(Insets pageInsets, Dimension pageSize, int htmlWidth) {
        int availablePageHeight = pageSize.height - pageInsets.top - pageInsets.bottom;
        if (availablePageHeight < 1) {
            availablePageHeight = 1;
        }
        // find scale
        float scale = predictScale(pageInsets, pageSize, htmlWidth);
        int predictedHeight = 0;
        if (scale != 0) {
            predictedHeight = (int) (availablePageHeight / scale);
        }
        return predictedHeight;
    }

    /* supports various extra options from external use */
    public void setDynamicParams(Map params) {
        if (this.dynamicParams == null) {
            this.dynamicParams = params;
        } else if (params != null) {
            this.dynamicParams.putAll(params);
        }
        // Only recognised keys are copied, as strings, into melvatroProperties. Unknown keys and keys
        // marked "ignored" are dropped. melvatroProperties is not forwarded to melvatroNew in this
        // class.
        if (params != null) {
            Iterator i = params.keySet().iterator();
            Properties props = new Properties();
            while (i.hasNext()) {
                Object key = i.next();
                if ("melvatro.sessionid.append".equals(key)) {
                    props.put(key, params.get(key) + "");
                } else if ("melvatro.cache.enable".equals(key)) {
                    props.put(key, params.get(key) + "");
                } else if ("melvatro.document.date".equals(key)) {
                    props.put(key, params.get(key) + "");
                } else if ("melvatro.document.view.mode".equals(key)) {
                    props.put(key, params.get(key) + "");
                } else if ("melvatro.extra.resource.loaders".equals(key)) {
                    props.put(key, params.get(key) + "");
                } else if ("melvatro.mobile.device.optimize".equals(key)) {
                    props.put(key, params.get(key) + "");
                } else if ("melvatro.mobile.device.width".equals(key)) {
                    props.put(key, params.get(key) + "");
                } else if ("melvatro.ids.as.destinations".equals(key)) {
                    props.put(key, params.get(key) + "");
                } else if ("melvatro.http.proxy".equals(key)) {
                    props.put(key, params.get(key) + "");
                } else if ("melvatro.print.dialog.popup".equals(key)) {
                    // ignored
                } else if ("melvatro.basic.authentication".equals(key)) {
                    props.put(key, params.get(key) + "");
                } else if ("melvatro.disable.external.attachments".equals(key)) {
                    props.put(key, params.get(key) + "");
                } else if ("melvatro.allowed.resource.location".equals(key)) {
                    props.put(key, params.get(key) + "");
                } else if (COMPRESSION_PROPERTY.equals(key)) {
                    props.put(key, params.get(key) + "");
                } else if ("melvatro.legacy.rtl.mode".equals(key)) {
                    // ignored
                } else if ("melvatro.generate.tooltips".equals(key)) {
                    props.put(key, params.get(key) + "");
                } else if ("melvatro.initial.page.number".equals(key)) {
                    try {
                        // Any value whose text is not an integer, including a null value, is
                        // ignored and leaves the previous page number.
                        initialPageNumber = Integer.parseInt(params.get(key).toString());
                    } catch (Exception e) {
                    }
                } else if ("melvatro.http.request.dispatcher".equals(key)) {
                    props.put(key, params.get(key) + "");
                } else if ("melvatro.image.repository".equals(key)) {
                    props.put(key, params.get(key) + "");
                } else if ("melvatro.cache.images.in.tmp.dir".equals(key)) {
                    props.put(key, params.get(key) + "");
                } else if ("melvatro.media.type.print".equals(key)) {
                    props.put(key, params.get(key) + "");
                } else if ("melvatro.fix.20130116".equals(key)) {
                    props.put(key, params.get(key) + "");
                } else if ("melvatro.css.import.directive".equals(key)) {
                    props.put(key, params.get(key) + "");
                } else if ("melvatro.force.rtl".equals(key)) {
                    props.put(key, params.get(key) + "");
                } else if ("melvatro.background.as.patterns".equals(key)) {
                    props.put(key, params.get(key) + "");
                } else if ("melvatro.stylesheets.to.omit".equals(key)) {
                    props.put(key, params.get(key) + "");
                } else if ("melvatro.enable.http.errors".equals(key)) {
                    props.put(key, params.get(key) + "");
                } else if ("melvatro.absolute.address.space".equals(key)) {
                    // ignored
                } else if ("melvatro.header.height.limit".equals(key)) {
                    // Only the text "false" (any case) sets the flag; nothing here ever sets it
                    // back to false.
                    if ("false".equalsIgnoreCase((String) params.get(key))) {
                        ignoreHeaderHeightLimit = true;
                    }
                }
            }
            // Properties are stored or merged only when at least one recognised key was copied.
            if (props.size() > 0) {
                if (melvatroProperties == null) {
                    melvatroProperties = props;
                } else {
                    melvatroProperties.putAll(props);
                }
            }
        }
    }

    /**
     * A ForcedTerminationException from the engine is swallowed, and null is returned as for an
     * unknown key.
     */
    public Object getLastRenderInfo(String key) {
        Object result = null;
        try {
            result=melvatroNew.getLastRenderInfo(key);
        } catch (ForcedTerminationException e) {
        }
        return result;
    }

    public void outputRange(String expr) {
        melvatroNew.outputRange(expr);
    }

    /**
     * A non-"pdfa" format replaces outputFormat but leaves pdfaEnabled as it was, so once PDF/A is
     * on, the PDF branch of doRender() still writes "pdfa".
     */
    public void outputFormat(String format) {
        if (!"pdfa".equalsIgnoreCase(format)) {
            if (debugEnabled && !isPro()) {
                System.err.println("WARNING: outputFormat() takes no effect in non-Pro MELVATRO versions");
            }
            this.outputFormat = format;
        }
        if ("pdfa".equalsIgnoreCase(format)) {
            if (debugEnabled && !dmsOrSourceLicense) {
                System.err.println("WARNING: outputFormat(PDFA) takes effect only in  MELVATRO versions, licensed as DMS or Source Code");
            }
            this.outputFormat = format;
            pdfaEnabled = true;
        }
    }

    /**
     * Each dimension is raised to at least 32 before the format is set: (10, 500) becomes 32 x
     * 500.
     */
    public void outputFormat(String format, int width, int height) {
        this.imageWidth=Math.max(32, width);
        this.imageHeight=Math.max(32, height);
        outputFormat(format);
    }

    /**
     * Forwards the property, its value and the info flag to the engine.
     */
    public void addMetadata(String property, String value, boolean addToInfo) {
        melvatroNew.addMetadata(property,value,addToInfo);
    }

    public void clearCache() {
        // Clears the cache shared across the whole process, not just this instance's, and
        // terminates the current melvatroNew.
        FileCache.clearCache();
        melvatroNew.terminate();
        cache = null;
    }

    /**
     * Each call returns a new PD4Cache wrapping the current FileCache, which may be null.
     */
    public PD4Cache getCache() {
        PD4Cache result = new PD4Cache();
        result.setFileCache(cache);
        return result;
    }

    /**
     * A null argument is ignored and the current cache is kept; otherwise its FileCache replaces
     * this instance's one.
     */
    public void setCache(PD4Cache cache) {
        if (cache == null) {
            return;
        }
        this.cache = cache.getFileCache();
    }

    /**
     * Hands the listener to the engine so it reports progress during rendering.
     */
    public void monitorProgress(ProgressListener logOutput) {
        melvatroNew.monitorProgressWith(logOutput);
    }
}
