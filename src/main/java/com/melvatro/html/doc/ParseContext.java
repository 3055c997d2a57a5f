/*
 * Carries the settings and shared state of one document's parse and render: the root and body
 * elements, the title, URLs, a font cache, a bounded pool of interned styles, free-form attributes
 * and many feature switches. Defaults come first from the field initializers. The constructor then
 * reads a few JVM system properties, and setProperties can later override several of those same
 * switches from a Properties object. Root and body accept only their first non-null value. Title
 * and locale are taken from the root's HEAD children and its lang style when they are not set
 * directly.
 */
package com.melvatro.html.doc;

import com.melvatro.cache.FileCache;
import com.melvatro.fonts.FontCache;
import com.melvatro.html.doc.elements.BoxElement;
import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.elements.TableElement;
import com.melvatro.html.doc.render.rtf.LayoutState;
import com.melvatro.html.parser.HtmlParser;
import com.melvatro.util.EnvironmentUtil;
import com.melvatro.util.LayoutUtil;
import com.melvatro.util.Licensing.LicenseInfo;
import com.melvatro.util.PageSetup;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

public class ParseContext {
  private boolean defaultEnabled = true;
    /**
     * Fixed by the first non-null setRoot call; title, language, depth and root font size are all
     * derived from it.
     */
    private BoxElement root;
    private BoxElement body;
    private TableElement pageContext;
    private LayoutUtil.Layout layout;
    private String title;
    private String baseUrl;
    private URL url;
    private int whileDepth;
    private int spacing;
    private double scale = -1;
    private int zoom;
    private boolean tooltips;
    private boolean fullPage;
    private boolean secure;
    private boolean privateFlag;
    private boolean ifFlag;
    private boolean forceRtl;
    private PageSetup config;
    /**
     * Raw map of String to String, filled by addAttribute; it stays null until the first attribute
     * is added.
     */
    private HashMap attributes;
    private boolean preserveSpace;
    private boolean forced;
    private boolean keepWhitespace;
    private boolean strict;
    private boolean compact;
    private boolean lazyLoad;
    private boolean debug;
    private boolean textOnly;
    private String encoding;
    private String charRange;
    /**
     * Package-private, so classes in this package can read it directly as well as through
     * getProperty.
     */
    Properties properties;
    private FontCache fontCache;
    private short flags;
    /**
     * Raw set whose elements hasSizeAbove casts to Integer.
     */
    public HashSet sizes = new HashSet();
    private boolean idsAsDestinations;
    private boolean embedded;
    /**
     * Pool of distinct styles used by intern, pre-sized to its 250-entry cap.
     */
    private ArrayList<ComputedStyle> interned;
    public int counter = 0;
    private boolean cacheEnabled = true;
    public boolean backgroundAsPatterns = true;
    private String placeholder = "###";
    private boolean numbered;
    private boolean optimized;
    private boolean fit;
    private LayoutState renderer;
    private boolean bidiEnabled = true;
    private ComputedStyle rootStyle;
    private boolean bookmarks;
    private int pageNumberCorrection;
    private boolean hyperlinksDisabled;
    private boolean bookmarksFromAnchors;
    private boolean bookmarksFromHeadings;
    private int htmlWidth;
    private boolean pdfForms;
    private String pdfFormsScope;
    private String pdfFormsOptions;
    private boolean noScaling;
    private boolean renderAsImages;
    private boolean pdfUa;
    private LicenseInfo license;

    /**
     * Each system property read is wrapped so that any exception, such as a refused property
     * access, leaves the field's default in place. idsAsDestinations compares case-sensitively and
     * defaults to true when the property is absent, while the other two ignore case.
     */
    public ParseContext(FontCache fc) {
        this.fontCache = fc;
        interned = new ArrayList<>(250);

        try {
            this.idsAsDestinations = "true".equals(System.getProperty("melvatro.ids.as.destinations", "true"));
        } catch (Exception ignored) {
        }
        try {
            this.forceRtl = "true".equalsIgnoreCase(System.getProperty("melvatro.force.rtl", "false"));
        } catch (Exception ignored) {
        }
        try {
            this.backgroundAsPatterns = "true".equalsIgnoreCase(System.getProperty("melvatro.background.as.patterns", "true"));
        } catch (Exception ignored) {
        }

    }

