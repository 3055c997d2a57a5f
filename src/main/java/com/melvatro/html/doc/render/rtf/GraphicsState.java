/*
 * Keeps the drawing state and the position of the page being painted, and sends shapes, text and
 * images to a small set of primitive methods that subclasses replace. beginPage fixes the page
 * geometry: the slice of the document the page shows, the top and bottom limits of that slice, and
 * a current position shifted so that document coordinates land below the header. Renders move the
 * current position with pushPosition and popPosition. Shape helpers offset each shape by that
 * position before calling drawShape or fillShape, while the text helpers pass their coordinates
 * through unchanged. Colours, stroke, font, alpha, clip and transform are saved and restored as a
 * group on one stack, with separate stacks for colour, opacity and clip. Links, anchors, bookmarks
 * and document attributes are collected into sets and maps. The structure calls (tables, rows,
 * lists, text runs, boxes) push and pop a stack of open tags that must be closed in reverse order.
 */
package com.melvatro.html.doc.render.rtf;

import com.melvatro.CustomTag;
import com.melvatro.MELVATRO;
import com.melvatro.PageMargins;
import com.melvatro.PageSize;
import com.melvatro.StatusMessage;
import com.melvatro.cache.CacheItem;
import com.melvatro.cache.img.CachedImage;
import com.melvatro.fonts.FontMetrics;
import com.melvatro.html.doc.Color2;
import com.melvatro.html.doc.ComputedStyle;
import com.melvatro.html.doc.ComputedStyle.TextAlign;
import com.melvatro.html.doc.render.AnnotationGroup;
import com.melvatro.html.doc.render.BlockRender;
import com.melvatro.html.doc.render.Renderer;
import com.melvatro.html.doc.util.LayoutBox;
import com.melvatro.html.doc.util.Rectangle2;
import com.melvatro.rtf.RtfCell;
import com.melvatro.util.Licensing.LicenseInfo;

import java.awt.BasicStroke;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;

/**
 * Layout state that also paints: keeps the drawing state (colours, stroke, font, alpha, clip,
 * transform, rendering hints) on stacks, the page geometry, links, anchors and bookmarks, and the
 * page breaks. Shapes, text and images are handed to the backend through a few primitives
 * (drawShape, fillShape, drawString, drawImage) that a backend (PdfCanvas, the image and RTF states)
 * overrides; the base keeps the state and records nothing on a page of its own.
 */
public class GraphicsState extends LayoutState {

    /** One option of a list form field. */
    public static class Entry {
        public final String label;
        public final String value;
        public final boolean selected;

        public Entry(String label, String value, boolean selected) {
            this.label = label;
            this.value = value;
            this.selected = selected;
        }
    }

    /** A drawing state saved by save() and put back by restore(). */
    protected static class Saved {
        /**
         * Holds the drawing fields one for one. lineWidth is not kept, because restore takes it
         * from the saved stroke.
         */
        Color2 color, fillColor, strokeColor, background;
        BasicStroke stroke;
        FontMetrics font;
        float alpha;
        Shape clip;
        AffineTransform transform;
        int fontStyle;
    }

    public Vector<StatusMessage> messages;
    /**
     * Used as a divisor for the page's available height, so the constructor turns zero or negative
     * values into 1. beginPage replaces it only when it is given a positive scaling.
     */
    public float scale = 1f;
    /**
     * Holds the dpi argument of the constructor.
     */
    public float floatValue;
    public float availableWidth;
    /**
     * Printable page height in layout units, as computed by beginPage. The layout limit that
     * getAvailableHeight returns is the inherited available value instead, and only
     * setAvailableHeight updates both.
     */
    public float availableHeight;
    public PageSize pageSize;
    public PageSize currentPageSize;
    public PageMargins pageMargins;
    public boolean landscape;
    /**
     * Read by needsTextOutput. setRenderFlags and setTextMode overwrite it.
     */
    public boolean textOutput = true;
    public boolean widthChanged;
    public BreakPoint currentBreak;
    public int breakY;
    public int sliceStart;
    public int sliceHeight;
    public ArrayList<AnnotationGroup> annotationGroups;
    /**
     * Kept equal to the current stroke's width by setStroke and restore, and used by setDash to
     * scale its dash lengths.
     */
    public float lineWidth = 1f;
    public int fillRule;
    public int fillColorMark;
    public float remaining;
    public String documentTitle, author, subject, keywords;
    /**
     * The save and restore stack. resetPageState empties it, after which restore does nothing.
     */
    public Stack<Saved> stateStack = new Stack<>();
    public Stack<Saved> savedStates = new Stack<>();

