/*
 * Turns the callbacks of a streaming HTML parser into a tree of styled render elements, supplying
 * missing or misplaced tags. Tags arrive through setCurrentTag or handleToken followed by
 * processCurrentToken, text through appendCharacters, and style or custom-tag content through
 * processStyleElement and addCustomTagElement. All of them work on one stack of open elements, and
 * implied end tags are made by setting currentTagName and implicitEndTag and calling
 * processCurrentToken again. Pending text and table-of-contents rows are fed back into the parser
 * input, so setHtmlParser must come first. A meta charset change, or a style section met in the
 * first pass, ends the pass with an IOException asking the caller to parse again.
 */
package com.melvatro.html.doc;

import com.melvatro.CustomTag;
import com.melvatro.ForcedTerminationException;
import com.melvatro.cache.CacheItem;
import com.melvatro.cache.FileCache;
import com.melvatro.cache.util.CharsetUtil;
import com.melvatro.css.CssDisplay;
import com.melvatro.css.CssParseError;
import com.melvatro.css.CssValue;
import com.melvatro.css.util.AttributeEntry;
import com.melvatro.css.util.AttributeList;
import com.melvatro.fonts.FontCache;
import com.melvatro.html.doc.css.CssStyler;
import com.melvatro.html.doc.elements.BitmapElement;
import com.melvatro.html.doc.elements.BlockElement;
import com.melvatro.html.doc.elements.BoxElement;
import com.melvatro.html.doc.elements.BreakElement;
import com.melvatro.html.doc.elements.ContainerElement;
import com.melvatro.html.doc.elements.CustomTagElement;
import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.elements.FloatElement;
import com.melvatro.html.doc.elements.FrameElement;
import com.melvatro.html.doc.elements.GeneratedContentElement;
import com.melvatro.html.doc.elements.HeadingElement;
import com.melvatro.html.doc.elements.FormElement;
import com.melvatro.html.doc.elements.InlineElement;
import com.melvatro.html.doc.elements.LinkElement;
import com.melvatro.html.doc.elements.ListElement;
import com.melvatro.html.doc.elements.ObjectElement;
import com.melvatro.html.doc.elements.OptionElement;
import com.melvatro.html.doc.elements.PageBreakElement;
import com.melvatro.html.doc.elements.RenderElement;
import com.melvatro.html.doc.elements.SelectElement;
import com.melvatro.html.doc.elements.TableCellElement;
import com.melvatro.html.doc.elements.TableColumnElement;
import com.melvatro.html.doc.elements.TableElement;
import com.melvatro.html.doc.elements.TableRowElement;
import com.melvatro.html.doc.elements.TableRowGroupElement;
import com.melvatro.html.doc.elements.TextNode;
import com.melvatro.html.doc.elements.TextareaElement;
import com.melvatro.html.parser.HtmlParser;
import com.melvatro.html.parser.HtmlStreamParser;
import com.melvatro.html.parser.HtmlTag;
import com.melvatro.html.parser.tokens.EndTagToken;
import com.melvatro.html.parser.tokens.StartTagToken;
import com.melvatro.html.parser.tokens.StyleToken;
import com.melvatro.plugins.BatikSvgCustomTag;
import com.melvatro.plugins.BuiltinSvgCustomTag;
import com.melvatro.plugins.MathMLCustomTag;
import com.melvatro.util.EnvironmentUtil;
import com.melvatro.util.PageSetup;
import com.melvatro.util.PendingText;
import com.melvatro.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;
import java.util.StringTokenizer;

import org.xml.sax.Attributes;

/**
 * Tag constants such as HTML, BODY and TABLE, the debugLevel field and log come through
 * HtmlParser; tags are compared by identity with ==.
 */
public class HtmlDocumentBuilder extends HtmlParser {
    /**
     * Class added to the first TOC element's attributes before styling, so stylesheets can address
     * the generated table of contents.
     */
    private final static String TOC_TABLE_CLASS = "ptoc-table";
    /**
     * Attribute of the TOC element whose integer value goes to
     * ParseContext.setPageNumberCorrection; a value that does not parse as an integer is ignored.
     */
    private final static String PAGE_NUMBER_CORRECTION_ATTR = "pncorr";

    /**
     * Encoding the input is read with; the constructor overwrites this default, and a meta charset
     * that differs from it aborts the pass with ENCODING_CHANGE. The iframe code sets it to the
     * reported charset before calling reset.
     */
    public String encoding = "ISO8859_1";
    /**
     * When true the meta charset check is skipped; nested iframe builders inherit the value.
     */
    public boolean isFragment = false;
    /**
     * Name of the tag being processed, set by the parser or by the builder itself before each
     * recursive processCurrentToken call for an implied end tag; cleared once an end tag is
     * handled.
     */
    public String currentTagName;
    private boolean implicitEndTag; // true if the current tag is to be handled as an end tag

    /**
     * Attributes collected through addStyle and addStyleWithFlag for the tag being parsed;
     * processCurrentToken, processStyleElement and addCustomTagElement take them over and set the
     * field to null, so the next tag starts empty.
     */
    public AttributeList attributes;
    /**
     * Open elements, with the html root at the bottom. Every push is preceded by
     * CssStyler.applyAttributesOf and every pop followed by releaseRules, so the styler's nesting
     * stays in step with this stack; code that pushes or pops must keep that pairing.
     */
    private Stack<ElementNode> elementStack = new Stack<ElementNode>();
    /**
     * Maps AttributeList.getKey() to the first list seen with that key, so later lists with the
     * same key are replaced by that shared instance.
     */
    private HashMap attributeCache = new HashMap();
    /**
     * Base for resolving stylesheet links and user style names; replaced by an absolute <base
     * href> and handed to ParseContext.
     */
    private URL baseUrl;
    /**
     * While true, a <base href> is not applied.
     */
    private boolean baseUrlLocked;
    private FileCache resourceCache;
    private FontCache fontCache;
    /**
     * Styles supplied by setUserStyles; the array is read up to its first null entry.
     */
    private StyleSource[] userStyles;
    /**
     * Guards the single application of the important user styles when the body opens, whether
     * explicitly or implied; cleared when reset discards the styler.
     */
    private boolean stylesApplied;
    /**
     * Counts <style> sections so each parsed block gets its own ":n" source tag and log label.
     */
    private int styleSectionCount;
    /**
     * inHeadSection means new elements belong to head; inBodyElement means inside <noscript>,
     * which keeps children from implying a body; bodyOpened means a body was opened or implied,
     * after which late head tags are dropped.
     */
    private boolean inHeadSection, inBodyElement, bodyOpened;
    /**
     * Set once the buffered TOC rows have been inserted into the page number table.
     */
    public boolean tableFlushed;
    /**
     * Set by processStyleElement in the first pass when metaCharsetCheck is on; checked at
     * </body>, where it turns into the IN_BODY_STYLE exception.
     */
    public boolean needsReparse;
    /**
     * True in a second pass after IN_BODY_STYLE; processStyleElement then parses no further CSS
     * and needsReparse stays false, so no third pass starts.
     */
    public boolean styleRestart;
    /**
     * Set at the first real </body>; afterwards an end tag that finds the stack empty is ignored
     * and a new <body> reopens the existing body.
     */
    private boolean bodyStarted;
    /**
     * First head element created; head-only tags found while in head attach to it, and a second
     * <head> creates nothing new.
     */
    private BoxElement rootBlock;
    /**
     * Makes the bookmarks flag on ParseContext be set and logged once.
     */
    private boolean bookmarksFound;
    /**
     * Text injected into the parse: entries flagged header go in right after the body opens, the
     * others just before </body>.
     */
    public ArrayList<PendingText> pendingText;
    /**
     * Markup of one TOC table row per finished heading, built by appendTocEntry and emptied when
     * flushed or when a second pass starts.
     */
    public StringBuilder tocBuffer;
    /**
     * First TOC element; the buffered TOC rows are parsed into it at </body>.
     */
    public TableElement pageNumberTable;
    /**
     * Number of '#' characters in the page number placeholder; the TOC's numlen style overrides
     * the default of 3.
     */
    private int numberLength = 3;
    Properties props;
    /**
     * Values for $[name] macros in text and in value attributes; page and total are left in place.
     */
    private Map<String, String> variables;
    private boolean httpErrorsEnabled;
    private boolean ignoreMarkup;
    /**
     * Width passed to every new CssStyler; iframe builders get -1.
     */
    private double pageWidth = -1;
    /**
     * Media types the styler accepts, chosen in the constructor from props.
     */
    private boolean printMediaEnabled, screenMediaEnabled = true;
    /**
     * Passed on to iframe builders through setNested.
     */
    public boolean nested;
    private long startTime;
    public PageSetup pageContext;
    private CssStyler cssContext;
    private ParseContext parseContext;
    private HtmlStreamParser htmlParser;
    /**
     * destinationCounter numbers automatic heading destinations; the index counters number
     * footnotes and endnotes in order of appearance; the number counters hold the last printed
     * reference number. All are reset before a second pass so the numbering repeats.
     */
    private int destinationCounter, footnoteNumber, footnoteIndex, endnoteNumber, endnoteIndex;
    /**
     * Start token of the current <style>; its media attribute is read when the content arrives,
     * and processStyleElement parses nothing while it is null.
     */
    private StartTagToken pendingToken;
    /**
     * bodyReinserted means the body was created without a <body> tag, so a later <body> only
     * restyles and re-pushes it; quirksMode goes to the styler; metaCharsetCheck enables the meta
     * charset check and the in-document style restart.
     */
    private boolean bodyReinserted, quirksMode, metaCharsetCheck;
    /**
     * Handlers by tag name; these tags are skipped by processCurrentToken and built by
     * addCustomTagElement. The same map object is given to the file cache, so later additions are
     * visible there too.
     */
    public Map<String, CustomTag> customTags = new HashMap<>();
    public HashSet<String> tagNames;
    private boolean batikWarned;
    private boolean jeuclidWarned;
    /**
     * Passed to CssStyler, to ParseContext as lazy loading, and to iframe builders.
     */
    private boolean useAsyncLoad;

    /**
     * Registers script, math and svg handlers, reads the HTTP-error and print-media settings, and
     * creates the styler and the ParseContext that collects the result.
     */
    public HtmlDocumentBuilder(URL baseURL, ArrayList<PendingText> pendingText, FontCache fontCache, double pageWidth, Properties props, Map<String, String> variables, String title, short debugLevel, boolean quirksMode, String encoding, boolean isFragment, boolean metaCharsetCheck, boolean useAsyncLoad) {
        // script gets a plain CustomTag so its content takes the deferred custom-tag path, where
        // addCustomTagElement creates no element for it.
        customTags.put("script", new CustomTag());
        // Constructing the MathML handler fails with NoClassDefFoundError or UnsatisfiedLinkError
        // when its library cannot be loaded; the tag is then registered with a plain CustomTag so
        // it still bypasses normal element building.
        try {
            customTags.put("math", new MathMLCustomTag()); // JEuclid
        } catch (NoClassDefFoundError|UnsatisfiedLinkError x) {
            // JEuclid not in classpath
            if (!jeuclidWarned) {
                log(32, "JEuclid MathML renderer not found (or disabled). " + x.getMessage());
                jeuclidWarned = true;
            }
            customTags.put("math", new CustomTag());
        }
        // Same fallback for svg, using the built-in renderer instead.
        try {
            customTags.put("svg", new BatikSvgCustomTag());
        } catch (NoClassDefFoundError|UnsatisfiedLinkError x) {
            // Batik not on the classpath
            if (!batikWarned) {
                log(32, "Batik library not found or disabled (" + x.getMessage() + "). Using built-in MELVATRO SVG renderer.");
                batikWarned = true;
            }
            customTags.put("svg", new BuiltinSvgCustomTag());
        }
        fontCache.fileCache.tagHandlers = customTags;
        this.debugLevel = debugLevel;
        this.pageWidth = pageWidth;
        this.props = props;
        this.useAsyncLoad = useAsyncLoad;
        this.fontCache = fontCache;
        this.resourceCache = fontCache.fileCache;
        this.encoding = encoding;
        this.isFragment = isFragment;
        this.quirksMode = quirksMode;
        this.metaCharsetCheck = metaCharsetCheck;
        this.pendingText = pendingText;
        this.variables = variables;

        // HTTP errors are enabled by either the system property or the same key in props; reading
        // the system property may throw under a security manager, which only leaves the flag off.
        try {
            if ("true".equalsIgnoreCase(System.getProperty("melvatro.enable.http.errors", "false"))) {
                httpErrorsEnabled = true;
            }
        } catch (Throwable x) {
            // SecurityException --> ignore
        }

        // "Print Media" declaration/handling:
        if (this.props != null) {
            // "add" accepts print rules alongside screen rules, "override" accepts print rules
            // only; the default "disable" and any other value keep screen only.
            String mediaConfig = this.props.getProperty("melvatro.media.type.print", "disable");
            if ("add".equals(mediaConfig)) {
                printMediaEnabled = true; // screenMediaEnabled remains true;
            } else if ("override".equals(mediaConfig)) {
                printMediaEnabled = true; // screenMediaEnabled gets disabled
                screenMediaEnabled = false;
            }

            if ("true".equalsIgnoreCase(this.props.getProperty("melvatro.enable.http.errors", "false"))) {
                httpErrorsEnabled = true;
            }
        }
        // The shared file cache gets the final flag after both sources were checked.
        resourceCache.httpErrorsEnabled = httpErrorsEnabled;

        try {
            // Without a base URL, relative references resolve against file:.
            this.baseUrl = baseURL == null ? new URL("file:.") : baseURL;
        } catch (MalformedURLException x) {
            /* never */
        }

        // The styler is built with the media choice made above, so the print setting must be read
        // before this point.
        cssContext = new CssStyler(this.fontCache, this.debugLevel, pageWidth, screenMediaEnabled,
                printMediaEnabled, quirksMode, useAsyncLoad);

        // reset builds an identical ParseContext; changes to this setup belong in both places.
        parseContext = new ParseContext(this.fontCache);
        parseContext.setFlags(debugLevel);
        parseContext.setUrl(baseUrl);
        parseContext.setConfig(pageContext);
        parseContext.setProperties(props);
        parseContext.setLazyLoad(useAsyncLoad);
        parseContext.setEncoding(this.encoding, null);
        parseContext.setTitle(title);

        startTime = System.currentTimeMillis();
    }