    /**
     * Returns the pooled style equal to n if there is one; otherwise adds n while fewer than 250
     * are pooled. A missing name is first built from toString and classValuesToString; if the pool
     * is already full, that name is cleared again and n is returned unpooled. indexOf compares
     * with ComputedStyle.equals and scans linearly, so a call costs up to 250 comparisons.
     */
    public ComputedStyle intern(ComputedStyle n) {
        if (n.name == null) {
            n.name = n.toString() + "|" + n.classValuesToString();
        }
        int pos = interned.indexOf(n);
        if (pos < 0) {
            if (interned.size() < 250) {
                interned.add(n);
                return n;
            } else{
                n.name = null;
                return n;  // if too many, no interning
            }
        } else {
            return interned.get(pos);
        }
    }

    public boolean isForceRtl() {
        return forceRtl;
    }

    public void setForceRtl(boolean forceRtl) {
        this.forceRtl = forceRtl;
    }

    /**
     * Repeated keys build up a list: adding x and then y under the same key stores "x,y".
     */
    public void addAttribute(String t, String v) {
        if (attributes == null) {
            attributes = new HashMap();
        }
        String vv = (String) attributes.get(t);
        if (vv != null) {
            vv += "," + v;
            attributes.put(t, vv);
        } else {
            attributes.put(t, v);
        }
    }

    public String getAttribute(String t) {
        if (attributes == null) {
            return null;
        }
        return (String) attributes.get(t);
    }

    public URL getUrl() {
        return url;
    }