    /**
     * Starts black, and clearPaint returns to black. The shown setters never store null here,
     * because setColor ignores null.
     */
    protected Color2 color = new Color2(0, 0, 0);
    /**
     * When null, getFillColor falls back to the drawing colour.
     */
    protected Color2 fillColor;
    protected Color2 strokeColor;
    protected Color2 background;
    protected BasicStroke stroke = new BasicStroke(1f);
    protected FontMetrics font;
    protected int fontStyle;
    protected float alpha = 1f;
    /**
     * Null means nothing is clipped. clipPath only narrows it, and resetClip, popClip or restore
     * widen it again.
     */
    protected Shape clip;
    /**
     * Changed in place by concatTransform, which is why save keeps a copy and getTransform hands
     * one out.
     */
    protected AffineTransform transform = new AffineTransform();
    protected final Map<RenderingHints.Key, Object> hints = new HashMap<>();
    /**
     * Filled by clearColor and emptied by restoreColor. An unmatched restoreColor leaves the
     * colour as it is.
     */
    protected final Stack<Color2> colorStack = new Stack<>();
    protected final Stack<Float> alphaStack = new Stack<>();
    protected final Stack<Shape> clipStack = new Stack<>();
    /**
     * Only names are kept: the y positions passed to addAnchor are not stored here.
     */
    protected final Set<String> anchorNames = new HashSet<>();
    protected final Set<String> linkTargets = new HashSet<>();
    /**
     * The href of the link being written. addLink sets it, and endLink or endAnnotation clear it.
     * hasLink() and needsLink read it.
     */
    protected String pendingLink;
    protected String destinationName;
    protected TextAlign align;
    protected String verticalAlign;
    protected boolean lineBreak;
    /**
     * Set back to true by beginPage and markEmpty. Every base drawing primitive and addFormField
     * clear it, so isEmpty tells whether the page has been painted on.
     */
    protected boolean empty = true;
    protected boolean blocked = true;
    protected boolean customTagMode;
    protected boolean layoutMode;
    /**
     * When true, finishLayout sorts the break points before marking the layout finished.
     */
    protected boolean sortBreaks = true;
    protected float baseScale = 1f;
    protected final Map<String, String> attributes = new HashMap<>();
    protected final Map<String, String> metadata = new HashMap<>();
    protected final List<Object[]> bookmarks = new ArrayList<>();
    /**
     * Structure tags opened by startTag. closeTag pops one per call, so start and end calls must
     * pair up in reverse order.
     */
    protected final Stack<LayoutState.StructTag> openTags = new Stack<>();
    protected RtfCell[] currentRow;
    /**
     * Holds left, top, right and bottom in that order. setInsets replaces the whole array rather
     * than writing into it.
     */
    protected int[] insets = new int[4];
    protected boolean breakAllowed = true;
    protected boolean namedBoxes;
    protected boolean controlEnabled = true;
    protected boolean controlChecked;
    protected ComputedStyle.FloatSide floatSide;
    protected LicenseInfo license;

    /**
     * The layout width and the available height go to the inherited state. The break point list is
     * created fresh so that finishLayout always has a list to sort.
     */
    public GraphicsState(MELVATRO melvatro, DocumentRenderer doc, float dpi, float scale, float width, float available, Vector<StatusMessage> messages) {
        super(melvatro, doc, width, available);
        this.floatValue = dpi;
        this.scale = scale <= 0 ? 1f : scale;
        this.messages = messages == null ? new Vector<>() : messages;
        this.breakPoints = new ArrayList<>();
    }

    // ------------------------------------------------------------ pages and layout phases

    public void beginPage(int pageNumber, PageSize pageSize, DocumentRenderer doc, float scaling, int offsetY, int maxWidth,
                          float headerHeight, float footerHeight, float pageGap) {
        // Page size is chosen in this order: the explicit size, then the previous size when there
        // is no document renderer, then the document's size for this page number.
        this.pageSize = pageSize != null ? pageSize : doc == null ? this.pageSize : doc.pageSizeAt(pageNumber);
        this.currentPageSize = this.pageSize;
        // Margins come only from the document renderer. Without one, the margins of the previous
        // page stay in force.
        if (doc != null) {
            this.pageMargins = doc.pageMarginsAt(pageNumber);
        }
        if (scaling > 0) {
            this.scale = scaling;
        }
        this.availableWidth = maxWidth;
        // Example: a page 842 high with 36 top and bottom margins at scale 1, a 20 header, a 20
        // footer and no gap gives (842 - 72) / 1 - 40 = 730. The value is left unchanged when the
        // size or margins are missing.
        if (this.pageSize != null && pageMargins != null) {
            availableHeight = (this.pageSize.height - pageMargins.top - pageMargins.bottom) / this.scale - headerHeight - footerHeight - pageGap;
        }
        // maxWidth is the height of the document slice this page shows (from offsetY); the page
        // keeps the width the driver pushed, and its flow starts below the header
        float pageWidth = getCurrentWidth();
        // The width is read before reset() and set again after it, so the page keeps the width the
        // driver pushed whatever reset clears.
        reset();
        setWidth(pageWidth);
        // Example: with a 20 header and a 700 slice, pageBottom is 720. With maxWidth 0, the 730
        // available height above gives 750.
        pageBottom = headerHeight + (maxWidth > 0 ? maxWidth : availableHeight);
        pageTop = headerHeight;
        // the limit text boxes stop at (LayoutState.lastWidth): the slice's bottom
        lastWidth = pageBottom;
        setAvailable(pageBottom);
        baseline = offsetY;
        // Example: with a 20 header and offsetY 1500, the y position starts at -1480. Content at
        // document y 1500 therefore lands at page y 20, just below the header.
        currentPosition = new LayoutBox(0f, headerHeight - offsetY);
        empty = true;
    }

    public void beginLayoutPage(int pageNumber, PageSize pageSize, DocumentRenderer doc, float scaling, int offsetY, int maxWidth,
                                float headerHeight, float footerHeight, float pageGap) {
        beginPage(pageNumber, pageSize, doc, scaling, offsetY, maxWidth, headerHeight, footerHeight, pageGap);
    }

    /** Page set-up for measuring only: nothing is painted. */
    public void beginPageMeasure(int pageNumber, PageSize pageSize, DocumentRenderer doc, float scaling, int offsetY, int maxWidth,
                                 float headerHeight, float footerHeight, float pageGap) {
        // The flag is set before the page is set up and stays on until endPage, and isHidden
        // reports it in the meantime.
        measuring = true;
        beginPage(pageNumber, pageSize, doc, scaling, offsetY, maxWidth, headerHeight, footerHeight, pageGap);
    }

    public void endPage() {
        measuring = false;
    }

    public void beginLayout() {
        layoutMode = true;
    }

    public void beginFloatLayout(float width) {
        beginLayout();
        pushWidth(width);
    }

    public void beginFixedLayout(float width) {
        beginFloatLayout(width);
    }

    public void endLayout() {
        layoutMode = false;
    }

    public void setLayoutMode(boolean on) {
        layoutMode = on;
    }

    /**
     * The sort can be turned off with setSortBreaks(false). In both cases the inherited finished
     * flag is set last.
     */
    public void finishLayout() {
        if (sortBreaks) {
            sortBreaks(false);
        }
        finished = true;
    }

    public void setSortBreaks(boolean sort) {
        sortBreaks = sort;
    }