    /**
     * Prepares a new pass over the same input, as done after ENCODING_CHANGE: the stack,
     * ParseContext and head/body state start fresh while the title is kept. With keepCss false the
     * styler is replaced, the non-important user styles are parsed into it at once and the
     * important ones wait for the body to open again.
     */
    public void reset(boolean keepCss) throws ForcedTerminationException {
        // The title is read from the old ParseContext before it is replaced.
        String title = null;
        if (null != parseContext) {
            title = parseContext.getTitle();
        }
        // Old elements are dropped rather than closed, so none of them receives close or finish.
        elementStack = new Stack<ElementNode>();
        if (!keepCss) {
            cssContext = new CssStyler(this.fontCache, this.debugLevel, this.pageWidth, this.screenMediaEnabled,
                    this.printMediaEnabled, this.quirksMode, useAsyncLoad);
            stylesApplied = false; // the user styles go into the new styler again
            applyUserStyles(true);
        }

        parseContext = new ParseContext(this.fontCache);
        parseContext.setFlags(debugLevel);
        parseContext.setUrl(baseUrl);
        parseContext.setConfig(pageContext);
        parseContext.setProperties(props);
        parseContext.setLazyLoad(useAsyncLoad);
        parseContext.setEncoding(this.encoding, null);
        parseContext.setTitle(title);
        // Forgetting the TOC element lets the next pass register its own.
        pageNumberTable = null;
        inHeadSection = false;
        bodyOpened = false;
        rootBlock = null;
        attributes = null;
        currentTagName = null;
    }

    /**
     * Merges handlers into customTags, replacing ones with equal names; a null map is ignored.
     * Used to hand the parent's handlers to an iframe builder.
     */
    public void addCustomTags(Map<String, CustomTag> ctm) {
        if (ctm == null) {
            return;
        }

        for (String s : ctm.keySet()) {
            customTags.put(s, ctm.get(s));
        }
    }