    public void setUrl(URL url) {
        this.url = url;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public BoxElement getRoot() {
        return root;
    }

    /**
     * Only the first non-null body is kept and later calls are ignored; a null first call leaves
     * the slot open.
     */
    public void setBody(BoxElement b){
        if (body != null){
            return;
        }
        body = b;
    }

    public BoxElement getBody(){
        return body;
    }

    public void setRoot(BoxElement r) {
        if (root != null) {
            return;
        }
        this.root = r;
    }

    /**
     * Gives 16 until a root exists, the same value as getDefaultFontSize.
     */
    public float getRootFontSize() {
        if (root == null){
            return 16.0f;
        }
        return root.getFontSize();
    }

    /**
     * An explicit non-blank title wins. Otherwise the first TITLE child of a HEAD child of root
     * supplies the text, which is stored in title so later calls return it directly. Returns null
     * when there is no root or no such element.
     */
    public String getTitle() {
        if (title != null && title.trim().length() > 0) {
            return title;
        }
        if (root == null) return null;
        int count = root.getChildCount();
        for (int i = 0; i < count; i++) {
            ElementNode e = root.getChild(i);
            if (e.getTag() == HtmlParser.HEAD) {
                int e_count = e.getChildCount();
                for (int j = 0; j < e_count; j++) {
                    ElementNode f = e.getChild(j);
                    if (f.getTag() == HtmlParser.TAG_TITLE) {
                        title = f.getTextContent();
                        return title;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Gives 1 when no root is set.
     */
    public int getRootDepth() {
        if (root != null) {
            return root.getDepth();
        } else {
            return 1;
        }
    }


    public void applyAttributes(Map attributes2, int type) {
    }

    public void setFlags(short flags) {
        this.flags = flags;
    }

    public short getFlags() {
        return flags;
    }

    /**
     * Returns the font cache's own fileCache field, so both callers share one cache.
     */
    public FileCache getFileCache() {
        return fontCache.fileCache;
    }

    public FontCache getFontCache() {
        return fontCache;
    }

    public boolean isLazyLoad() {
        return lazyLoad;
    }

    public void setLazyLoad(boolean lazyLoad) {
        this.lazyLoad = lazyLoad;
    }

    public boolean isCompact() {
        return compact;
    }

    public void setCompact(boolean compact) {
        this.compact = compact;
    }

    public boolean isKeepWhitespace() {
        return keepWhitespace;
    }

    public void setKeepWhitespace(boolean keepWhitespace) {
        this.keepWhitespace = keepWhitespace;
    }

    public boolean isForced() {
        return forced;
    }

    public void setForced(boolean forced) {
        this.forced = forced;
    }

    public boolean hasPageContext() {
        return pageContext != null;
    }

    public TableElement getPageContext() {
        return pageContext;
    }

    /**
     * Sets the element that hasPageContext tests and getPageContext returns.
     */
    public void setPageElement(TableElement pageContext) {
        this.pageContext = pageContext;
    }

    public void setLayout(LayoutUtil.Layout layout) {
        this.layout = layout;
    }

    public LayoutUtil.Layout getLayout() {
        return layout;
    }

    public int getZoom() {
        return zoom;
    }

    public void setZoom(int value) {
        zoom = value;
    }

    public int getWhileDepth() {
        return whileDepth;
    }

    public void setWhileDepth(int value) {
        whileDepth = value;
    }

    public int getSpacing() {
        return spacing;
    }

    public void setSpacing(int value) {
        spacing = value;
    }

    /**
     * Stays -1 until setScale is called.
     */
    public double getScale() {
        return scale;
    }

    public void setScale(double value) {
        scale = value;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public int getDefaultFontSize() {
        return 16;
    }

    public String getDefaultFontFamily() {
        return "Serif";
    }

    public String getEncoding() {
        return encoding;
    }

    public String getCharRange() {
        return charRange;
    }

    /**
     * A null charRange falls back to "!-~", and every stored range passes through expandCharRange;
     * getCharRange returns null only before the first call.
     */
    public void setEncoding(String encoding, String charRange) {
        this.encoding = encoding;
        if (charRange == null) {
            charRange = "!-~";
        }
        this.charRange = EnvironmentUtil.expandCharRange(charRange);
    }

    public boolean isTextOnly() {
        return textOnly;
    }

    public void setTextOnly(boolean textOnly) {
        this.textOnly = textOnly;
    }

    /**
     * Strictly greater: with sizes {10, 12}, a limit of 12 gives false and 11 gives true; an empty
     * set gives false.
     */
    public boolean hasSizeAbove(int limit) {
        for (Iterator iterator = sizes.iterator(); iterator.hasNext();) {
            Integer i = (Integer) iterator.next();
            if (i.intValue() > limit) {
                return true;
            }
        }
        return false;
    }

    public boolean isPreserveSpace() {
        return preserveSpace;
    }

    public void setPreserveSpace(boolean preserveSpace) {
        this.preserveSpace = preserveSpace;
    }

    /**
     * Returns null until setProperties has supplied a non-null Properties.
     */
    public String getProperty(String name) {
        if (properties == null) {
            return null;
        }
        return properties.getProperty(name);
    }

    public void setStrict(boolean b) {
        strict = b;
    }

    /**
     * A null argument just clears properties; the switches below keep their current values.
     */
    public void setProperties(Properties properties) {
        this.properties = properties;
        if (properties != null) {
            String prop = properties.getProperty("melvatro.ids.as.destinations", null);
            // Changes idsAsDestinations only when the property is present, so the constructor's
            // value otherwise survives.
            if (prop != null) idsAsDestinations = "true".equals(prop);
            tooltips = "true".equals(properties.getProperty("melvatro.generate.tooltips", "false"));
            // Can only switch backgroundAsPatterns off: once it is false, from the system property
            // or the public field, this line leaves it false.
            if (backgroundAsPatterns) backgroundAsPatterns = "true".equalsIgnoreCase(properties.getProperty("melvatro.background.as.patterns", "true"));
            // Always overwrites forceRtl, resetting a true value from setForceRtl or the system
            // property unless these properties also say true.
            forceRtl = "true".equalsIgnoreCase(properties.getProperty("melvatro.force.rtl", "false"));
            // Bidi turns off only for the value false in any letter case, while tooltips above
            // needs exactly lowercase "true".
            bidiEnabled = !"false".equalsIgnoreCase(properties.getProperty("melvatro.bidi.enabled", "true"));
        }
    }

    public void resetCounter() {
        counter = 0;
    }

    public void incrementCounter() {
        counter++;
    }

    public boolean isIdsAsDestinations() {
        return idsAsDestinations;
    }

    public boolean isTooltips() {
        return tooltips;
    }

    public boolean isFullPage() {
        return fullPage;
    }

    public void setFullPage(boolean fullPage) {
        this.fullPage = fullPage;
    }

    public boolean isSecure() {
        return secure;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }


    public void setConfig(PageSetup config) {
        this.config = config;
    }

    public PageSetup getConfig() {
        return config;
    }

    public boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public void setCacheEnabled(boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
    }

    public boolean isEmbedded() {
        return embedded;
    }

    public void setEmbedded(boolean embedded) {
        this.embedded = embedded;
    }

    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public void setNumbered(boolean numbered) {
        this.numbered = numbered;
    }

    public boolean isNumbered() {
        return numbered;
    }

    /**
     * defaultEnabled has no setter and stays true.
     */
    public boolean isDefaultEnabled() {
        return defaultEnabled;
    }

    public void setOptimized(boolean optimized) {
        this.optimized = optimized;
    }

    public boolean isOptimized() {
        return optimized;
    }

    public void setFit(boolean fit) {
        this.fit = fit;
    }

    public boolean isFit() {
        return fit;
    }

    /**
     * With bidi disabled, every element reads as left to right whatever its direction.
     */
    public boolean isBidiEnabled() {
        return bidiEnabled;
    }

    public boolean hasRootStyle() {
        return rootStyle != null;
    }

    /**
     * The style of the first element built, the document root.
     */
    public void setRootStyle(ComputedStyle rootStyle) {
        this.rootStyle = rootStyle;
    }

    /**
     * Set when the document holds a bookmarks structure.
     */
    public void setBookmarks(boolean bookmarks) {
        this.bookmarks = bookmarks;
    }

    /**
     * Added to the page numbers printed in the table of contents.
     */
    public void setPageNumberCorrection(int pageNumberCorrection) {
        this.pageNumberCorrection = pageNumberCorrection;
    }

    public int getPageNumberCorrection() {
        return pageNumberCorrection;
    }

    public void setHyperlinksDisabled(boolean hyperlinksDisabled) {
        this.hyperlinksDisabled = hyperlinksDisabled;
    }

    public boolean isHyperlinksDisabled() {
        return hyperlinksDisabled;
    }

    public void setBookmarksFromAnchors(boolean bookmarksFromAnchors) {
        this.bookmarksFromAnchors = bookmarksFromAnchors;
    }

    public boolean hasAnchorOutlines() {
        return bookmarksFromAnchors;
    }

    public void setBookmarksFromHeadings(boolean bookmarksFromHeadings) {
        this.bookmarksFromHeadings = bookmarksFromHeadings;
    }

    public boolean hasHeadingOutlines() {
        return bookmarksFromHeadings;
    }

    public void setHtmlWidth(int htmlWidth) {
        this.htmlWidth = htmlWidth;
    }

    public void setPdfForms(boolean pdfForms) {
        this.pdfForms = pdfForms;
    }

    public boolean hasPdfForms() {
        return pdfForms;
    }

    /**
     * Both values are replaced together, so passing nulls clears them.
     */
    public void setPdfFormOptions(String scope, String options) {
        this.pdfFormsScope = scope;
        this.pdfFormsOptions = options;
    }

    /** The form submission method of generateForms. */
    public String getPdfFormsScope() {
        return pdfFormsScope;
    }

    /** The form submission option of generateForms. */
    public String getPdfFormsOptions() {
        return pdfFormsOptions;
    }

    public void setNoScaling(boolean noScaling) {
        this.noScaling = noScaling;
    }

    public void setRenderAsImages(boolean renderAsImages) {
        this.renderAsImages = renderAsImages;
    }

    public void setPdfUa(boolean pdfUa) {
        this.pdfUa = pdfUa;
    }

    public void setLicense(LicenseInfo license) {
        this.license = license;
    }

    public LicenseInfo getLicense() {
        return license;
    }

    /**
     * The language of the document from the lang attribute of its root, e.g. "de-AT", or null.
     */
    public String getLanguageTag() {
        // Reads the lang value from the root's computed style; null when there is no root.
        return root == null ? null : root.getComputedStyle().getClassString("lang");
    }

    /**
     * Falls back to the JVM default locale when no tag is known; otherwise the tag is parsed as an
     * IETF language tag.
     */
    public Locale getLocale() {
        String tag = getLanguageTag();
        return tag == null ? Locale.getDefault() : Locale.forLanguageTag(tag);
    }

    /**
     * Gives only the language part, so "de-AT" becomes "de".
     */
    public String getLanguage() {
        return getLocale().getLanguage();
    }

    public LayoutState getRenderer() {
        return renderer;
    }

    /**
     * Stores the LayoutState that getRenderer returns; the TableElement behind hasPageContext is
     * set separately by setPageElement.
     */
    public void setPageContext(LayoutState p) {
        renderer = p;
    }
}