    public boolean isPaginated() {
        return true;
    }

    public boolean needsTextOutput() {
        return textOutput;
    }

    /**
     * Does nothing here. finish, closeDocument and write all end in this call, so a subclass that
     * overrides flush is reached from each of them. write never uses its stream in this class.
     */
    public void flush() throws IOException {
    }

    public void finish() throws IOException {
        flush();
    }

    public void closeDocument() throws IOException {
        finish();
    }

    /** Writes the finished document; a state without a backend has nothing to write. */
    public void write(OutputStream out) throws IOException {
        flush();
    }

    /**
     * Only the stacks, the clip, the alpha and the transform are reset. Colours, stroke, font and
     * the current position carry over to the next page.
     */
    public void resetPageState() {
        stateStack.clear();
        colorStack.clear();
        alphaStack.clear();
        clipStack.clear();
        clip = null;
        alpha = 1f;
        transform = new AffineTransform();
    }

    public void tick() throws IOException {
        checkTermination();
    }

    // ------------------------------------------------------------ positions

    /**
     * Moves the current position by the offset; popPosition moves it back. The offsets are kept
     * as copies, so a caller changing its point afterwards does not upset the stack.
     */
    @Override
    public void pushPosition(LayoutBox lb) {
        LayoutBox offset = lb == null ? new LayoutBox(0f, 0f) : new LayoutBox(lb.getX(), lb.getY());
        positionStack.push(offset);
        // The first push on a page without a position starts from (0, -baseline), the same point
        // getBaselinePoint reports when nothing is set.
        if (currentPosition == null) {
            currentPosition = new LayoutBox(0f, -baseline);
        }
        // Example: pushing (10, 5) onto a position of (0, -1480) moves it to (10, -1475), and
        // popPosition subtracts the same (10, 5) again.
        currentPosition.add(offset);
    }

    @Override
    public void popPosition() {
        // An extra pop on an empty stack is ignored, so the position stays where it is.
        if (positionStack.isEmpty()) {
            return;
        }
        LayoutBox last = positionStack.pop();
        if (currentPosition != null) {
            // The popped offset is subtracted from whatever the position is now. If setPosition
            // replaced the position in between, the offset is taken off the new position.
            currentPosition.add(new LayoutBox(-last.getX(), -last.getY()));
        }
    }

    /** The current position: the page's baseline offset moved by all pushed offsets. */
    @Override
    public LayoutBox getBaselinePoint() {
        // Returns a copy, so a caller changing the returned box does not move the current
        // position.
        return currentPosition == null ? new LayoutBox(0f, -baseline) : new LayoutBox(currentPosition.getX(), currentPosition.getY());
    }

    public float getCurrentY() {
        return getBaselinePoint().getY();
    }

    /** Places the current position at a point of the document (the drivers' page-margin boxes); the page starts at baseline. */
    public void setPosition(LayoutBox position) {
        // Example: with baseline 1500, the document point (0, 1600) becomes a position of (0,
        // 100). Null clears the position, so the next push restarts from (0, -baseline).
        currentPosition = position == null ? null : new LayoutBox(position.getX(), position.getY() - baseline);
    }

    /**
     * A translate is a push, so each translate must be undone with popPosition.
     */
    public void translate(LayoutBox by) {
        pushPosition(by);
    }

    /**
     * Both getHeight and getAvailableHeight return the inherited layout limit, not the
     * availableHeight field.
     */
    public float getHeight() {
        return available;
    }

    /** The limit the flow is drawn within (the page's slice, below its header); drivers save and restore it. */
    public float getAvailableHeight() {
        return available;
    }

    public void setAvailableHeight(float h) {
        availableHeight = h;
        setAvailable(h);
    }

    /**
     * Example: a limit of 750 with the current y at 600 leaves 150. The result goes negative once
     * the position passes the limit.
     */
    public float getRemainingSpace() {
        return available - getCurrentY();
    }

    public float getLeftSpace() {
        return getBaselinePoint().getX();
    }

    /**
     * Writes the inherited offset field.
     */
    public void setHorizontalMargin(float margin) {
        offset = margin;
    }

    public float getBaseScale() {
        return baseScale;
    }

    public void setBaseScale(float s) {
        baseScale = s;
    }

    /** Opens the page's whole printable height (layout units) to the page-margin boxes painted after the body. */
    public void applyZoom(float height) {
        // Removes the slice limits, so the top is 0 and the bottom, text limit and available
        // height all become the given height.
        pageTop = 0;
        pageBottom = lastWidth = height;
        setAvailableHeight(height);
    }

    // ------------------------------------------------------------ colours, strokes, fonts

    public Color2 getColor() {
        return color;
    }

    public Color2 getCurrentColor() {
        return color;
    }

    public void setColor(Color2 c) {
        if (c != null) {
            color = c;
        }
    }

    public void setPaint(Color2 c) {
        setColor(c);
    }

    public void clearPaint() {
        color = new Color2(0, 0, 0);
    }

    public void clearColor() {
        colorStack.push(color);
    }

    public void restoreColor() {
        if (!colorStack.isEmpty()) {
            setColor(colorStack.pop());
        }
    }

    public Color2 getFillColor() {
        return fillColor != null ? fillColor : color;
    }

    /**
     * Null is allowed here and makes fills use the drawing colour again.
     */
    public void setFillColor(Color2 c) {
        fillColor = c;
    }

    /**
     * Sets the drawing colour too, except when the colour is null, since setColor skips null.
     */
    public void setStrokeColor(Color2 c) {
        strokeColor = c;
        setColor(c);
    }

    public Color2 getBackground() {
        return background;
    }

    public void setBackground(Color2 c) {
        background = c;
    }

    public Color2 getBackgroundColor() {
        return background;
    }

    public void setBackgroundColor(Color2 c) {
        background = c;
    }

    /**
     * A null stroke is ignored. Otherwise lineWidth follows the new stroke's width.
     */
    public void setStroke(BasicStroke s) {
        if (s != null) {
            stroke = s;
            lineWidth = s.getLineWidth();
        }
    }