    private boolean isValidTagName(String name) {
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c == 39 || c == '"' || c == '>' || c == '/' || c == '=' || c < 33) {
                return false; // not a valid tag name (improvised mechanism to disable bogus comments)
            }
        }
        return true;
    }

    /**
     * Called by the parser before processCurrentToken; implies true selects the end-tag branch.
     * testTermination lets a pending abort surface here as ForcedTerminationException.
     */
    public void setCurrentTag(String tag, boolean implies) throws ForcedTerminationException {
        resourceCache.testTermination(); // check potential exception signal
        currentTagName = tag;
        implicitEndTag = implies;
    }

    /*
     * Processes a start tag token, followed by its end tag if the tag is empty.
     */
    public void handleToken(StartTagToken token) throws IOException {
        // Takes over the token's name and attributes; when the tag reports isEmpty, a synthesized
        // end tag follows at once so the element is popped before the next token.
        currentTagName = token.tag.toString();
        attributes = token.attributes;
        implicitEndTag = false;
        processCurrentToken();
        if (token.tag.isEmpty()) {
            setCurrentTag(currentTagName, true);
            processCurrentToken();
        }
    }

    /**
     * Handles one start or end tag described by currentTagName, implicitEndTag and attributes.
     * Start tags may first close elements or imply html, head, body, table, tbody or tr, then get
     * styles and a render element that is pushed; end tags pop the matching element or close down
     * to it. Implied steps call this method recursively after setting the two fields, so those
     * fields are scratch state and topNode must be re-read from the stack after each call.
     */
    public void processCurrentToken() throws IOException {
        resourceCache.testTermination(); // check potential exception signal
        // "early interception"
        if (metaCharsetCheck && parseContext.getBody() == null && !implicitEndTag && !isFragment &&
                inHeadSection && "meta".equals(currentTagName)) {
            String metaCharset = null;
            // For http-equiv Content-Type the charset is the rest of content after charset=, e.g.
            // "text/html; charset=UTF-8" yields "UTF-8"; because the index must be above 0, a
            // value starting with charset= is not used.
            if ("Content-Type".equalsIgnoreCase(getAttribute("http-equiv"))) {
                String ctype = getAttribute("content");
                int n;
                if (ctype != null && (n = ctype.indexOf("charset=")) > 0) {
                    String charsetValue = ctype.substring(n + "charset=".length()).trim();
                    if (charsetValue != null && charsetValue.length() > 0) {
                        metaCharset = charsetValue;
                    }
                } else if (this.encoding == null) {
                    // With no charset in content and no known encoding, the JVM's file.encoding
                    // property is taken.
                    String fallbackEnc = this.encoding == null ? "ISO8859_1" : this.encoding;
                    try {
                        metaCharset = System.getProperty("file.encoding", fallbackEnc);
                    } catch (Throwable x) {
                        metaCharset = fallbackEnc;
                    }
                }
            } else { //assumption: all metas with charset attr are in <head>
                // Any other meta supplies its charset attribute, which may be null.
                metaCharset = getAttribute("charset");
            }
            // Only a differing charset aborts: the IOException carries the normalized name after
            // ENCODING_CHANGE:, and the caller is expected to reset and parse again in that
            // encoding, as the iframe code below does.
            if (null != metaCharset && (null == this.encoding || !CharsetUtil.isSameCharset(metaCharset, this.encoding))) {
                throw new IOException("ENCODING_CHANGE: " + CharsetUtil.normalize(metaCharset));
            }
        }

        // Equal attribute lists are collapsed to one shared instance before the token is built.
        this.attributes = internAttributes(this.attributes);
        ElementNode topNode = !elementStack.isEmpty() ? elementStack.peek() : null;

        if (!implicitEndTag) {
            StartTagToken token = new StartTagToken(currentTagName, attributes);
            HtmlTag tag = token.tag;
            // Returning here keeps <style> off the element stack; the matching end tag only clears
            // pendingToken.
            if (tag == STYLE) { // <style>: its content is handled by processStyleElement
                pendingToken = token;
                return;
            }

            // Nothing is pushed for a custom tag, so its end tag is skipped the same way.
            if (null != customTags.get(tag.toString())) {
                return; //skipping custom tags, they are handled in a "deferred" mode
            }

            // The token keeps its own reference, so clearing the field only makes the next tag
            // collect attributes afresh.
            this.attributes = null;

            // A second <html> closes everything above the root; the loop stops once only the root
            // is left.
            if (tag == HTML && !elementStack.isEmpty()) { // repeated <html>: closing all but the root
                while (elementStack.size() > 1) {
                    HtmlTag oldTag = elementStack.peek().getTag();
                    currentTagName = oldTag.toString();
                    implicitEndTag = true;
                    processCurrentToken();
                    if (oldTag == tag) {
                        break;
                    }
                }
                topNode = !elementStack.isEmpty() ? elementStack.peek() : null;
            }

            // A second <head> after the head element exists only switches back to head mode.
            if (tag == HEAD && rootBlock != null) {
                inHeadSection = true;
                return;
            }

            // A <body> after </body>: everything still open down to the body is closed, then the
            // existing root and body are pushed again without new elements, so later content lands
            // in the same body.
            if (tag == BODY && bodyStarted && parseContext.getBody() != null) {
                // re-opening <body> tag; closing all unclosed elements:
                if (isInScope(tag)) {
                    while (!elementStack.isEmpty()) {
                        HtmlTag oldTag = elementStack.peek().getTag();
                        currentTagName = oldTag.toString();
                        implicitEndTag = true;
                        processCurrentToken();
                        if (oldTag == tag) {
                            break;
                        }
                    }
                    topNode = !elementStack.isEmpty() ? elementStack.peek() : null;
                }
                if (elementStack.size() == 0) { // emulating invocation of missing <html>...
                    // applyAttributesOf is called before each push to keep the styler paired with
                    // the stack.
                    cssContext.applyAttributesOf(HTML, (Attributes) null);
                    RenderElement nodeElement = parseContext.getRoot();
                    elementStack.push(nodeElement);
                    printOpenElement(elementStack);
                }
                if (elementStack.size() == 1) { // only "<html>" is still alive
                    cssContext.applyAttributesOf(BODY, token.attributes);
                    RenderElement nodeElement = parseContext.getBody();
                    elementStack.push(nodeElement);
                    printOpenElement(elementStack);
                }
                return;
            }

            // createAndInsert may push html, head or body first; null means the token was consumed
            // there or fed back to the parser, so nothing more is done with it now.
            topNode = createAndInsert(topNode, token, tag, false, null);
            if (topNode == null) {
                return;
            }

            // Inside <noscript> the implied-body rule is suspended until its end tag.
            if (tag == NOSCRIPT) {
                inBodyElement = true;
            }

            // A real <body> ends head mode, injects header pending text and applies the important
            // user styles once, after the head's own style sheets.
            if (tag == BODY) {
                inHeadSection = false;
                bodyOpened = true;
                flushPendingText(null, null); // ignoring returned result
                if (!stylesApplied) {
                    applyUserStyles(false);
                    stylesApplied = true;
                }
            }

            // Head <meta name content> pairs are stored in ParseContext under the lower-cased
            // name.
            if (inHeadSection && tag == META && token != null) {
                String styleName = token.getAttribute("name");
                String styleValue = token.getAttribute("content");
                if (styleName != null && styleValue != null) {
                    parseContext.addAttribute(styleName.toLowerCase(), styleValue);
                }
            }

            if (tag == HEAD) {
                inHeadSection = true;
                if (rootBlock != null) {
                    return;
                }
            }

            // A start tag whose own element is still in scope closes it first, e.g. <li>a<li>b
            // makes the two items siblings; isInScope decides where that search stops.
            if (isInScope(tag)) {
                while (!elementStack.isEmpty()) {
                    HtmlTag oldTag = elementStack.peek().getTag();
                    currentTagName = oldTag.toString();
                    implicitEndTag = true;
                    processCurrentToken();
                    if (oldTag == tag) {
                        break;
                    }
                }
                topNode = !elementStack.isEmpty() ? elementStack.peek() : null;
            }

            if (tag == BOOKMARKS && !bookmarksFound) {
                log(64, "bookmarks structure found");
                bookmarksFound = true;
                parseContext.setBookmarks(true);
            }

            // The one-argument URL constructor needs an absolute href; a relative one throws and
            // is ignored.
            if (tag == BASE) { // base tag
                String tmp = token.getAttribute("href");
                if (tmp != null && !baseUrlLocked) {
                    try {
                        baseUrl = new URL(tmp);
                        parseContext.setUrl(baseUrl);
                    } catch (MalformedURLException ex) {
                        // ignored
                    }
                }
            }

            // An external style sheet is loaded and parsed when its <link> is met, if rel is
            // stylesheet and type is absent or text/css; media limits its rules to the accepted
            // media types.
            if (tag == LINK) {
                String rel = token.getAttribute("rel");
                if (rel != null && rel.equalsIgnoreCase("stylesheet")) {
                    String type = token.getAttribute("type");
                    if (type == null || type.equalsIgnoreCase("text/css")) {
                        String media = token.getAttribute("media");
                        HashSet mediaTypes = cssContext.parseMediaTypes(media);
                        String href = token.getAttribute("href");
                        if (null != href) {
                            // A protocol-relative href such as //host/a.css is given http: before
                            // resolution against baseUrl.
                            if (href.startsWith("//")) { // no protocol
                                href = "http:" + href;
                            }
                            try {
                                URL cssUrl = new URL(baseUrl, href);

                                cssContext.setBaseUrl(cssUrl);
                                String url;
                                url = cssUrl.toString();

                                // The cache may exclude a URL; an empty or missing body is only
                                // logged.
                                if (!resourceCache.ignoreCSS(url, debugLevel)) {
                                    String css;
                                    log(64, "loading CSS file for " + url);
                                    try {
                                        byte[] ba = resourceCache.getBytes(url, false);
                                        if (ba == null || ba.length == 0) {
                                            log(8, "can not read " + url);
                                        } else {
                                            css = new String(ba);
                                            cssContext.parseStylesheet(css, cssUrl, mediaTypes, null);
                                            // Parse errors are listed only when debugLevel is
                                            // above 0, each formatted against the sheet's text.
                                            if (debugLevel > 0) {
                                                Iterator<CssParseError> errors = cssContext.getParseErrors();
                                                if (null != errors && errors.hasNext()) {
                                                    log(8, "CSS parsing errors (" + cssUrl + ")");
                                                    CssParseError error;
                                                    while (errors.hasNext()) {
                                                        error = errors.next();
                                                        log(8, error.format(css));
                                                    }
                                                }
                                            }
                                        }
                                    } catch (Throwable ex) {
                                        // Any failure while loading or parsing is logged and the
                                        // link is skipped; parsing of the document goes on.
                                        log(8, "processing " + url);
                                        log(8, ex.getMessage());
                                    }
                                }
                            } catch (MalformedURLException ex) {
                                log(8, ex.getMessage() + "base: " + baseUrl + ", link: " + href);
                            }
                        }
                    }
                }
            }

            /* --- preprocessing in-line footnotes, endnotes and destinations --- */
            if ((tag == H1 || tag == H2 || tag == H3 || tag == H4 || tag == H5 || tag == H6)) {
                // Headings without an explicit destination get ptoc-0, ptoc-1 and so on;
                // appendTocEntry links the TOC row to this name when the heading closes.
                if (null == token.getAttribute("melvatro-destination-name")) {
                    token.addAttribute(new AttributeEntry("melvatro-destination-name", "ptoc-" + (destinationCounter++)));
                }
            }

            // footnotes and endnotes processing:
            ContainerElement footnoteRefElement = null;
            RenderElement footnoteTextElement = null;
            // Every footnote gets a running index. An nr attribute resets the printed counter, so
            // <footnote nr="5"> followed by a plain <footnote> prints 6; noref prints no number
            // and leaves the counter alone. A reference link placed in the current parent and a
            // detached text holder are built, each holding the number as text, and both are tied
            // to the footnote after it is pushed.
            if (tag == FOOTNOTE) { // footnote detected
                token.addAttribute(new AttributeEntry("index", "" + (footnoteIndex++)));
                String footnoteNumber = token.getAttribute("nr");
                if (null != footnoteNumber) {
                    try {
                        // A non-numeric nr leaves the counter unchanged but is still printed as
                        // given.
                        this.footnoteNumber = Integer.parseInt(footnoteNumber);
                    } catch (NumberFormatException x) {
                        // ignored
                    }
                }
                if (token.hasAttribute("noref")) { // footnote reference is not for printing
                    footnoteNumber = "";
                } else if (null == footnoteNumber) {
                    footnoteNumber = "" + (++this.footnoteNumber);
                    token.addAttribute(new AttributeEntry("nr", footnoteNumber));
                }
                // footnote reference ("<a href=#fnref1>"):
                AttributeList footnoteRefAttr = (AttributeList) token.attributes.clone();
                footnoteRefAttr.add(new AttributeEntry("href", "#fnref" + footnoteNumber));
                cssContext.applyAttributesOf(FOOTNOTE_REF, token.attributes);
                ComputedStyle refStyles = buildStyleMap(FOOTNOTE_REF, footnoteRefAttr, topNode);
                // These helper elements are never pushed, so their styler entry is released
                // straight away.
                cssContext.releaseRules(); // relieve "computedStyles" cache
                footnoteRefElement = (ContainerElement) createRenderElement((ContainerElement) topNode, refStyles, FOOTNOTE_REF, parseContext);
                // footnote text holder ("<p id=fnref1>"):
                AttributeList footnoteTextAttr = (AttributeList) token.attributes.clone();
                footnoteTextAttr.add(new AttributeEntry("id", "fnref" + footnoteNumber));
                cssContext.applyAttributesOf(FOOTNOTE_TEXT, token.attributes);
                ComputedStyle textStyles = buildStyleMap(FOOTNOTE_TEXT, footnoteTextAttr, topNode);
                cssContext.releaseRules(); // relieve "computedStyles" cache
                // No parent yet: the holder is attached to the footnote element once that exists.
                footnoteTextElement = createRenderElement(null, textStyles, FOOTNOTE_TEXT, parseContext);
                new TextNode(footnoteRefElement, HtmlParser.TEXT, footnoteNumber, parseContext, null)
                        .commit(null, false);
                new TextNode((ContainerElement) footnoteTextElement, HtmlParser.TEXT, footnoteNumber, parseContext, null)
                        .commit(null, false);
            }
            ContainerElement endnoteRefElement = null;
            RenderElement endnoteTextElement = null;
            // Endnotes follow the footnote scheme, except that noref builds neither reference nor
            // text holder and only the index is added.
            if (tag == ENDNOTE) { // endnote detected
                token.addAttribute(new AttributeEntry("index", "" + (endnoteIndex++)));
                if (token.hasAttribute("noref")) { // endnote reference is not for printing
                } else {
                    String endnoteNumber = token.getAttribute("nr");
                    if (null != endnoteNumber) {
                        try {
                            this.endnoteNumber = Integer.parseInt(endnoteNumber);
                        } catch (NumberFormatException x) {
                            // ignored
                        }
                    }
                    if (null == endnoteNumber) {
                        endnoteNumber = "" + (++this.endnoteNumber);
                        token.addAttribute(new AttributeEntry("nr", endnoteNumber));
                    }
                    // endnote reference ("<a href=#enref1>"):
                    AttributeList enRefAttr = (AttributeList) token.attributes.clone();
                    enRefAttr.add(new AttributeEntry("href", "#enref" + endnoteNumber));
                    cssContext.applyAttributesOf(ENDNOTE_REF, token.attributes);
                    ComputedStyle enRefStyles = buildStyleMap(ENDNOTE_REF, enRefAttr, topNode);
                    cssContext.releaseRules(); // relieve "computedStyles" cache
                    endnoteRefElement = (ContainerElement) createRenderElement((ContainerElement) topNode, enRefStyles, ENDNOTE_REF, parseContext);
                    // endnote text holder ("<p id=enref1>"):
                    AttributeList enTxtAttr = (AttributeList) token.attributes.clone();
                    enTxtAttr.add(new AttributeEntry("id", "enref" + endnoteNumber));
                    cssContext.applyAttributesOf(ENDNOTE_TEXT, token.attributes);
                    ComputedStyle enTxtStyles = buildStyleMap(ENDNOTE_TEXT, enTxtAttr, topNode);
                    cssContext.releaseRules(); // relieve "computedStyles" cache
                    endnoteTextElement = createRenderElement(null, enTxtStyles, ENDNOTE_TEXT, parseContext);
                    new TextNode(endnoteRefElement, HtmlParser.TEXT, endnoteNumber, parseContext, null)
                            .commit(null, false);
                    new TextNode((ContainerElement) endnoteTextElement, HtmlParser.TEXT, endnoteNumber, parseContext, null)
                            .commit(null, false);
                }
            }

            // A table-structure start tag other than table or toc, met inside such a structure
            // while a non-table element is on top, closes elements down to the nearest
            // table-structure element or blockquote, center, form, fieldset, footnote or endnote;
            // e.g. with table, tr, td, b open, a new <td> first closes the b.
            if (topNode != null && isSpecialElement(tag) && tag != TABLE && tag != TOC && hasSpecialAncestor() &&
                    !isSpecialElement(topNode.getTag())) {
                while (!elementStack.isEmpty()) {
                    HtmlTag oldTag = elementStack.peek().getTag();
                    if (isSpecialElement(oldTag) || oldTag == BLOCKQUOTE || oldTag == CENTER
                            || oldTag == FORM || oldTag == FIELDSET || oldTag == FOOTNOTE || oldTag == ENDNOTE) {
                        break;
                    }
                    this.currentTagName = oldTag.toString();
                    this.implicitEndTag = true;
                    processCurrentToken();
                    topNode = !elementStack.isEmpty() ? elementStack.peek() : null;
                }
            }

            if (null != topNode) {
                if (!hasSpecialAncestor()) {
                    // A row outside any table opens <table> and <tbody> through recursive calls
                    // and stops; the row element itself is not built, and a following cell pushes
                    // a synthetic row.
                    if (tag == TR) { // implying <table> and <tbody> in case of absence
                        currentTagName = TABLE.toString();
                        implicitEndTag = false;
                        processCurrentToken();
                        currentTagName = TBODY.toString();
                        implicitEndTag = false;
                        processCurrentToken();
                        return;
                    }
                    // A row group outside a table implies the table and likewise stops.
                    if (tag == THEAD
                            || tag == TBODY || tag == TFOOT) { // implying <table> in case of absence
                        currentTagName = TABLE.toString();
                        implicitEndTag = false;
                        processCurrentToken();
                        return;
                    }
                }
                if (topNode.getTag() == TR && tag == TR) { // skipping subsequent <tr>
                    return;
                }
                // A new list while an li, dir or menu is in scope closes elements down to and
                // including the nearest one, so the new list opens in that item's parent.
                if (tag == UL || tag == OL || tag == DIR || tag == MENU) {
                    if (hasListScope()) {
                        while (true) {
                            if (elementStack.isEmpty()) {
                                break;
                            }
                            HtmlTag oldTag = elementStack.peek().getTag();
                            currentTagName = oldTag.toString();
                            implicitEndTag = true;
                            processCurrentToken();
                            if (oldTag == LI || oldTag == DIR || oldTag == MENU) {
                                break;
                            }
                        }
                        topNode = !elementStack.isEmpty() ? elementStack.peek() : null;
                    }
                }
                // A row group starting inside a cell closes the cell, and the next check closes
                // its row, e.g. <td>x<tbody> ends both.
                if ((topNode.getTag() == TD ||
                        topNode.getTag() == TH) && (tag == TBODY || tag == THEAD || tag == TFOOT)) {
                    // inserting implied end tag for a cell opened before a row group
                    currentTagName = topNode.getTag().toString();
                    implicitEndTag = true;
                    processCurrentToken();
                    topNode = elementStack.peek();
                }
                if (topNode.getTag() == TR
                        && (tag == TBODY || tag == THEAD || tag == TFOOT)) {
                    // implied end of <tr>
                    currentTagName = TR.toString();
                    implicitEndTag = true;
                    processCurrentToken();
                    topNode = elementStack.peek();
                }
                // An open <dt> is closed by any start tag except <dd>.
                if (topNode.getTag() == DT // <dt>
                        && tag != DD) { // <dd>
                    currentTagName = DT.toString();
                    implicitEndTag = true;
                    processCurrentToken();
                    topNode = elementStack.peek();
                }
                // A <table> directly inside a <table> closes the outer one first.
                if (topNode.getTag() == TABLE
                        && tag == TABLE) {
                    currentTagName = topNode.getTag().toString();
                    implicitEndTag = true;
                    processCurrentToken();
                    topNode = elementStack.peek();
                }
                // A <table> started in a row or row group closes elements until a table has been
                // closed.
                if (tag == TABLE &&
                        (topNode.getTag() == TR ||
                                topNode.getTag() == TBODY ||
                                topNode.getTag() == THEAD ||
                                topNode.getTag() == TFOOT)
                        ) { // some missing end tags
                    while (true) {
                        if (elementStack.isEmpty()) {
                            break;
                        }
                        HtmlTag oldTag = elementStack.peek().getTag();
                        currentTagName = oldTag.toString();
                        implicitEndTag = true;
                        processCurrentToken();
                        if (oldTag == tag) {
                            break;
                        }
                    }
                }
                // A cell not directly under a row: a cell on top is closed so the new one becomes
                // its sibling; if the top's parent is a row, elements are closed down to a
                // same-named cell in scope, or else the start tag is ignored; otherwise a
                // synthetic row is pushed.
                if (topNode.getTag() != TR && (tag == TD || tag == TH)) {
                    if (topNode.getTag() == TD && (tag == TD || tag == TH)) {
                        currentTagName = TD.toString();
                        implicitEndTag = true;
                        processCurrentToken();
                        topNode = elementStack.peek();
                    } else if (topNode.getTag() == TH && (tag == TD || tag == TH)) {
                        currentTagName = TH.toString();
                        implicitEndTag = true;
                        processCurrentToken();
                        topNode = elementStack.peek();
                    } else if (elementStack.size() > 2 && elementStack.get(elementStack.size() - 2).getTag() == TR) {
                        if (isInScope(tag)) {
                            while (true) {
                                if (elementStack.isEmpty()) {
                                    break;
                                }
                                HtmlTag oldTag = elementStack.peek().getTag();
                                currentTagName = oldTag.toString();
                                implicitEndTag = true;
                                processCurrentToken();
                                if (oldTag == tag) {
                                    break;
                                }
                            }
                        } else {
                            return;
                        }
                    } else { // inserting synthetic <tr>:
                        topNode = createAndPushElement(topNode, TR, null);
                    }
                }
            }

            // Only the first TOC gets these attributes, added before styling so CSS can match the
            // class.
            if (tag == TOC && null == pageNumberTable) {
                token.addAttribute(new AttributeEntry("cellspacing", "0"));
                token.addAttribute(new AttributeEntry("class", TOC_TABLE_CLASS));
            }
            // An injected banner watermark brackets its styling with beginBanner and endBanner,
            // the latter when the element closes.
            if (tag == WATERMARK && "banner".equals(token.getAttribute("injected"))) {
                cssContext.beginBanner();
            }
            // The element's rules are pushed in the styler before its styles are computed against
            // the current parent.
            cssContext.applyAttributesOf(token.tag, token.attributes);
            ComputedStyle styles = buildStyleMap(tag, token.attributes, topNode);

            CssDisplay display = styles.getDisplay();
            // A block-level, non-floating element other than a footnote or endnote closes an open
            // <p> in scope, and closeAndReopen reopens the inline elements that were inside it; if
            // that changed the stack and the tag is not p, the styler entry is rebuilt so rules
            // see the new ancestors.
            if (display != null && display != CssDisplay.NONE && display != CssDisplay.INLINE
                    && display != CssDisplay.INLINE_BLOCK && display != CssDisplay.INLINE_TABLE
                    && display != CssDisplay.INLINE_FLEX && tag != HtmlParser.FOOTNOTE && tag != HtmlParser.ENDNOTE
                    && styles.getFloat() == ComputedStyle.FloatSide.None && isInScope(P)) {
                if (closeAndReopen(P) && tag != P) {
                    cssContext.releaseRules(); // recollect styles with the new stack
                    cssContext.applyAttributesOf(token.tag, token.attributes);
                }
                topNode = !elementStack.isEmpty() ? elementStack.peek() : null;
            }

            // A <body> after an implied body only restyles the body already made and pushes it
            // back.
            if (tag == BODY && parseContext.getBody() != null && bodyReinserted) {
                parseContext.getBody().applyStyles(styles);
                this.bodyReinserted = false;
                elementStack.push(parseContext.getBody());
                return;
            }

            // Styles for the before and after pseudo elements are fetched now, while this
            // element's rules are the styler's current entry.
            HashMap pseudoStylesBefore = cssContext.getStylesFor("before");
            HashMap pseudoStylesAfter = cssContext.getStylesFor("after");

            // text still pending in the parent is committed into the new element
            TextNode inheritedText = topNode != null ? topNode.getTrailingText() : null;

            // Head-only tags in head attach to the first head element even if another element is
            // on top of the stack.
            if (tag.isHeadTag() && this.inHeadSection) {
                topNode = rootBlock;
            }

            RenderElement element = createRenderElement((ContainerElement) topNode, styles, tag, parseContext);
            // The carried text moves into the new element only if it is an in-flow, unpositioned
            // box.
            if (inheritedText != null
                    && element instanceof BoxElement && !element.isOutOfFlow() && !element.getComputedStyle().isPositioned()) {
                inheritedText.commit(element, false);
            }

            // Only the first body element is registered.
            if (tag == BODY) { // must differentiate between real and implied <body> !
                if (parseContext.getBody() == null) {
                    parseContext.setBody((BoxElement) element);
                }
            }

            // The first TOC becomes the page number table; its placeholder is numlen '#'
            // characters, e.g. numlen 4 gives "####".
            if (tag == TOC && pageNumberTable == null) {
                numberLength = element.getComputedStyle().getIntOrDefault("numlen", numberLength);
                String fn = "";
                for (int i = 0; i < numberLength; i++) {
                    fn += "#";
                }
                parseContext.setPlaceholder(fn);
                pageNumberTable = (TableElement) element;
                parseContext.setPageElement(pageNumberTable);
                fn = token.getAttribute(PAGE_NUMBER_CORRECTION_ATTR);
                if (null != fn) {
                    try {
                        int pnCorrection = Integer.parseInt(fn);
                        parseContext.setPageNumberCorrection(pnCorrection);
                    } catch (NumberFormatException x) {
                        // ignore ...
                    }
                }
            }

            // A before style with content other than inherit, normal or none gets a generated
            // child holding the unquoted text; the remaining properties become its interned style.
            if (!pseudoStylesBefore.isEmpty()) {
                // "generated content" implementation:
                Object cnt = pseudoStylesBefore.get("content"); // whether generated content specified for the element
                String content = cnt == null ? null : StringUtil.unquote(cnt.toString());
                if (content == null || content.equals("inherit") || content.equals("normal") || content.equals("none")) {
                    // do nothing ...
                } else {
                    ComputedStyle pStyles = new ComputedStyle();
                    // content is removed so it is not applied as a property of the generated
                    // element.
                    pseudoStylesBefore.remove("content");
                    pStyles.addStyles(pseudoStylesBefore);
                    pStyles = parseContext.intern(pStyles);
                    GeneratedContentElement pe = new GeneratedContentElement((ContainerElement) element, pStyles, HtmlParser.GENERATED_CONTENT, parseContext);
                    new TextNode(pe, HtmlParser.TEXT, content, parseContext, null);
                }
            }

            // The after content is built the same way, but as a FloatElement, and also at the
            // moment the element opens.
            if (!pseudoStylesAfter.isEmpty()) {
                // "generated content" implementation:
                Object cnt = pseudoStylesAfter.get("content"); // whether generated content specified for the element
                String content = cnt == null ? null : StringUtil.unquote(cnt.toString());
                if (content == null || content.equals("inherit") || content.equals("normal") || content.equals("none")) {
                    // do nothing ...
                } else {
                    ComputedStyle pStyles = new ComputedStyle();
                    pseudoStylesAfter.remove("content");
                    pStyles.addStyles(pseudoStylesAfter);
                    pStyles = parseContext.intern(pStyles);
                    FloatElement pe = new FloatElement((ContainerElement) element, pStyles, HtmlParser.GENERATED_CONTENT, parseContext);
                    new TextNode(pe, HtmlParser.TEXT, content, parseContext, null);
                }
            }

            if (element != null) {
                // Any non-head element opened while still in head, outside <noscript>, ends head
                // mode as if <body> had been seen.
                if (this.inHeadSection && tag != HEAD && !this.inBodyElement && !tag.isHeadTag()) {
                    // written as body-container child without explicit <body> tag existence:
                    this.inHeadSection = false;
                    this.bodyOpened = true;
                }
                elementStack.push(element);
                printOpenElement(elementStack);

                // The text holder becomes the footnote's child, and the reference and the footnote
                // point at each other.
                if (tag == FOOTNOTE && null != footnoteTextElement && null != footnoteRefElement) {
                    element.attach(footnoteTextElement);
                    footnoteTextElement.setParent((ContainerElement) element);
                    ((BlockElement) element).setReference(footnoteRefElement);
                    ((LinkElement) footnoteRefElement).setTarget((ContainerElement) element);
                }
                if (tag == ENDNOTE && null != endnoteTextElement && null != endnoteRefElement) {
                    element.attach(endnoteTextElement);
                    endnoteTextElement.setParent((ContainerElement) element);
                    ((BlockElement) element).setReference(endnoteRefElement);
                    ((LinkElement) endnoteRefElement).setTarget((ContainerElement) element);
                }
            }
        } else {
            // End-tag branch: the tag is matched against the stack top, or the stack is closed
            // down to it.
            EndTagToken token = new EndTagToken(currentTagName);
            currentTagName = null; // reseting ...
            HtmlTag tag = token.tag;
            if (null != customTags.get(tag.toString())) {
                return; //skipping custom tags, they are handled in a "deferred" mode
            }
            // Ends the <style> content window; nothing was pushed for it.
            if (tag == STYLE) {
                pendingToken = null; // end of <style>
                return;
            }
            if (tag == NOSCRIPT) {
                this.inBodyElement = false;
            }
            // createAndInsert is asked to prepare a body before the end tag is matched: with the
            // root open it opens and closes a head element, then pushes an implied body.
            if (!this.inHeadSection && !bodyOpened) { // elements after </head> and before <body>
                createAndInsert(topNode, null, null, true, null);
            }
            // After </head>, whatever follows is laid out as body content, even before a <body>
            // tag.
            if (tag == HEAD) {
                // moved block: we have to force "body layout" on these elements:
                this.inHeadSection = false;
                this.bodyOpened = true;
                this.inBodyElement = false;
            }
            // should be after [head;false);] block
            if (this.bodyStarted && elementStack.isEmpty()) { // skipping everything after </body>
                return;
            }
            // At </body> the pending text or TOC rows are injected first; when that happens this
            // end tag is not handled now. flushPendingCharacters may also throw IN_BODY_STYLE to
            // start a second pass.
            if (tag == BODY) {
                if (flushPendingCharacters(token.toString())) {
                    return; // processed by flushPendingCharacters
                }
                this.bodyStarted = true;
            }
            ElementNode topElement;
            topElement = elementStack.peek();
            // Text still pending in the top container is committed before it can close.
            if (topElement instanceof BoxElement || topElement.isContainer()) {
                // end of tag - pending text must be concatenated
                TextNode childText = ((ContainerElement) topElement).getTrailingText();
                if (null != childText) {
                    childText.commit(null, true);
                }
            }
            // A closing heading yields a TOC row from its text and the destination name given when
            // it opened.
            if (topElement instanceof BoxElement && (tag == H1 || tag == H2 || tag == H3 || tag == H4 || tag == H5 || tag == H6)) {
                String destinationName = topElement.getComputedStyle().getClassString("melvatro-destination-name");
                appendTocEntry((BoxElement) topElement, destinationName, debugLevel > 5);
            }
            // With a row group on top, end tags other than its own or table are ignored, e.g. a
            // stray </td>.
            if ((topElement.getTag() == TBODY && tag != TBODY && tag != TABLE)
                    || (topElement.getTag() == THEAD && tag != THEAD && tag != TABLE)
                    || (topElement.getTag() == TFOOT && tag != TFOOT && tag != TABLE)) {
                return;
            }
            // With a row on top, only row, row-group and table end tags are handled.
            if (topElement.getTag() == TR && tag != TR
                    && tag != TBODY && tag != TFOOT && tag != THEAD && tag != TABLE) {
                return;
            }
            // With a table on top, only </table> is handled.
            if (topElement.getTag() == TABLE && tag != TABLE) {
                return;
            }
            // A mismatched end tag closes through closeAndReopen when its element is found below
            // without a boundary: with b and an inline i open, </b> closes i and b and pushes a
            // new i with the same style, so following text still gets i's style.
            if (tag != topElement.getTag() && !tag.isBoundary() && closeAndReopen(tag)) {
                return;
            }
            // Otherwise the stack is searched down to a boundary element, or to a table unless the
            // end tag is table; if the tag is found, everything down to it closes. Unmatched end
            // tags are dropped.
            if (tag != topElement.getTag()) {
                boolean found = false;
                for (int i = elementStack.size() - 2; i >= 0; i--) {
                    ElementNode node = elementStack.get(i);
                    if (node.getTag().isBoundary() && !tag.isBoundary()) {
                        break; // boundary
                    } else if (node.getTag() == TABLE) {
                        found = tag == TABLE;
                        break;
                    } else if (node.getTag() == tag) {
                        found = true;
                        break;
                    }
                }
                if (found) {
                    while (true) {
                        if (elementStack.isEmpty()) {
                            break;
                        }
                        HtmlTag oldTag = elementStack.peek().getTag();
                        currentTagName = oldTag.toString();
                        implicitEndTag = true;
                        processCurrentToken();
                        if (oldTag == tag) {
                            break;
                        }
                    }
                }
                return;
            }
            printCloseElement(elementStack);
            // The element is popped only when its tag matches the top.
            ElementNode closingElement = elementStack.pop();

            closingElement.close();
            // releaseRules pops the styler entry that was pushed with this element.
            cssContext.releaseRules();
            if (tag == WATERMARK && "banner".equals(closingElement.getComputedStyle().getClassString("injected"))) {
                cssContext.endBanner();
            }

            // An iframe's content is parsed by a separate builder; srcdoc wins over src, and the
            // value is looked up in the resource cache after '+' is encoded as %2B.
            if (tag == IFRAME) { // iframe
                String src = closingElement.getComputedStyle().getClassString("src");
                String srcdoc = closingElement.getComputedStyle().getClassString("srcdoc") != null ? closingElement.getComputedStyle().getClassString("srcdoc") : src;
                if (srcdoc != null) {
                    // the frame content is parsed as a separate document
                    srcdoc = EnvironmentUtil.replace(srcdoc, "+", "%2B");
                    CacheItem source = resourceCache.getItem(srcdoc);
                    if (null != source) {
                        byte[] ba = source.getData(false);
                        URL newBase = parseContext.getUrl();
                        String base = resourceCache.baseUrl;
                        if (ba != null) {
                            // On a redirect both the cache base and the nested base follow the
                            // redirect URL; the cache base is restored after the nested parse.
                            if (source.getRedirectUrl() != null) {
                                resourceCache.setBase(source.getRedirectUrl());
                                newBase = new URL(source.getRedirectUrl());
                            }
                        } else {
                            // Missing data still yields an empty document, so the frame gets a
                            // body.
                            ba = "".getBytes();
                        }
                        // The byte-order mark is skipped by starting the stream after it.
                        int offset = source.getBomLength();
                        String encoding = source.getEncoding();
                        int length = ba.length - offset;
                        ByteArrayInputStream stream = new ByteArrayInputStream(ba, offset, length);
                        // The nested builder shares the font cache, properties and variables,
                        // takes the iframe's title, has no pending text and page width -1, and
                        // inherits page setup, nesting flag and custom tags.
                        HtmlDocumentBuilder iframeHtmlDocumentBuilder = new HtmlDocumentBuilder(newBase, null, fontCache, -1, parseContext.properties, variables, closingElement.getComputedStyle().getClassString("title"), debugLevel, false, encoding, this.isFragment, metaCharsetCheck, useAsyncLoad);
                        iframeHtmlDocumentBuilder.setPageSetup(pageContext);
                        iframeHtmlDocumentBuilder.setNested(nested);
                        iframeHtmlDocumentBuilder.addCustomTags(customTags);
                        try {
                            HtmlStreamParser parser = new HtmlStreamParser();
                            parser.setLogLevel(debugLevel);
                            parser.parse(iframeHtmlDocumentBuilder, stream, encoding, this.isFragment, parseContext.properties);
                        } catch (IOException x) {
                            String msg = x.getMessage();
                            // ENCODING_CHANGE from the frame: the nested builder is reset with its
                            // styler discarded and the same bytes are parsed again in the reported
                            // encoding, as a fragment.
                            if (msg != null && msg.startsWith("ENCODING_CHANGE: ")) {
                                String reparseEncoding = msg.substring("ENCODING_CHANGE: ".length());
                                log(64, "<iframe> new parsing attempt: " + reparseEncoding);
                                iframeHtmlDocumentBuilder.encoding = reparseEncoding;
                                iframeHtmlDocumentBuilder.reset(false);
                                ByteArrayInputStream secondStream = new ByteArrayInputStream(ba, offset, length);
                                new HtmlStreamParser().parse(iframeHtmlDocumentBuilder, secondStream, reparseEncoding, true, parseContext.properties);
                            } else if (msg == null || !msg.startsWith("IN_BODY_STYLE: ")) {
                                // IN_BODY_STYLE is ignored and the frame keeps what was parsed;
                                // other errors restore the cache base before propagating.
                                resourceCache.setBase(base);
                                // wrapped, else the caller would retry the whole document in another encoding
                                throw x instanceof UnsupportedEncodingException ? new IOException(x) : x;
                            }
                        }
                        resourceCache.setBase(base);
                        ParseContext parseContext = iframeHtmlDocumentBuilder.getParseContext();
                        // The iframe element's list of positioned elements is emptied before the
                        // frame body is attached.
                        List positionedElements = closingElement.getPositionedElements();
                        if (null != positionedElements) {
                            positionedElements.clear();
                        }
                        BoxElement iframeBody = parseContext.getBody();
                        // The nested body is relabeled as a div and becomes the iframe's child.
                        iframeBody.tag = DIV;
                        closingElement.attach(iframeBody);
                    }
                }
            }

            // Non-empty elements, and the TOC, get finish; tables also get finishTable, run once
            // all their rows have been added.
            if (!tag.isEmpty() || tag == TOC) {
                if (closingElement instanceof ContainerElement) {
                    ((ContainerElement) closingElement).finish();
                }
                if (closingElement instanceof TableElement) {
                    ((TableElement) closingElement).finishTable();
                }
            }
        }
    }

    /**
     * Scans the whole stack, with no boundary stop, for any table-structure, TOC, caption, dt or
     * dd element.
     */
    protected boolean hasSpecialAncestor() {
        for (int i = elementStack.size() - 1; i >= 0; i--) {
            ElementNode node = elementStack.get(i);
            if (isSpecialElement(node.getTag())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tags that form table or definition-list structure; misplaced table tags close elements only
     * down to one of these.
     */
    protected boolean isSpecialElement(HtmlTag t) {
        return t == TOC || t == TABLE
                || t == TBODY
                || t == THEAD
                || t == TFOOT
                || t == TR
                || t == TD
                || t == TH
                || t == DD
                || t == DT
                || t == CAPTION
                ;
    }

    /**
     * Builds the markup of one TOC row for a closed h1 to h6 box and appends it to tocBuffer; at
     * </body> the buffer is parsed into the page number table. E.g. an h2 with text Intro and
     * destination ptoc-3 gives a row with class ptoc2-row whose two cells link to #ptoc-3 with
     * title Intro. The destination is read from the element's styles; without one no row is made.
     */
    private void appendTocEntry(BoxElement htmlElement, String destName, boolean log) {
        int tocStyleNum;
        if (htmlElement.getTag() == H1) {
            tocStyleNum = 1;
        } else if (htmlElement.getTag() == H2) {
            tocStyleNum = 2;
        } else if (htmlElement.getTag() == H3) {
            tocStyleNum = 3;
        } else if (htmlElement.getTag() == H4) {
            tocStyleNum = 4;
        } else if (htmlElement.getTag() == H5) {
            tocStyleNum = 5;
        } else if (htmlElement.getTag() == H6) {
            tocStyleNum = 6;
        } else {
            return; // table of contents is not supported for this HTML element
        }

        StringBuilder pbf = new StringBuilder();
        String plainText = StringUtil.toPlainText(htmlElement.getTextContent());
        String destinationName = htmlElement.getComputedStyle().getClassString("melvatro-destination-name");
        if (null == destinationName) {
            return; // no destination, no TOC
        }
        pbf.append("\t<tr class=ptoc" + tocStyleNum + "-row\">");
        // A pd4toc class value containing nopagenum, or a nopagenum value on the TOC element,
        // switches both cells to the caption-only variants.
        String type = htmlElement.getComputedStyle().getClassString("pd4toc");
        if (type == null) {
            type = "";
        }
        boolean noPageNum = type.indexOf("nopagenum") >= 0;
        if (!noPageNum && pageNumberTable != null) {
            noPageNum = pageNumberTable.getComputedStyle().getClassString("nopagenum") != null;
        }
        if (noPageNum) {
            pbf.append("\t<td style=\"width: 100%\" class=ptoc-left-col-justcaption>");
        } else {
            pbf.append("\t<td style=\"width: 100%\" class=ptoc-left-col>");
        }
        pbf.append("<a class=ptoc-link title=\"" + plainText + "\" href=\"#" + destinationName + "\">");
        if (noPageNum) {
            pbf.append("<div class='ptoc" + tocStyleNum + "-style-left' nopagenum=true>" + plainText);
        } else {
            // With page numbers shown, the left text is followed by the dots element.
            pbf.append("<div class='ptoc" + tocStyleNum + "-style-left'>" + plainText + "<melvatro-dots>");
        }
        pbf.append("</div></a>\n\t</td>\n");

        if (noPageNum) {
            pbf.append("\t<td class=ptoc-right-col-justcaption>");
        } else {
            pbf.append("\t<td class=ptoc-right-col>");
        }

        pbf.append("<a class=ptoc-link title=\"" + plainText + "\" href=\"#" + destinationName + "\">");
        // The right cell holds a fixed marker text inside a ptoc<N>-style-right div.
        pbf.append("<div class=ptoc" + tocStyleNum + "-style-right>XxYy84</div></a>\t</td>\n</tr>").append('\n');

        if (tocBuffer == null) {
            tocBuffer = new StringBuilder();
        }
        tocBuffer.append(pbf);
        log(64, "TOC entry created");
    }

    /*
     * invoked when opening <body> is parsed:
     */
    private boolean flushPendingText(String toBeInsertedBeforePending, StartTagToken token) throws IOException {
        // Returns false, inserting nothing, only when there is no pending list, no text and no
        // token. Otherwise header entries are removed from the list and, followed by the given
        // text, inserted into the parser input together with the token; true tells the caller to
        // stop handling that token or text now.
        if (null == pendingText && null == toBeInsertedBeforePending && null == token) {
            // prefixInserted is set in both cases, so flushPendingCharacters does not try to open
            // the body again.
            htmlParser.prefixInserted = true;
            return false;
        }

        StringBuilder sb = new StringBuilder();

        if (pendingText != null) {
            Iterator<PendingText> iterator = pendingText.iterator();
            while (iterator.hasNext()) {
                PendingText pendingText = iterator.next();
                if (pendingText.header) {
                    iterator.remove();
                    sb.append(pendingText.text);
                }
            }
        }

        if (toBeInsertedBeforePending != null) {
            sb.append(toBeInsertedBeforePending);
        }

        htmlParser.prefixInserted = true;
        // The prefix is encoded and declared as UTF-8, independent of the document encoding.
        ByteArrayInputStream prefixStream = new ByteArrayInputStream(sb.toString().getBytes("UTF8"));
        htmlParser.insert(prefixStream, "UTF8", token); // early pending text

        return true;
    }

    /*
     * invoked when closing <body> is parsed:
     * 1. Plain text
     * 2. Page number table
     */
    private boolean flushPendingCharacters(String toBeInsertedAfterPending) throws IOException {
        // Called at </body> and by finishPendingText; the four cases below are tried in order, and
        // true means markup was inserted into the parser input.
        resourceCache.testTermination(); // check potential exception signal

        // If nothing was inserted at body start, a synthetic <body> start and end run through
        // processCurrentToken and false is returned; prefixInserted is set first because the
        // synthetic end tag comes back into this method.
        if (!htmlParser.prefixInserted) {
            htmlParser.prefixInserted = true;
            // reopening (unclosing) body to trigger re-parsing ...
            setCurrentTag(BODY.toString(), false);
            processCurrentToken();
            setCurrentTag(BODY.toString(), true);
            processCurrentToken();
            return false;
        }

        // In the first pass, a style section seen earlier triggers a second pass: counters and TOC
        // buffer are cleared so numbering and destinations repeat, the styler is unwound once per
        // open element, and IN_BODY_STYLE is thrown for the caller to parse again with
        // styleRestart set.
        if (needsReparse) {
            /*
             * Styles declared in body force a new parsing pass.
             */
            needsReparse = false;
            styleRestart = true;
            tocBuffer = null;

            /*
             * To reset element counters etc:
             */
            destinationCounter = 0;
            footnoteIndex = 0;
            endnoteIndex = 0;
            footnoteNumber = 0;
            endnoteNumber = 0;
            for (int i = 0; i < elementStack.size(); i++) {
                cssContext.releaseRules(); // frees "computedStyles" cache
            }
            throw new IOException("IN_BODY_STYLE: ");
        }

        // With a TOC and buffered rows, the page number table is pushed back and the rows plus a
        // closing </table> are inserted, so the parser fills it and pops it again.
        if (pageNumberTable != null && tocBuffer != null) { // page number table support
            /*
             * if Table of Contents and "page number output" (total) table are present,
             * putting flowing ToC text into the page number table:
             */
            cssContext.applyAttributesOf(pageNumberTable.tag, (Attributes) null);
            RenderElement pt = pageNumberTable;
            elementStack.push(pt);
            printOpenElement(elementStack);

            htmlParser.insert(new ByteArrayInputStream((tocBuffer.toString() + "</table>").getBytes("UTF8")), "UTF8", null);
            tocBuffer = null;
            tableFlushed = true;
            return true; // there was a table for page numbers
        }

        if (pendingText == null) {
            return false;
        } // don't output pending text

        StringBuilder sb = new StringBuilder();
        boolean pagePrelude = false;

        // Non-header entries are removed and concatenated; when there are none, false is returned.
        Iterator<PendingText> iterator = pendingText.iterator();
        while (iterator.hasNext()) {
            PendingText pendingText = iterator.next();
            if (!pendingText.header) {
                iterator.remove();
                sb.append(pendingText.text);
                pagePrelude = true;
            }
        }

        if (!pagePrelude) {
            return false;
        }

        // The caller's end-tag text follows the pending text, so that tag is parsed after it.
        if (toBeInsertedAfterPending != null) {
            sb.append(toBeInsertedAfterPending);
            sb.append(" ");
        }

        htmlParser.insert(new ByteArrayInputStream(sb.toString().getBytes("UTF8")),
                "UTF8", null); // non-head section text

        return pagePrelude;
    }

    /**
     * Adds character data to the top element. Non-blank text may imply html and body; whitespace
     * alone never opens them and is dropped while the stack is empty. Variables are substituted,
     * and text is split at soft hyphens into separate text nodes.
     */
    public void appendCharacters(String text) throws IOException {
        resourceCache.testTermination(); // check potential exception signal

        if (text == null) {
            return;
        }

        ElementNode topNode = !elementStack.isEmpty() ? elementStack.peek() : null;
        if (text != null && text.trim().length() > 0) {
            // body is opened if text exists:
            int currentParserIndex = htmlParser.getPosition();
            topNode = createAndInsert(topNode, null, null, false, text);
            // Null means the text went back to the parser with the pending text, or there is no
            // place for it.
            if (topNode == null) {
                return;
            }
            // A body on top together with an advanced parser position means input was inserted
            // while implying the body; the text is then not added here.
            if (topNode.getTag() == BODY && htmlParser.getPosition() > currentParserIndex) {
                return;
            }
        }
        if (topNode == null) {
            return;
        }
        ElementNode ptn = topNode;
        if (text != null && text.indexOf(173) >= 0) { // soft hyphen
            StringTokenizer st = new StringTokenizer(text, "\u00ad");
            while (st.hasMoreTokens()) {
                text = st.nextToken();
                if (text.trim().length() == 0) {
                    continue; // empty token
                }

                if (st.hasMoreTokens() && Character.isLetterOrDigit(text.charAt(text.length() - 1))) {
                    text = text + '\u00ad';
                }
                text = substituteVariables(text);
                // Each new node is given the top's current trailing text node.
                TextNode childText = ptn.getTrailingText();
                TextNode component = new TextNode((ContainerElement) ptn, HtmlParser.TEXT, text, this.parseContext, childText);
            }
        } else {
            text = substituteVariables(text);
            TextNode childText = ptn.getTrailingText();
            new TextNode((ContainerElement) ptn, HtmlParser.TEXT, text, this.parseContext, childText);
        }
    }

    private String substituteVariables(String text) {
        // Replaces $[name] for each variable except page and total, then $[title] with the
        // document title or with nothing, e.g. "$[title] v$[rev]" with rev=2 and no title gives "
        // v2". A variable named title wins because the map is applied first.
        if (variables != null && text.indexOf("$[") >= 0) {
            for (String varName : variables.keySet()) {
                if ("page".equals(varName) || "total".equals(varName)) {
                    continue; // page numbers are substituted later
                }
                String value = variables.get(varName);
                text = EnvironmentUtil.replace(text, "$[" + varName + "]", value);
            }
        }

        // substituting "$[title]" separately:
        String titleValue = parseContext.getTitle();
        if (titleValue == null) {
            titleValue = ""; // removing macro, if no title declared
        }
        text = EnvironmentUtil.replace(text, "$[title]", titleValue);

        return text;
    }

    public boolean finishPendingText() throws IOException {
        // Returns false when flushPendingCharacters inserted TOC rows or pending text, so the
        // parser has more input to read; true when nothing was added.
        if (flushPendingCharacters(null)) {
            return false; // table marker flushed
        }
        return true;
    }

    public void closeAllElements() throws IOException {
        // End of input: closes open elements down to and including a head, makes sure root and
        // body exist, then closes the rest, so every element gets its end-tag handling.
        while (!elementStack.isEmpty()) {
            ElementNode oldTag = elementStack.peek();
            currentTagName = oldTag.getTag().toString();
            implicitEndTag = true;
            processCurrentToken();
            if (oldTag.getTag() == HEAD) {
                break;
            }
        }
        if (null == parseContext.getRoot()) { // missing HTML tag
            // With nothing given, createAndInsert creates the html root and may imply the body as
            // well.
            createAndInsert(null, null, null, false, null);
        }
        // The implied body is flagged so a later <body> start restyles and reuses it.
        if (null == parseContext.getBody()) {  // missing BODY tag
            BoxElement be = (BoxElement) createAndPushElement(parseContext.getRoot(), BODY, null);
            parseContext.setBody(be);
            this.bodyReinserted = true;
        }
        while (!elementStack.isEmpty()) {
            currentTagName = elementStack.peek().getTag().toString();
            implicitEndTag = true;
            processCurrentToken();
        }
    }

    private ElementNode createAndInsert(ElementNode topNode, StartTagToken token, HtmlTag tag, boolean calledFromStyleProcessing, String initialText) throws IOException {
        // Supplies implied html, head and body before a tag or text is inserted and returns the
        // parent to use, or null when the caller must stop: the token was html or body, was
        // re-delivered with inserted pending text, or is a late head tag.
        // calledFromStyleProcessing marks the end-tag call that only prepares a body.
        AttributeList attr = token == null ? null : token.attributes;
        // With no root for a non-html tag, or an empty stack, a new html root is pushed; for
        // <html> itself the start tag is fully handled here.
        if ((parseContext.getRoot() == null && tag != HTML) || (topNode == null && tag == HTML) || elementStack.isEmpty()) {
            topNode = createAndPushElement(null, HTML, tag == HTML ? attr : null);
            parseContext.setRoot((BoxElement) topNode);
            if (tag == HTML) {
                return null;
            }
        }

        // A head-only tag outside head opens a head element unless the body is open; then it is
        // dropped, except that a late <link> is passed on so its style sheet is still loaded.
        if ((tag != null && tag.isHeadTag() && !this.inHeadSection) || calledFromStyleProcessing) {
            if (bodyOpened) {
                if (tag == LINK) {
                    return topNode; // skipping (stray) late <link> element
                }
                return null;
            }
            topNode = createAndPushElement(topNode, HEAD, null);
            printOpenElement(elementStack);
            this.inHeadSection = true;
        }

        // Body content while in head, or text or an end tag with head on top: head is closed,
        // important user styles are applied, and a body is pushed, with the tag's attributes if
        // the tag is <body>.
        if ((tag != null && !this.inBodyElement && !tag.isHeadTag()
                && this.inHeadSection) || (null == token && topNode != null && topNode.getTag() == HEAD)) {
            // implying "body" element:
            while (!elementStack.isEmpty()) {
                HtmlTag oldTag = elementStack.peek().getTag();
                currentTagName = oldTag.toString();
                implicitEndTag = true;
                processCurrentToken();
                if (oldTag == HEAD) {
                    break;
                }
            }
            topNode = !elementStack.isEmpty() ? elementStack.peek() : null;
            if (!stylesApplied) { // a few styles for "body" must be collected:
                applyUserStyles(false);
                stylesApplied = true;
            }

            topNode = createAndPushElement(topNode, BODY, tag == BODY ? attr : null);
            parseContext.setBody((BoxElement) topNode);
            this.bodyReinserted = true;
            this.inHeadSection = false;
            this.bodyOpened = true;
            if (flushPendingText(initialText, token)) {
                return null; // token processed by the flushPendingText(.) method!
            }
            if (tag == BODY) { // <body> tag
                return null; // - processing is over!
            }
        }

        if (topNode == null && tag != HTML) {
            return null;
        }

        // Content directly under html goes into the existing body or into a new one; in the latter
        // case any '<' in the text is escaped because the text is inserted back into the parser
        // input as markup, and null is returned.
        if (topNode != null && topNode.getTag() == HTML
                && tag != HEAD && tag != BODY && !calledFromStyleProcessing) {
            if (parseContext.getBody() != null) {
                topNode = parseContext.getBody();
            } else {
                if (!stylesApplied) { // a few styles for "body" must be collected:
                    applyUserStyles(false);
                    stylesApplied = true;
                }
                topNode = createAndPushElement(topNode, BODY, null);
                parseContext.setBody((BoxElement) topNode);
                this.bodyReinserted = true;
                // processing text (among others, page-number-table checking will occur inside):
                if (initialText != null && initialText.indexOf('<') >= 0) {
                    initialText = initialText.replaceAll("\\<", "&lt;");
                }
                if (flushPendingText(initialText, token)) {
                    // token re-processed!
                }
                topNode = null;
            }
            this.inHeadSection = false;
            this.bodyOpened = true;
        }

        return topNode;
    }

    private ElementNode createAndPushElement(ElementNode topNode, HtmlTag tag, AttributeList attr) {
        // Styles, builds and pushes one element in the paired order; the parent may be null for
        // the root.
        cssContext.applyAttributesOf(tag, attr);
        ComputedStyle pStyles = buildStyleMap(tag, attr, topNode);

        RenderElement le = createRenderElement(topNode, pStyles, tag, parseContext);
        elementStack.push(le);
        printOpenElement(elementStack);
        return le;
    }

    private boolean hasListScope() {
        // True if an li, dir or menu is open above the nearest boundary element.
        for (int i = elementStack.size() - 1; i >= 0; i--) {
            HtmlTag oldTag = elementStack.get(i).getTag();
            if (oldTag == LI || oldTag == DIR || oldTag == MENU) {
                return true;
            } else if (oldTag.isBoundary()) {
                return false;
            }
        }
        return false;
    }

    private boolean isInScope(HtmlTag tag) {
        // Whether an element with this tag is open and closable by a new one of the same tag. div,
        // span and generated content are never in scope, so they nest. The search stops at table
        // or TOC unless looking for body, at a boundary for non-boundary tags, at ul or ol, and at
        // a div when looking for p; e.g. with ul, li, ul open a new li is not in scope, so the
        // outer item stays open.
        if (tag == DIV
                || tag == GENERATED_CONTENT
                || tag == SPAN) {
            return false; // wrong direction ...
        }

        for (int i = elementStack.size() - 1; i >= 0; i--) {
            HtmlTag oldTag = elementStack.get(i).getTag();

            if (oldTag == TABLE && tag != BODY) {
                break;
            } else if (oldTag == TOC && tag != BODY) {
                break;
            } else if (oldTag.isBoundary() && !tag.isBoundary()) {
                break;
            } else if (oldTag == GENERATED_CONTENT && tag == GENERATED_CONTENT) {
                break;
            } else if (oldTag == BOOKMARKS && tag == BOOKMARKS) {
                break;
            } else if (oldTag == UL) {
                break;
            } else if (oldTag == OL) {
                break;
            } else if (oldTag == tag) {
                return true; // hooray!
            } else if (tag == P && oldTag == DIV) {
                break;
            }
        }

        return false;
    }

    /*
     * Closes all elements up to the given tag and re-opens the inline elements
     * that were nested inside it.
     */
    public boolean closeAndReopen(HtmlTag tag) throws IOException {

        // Returns false, changing nothing, when tag is not open above the nearest boundary.
        // Otherwise the inline elements found above it are remembered, everything down to and
        // including it is closed, and new elements with the same tags and computed styles are
        // pushed in the old nesting order.
        boolean result = false;

        ArrayList stack = new ArrayList();
        int entryLevel = -1;
        for (int i = elementStack.size() - 1; i >= 0; i--) {
            ElementNode node = elementStack.get(i);
            HtmlTag oldTag = node.getTag();
            if (oldTag == tag) {
                result = true;
                entryLevel = i;
                break;
            } else if (oldTag.isBoundary()) { // boundary found before finding opening tag
                break;
            }
            if (node instanceof GeneratedContentElement) { // only inline elements are re-opened
                stack.add(node);
            }
        }

        if (!result) {
            return false;
        }

        // popping out all elements until the tag:
        for (int i = elementStack.size() - 1; !elementStack.isEmpty() && i >= entryLevel; i--) {
            HtmlTag oldTag = elementStack.peek().getTag();
            currentTagName = oldTag.toString();
            implicitEndTag = true;
            processCurrentToken();
        }
        ElementNode topNode = !elementStack.isEmpty() ? elementStack.peek() : null;

        // Walking the list backwards reopens the outermost remembered element first.
        for (int i = stack.size() - 1; i >= 0; i--) {
            ElementNode zombie = (ElementNode) stack.get(i);
            HtmlTag oldTag = zombie.getTag();
            cssContext.applyAttributesOf(oldTag, (Attributes) null);
            ComputedStyle pStyles = zombie.getComputedStyle();
            RenderElement newLE = createRenderElement(topNode, pStyles, oldTag, parseContext);
            elementStack.push(newLE);
            printOpenElement(elementStack);
            topNode = newLE;
        }

        return true;
    }

    public boolean canAcceptText() {
        // Text is refused while the stack is empty, when the top is the TOC, or when the top's tag
        // is empty.
        ElementNode topNode = !elementStack.isEmpty() ? elementStack.peek() : null;
        if (null != topNode) {
            if (topNode.getTag() == TOC) {
                return false;
            }
        }
        return topNode != null && !topNode.getTag().isEmpty();
    }

    public boolean isInPageNumberTable() {
        // True only with a registered page number table and a TOC element on top.
        if (pageNumberTable == null) {
            return false;
        }
        ElementNode topNode = !elementStack.isEmpty() ? elementStack.peek() : null;
        if (null != topNode) {
            if (topNode.getTag() == TOC) {
                return true;
            }
        }
        return false;
    }

    public void addPendingText(String str) {
        // Blank strings are ignored; others are queued as header entries, inserted right after the
        // body opens.
        if (str == null || str.trim().length() == 0) {
            return;
        }

        if (null == pendingText) {
            pendingText = new ArrayList<PendingText>();
        }

        pendingText.add(new PendingText(str, true));
    }

    public String getCurrentTagName() {
        return currentTagName;
    }

    public String getAttribute(String key) {
        // Reads the attributes gathered for the tag being parsed, which processCurrentToken clears
        // when it builds the start token.
        if (null == attributes) {
            return null;
        }
        return attributes.getValue(key);
    }

    private AttributeList internAttributes(AttributeList attr) {
        // The first list for a key is cached and returned for every later list with that key; null
        // passes through.
        if (attr == null) {
            return null;
        }
        String key = attr.getKey();
        AttributeList prev = (AttributeList) attributeCache.get(key);
        if (prev == null) {
            attributeCache.put(key, attr);
            return attr;
        }
        return prev;
    }

    public void addStyle(String key, String value) {
        // Names containing a quote, '>', '/', '=' or any character below code 33 are dropped; a
        // null value adds the name alone.
        if (!isValidPropertyName(key)) {
            return; // hardcore skipping...
        }
        if (null == attributes) {
            attributes = new AttributeList();
        }
        if (value == null) {
            attributes.add(new AttributeEntry(key));
        } else {
            attributes.add(new AttributeEntry(key, value));
        }
    }

    public void addStyleWithFlag(String key, String value, boolean propertyFlag) {
        // As addStyle, but propertyFlag reaches the entry only when a value is present.
        if (!isValidPropertyName(key)) {
            return; // hardcore skipping...
        }
        if (null == attributes) {
            attributes = new AttributeList();
        }
        if (value == null) {
            attributes.add(new AttributeEntry(key));
        } else {
            attributes.add(new AttributeEntry(key, value, propertyFlag));
        }
    }

    private boolean isValidPropertyName(String key) {
        for (int i = 0; i < key.length(); i++) {
            char c = key.charAt(i);
            if (c == 39 || c == '"' || c == '>' || c == '/' || c == '=' || c < 33) {
                return false; // not a valid attribute name (improvised mechanism to disable bogus comments)
            }
        }
        return true;
    }

    public boolean isCustomTag(String name) {
        return customTags.containsKey(name);
    }

    public boolean addCustomTagElement(String tag, String template) {
        // Called once the custom tag's content has been read; template is that content. comment
        // and script produce nothing; other tags get implied structure, styles computed and
        // released at once since nothing is pushed, and a CustomTagElement under the current
        // parent holding the handler's instance. The result is the handler's isEmptyTag, or false
        // without a handler.
        attributes = internAttributes(attributes); // at this moment content is parsed
        StartTagToken token = new StartTagToken(tag, attributes);
        HtmlTag ht = token.tag;
        boolean emptyTag = customTags.get(tag) == null ? false : customTags.get(tag).isEmptyTag();

        if (!"comment".equals(tag) && !"script".equals(tag)) {
            ContainerElement topNode = !elementStack.isEmpty() ? (ContainerElement) elementStack.peek() : null;
            try {
                ContainerElement inserted = (ContainerElement) createAndInsert(topNode, token, ht, false, null);
                if (inserted != null) {
                    topNode = inserted;
                } else if (topNode == null) {
                    // If nothing was inserted and there was no parent, the element createAndInsert
                    // pushed becomes the parent.
                    topNode = !elementStack.isEmpty() ? (ContainerElement) elementStack.peek() : null;
                }
            } catch (IOException x) {
                x.printStackTrace();
            }
            cssContext.applyAttributesOf(token.tag, token.attributes);
            ComputedStyle pStyles = buildStyleMap(ht, token.attributes, topNode);
            cssContext.releaseRules();
            new CustomTagElement(topNode, pStyles, ht, customTags.get(tag).getInstance(template, fontCache), parseContext);
        }

        this.attributes = null;
        return emptyTag;
    }

    public void processStyleElement(String content) throws IOException {
        // Receives a <style> block's text. It is parsed only in the first pass and only while a
        // <style> start is pending, with the start tag's media and a ":n" tag for the section
        // number; very large blocks with the ad-block marker are skipped.
        StyleToken token = new StyleToken(content, attributes);
        this.attributes = null;
        if (null != pendingToken && !styleRestart) { // a restart keeps the styles parsed before
            content = token.content;
            cssContext.setBaseUrl(baseUrl);
            this.styleSectionCount++;
            if (null != content) {
                if (content.length() > 64000 && content.indexOf("inserted by AdBlock") > 0) {
                    log(32, "(obviously) ad block styles ignored");
                } else {
                    String media = pendingToken.getAttribute("media");
                    HashSet mediaTypes = cssContext.parseMediaTypes(media);
                    try {
                        cssContext.parseStylesheet(content, baseUrl, mediaTypes, ":" + this.styleSectionCount);
                        if (debugLevel > 0) {
                            Iterator<CssParseError> errors = cssContext.getParseErrors();
                            if (null != errors && errors.hasNext()) {
                                log(8, "inline CSS parsing errors (<style> section #" + this.styleSectionCount + ")");
                                CssParseError error;
                                while (errors.hasNext()) {
                                    error = errors.next();
                                    log(8, error.format(content));
                                }
                            }
                        }
                    } catch (IOException ex) {
                        log(8, "processing " + baseUrl + " (<style> section #" + this.styleSectionCount + ")");
                        log(8, ex.getMessage());
                    }
                }
            }
        }

        // Every style block in the first pass, in head or body, requests a second pass when
        // metaCharsetCheck is on; the request is acted on at </body>.
        if (!this.styleRestart && metaCharsetCheck) {
            needsReparse = true;
        }
    }

    private ComputedStyle buildStyleMap(HtmlTag tag, AttributeList attrs, ElementNode parent) {
        // Computes an element's interned style: defaults, then attributes as class values, then
        // inline style last so it overrides, followed by display fixes for collapse, inline
        // boundary elements, flex children and floats.
        String inlineStyle = null;
        ComputedStyle styles = new ComputedStyle();
        styles.addStyleMap(cssContext.getDefaultStyles());
        String value;
        HashMap map = new HashMap(attrs == null ? 0 : attrs.getLength());
        if (attrs != null) {
            for (int i = 0; i < attrs.getLength(); i++) {
                String key = attrs.getQName(i);
                value = attrs.getValue(i);
                if (value != null) {
                    // id is kept like other attributes; class is left out of the map.
                    if (key.equals("id")) {
                        // kept as attribute
                    } else if (key.equals("class")) {
                        continue;
                    } else if (key.equals("style")) {
                        // inline style attribute wins:
                        if (null != inlineStyle) {
                            // Several style attributes are joined with ';', e.g. "color:red" and
                            // "margin:0" give "color:red;margin:0".
                            if (!inlineStyle.endsWith(";")) {
                                inlineStyle += ";";
                            }
                            inlineStyle += value.trim();
                        } else {
                            inlineStyle = value.trim();
                        }
                        // font keeps its style attribute in the map as well.
                        if (tag == FONT) {
                            map.put(attrs.getQName(i), value);
                        }
                        continue;
                    } else if (key.equals(SPAN)) {
                    }
                } else {
                    // A name without a value is stored as "undefined".
                    value = "undefined";
                }
                // special handling - should be done before cssContext/applyAttributes(.)
                if (key.equals("value")) { // <input type='text' value='$[variableName]' ...
                    map.put(attrs.getQName(i), substituteVariables(value));
                } else {
                    map.put(attrs.getQName(i), value);
                }
            }
            // The map goes to the styler only when there are attributes, or with null for th.
            cssContext.applyAttributes(tag, map);
        } else {
            if (tag == TH) {
                cssContext.applyAttributes(tag, (HashMap) null);
            }
        }
        styles.setClassValues(map);
        // Inline declarations are added after the rule styles so they override them.
        styles.addStyles(cssContext.computeInlineStyles(inlineStyle));

        CssDisplay display = styles.getDisplay();
        if (null != display) {
            styles.setStyle("display", display);
        }
        CssDisplay floating = styles.getCssName("float");
        CssDisplay visibility = styles.getCssName("visibility");

        // positioning/layout correction for tables:
        CssDisplay parentDisplay = parent != null ? parent.getComputedStyle().getDisplay() : null;

        // display now holds HIDDEN, so the display checks below work on that value.
        if (visibility == CssDisplay.COLLAPSE) {
            // the element is kept anyway, otherwise anchors (destinations) and text coordinates get lost
            display = CssDisplay.HIDDEN;
            styles.setStyle("visibility", display);
            styles.setStyle("visibility-extra", CssDisplay.COLLAPSE);
        }

        // An inline table becomes inline-table; an inline boundary element loses its display and
        // vertical margins and paddings.
        if (display == CssDisplay.INLINE) {
            if (tag == HtmlParser.TABLE) {
                display = CssDisplay.INLINE_TABLE;
                styles.setStyle("display", display);
            } else if (tag.isBoundary()) {
                styles.removeStyle("display");
                styles.removeStyle("margin-bottom");
                styles.removeStyle("margin-top");
                styles.removeStyle("padding-bottom");
                styles.removeStyle("padding-top");
            }
        } else { // different automatic components
            // A non-listed display whose name contains inline becomes inline-block; any other
            // non-listed value except none becomes block.
            if (display != null && display.toString().indexOf("inline") >= 0 && !isInlineDisplay(display)) { // set in CSS rule
                display = CssDisplay.INLINE_BLOCK;
                styles.setStyle("display", display);
            } else if (!isInlineDisplay(display) && display != CssDisplay.NONE) {
                display = CssDisplay.BLOCK;
                styles.setStyle("display", display);
            }
        }
        // Children of flex or inline-flex parents are made inline-level: table to inline-table,
        // block to inline-block, flex to inline-flex.
        if (parentDisplay == CssDisplay.INLINE_FLEX || parentDisplay == CssDisplay.FLEX) {
            if (tag == HtmlParser.TABLE) {
                display = CssDisplay.INLINE_TABLE;
                styles.setStyle("display", display);
            } else if (display == CssDisplay.BLOCK) {
                display = CssDisplay.INLINE_BLOCK;
                styles.setStyle("display", display);
            } else if (display == CssDisplay.FLEX) {
                display = CssDisplay.INLINE_FLEX;
                styles.setStyle("display", display);
            }
        }
        // A floated inline-level element becomes block, except an img; a floated inline-table
        // becomes table.
        if (floating == CssDisplay.LEFT || floating == CssDisplay.RIGHT
                || floating == CssDisplay.START || floating == CssDisplay.END) {
            if (display == null || display == CssDisplay.INLINE || display == CssDisplay.INLINE_BLOCK
                    || display == CssDisplay.INLINE_FLEX) {
                if (tag == IMG) {
                    // keeping the display of floated images
                } else {
                    styles.setStyle("display", CssDisplay.BLOCK);
                }
            } else {
                if (display == CssDisplay.INLINE_TABLE) {
                    styles.setStyle("display", CssDisplay.TABLE);
                }
            }
        }

        // Interning lets equal styles share one instance.
        return parseContext.intern(styles);
    }

    /*
     * Display values (or no value) that need no correction.
     */
    private boolean isInlineDisplay(CssDisplay display) {
        // True for null and for every display listed here, false for any other value, including
        // none.
        if (null != display && CssDisplay.INLINE != display && CssDisplay.BLOCK != display
                && CssDisplay.FLEX != display && CssDisplay.TABLE != display
                && CssDisplay.TABLE_ROW != display && CssDisplay.TABLE_COLUMN != display
                && CssDisplay.RUN_IN != display && CssDisplay.PAGE_BREAK != display
                && CssDisplay.TABLE_HEADER_GROUP != display && CssDisplay.TABLE_ROW_GROUP != display
                && CssDisplay.TABLE_FOOTER_GROUP != display && CssDisplay.TABLE_CELL != display
                && CssDisplay.CONTENTS != display && CssDisplay.INLINE_BLOCK != display
                && CssDisplay.INLINE_FLEX != display && CssDisplay.INLINE_TABLE != display) {
            return false;
        }
        return true;
    }

    private void applyUserStyles(boolean withImportantFlag) throws ForcedTerminationException {
        // Parses user styles into the styler, stopping at the first null entry. The flag selects
        // the opposite group: true applies the non-important styles, false the important ones. URL
        // sources are read through the cache and skipped when missing; string sources get a pseudo
        // URL addStyle[i] under baseUrl and a ":i" section tag.
        resourceCache.testTermination(); // check potential exception signal
        if (userStyles == null) {
            return;
        }
        for (int i = 0; i < userStyles.length; i++) {
            StyleSource userStyle = userStyles[i];
            if (userStyle == null) {
                break;
            }
            if (userStyle.important == withImportantFlag) {
                continue;
            }

            URL url;
            String css;

            url = this.baseUrl;
            try {
                url = new URL(baseUrl, "addStyle[" + i + "]"); // for log
            } catch (MalformedURLException ex) {
                // never
            }

            boolean external = false;
            if (userStyle.isUrlSource()) {
                url = userStyle.location;
                // for log:
                external = true;

                byte[] ba = resourceCache.getBytes(url.toString(), false);

                if (ba == null) {
                    continue; // file not found: ignore
                }

                css = new String(ba);
            } else {
                css = userStyle.content;
            }

            // A failing sheet is logged and the others still apply.
            try {
                cssContext.parseStylesheet(css, url, null, external ? null : ":" + i);
            } catch (Throwable ex) {
                log(8, "processing " + url.toString());
                log(8, ex.getMessage());
            }
        }
    }

    public void setUserStyles(StyleSource[] styles) throws ForcedTerminationException {
        // Non-important styles are parsed at once, before the document's own; important ones wait
        // until the body opens, so this must be called before that to include them.
        this.userStyles = styles;
        applyUserStyles(true);
    }

    public void setPageSetup(PageSetup setup) {
        // Handed to ParseContext whenever reset builds a new one, and to iframe builders.
        this.pageContext = setup;
    }

    public void setNested(boolean nested) {
        this.nested = nested;
    }

    public ParseContext getParseContext() {
        // reset replaces the context, so callers should fetch it after parsing finishes.
        return parseContext;
    }

    public boolean hasNonZeroInsets(ComputedStyle pStyles) {
        // True if any of left, top, right or bottom is non-zero.
        if (!pStyles.getLengthValue("left").isZero()) {
            return true;
        }
        if (!pStyles.getLengthValue("top").isZero()) {
            return true;
        }
        if (!pStyles.getLengthValue("right").isZero()) {
            return true;
        }
        if (!pStyles.getLengthValue("bottom").isZero()) {
            return true;
        }
        return false;
    }

    public RenderElement createRenderElement(ElementNode pnode, ComputedStyle pStyles, HtmlTag tag, ParseContext parseContext) {
        // Chooses the element class from tag and display; the first styled element supplies the
        // root style. When display is missing it is derived: positioned with a non-zero inset and
        // not relative gives block, other positioned elements inline, a size, flex-basis or
        // positive side margin inline-block, anything else inline.
        Object displayProperty = null;
        if (null != pStyles) {
            displayProperty = pStyles.getStyle("display");
            if (!parseContext.hasRootStyle()) {
                parseContext.setRootStyle(pStyles);
            }
        }
        // With an asynchronous cache the background image is requested as soon as the element is
        // made.
        if (fontCache.fileCache.supportsAsync()) {
            CssValue background = pStyles.getCssValue("background-image");
            if (background != null && background != CssDisplay.NONE) {
                fontCache.fileCache.getItem(background.toString());
            }
        }
        CssDisplay display;
        if (displayProperty == null) {
            // default display:
            if (null != pStyles && pStyles.isPositioned()) {
                if (hasNonZeroInsets(pStyles) && pStyles.getCssValue("position") != CssDisplay.RELATIVE) {
                    displayProperty = CssDisplay.BLOCK;
                } else {
                    displayProperty = CssDisplay.INLINE;
                }
            } else if (null != pStyles && (pStyles.hasSize() || pStyles.getCssValue("flex-basis") != null || pStyles.getIntOrDefault("margin-left", 0) > 0
                    || pStyles.getIntOrDefault("margin-right", 0) > 0)) {
                displayProperty = CssDisplay.INLINE_BLOCK;
            } else {
                displayProperty = CssDisplay.INLINE;
            }
        }

        // head becomes a block box and the first one is kept as rootBlock; head-only tags and
        // display none become none boxes; the first body is registered.
        if (tag == HEAD) {
            BoxElement headElement = new BoxElement((ContainerElement) pnode, pStyles, tag, CssDisplay.BLOCK, parseContext);
            if (this.rootBlock == null) {
                rootBlock = headElement;
            }
            return headElement;
        } else if (tag.isHeadTag() || displayProperty == CssDisplay.NONE) {
            return new BoxElement((ContainerElement) pnode, pStyles, tag, CssDisplay.NONE, parseContext);
        } else if (tag == BODY && this.parseContext.getBody() == null) {
            BoxElement bodyElement = new BoxElement((ContainerElement) pnode, pStyles, tag, CssDisplay.BLOCK, parseContext);
            this.parseContext.setBody(bodyElement);
            return bodyElement;
        } else {

            // A display stored as something other than CssDisplay is logged and parsed from its
            // text.
            if (!(displayProperty instanceof CssDisplay)) {
                log(16, "invalid state: tag " + tag + " defines invalid 'display' property");
                display = CssDisplay.fromString(displayProperty.toString());
            } else {
                display = (CssDisplay) displayProperty;
            }
            if (display == CssDisplay.CONTENTS) {
                return new BoxElement((ContainerElement) pnode, pStyles, tag, display, parseContext);
            }

            // Display checks come before tag checks, so e.g. <img style="display:table"> becomes a
            // TableElement; tr, td, th and row groups are also recognized by tag and parent
            // without a table display.
            if (display == CssDisplay.TABLE || display == CssDisplay.INLINE_TABLE ||
                    (display == CssDisplay.INLINE && tag == TABLE)) {
                return new TableElement((ContainerElement) pnode, pStyles, tag, display, parseContext);
            } else if (display == CssDisplay.TABLE_ROW ||
                    (tag == TR && pnode != null && (pnode.getTag() == TABLE || pnode.getTag() == THEAD || pnode.getTag() == TBODY || pnode.getTag() == TFOOT))) {
                return new TableRowElement((ContainerElement) pnode, pStyles, tag, CssDisplay.TABLE_ROW, parseContext);
            } else if (display == CssDisplay.TABLE_CELL ||
                    ((tag == TD || tag == TH) && pnode != null && pnode.getTag() == TR)) {
                return new TableCellElement((ContainerElement) pnode, pStyles, tag, CssDisplay.TABLE_CELL, parseContext);
            } else if (display == CssDisplay.TABLE_COLUMN) {
                return new TableColumnElement((ContainerElement) pnode, pStyles, tag, display, parseContext);
            } else if (display == CssDisplay.RUN_IN) {
                return new InlineElement((ContainerElement) pnode, pStyles, tag, display, parseContext);
            } else if ((display == CssDisplay.TABLE_HEADER_GROUP
                    || display == CssDisplay.TABLE_ROW_GROUP
                    || display == CssDisplay.TABLE_FOOTER_GROUP
            ) ||
                    (pnode instanceof TableElement && (tag == THEAD
                            || tag == TBODY
                            || tag == TFOOT))
                    ) {
                return new TableRowGroupElement((ContainerElement) pnode, pStyles, tag, display, parseContext);
            } else if (display == CssDisplay.PAGE_BREAK) {
                return new PageBreakElement((ContainerElement) pnode, pStyles, tag, display, parseContext);
            } else if (tag == IFRAME) {
                return new FrameElement((ContainerElement) pnode, pStyles, tag, display, parseContext);
            } else if (tag == IMG) {
                // The image source is requested early in the same way.
                if (fontCache.fileCache.supportsAsync()) {
                    CssValue source = pStyles.getCssValue("src");
                    if (source != null && source != CssDisplay.NONE) {
                        fontCache.fileCache.getItem(source.toString()); // starts loading process asynchronously
                    }
                }
                return new BitmapElement((ContainerElement) pnode, pStyles, tag, parseContext);
            } else if (tag == OBJECT) {
                return new ObjectElement((ContainerElement) pnode, pStyles, tag, parseContext);
            } else if (tag == INPUT) {
                return new FormElement((ContainerElement) pnode, pStyles, tag, parseContext);
            } else if (tag == SELECT) {
                return new SelectElement((ContainerElement) pnode, pStyles, tag, parseContext);
            } else if (tag == OPTION) {
                return new OptionElement((ContainerElement) pnode, pStyles, tag, parseContext);
            } else if (tag == HEADER) {
                return new HeadingElement((ContainerElement) pnode, pStyles, tag, parseContext);
            } else if (tag == TEXTAREA) {
                return new TextareaElement((ContainerElement) pnode, pStyles, parseContext);
            } else if (tag == BR) {
                return new BreakElement((ContainerElement) pnode, pStyles, parseContext);

            } else if (tag == FOOTNOTE || tag == ENDNOTE) { // footnote
                return new BlockElement((ContainerElement) pnode, pStyles, tag, parseContext);
            } else if (tag == FOOTNOTE_REF || tag == ENDNOTE_REF) { // link
                return new LinkElement((ContainerElement) pnode, pStyles, tag, parseContext);
            } else if (tag == MARKER) {
                return new ListElement((ContainerElement) pnode, pStyles, parseContext);
            } else if (tag == HTML) { // "html" tag --> root
                return new BoxElement((ContainerElement) pnode, pStyles, tag, display, parseContext);
            } else if (tag == PAGE_HEADER || tag == PAGE_FOOTER || tag == PAGE_BACKGROUND || tag == WATERMARK) { // page-margin boxes
                return new BlockElement((ContainerElement) pnode, pStyles, tag, parseContext);
            } else if (display == CssDisplay.INLINE) {
                // Every other inline element is a GeneratedContentElement, the kind closeAndReopen
                // reopens.
                return new GeneratedContentElement((ContainerElement) pnode, pStyles, tag, parseContext);
            } else {
                return new BoxElement((ContainerElement) pnode, pStyles, tag, display, parseContext);
            }
        }
    }

    public void setHtmlParser(HtmlStreamParser htmlParser) {
        // Needed before parsing: body opening, pending text and TOC flushing insert into this
        // parser and read its position.
        this.htmlParser = htmlParser;
    }

    @Override
    public String toString() {
        return elementStack.toString();
    }

    private void printOpenElement(Stack stack) {
        // Debug trace above level 7: indents by stack depth and prints the top's tag and computed
        // style; the top is cast to RenderElement.
        if (debugLevel > 7) {
            if (stack == null || stack.isEmpty())

            {
                return;
            }

            for (int i = 0; i < stack.size(); i++)

            {
                System.out.print("  ");
            }

            System.out.println("<" + ((ElementNode) stack.peek()).getTag() + "> " + ((RenderElement) stack.peek()).getComputedStyle());
        }
    }

    private void printCloseElement(Stack stack) {
        // Called before the pop, so the indent matches the opening line.
        if (debugLevel > 7) {
            if (stack == null || stack.isEmpty())

            {
                return;
            }

            for (int i = 0; i < stack.size(); i++)

            {
                System.out.print("  ");
            }

            System.out.println("</" + ((ElementNode) stack.peek()).getTag() + ">");
        }
    }

    /**
     * One user style sheet, from a URL or a string; important decides which applyUserStyles call,
     * the early one or the one at body opening, parses it.
     */
    public static class StyleSource {
        public URL location; // if style is file-placed
        public String content; // if style defined as string value
        public boolean important = false;

        public StyleSource(URL location, boolean important) {
            this.location = location;
            this.important = important;
        }

        public StyleSource(String content, boolean important) {
            this.content = content;
            this.important = important;
        }

        boolean isUrlSource() {
            return null != location;
        }
    }

}