    public float getLineWidth() {
        return lineWidth;
    }

    /**
     * Example: with a line width of 2, dashed gives 6 on and 6 off, or 1 on and 6 off when
     * continuous. Not dashed gives a plain solid stroke of width 2, which drops any caps, joins or
     * dashes set earlier.
     */
    public void setDash(boolean dashed, boolean continuous) {
        setStroke(dashed ? new BasicStroke(lineWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f,
                new float[]{continuous ? 1f : 3f * lineWidth, 3f * lineWidth}, 0f) : new BasicStroke(lineWidth));
    }

    public Object getRenderingHint(RenderingHints.Key key) {
        return hints.get(key);
    }

    public void setRenderingHint(RenderingHints.Key key, Object value) {
        hints.put(key, value);
    }

    /**
     * Only stored in the hints map, for a subclass to read back with getRenderingHint.
     */
    public void setSmoothing(boolean on) {
        setRenderingHint(RenderingHints.KEY_ANTIALIASING, on ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
    }

    public void setFont(FontMetrics f) {
        if (f != null) {
            font = f;
        }
    }

    /**
     * With no font set the size is 0.
     */
    public float getFontSize() {
        return font == null ? 0 : font.size;
    }

    public void setFontStyle(int style) {
        fontStyle = style;
    }

    public void restoreFontStyle(int style) {
        fontStyle = style;
    }

    /**
     * Font family, char spacing, language and the other document settings go into the same
     * attributes map that getDocumentSettings returns.
     */
    public void setFontFamily(String family) {
        attributes.put("font-family", family);
    }

    public void setAlpha(float a) {
        alpha = a;
    }

    public void resetAlpha() {
        alpha = 1f;
    }

    /**
     * Opacities multiply. Example: an alpha of 0.5 followed by setOpacity(0.5) gives 0.25, and
     * restoreOpacity brings back 0.5. With nothing pushed, restoreOpacity returns to 1.
     */
    public void setOpacity(float a) {
        alphaStack.push(alpha);
        setAlpha(alpha * a);
    }

    public void restoreOpacity() {
        setAlpha(alphaStack.isEmpty() ? 1f : alphaStack.pop());
    }

    // ------------------------------------------------------------ save / restore, clip, transform

    public void save() {
        // Only the transform is copied, because concatTransform changes it in place. Without the
        // copy, restore would bring back the already changed matrix.
        Saved s = new Saved();
        s.color = color;
        s.fillColor = fillColor;
        s.strokeColor = strokeColor;
        s.background = background;
        s.stroke = stroke;
        s.font = font;
        s.alpha = alpha;
        s.clip = clip;
        s.transform = new AffineTransform(transform);
        s.fontStyle = fontStyle;
        stateStack.push(s);
    }

    public void restore() {
        // A restore without a matching save is ignored.
        if (stateStack.isEmpty()) {
            return;
        }
        Saved s = stateStack.pop();
        color = s.color;
        fillColor = s.fillColor;
        strokeColor = s.strokeColor;
        background = s.background;
        stroke = s.stroke;
        lineWidth = stroke.getLineWidth();
        font = s.font;
        alpha = s.alpha;
        clip = s.clip;
        transform = s.transform;
        fontStyle = s.fontStyle;
    }

    public void saveState() {
        save();
    }

    public void restoreState() {
        restore();
    }

    /**
     * pushClip stores the current clip as it stands. popClip first calls resetClip, which
     * subclasses can override, and then takes the stored clip back, or null when none is stored.
     */
    public void pushClip() {
        clipStack.push(clip);
    }

    public void popClip() {
        // the backend drops the clip set since pushClip (PdfCanvas: the saved state of the clip)
        resetClip();
        clip = clipStack.isEmpty() ? null : clipStack.pop();
    }

    /** Whether the body's paint is clipped to the page's slice. */
    public boolean sliceClipped;

    /** Clips what the body paints next to the page's slice (pageTop to pageBottom), or ends that clip. */
    public void clipToSlice(boolean on) {
        if (on) {
            pushClip();
            // The rectangle is given relative to the current position. Example: with pageTop 20,
            // pageBottom 720 and a current y of -1480, it runs from y 1500 with height 700, which
            // is page y 20 to 720 once the position is added. The 30000-wide band starting 10000
            // left of the origin leaves x in effect unclipped.
            clipPath(new Rectangle2D.Float(-px() - 10000f, pageTop - py(), 30000f, pageBottom - pageTop));
        } else {
            popClip();
        }
        sliceClipped = on;
    }

    public void clip(Shape s) {
        clipPath(s);
    }

    /**
     * The first clip is kept as given. Each later shape is intersected with the clip so far, so
     * the clip can only shrink until it is reset, popped or restored.
     */
    public void clipPath(Shape s) {
        if (clip == null) {
            clip = s;
        } else {
            java.awt.geom.Area a = new java.awt.geom.Area(clip);
            a.intersect(new java.awt.geom.Area(s));
            clip = a;
        }
    }

    public void clipRect(int x, int y, int w, int h) {
        clipPath(new Rectangle2D.Float(x, y, w, h));
    }

    public void clipPolygon(int[] xs, int[] ys, int n) {
        clipPath(new java.awt.Polygon(xs, ys, n));
    }

    public void resetClip() {
        clip = null;
    }

    public AffineTransform getTransform() {
        return new AffineTransform(transform);
    }

    /**
     * The matrix is changed in place, and the new transform is applied before the existing one.
     */
    public void concatTransform(AffineTransform t) {
        transform.concatenate(t);
    }

    public void resetTransform() {
        transform = new AffineTransform();
    }

    // ------------------------------------------------------------ drawing primitives (backend)

    /** Strokes a shape given in the current position's coordinates; a backend draws it. */
    public void drawShape(Shape s) {
        // The base primitives only record that the page is no longer empty, and subclasses do the
        // actual drawing.
        empty = false;
    }

    /** Fills a shape given in the current position's coordinates; a backend fills it. */
    public void fillShape(Shape s) {
        empty = false;
    }

    public void drawString(String s, int x, int y) {
        empty = false;
    }

    /**
     * Fills a shape given in the current position's coordinates with a gradient whose points are
     * page coordinates; a backend without gradients fills it with the start colour.
     */
    public void fillGradient(GradientFill gradient, Shape s) {
        // Fills through fill, which adds the current position, and then puts the colour back. A
        // null start colour is skipped by setColor, so the shape is filled with the current
        // colour.
        Color2 saved = getColor();
        setColor(gradient.startColor);
        fill(s);
        setColor(saved);
    }

    public void drawImage(CachedImage image, int x, int y, int w, int h, int sw, int sh, int id) {
        empty = false;
    }

    // ------------------------------------------------------------ derived drawing

    protected float px() {
        return getBaselinePoint().getX();
    }

    protected float py() {
        return getCurrentY();
    }

    public void draw(Shape s) {
        // Example: a shape at (5, 5) with the current position at (10, -1475) reaches drawShape at
        // (15, -1470).
        drawShape(AffineTransform.getTranslateInstance(px(), py()).createTransformedShape(s));
    }

    public void fill(Shape s) {
        fillShape(AffineTransform.getTranslateInstance(px(), py()).createTransformedShape(s));
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        draw(new Line2D.Float(x1, y1, x2, y2));
    }

    public void drawRect(int x, int y, int w, int h) {
        draw(new Rectangle2D.Float(x, y, w, h));
    }

    public void drawRect(float x, float y, float w, float h) {
        draw(new Rectangle2D.Float(x, y, w, h));
    }

    public void drawRectF(float x, float y, float w, float h) {
        drawRect(x, y, w, h);
    }

    public void strokeRect(int x, int y, int w, int h) {
        drawRect(x, y, w, h);
    }

    public void fillRect(int x, int y, int w, int h) {
        fill(new Rectangle2D.Float(x, y, w, h));
    }

    public void fillRectF(float x, float y, float w, float h) {
        fill(new Rectangle2D.Float(x, y, w, h));
    }

    public void fill(float x, float y, float w, float h) {
        fillRectF(x, y, w, h);
    }

    public void fill(int x, int y, float w, float h) {
        fillRectF(x, y, w, h);
    }

    /**
     * Despite the shape name, this overload fills an ellipse inside the given box.
     */
    public void fillShape(float x, float y, float w, float h) {
        fill(new Ellipse2D.Float(x, y, w, h));
    }

    public void drawOval(int x, int y, int w, int h) {
        draw(new Ellipse2D.Float(x, y, w, h));
    }

    public void fillOval(int x, int y, int w, int h) {
        fill(new Ellipse2D.Float(x, y, w, h));
    }

    public void drawPolygon(int[] xs, int[] ys, int n) {
        draw(new java.awt.Polygon(xs, ys, n));
    }

    public void fillPolygon(int[] xs, int[] ys, int n) {
        fill(new java.awt.Polygon(xs, ys, n));
    }

    /**
     * Only the first n points are used and the path is left open, so n points give n - 1 segments.
     * With n of 0, an empty path still reaches drawShape.
     */
    public void drawPolyline(int[] xs, int[] ys, int n) {
        GeneralPath p = new GeneralPath();
        for (int i = 0; i < n; i++) {
            if (i == 0) {
                p.moveTo(xs[i], ys[i]);
            } else {
                p.lineTo(xs[i], ys[i]);
            }
        }
        draw(p);
    }

    private static Shape roundRect(int x, int y, int w, int h, int[] rx, int[] ry) {
        // Only the first radius of each array is used, doubled into an arc size. Example: rx {4}
        // with no ry gives an 8 by 8 arc.
        float arcW = rx == null || rx.length == 0 ? 0 : rx[0] * 2f;
        float arcH = ry == null || ry.length == 0 ? arcW : ry[0] * 2f;
        return new java.awt.geom.RoundRectangle2D.Float(x, y, w, h, arcW, arcH);
    }

    public void drawRoundRect(int x, int y, int w, int h, int[] rx, int[] ry, boolean fillToo) {
        Shape s = roundRect(x, y, w, h, rx, ry);
        // The fill comes first, so the outline is painted over it.
        if (fillToo) {
            fill(s);
        }
        draw(s);
    }

    public void fillRoundRect(int x, int y, int w, int h, int[] rx, int[] ry) {
        fill(roundRect(x, y, w, h, rx, ry));
    }

    /** Draws text with its baseline at (x, y) on the page: renders pass points taken from getBaselinePoint. */
    public void drawText(String s, int x, int y) {
        // Unlike draw and fill, no current-position offset is added to text coordinates.
        drawString(s, x, y);
    }

    /**
     * The float x is cast to int, which truncates toward zero: 12.9 becomes 12.
     */
    public void drawText(String s, float x, int y) {
        drawText(s, (int) x, y);
    }

    public void drawStringAt(String s, float x, int y) {
        drawText(s, (int) x, y);
    }

    public void drawString(String s, float x, float y) {
        drawText(s, (int) x, (int) y);
    }

    public void drawStringF(String s, float x, float y) {
        drawString(s, (int) x, (int) y);
    }

    /** An image with its anchor, alternative text and RTF data; a linkable image carries its anchor as a link. */
    public void drawImage(CachedImage image, int x, int y, int w, int h, int index, String anchor, String alt,
                          boolean pageBreakInside, String rtfData, boolean linkable) {
        // The image is drawn at its given size, because the source size is set to w and h. Only
        // the anchor name is recorded, and only when the image is linkable and has an anchor.
        drawImage(image, x, y, w, h, w, h, index);
        if (linkable && anchor != null) {
            addAnchorRect(new Rectangle2(x, y, w, h), anchor);
        }
    }

    public void drawImage(CachedImage image, int x, int y, int w, int h) {
        // This overload is the only image call that adds the current position, and it passes -1 as
        // the index.
        drawImage(image, (int) (px() + x), (int) (py() + y), w, h, w, h, -1);
    }

    public void drawImageWithLink(CachedImage image, int x, int y, int w, int h, int id, String reference, String altText,
                                  String title, String href, boolean isSVG) {
        drawImage(image, x, y, w, h, w, h, id);
        if (href != null) {
            addLinkRect(new Rectangle2(x, y, w, h), title, null, href);
        }
    }

    public void commitDrawing() {
    }

    public void endDrawing() {
    }

    public void closePath() {
    }

    public boolean isEmpty() {
        return empty;
    }

    public void markEmpty() {
        empty = true;
    }

    public void setCharSpacing(float spacing, String text) {
        attributes.put("char-spacing", Float.toString(spacing));
    }

    // ------------------------------------------------------------ links, anchors, bookmarks, metadata

    public void addAnchor(String name) {
        // The base stores only the name, so the current y is not kept. A null name is skipped.
        addAnchor(getCurrentY(), name);
    }

    public void addAnchor(float y, String name) {
        if (name != null) {
            anchorNames.add(name);
        }
    }

    public boolean hasAnchor(String name) {
        return anchorNames.contains(name);
    }

    public void setAnchor(String reference) {
        addAnchor(reference);
    }

    public void setDestinationName(String name) {
        destinationName = name;
        addAnchor(name);
    }

    public void addLinkTarget(String href) {
        if (href != null) {
            linkTargets.add(href);
        }
    }

    public void addLink(String href) {
        // A null href clears the pending link and records no target.
        pendingLink = href;
        addLinkTarget(href);
    }

    public boolean hasLink(String href) {
        return linkTargets.contains(href);
    }

    public boolean hasLink() {
        return pendingLink != null;
    }

    public boolean needsLink() {
        return pendingLink != null;
    }

    /** A link from a line box to an anchor of the document. */
    public void addLink(int kind, String text, String href, AnnotationGroup line) {
        // Without a line box, the link rectangle has zero size at the current position.
        addLinkRect(new Rectangle2(px(), py(), line == null ? 0 : line.width, line == null ? 0 : line.getHeight()), text, null, href);
    }

    public void addLinkRect(Rectangle2 r, String text, URL url, String href) {
        // The base keeps only the target href. The rectangle, text and URL are left to subclasses.
        addLinkTarget(href);
    }

    public void addAnchorRect(Rectangle2 r, String href) {
        addAnchor(r.getY(), href);
    }

    public void endLink(boolean last, int lineIndex) {
        pendingLink = null;
    }

    public void addBookmark(String title, boolean open) {
        if (title != null) {
            addAnchor(title);
        }
    }

    /** A bookmark (outline entry) at the current position; level 1 is the top level. */
    public void addBookmark(int level, String name, String href, BlockRender render) {
        // Each entry holds the level, name, href and current y, in that order. Only a non-empty
        // name is also recorded as an anchor.
        bookmarks.add(new Object[]{level, name, href, getCurrentY()});
        if (name != null && name.length() > 0) {
            addAnchor(name);
        }
    }

    /** A link of the given size at the current position; closed by endLink. */
    public void addLink(String href, boolean external, String text, float width, int height, int lineIndex,
                        boolean pageBreakInside, String mode) {
        // The link rectangle has the given width and height at the current position, and stays
        // pending until endLink.
        pendingLink = href;
        addLinkRect(new Rectangle2(px(), py(), width, height), text, null, href);
    }

    /** An annotation area of the given size at the current position (a link without a target). */
    public void addAnnotation(String href, float width, int height, int lineIndex, boolean pageBreakInside, String mode) {
        if (href != null) {
            addLink(href, false, null, width, height, lineIndex, pageBreakInside, mode);
        }
    }

    public void addMetadata(String tag, String value) {
        metadata.put(tag, value);
    }

    public void addInfo(String info) {
        attributes.put("info", info);
    }

    /** A document attribute; the backend writes it as metadata. */
    public void setAttribute(String name, String value) {
        // The value goes into both the attributes map and the metadata map.
        attributes.put(name, value);
        addMetadata(name, value);
    }

    public void setAuthor(String a) {
        author = a;
    }

    public void setKeywords(String k) {
        keywords = k;
    }

    public void setLanguage(String lang) {
        attributes.put("lang", lang);
    }

    public void setPageLabel(String label) {
        attributes.put("page-label", label);
    }

    public void setFirstPageNumber(int n) {
        attributes.put("first-page", Integer.toString(n));
    }

    public void setHyperlinksDisabled(boolean off) {
        attributes.put("links", off ? "off" : "on");
    }

    public void setOutlinesFromAnchors(boolean on) {
        attributes.put("outlines", on ? "anchors" : "none");
    }

    public void setLicense(LicenseInfo info) {
        license = info;
    }

    /** A form field (text, check box, list ...) over the rectangle; the backend builds it. */
    public void addFormField(int type, Rectangle2 rect, String value, String name, boolean checked, List<Entry> entries,
                             boolean multiline, boolean readOnly, int maxLength, int flags, String fontFamily,
                             String sampleText, String tooltip, String action, String format) {
        empty = false;
    }

    /** Draws a form control's value as plain text at the baseline. */
    public void drawFormValue(String value, int height, int baseline, boolean pageBreakInside, String format) {
        // The text starts at x 0 on the given baseline and is not offset by the current position.
        // A null value draws nothing.
        if (value != null) {
            drawText(value, 0, baseline);
        }
    }

    /** Background and edges of the table being written; row and cell calls follow. */
    public void setTableStyle(Color2 background, boolean leftAligned, int width, float indent, int marginBottom, int borderLeft,
                              int marginRight, int borderRight, String title, boolean pageBreakInside, String dir) {
        // Example: borderLeft 1, marginRight 4, borderRight 1 and marginBottom 6 give insets of 1,
        // 0, 5 and 6. A null background clears the current one, because setBackground accepts
        // null.
        setBackground(background);
        setInsets(borderLeft, 0, marginRight + borderRight, marginBottom);
    }

    public void addAttachment(Rectangle2 r, CacheItem item, String label, String title) {
        addLinkTarget(label);
    }

    public void addImageItem(Rectangle2 r, CacheItem item, String reference, String altText) throws IOException {
        addLinkTarget(reference);
    }

    public void addPageMarker(int pageWidth, String pageReference, String connId, Renderer renderer) {
        addAnchor(pageReference);
    }

    /** Whether the document names boxes (targets of page references) to collect after layout. */
    public void setNamedBoxes(boolean named) {
        namedBoxes = named;
    }

    public boolean hasNamedBoxes() {
        // The result is also true once any anchor has been recorded, even without
        // setNamedBoxes(true).
        return namedBoxes || !anchorNames.isEmpty();
    }

    // ------------------------------------------------------------ modes

    public boolean isBlocked() {
        return blocked;
    }

    public boolean isSuppressed() {
        return suppressed;
    }

    /** Whether values are left unpainted: while measuring, or where form controls become fields that show them. */
    public boolean isHidden() {
        return measuring || isFormControl();
    }

    public boolean isRtf() {
        return false;
    }

    public boolean isPlainText() {
        return false;
    }

    public boolean isTextMode() {
        return false;
    }

    public boolean isFormMode() {
        return false;
    }

    public boolean isFormControl() {
        return false;
    }

    public boolean isCustomTagMode() {
        return customTagMode;
    }

    public void setCustomTagMode(boolean on) {
        customTagMode = on;
    }

    public boolean isUnderlined() {
        return false;
    }

    public boolean isCompressed() {
        return true;
    }

    public boolean isEncrypted() {
        return false;
    }

    public Map<String, String> getDocumentSettings() {
        // Returns the live map rather than a copy, so changes made by the caller change this
        // state's settings.
        return attributes;
    }

    // ------------------------------------------------------------ structure (blocks, boxes, text, tables, lists)

    /** Opens a structure element (table cell, list, ...); closed by the matching end call. */
    public void startTag(LayoutState.StructTag tag, boolean artifact, Object source, String title, float x, float y,
                         boolean pageBreakInside, String dir) {
        // Each start pushes one tag and begins a block. closeTag ends a block even when there was
        // no tag left to pop.
        openTags.push(tag);
        beginBlock();
    }

    /** An empty cell standing for the continuation of a cell spanning rows above. */
    public void addBreakCell(LayoutState.StructTag tag, boolean artifact, Object source, String title, float x, float y,
                             boolean pageBreakInside, String dir) {
        // Opens and closes the tag at once, which leaves an empty element.
        startTag(tag, artifact, source, title, x, y, pageBreakInside, dir);
        closeTag();
    }

    public void closeTag() {
        if (!openTags.isEmpty()) {
            openTags.pop();
        }
        endBlock();
    }

    public void startTable(RtfCell[] cells, Color2 background, boolean keepTogether, boolean keepWithNext, boolean header,
                           String title, float x, float y, boolean pageBreakInside, String dir) {
        // Opens two tags, the table and its first row. endRow has to close the row before endTable
        // closes the table.
        startTag(LayoutState.StructTag.Table, false, null, title, x, y, pageBreakInside, dir);
        startRow(cells, background, keepTogether, keepWithNext, header, title, x, y, pageBreakInside, dir);
    }

    public void startRow(RtfCell[] cells, Color2 background, boolean keepTogether, boolean keepWithNext, boolean header,
                         String title, float x, float y, boolean pageBreakInside, String dir) {
        // The row's cells stay current until endRow. A row background stays the current background
        // afterwards, because nothing here restores it.
        currentRow = cells;
        if (background != null) {
            setBackground(background);
        }
        startTag(LayoutState.StructTag.TR, false, null, title, x, y, pageBreakInside, dir);
    }

    public void addCellBackground(Color2 background) {
        setBackground(background);
    }

    public void startList(boolean ordered, int type, int start, int id, String title, float x, float y, boolean pageBreakInside, String dir) {
        startTag(LayoutState.StructTag.L, false, null, title, x, y, pageBreakInside, dir);
    }

    public void startListItem(int level, boolean ordered, String number, int listId, String title, float x, float y,
                              boolean pageBreakInside, String dir) {
        startTag(LayoutState.StructTag.LI, false, null, title, x, y, pageBreakInside, dir);
    }

    /** Opens a list item box: the marker (bullet) part and the body follow. */
    public void startItemBox(int kind, boolean numbered, String label, int id, float offset, float baseline, float extent,
                             boolean pageBreakInside, String dir) {
        // offset and baseline are passed on as the tag's x and y.
        startTag(LayoutState.StructTag.LBody, false, null, label, offset, baseline, pageBreakInside, dir);
    }

    public void startBulletBox(String label, FontMetrics font, int height, int ref, boolean pageBreakInside, String dir) {
        // A null font is ignored by setFont, so the previous font stays in use for the bullet.
        setFont(font);
        startTag(LayoutState.StructTag.Lbl, false, null, label, 0, height, pageBreakInside, dir);
    }

    /** Starts a line of the given width. */
    public void beginLine(float width, boolean justify) {
        lineBreak = false;
    }

    /** Opens a run of text in a page-margin box. */
    public void beginText(float offset, FontMetrics font, int height, boolean pageBreakInside, String dir) {
        setFont(font);
        startTag(LayoutState.StructTag.P, false, null, null, offset, height, pageBreakInside, dir);
    }

    /** An SVG (or other custom tag) drawn into the rectangle; the backend paints it. */
    public void drawSvg(Rectangle2 r, CustomTag tag, float width, int height) {
        // Sizes the custom tag to the box before a subclass paints it.
        tag.setWidth(width);
        tag.setHeight(height);
        empty = false;
    }

    /** Opens a block with its background and insets (left, top, right, bottom). */
    public void startBlock(Color2 background, boolean ownLine, float width, float indent, int left, int top, int right,
                           int bottom, String title, boolean pageBreakInside, String dir) {
        if (background != null) {
            setBackground(background);
        }
        setInsets(left, top, right, bottom);
        beginBlock();
    }

    /** Opens a framed box (a bordered block) with its insets and background; endBox closes it. */
    public void startBox(boolean floating, int left, int top, int right, int bottom, Object source, Color2 background,
                         String title, float x, float y, boolean pageBreakInside, String dir) {
        // Counts the box so that endBox knows it closes a startBox rather than a page-margin box.
        // Example: a current width of 500 with insets of 10 left and 10 right pushes 480. endBox
        // pops that width and restores the saved state.
        openBoxes++;
        save();
        if (background != null) {
            setBackground(background);
        }
        setInsets(left, top, right, bottom);
        pushWidth(getCurrentWidth() - left - right);
    }

    /** Starts or ends text floating to the given side. */
    public void setFloat(ComputedStyle.FloatSide side, boolean open) {
        // The side is stored whether the float opens or closes.
        floatSide = side;
    }

    public void beginBlock() {
    }

    public void endBlock() {
    }

    public void endBlock(TextAlign align, boolean lineBreak) {
        this.align = align;
        this.lineBreak = lineBreak;
        endBlock();
    }

    /** Where the page's slice of the document ends, below the page top: rows from there on go to the next page. */
    public float pageBottom = Float.MAX_VALUE;
    /** Where the slice starts (below the header): rows ending there were on the previous page. */
    public float pageTop;

    /** The top of the page's slice; 0 in a page-margin box. */
    public float getPageTop() {
        // Reads 0 while beginBox has the inherited inline flag set.
        return inline ? 0 : pageTop;
    }

    /** The flow's position while a page-margin box is painted. */
    private LayoutBox boxPosition;
    /** Boxes of startBox still open: endBox closes them before a page-margin box. */
    private int openBoxes;

    /** Starts a page-margin box (header, footer, background): its TextRender paints only inside one. */
    public void beginBox(Color2 background, float width, float height, Rectangle2 clipArea, String name) {
        // The position is copied so that endBox can put the flow back where it was. The clip area
        // is cast to int and is not offset by the current position.
        inline = true;
        boxPosition = currentPosition == null ? null : new LayoutBox(currentPosition.getX(), currentPosition.getY());
        save();
        if (background != null) {
            setBackground(background);
        }
        pushWidth(width);
        if (clipArea != null) {
            clipRect((int) clipArea.getX(), (int) clipArea.getY(), (int) clipArea.getWidth(), (int) clipArea.getHeight());
        }
    }

    public void endBox() {
        // While startBox boxes are open, endBox only counts one down and leaves the page-margin
        // box and its position in place. Both paths pop one width and one saved state, matching
        // the push and save of either start call.
        if (openBoxes > 0) {
            openBoxes--;
        } else {
            inline = false;
            currentPosition = boxPosition;
        }
        popWidth();
        restore();
    }

    public void beginContent() {
        beginBlock();
    }

    public void beginFixed() {
        fixed = true;
    }

    public void beginFloat() {
        beginBlock();
    }

    /** Insets (left, top, right, bottom) of the box being opened, for backends that frame it. */
    public void setInsets(int left, int top, int right, int bottom) {
        insets = new int[]{left, top, right, bottom};
    }

    /** Opens a floated box (drawn beside the flow) in the given direction. */
    public void beginFloat(boolean rtl, boolean open) {
        beginBlock();
    }

    public void endFloat() {
        endBlock();
    }

    public void endFloatBox() {
        endBlock();
    }

    public void endGroup() {
        endBlock();
    }

    public void endOverlay() {
        endBlock();
    }

    public void startOverlays() {
        beginBlock();
    }

    public void startSection() {
        beginBlock();
    }

    public void closeRun() {
        lineBreak = false;
    }

    public void endText() {
        closeTag();
    }

    public void endAnnotation(int lineIndex) {
        pendingLink = null;
    }

    public void endBulletBox(int index) {
        closeTag();
    }

    public void endItemBox(String marker, boolean last) {
        closeTag();
    }

    public void setAlign(TextAlign align) {
        this.align = align;
    }

    public void setTextAlign(TextAlign align, boolean validRuns) {
        this.align = align;
    }

    public void setVerticalAlign(String align) {
        this.verticalAlign = align;
    }

    public void setLineBreak(boolean lineBreak) {
        this.lineBreak = lineBreak;
    }

    public void reserveSpaceCell() {
        beginBlock();
    }

    public void endCell(boolean last) {
        closeTag();
    }

    public void endTableCell(boolean last) {
        closeTag();
    }

    /**
     * The row's cells are dropped before the row tag is closed.
     */
    public void endRow() {
        currentRow = null;
        closeTag();
    }

    public void endTableRow() {
        endRow();
    }

    public void endTable() {
        closeTag();
    }

    /** Whether breaks may fall inside the content being painted. */
    public void setBreakAllowed(boolean allowed) {
        // Read back by allowsBreak.
        breakAllowed = allowed;
    }

    @Override
    public boolean allowsBreak() {
        return breakAllowed;
    }

    /** Marks the control drawn next in text mode as enabled and/or checked. */
    public void setFlag(boolean enabled, boolean checked) {
        controlEnabled = enabled;
        controlChecked = checked;
    }

    public void setRenderFlags(boolean primary, boolean secondary) {
        textOutput = primary;
    }

    public void setTextMode(boolean processing, int yOffset) {
        textOutput = processing;
    }

    /**
     * Only the font style and the alignments are cleared. Colours and the font stay as they are.
     */
    public void resetStyle() {
        fontStyle = 0;
        align = null;
        verticalAlign = null;
    }

    /**
     * Unlike setAvailableHeight, this changes only the field, not the inherited layout limit.
     */
    public void setOverlayHeight(float h) {
        availableHeight = h;
    }

    public void setFontIndex(int index) {
        attributes.put("font-index", Integer.toString(index));
    }

    public void setFontFile(String type, boolean regular, String fileName) {
        attributes.put("font-file", fileName);
    }

    public void endUnderline() {
    }
}
