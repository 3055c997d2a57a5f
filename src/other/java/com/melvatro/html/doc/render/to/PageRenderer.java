/*
 * Tracks vertical position, page ranges and content bounds for a page while accepting a wide set
 * of drawing and document-event calls, most of which have empty bodies here and so change nothing.
 * The working state lives in inherited fields such as spacing, currentY, lastBreak, boundsPoints
 * and pageRanges. startPage resets the position and drops the cached bounds, getContentHeight
 * rebuilds them from boundsPoints on demand, and getPageNumber maps the current Y onto the page
 * ranges. beginSplit/endSplit and beginDistribute/finishDistribute work in pairs: the first call
 * saves top and bottom and shifts content, and the second shifts back with the saved values and
 * clears them. It also keeps a set of CSS class names, decides whether a link points inside the
 * document, and holds helper types for form options and saved Graphics2D state.
 */
package com.melvatro.html.doc.render.to;

import com.melvatro.CustomTag;
import com.melvatro.ForcedTerminationException;
import com.melvatro.MELVATRO;
import com.melvatro.PageMargins;
import com.melvatro.PageSize;
import com.melvatro.StatusMessage;
import com.melvatro.cache.CachedItem;
import com.melvatro.cache.img.ImageSource;
import com.melvatro.fonts.FontInfo;
import com.melvatro.html.doc.BlockLayout.RenderBlock;
import com.melvatro.html.doc.ColorValue;
import com.melvatro.html.doc.DocumentContext;
import com.melvatro.html.doc.elements.HtmlElement;
import com.melvatro.html.doc.render.Node;
import com.melvatro.html.doc.util.HtmlNodeInfo;
import com.melvatro.html.doc.util.Point2;
import com.melvatro.html.doc.util.Rect;
import com.melvatro.html.doc.util.TagContext;
import com.melvatro.rtf.RtfElement;
import com.melvatro.util.PageContext;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Stack;
import java.util.Vector;

public class PageRenderer extends RenderTags {
    public static final int TYPE_0 = 0;
    public static final int TYPE_1 = 1;
    public static final int TYPE_2 = 2;
    public static final int TYPE_3 = 3;
    public static final int TYPE_4 = 4;
    public static final int TYPE_5 = 5;
    public static final int TYPE_6 = 6;
    public static final int TYPE_7 = 7;
    public static final int TYPE_8 = 8;
    public static final int TYPE_9 = 9;
    public static final int TYPE_10 = 10;
    public static final int TYPE_12 = 12;
    public static final int TYPE_14 = 14;
    public HashSet<Float> pageBreaks;
    /**
     * Set to -1 only by the seven-argument constructor; the five-argument constructor leaves the
     * default of 0.
     */
    public float fixedHeight;
    public String elementId;
    public String elementTitle;
    public String anchorName;
    public String linkTarget;
    public String pageName;
    protected HashMap<String, String> attributes;
    protected int pageIndex;
    protected boolean complete;
    protected boolean enabled;
    public PageSize pageSize;
    public PageMargins pageMargins;
    protected float lineHeight;
    /**
     * Tri-state cache for isKeepTrailingBlankPage: -1 means the property has not been read yet, 0
     * means false and 1 means true.
     */
    protected int keepTrailingBlank = -1;
    public int pageHeight;
    protected Stack<GraphicsState> graphicsStates = new Stack<>();
    public Vector<StatusMessage> statusMessages;
    private URL baseUrl;
    /**
     * Stays null until addCssClass first receives a non-empty name, which is why hasCssClass
     * checks for null before looking up.
     */
    protected HashSet<String> cssClasses;

    /**
     * pageHeight is var4 truncated toward zero, so a height of 841.9 is stored as 841.
     */
    public PageRenderer(MELVATRO var1, RenderTarget var2, float var3, float var4, Vector<StatusMessage> var5) {
        super(var1, var2, var3, var4);
        this.statusMessages = var5;
        this.enabled = true;
        this.pageHeight = (int)var4;
    }

    public PageRenderer(MELVATRO var1, RenderTarget var2, float var3, float var4, int var5, int var6, Vector<StatusMessage> var7) {
        super(var1, var2, var3, var4, var5);
        // Assigned after the superclass constructor returns, so var6 replaces any spacing set
        // there.
        this.spacing = var6;
        this.statusMessages = var7;
        this.fixedHeight = -1.0F;
        this.enabled = true;
        this.pageHeight = (int)var4;
    }

    public boolean isFlowable() {
        return false;
    }

    public void setPageContext(PageContext var1) {
        this.pageContext = var1;
    }

    /**
     * Only var5 and var6 are used: spacing becomes var5, and both lastBreak and currentY start at
     * var6. Clearing layoutPoint makes the next getContentHeight rebuild the bounds from
     * boundsPoints.
     */
    public void startPage(int var1, PageSize var2, RenderTarget var3, float var4, int var5, int var6, float var7, float var8, float var9) {
        this.spacing = var5;
        this.lastBreak = var6;
        this.currentY = var6;
        this.layoutPoint = null;
        ++this.startCount;
    }

    /**
     * Same body as startPage: the same fields are reset and startCount is incremented.
     */
    public void startPage2(int var1, PageSize var2, RenderTarget var3, float var4, int var5, int var6, float var7, float var8, float var9) {
        this.spacing = var5;
        this.lastBreak = var6;
        this.currentY = var6;
        this.layoutPoint = null;
        ++this.startCount;
    }

    public void onStateChanged(boolean var1) {
    }

    public void onBreakRequest() {
    }

    public void onFlagChanged(boolean var1) {
    }

    public void onEnd() {
    }

    public void onStart() {
    }

    public void onSectionStart() {
    }

    public void onHeightChanged(float var1) {
    }

    public void onSpacingChanged(float var1) {
    }

    public void onFinish() {
    }

    /**
     * Zero offset counts as no negative space; only a value below zero returns true.
     */
    public boolean hasNegativeSpace() {
        return this.getOffsetY() < 0.0F;
    }

    public float getContentHeight() {
        // The bounds are computed once and cached; only startPage, startPage2 and an unlocked
        // invalidateLayout clear the cache, so new boundsPoints show up only after one of those.
        if (this.layoutPoint == null) {
            this.layoutPoint = this.buildBounds();
        }

        return this.layoutPoint.getMaxY() + this.spacing;
    }

    /**
     * Returns a 1-based page, the first range whose bottom is greater than the current Y. With
     * bottoms 800 and 1600, a Y of 900 fails 900 < 800 and passes 900 < 1600, giving 2; a Y of
     * 2000 passes no test and falls back to the count, 2. A null range list gives 1, but an empty
     * one gives 0.
     */
    public int getPageNumber() {
        if (this.pageRanges == null) {
            return 1;
        } else {
            float var1 = this.getY();

            for(int var2 = 0; var2 < this.pageRanges.size(); ++var2) {
                if (var1 < this.pageRanges.get(var2).getBottom()) {
                    return var2 + 1;
                }
            }

            return this.pageRanges.size();
        }
    }

    @Override
    public Point2 getLayoutRect() {
        // Before bounds are built this returns a new point at (0, -spacing), the same start
        // buildBounds uses, without storing it in the cache.
        return this.layoutPoint == null ? new Point2(0.0F, -this.spacing) : this.layoutPoint;
    }

    @Override
    public void invalidateLayout() {
        // While the layout is locked the cached bounds are kept; otherwise they are dropped and
        // rebuilt at once through getContentHeight.
        if (!this.isLayoutLocked()) {
            this.layoutPoint = null;
            this.getContentHeight();
        }

    }

    private Point2 buildBounds() {
        // The start point at (0, -spacing) is part of the result even when boundsPoints is empty.
        Point2 var1 = new Point2(0.0F, -this.spacing);

        for(int var2 = 0; var2 < this.boundsPoints.size(); ++var2) {
            var1.include(this.boundsPoints.get(var2));
        }

        return var1;
    }

    @Override
    public String toString() {
        return super.toString() + ", (" + this.getLayoutRect() + ")";
    }

    @Override
    public boolean isComplete() {
        return this.complete;
    }

    public final void setComplete(boolean var1) {
        this.complete = var1;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean var1) {
        this.enabled = var1;
    }

    public ColorValue getParentElement() {
        return null;
    }

    public void setParentElement(ColorValue var1) {
    }

    public void drawRect(double var1, double var3, double var5, double var7) {
    }

    public void drawShape(Shape var1) {
    }

    public void flushGraphics() {
    }

    @Override
    public AffineTransform getTransform() {
        return null;
    }

    public void drawElement(ColorValue var1) {
    }

    public void setStroke(Stroke var1) {
    }

    public float getLineHeight() {
        return this.lineHeight;
    }

    public void setTextFlags(boolean var1, boolean var2) {
    }

    public Object getRenderingHint(RenderingHints.Key var1) {
        return null;
    }

    public void setRenderingHint(RenderingHints.Key var1, Object var2) {
    }

    public void clipRect(double var1, double var3, double var5, double var7) {
    }

    public void clip(Shape var1) {
    }

    public void fillRect(double var1, double var3, double var5, double var7) {
    }

    public void drawFloatRect(float var1, float var2, float var3, float var4) {
    }

    public void drawPolygon(double var1, double var3, double var5, double var7, int[] var9, int[] var10, boolean var11) {
    }

    public void drawPattern(double var1, double var3, double var5, double var7, int var9, double var10, double var12, int[] var14, int[] var15, double var16, double var18, boolean var20) {
    }

    public void drawOval(double var1, double var3, double var5, double var7) {
    }

    public void drawBorder(BorderStyle var1, double var2, double var4, double var6, double var8) {
    }

    public void drawImage(ImageSource var1, double var2, double var4, double var6, double var8, double var10, double var12, int var14) {
    }

    public void drawPolyline(int[] var1, int[] var2, int var3) {
    }

    public void fillPolygon(double var1, double var3, double var5, double var7, int[] var9, int[] var10) {
    }

    public void drawClosedPolygon(double var1, double var3, double var5, double var7, int[] var9, int[] var10) {
    }

    public void fillArea(float var1, float var2, float var3, float var4) {
    }

    public void setFont(FontInfo var1) {
    }

    public void drawStringAt(String var1, int var2, int var3) {
    }

    public void setDecoration(boolean var1, boolean var2) {
    }

    public void drawText(String var1, float var2, float var3) {
    }

    public void appendText(String var1) {
    }

    public void drawBackgroundImage(ImageSource var1, double var2, double var4, double var6, double var8, int var10, String var11, String var12, String var13, String var14, boolean var15) {
    }

    public void drawLink(int var1, String var2, String var3, Node var4) {
    }

    public void drawTextAt(float var1, String var2) {
    }

    public void addAnchor(HtmlNodeInfo var1, String var2) {
    }

    public void addLink(HtmlNodeInfo var1, String var2, URL var3, String var4) {
    }

    public void addAttribute(String var1, String var2) {
    }

    public void loadImage(HtmlNodeInfo var1, CachedItem var2, String var3, String var4) throws ForcedTerminationException {
    }

    public String buildFooter(float var1, float var2, PageSize var3, float var4, float var5, float var6, float var7, boolean var8, boolean var9) {
        return null;
    }

    public void onLayoutReset() {
    }

    public void addTextRun(String var1, boolean var2, String var3) {
    }

    public void renderBlock(HtmlElement var1, int var2, HtmlNodeInfo var3, String var4, String var5, boolean var6, List<OptionItem> var7, boolean var8, boolean var9, int var10, int var11, String var12, float var13, String var14, String var15, String var16, String var17) {
    }

    public void setTopOffset(float var1) {
    }

    public void onRowEnd() {
    }

    public void addCssClass(String var1) {
        // Null and empty names are ignored. One leading # is removed, so #main and main end up as
        // the same entry, and the set keeps duplicates out.
        if (var1 != null && var1.length() != 0) {
            if (this.cssClasses == null) {
                this.cssClasses = new HashSet<>();
            }

            if (var1.startsWith("#")) {
                var1 = var1.substring(1);
            }

            this.cssClasses.add(var1);
        }
    }

    public boolean isClassAllowed(String var1) {
        return true;
    }

    public void removeCssClass(String var1) {
    }

    public boolean hasCssClass(String var1) {
        // A blank argument or no stored classes gives false. The argument is neither trimmed nor
        // stripped of #, so after adding #main, "main" is found but "#main" is not. Once the set
        // exists, a null argument throws NullPointerException from trim.
        return this.cssClasses != null && !"".equals(var1.trim()) ? this.cssClasses.contains(var1) : false;
    }

    public boolean isStandalone() {
        return false;
    }

    public boolean isPageBreakBefore() {
        return false;
    }

    public void setAnchorName(String var1) {
        this.anchorName = var1;
    }

    public void setLinkTarget(String var1) {
        this.linkTarget = var1;
    }

    public void setPageName(String var1) {
        this.pageName = var1;
    }

    public void setAttributes(HashMap<String, String> var1) {
        this.attributes = var1;
    }

    public void setPageIndex(int var1) {
        this.pageIndex = var1;
    }

    public void setElementId(String var1) {
        this.elementId = var1;
    }

    public void setElementTitle(String var1) {
        this.elementTitle = var1;
    }

    public void setWrapped(boolean var1) {
        this.wrapped = var1;
    }

    @Override
    public void beginSplit() throws IOException {
        // The flags are set even when the guard below skips the rest, so a repeated call changes
        // the flags but does not save positions twice.
        this.paused = true;
        this.running = false;
        // Both saved values at zero mean no split is in progress; only then are the current top
        // and Y recorded for endSplit.
        if (this.savedTop == 0.0F && this.savedBottom == 0.0F) {
            int var1 = this.getColumnIndex();
            this.savedTop = this.currentTop;
            this.savedBottom = this.currentY;
            // The layout's maximum Y plus the offset, truncated to int, is measured and passed
            // with the column index and current Y to the overflow handler; with no handler the
            // shift is 0.
            int var2 = (int)(this.getLayoutRect().getMaxY() + this.getOffsetY());
            int var3 = this.overflow == null ? 0 : this.overflow.computeShift(this, this.measureAt(var2), var1, var2, 0, (int)this.currentY);
            // With no handler and currentY at 300 this shifts by 300 and 0; a handler's shift is
            // subtracted from the first amount.
            this.shiftBy(this.currentY - var3, 0.0F);
            this.currentY = this.currentTop - this.bottomGap;
        }
    }

    @Override
    public void endSplit() {
        this.paused = false;
        this.running = true;
        // Restores only when both saved values are positive, so a split begun with a top or Y of
        // zero or less is not shifted back; clearing them lets the next beginSplit save again.
        if (this.savedTop > 0.0F && this.savedBottom > 0.0F) {
            this.shiftBy(this.savedTop, this.savedBottom);
            this.savedTop = this.savedBottom = 0.0F;
        }
    }

    @Override
    public void beginDistribute(int var1) throws IOException {
        // Same guard as beginSplit, using the pending pair, so only the first call before
        // finishDistribute records positions.
        if (this.pendingTop == 0.0F && this.pendingBottom == 0.0F) {
            int var2 = this.getColumnIndex();
            // With currentTop 400 and var1 4 this is 100; a currentY of 250 then makes the second
            // shift amount 2.5 minus bottomGap.
            float var3 = this.currentTop / var1;
            this.pendingTop = this.currentTop;
            this.pendingBottom = this.currentY;
            int var4 = (int)(this.getLayoutRect().getMaxY() + this.getOffsetY());
            int var5 = this.overflow == null ? 0 : this.overflow.computeShift(this, this.measureAt(var4), var2, var4, 0, (int)this.currentY);
            // The first shift amount is var1 less the overflow shift, so with no handler and var1
            // 4 it is 4.
            int var6 = var1 - var5;
            this.shiftBy(var6, this.currentY / var3 - this.bottomGap);
        }
    }

    @Override
    public void finishDistribute() {
        // Mirrors endSplit for the pending pair: only positive saved values are restored, then
        // both reset to 0.
        if (this.pendingTop > 0.0F && this.pendingBottom > 0.0F) {
            this.shiftBy(this.pendingTop, this.pendingBottom);
            this.pendingTop = this.pendingBottom = 0.0F;
        }
    }

    public void addTextSegment(String var1, float var2, float var3, String var4, String var5) {
    }

    public void flushLine() {
    }

    public void setBounds(int var1, int var2, int var3, int var4) {
    }

    public void renderElement(ColorValue var1, boolean var2, float var3, float var4, int var5, int var6, int var7, int var8, String var9, String var10, String var11) {
    }

    public void drawGlyphRun(StructureRole var1, String var2, float var3, float var4, String var5, String var6) {
    }

    public void drawListItem(RtfElement[] var1, ColorValue var2, boolean var3, boolean var4, boolean var5, String var6, float var7, float var8, String var9, String var10) {
    }

    public void drawBox(StructureRole var1, boolean var2, float var3, String var4, float var5, float var6, String var7, String var8) {
    }

    public void onFlush(boolean var1) {
    }

    public void onParagraphEnd() {
    }

    public void onPageStart() {
    }

    public void onDocumentEnd() {
    }

    public void setFontFor(RtfElement var1, FontInfo var2, boolean var3) {
    }

    public void addRuleLine(Rect var1) {
    }

    public void drawCellBorder(boolean var1, int var2, int var3, int var4, int var5, float var6, ColorValue var7, String var8, float var9, float var10, String var11, String var12, boolean var13) {
    }

    public void onTableEnd() {
    }

    public boolean isAtPageEnd(String var1, float var2, float var3, String var4, String var5) {
        return false;
    }

    public void setKeepTogether(boolean var1) {
    }

    public void onCellEnd() {
    }

    public void onColumnEnd() {
    }

    public void onLineEnd() {
    }

    public void setHidden(boolean var1) {
    }

    public void onRowStart() {
    }

    public void drawLabel(boolean var1, String var2, float var3, float var4, String var5, String var6) {
    }

    public void onCellStart() {
    }

    public void onTableStart() {
    }

    public void drawCell(boolean var1, int var2, int var3, int var4, String var5, float var6, float var7, float var8, String var9, String var10) {
    }

    public void drawCellSimple(boolean var1, int var2, int var3, String var4, float var5, float var6, String var7, String var8) {
    }

    public void drawInlineBox(int var1, boolean var2, String var3, int var4, String var5, float var6, float var7, RenderBlock var8, String var9, String var10, boolean var11) {
    }

    public void setInline(RenderBlock var1, boolean var2) {
    }

    public void setVisibleFlag(boolean var1) {
    }

    public void drawImageAt(String var1, float var2, float var3, int var4, String var5, String var6) {
    }

    public void setIndent(int var1) {
    }

    public void drawField(String var1, boolean var2, String var3, float var4, float var5, int var6, String var7, String var8) {
    }

    public void setAlignment(boolean var1, int var2) {
    }

    public void onWordBreak(String var1) {
    }

    public void onAnchor(String var1) {
    }

    public void onPageNumber(int var1) {
    }

    public void setLevel(int var1) {
    }

    public void onBoxStart(RenderBlock var1) {
    }

    public void onTextChunk(String var1) {
    }

    public void onBoxEnd() {
    }

    public void onFooterStart() {
    }

    public void onLineStart() {
    }

    public void onColumnStart() {
    }

    public void onElementStart(ColorValue var1) {
    }

    public void onElementEnd(ColorValue var1) {
    }

    public ColorValue getNextSibling() {
        return null;
    }

    public void addElement(ColorValue var1) {
    }

    public void setRowHeight(int var1) {
    }

    public void drawBoxAt(int var1, int var2, RenderBlock var3) {
    }

    public void drawSplitBox(int var1, int var2, int var3, RenderBlock var4, ColorValue var5, ColorValue var6) {
    }

    public URL getBaseUrl() {
        return this.baseUrl;
    }

    public void setBaseUrl(URL var1) {
        this.baseUrl = var1;
    }

    public void renderCustomTag(TagContext var1, CustomTag var2, float var3, float var4) {
    }

    public boolean isInternalLink(String var1) {
        // 35 is the character code of #, so a link that begins with # always counts as internal.
        int var2 = var1.indexOf(35);
        if (var2 == 0) {
            return true;
        } else {
            // Otherwise the text before the first # is compared, ignoring case, with the end of
            // the base URL: a base ending in /doc.html matches DOC.html#top. This path reads
            // baseUrl, so it must be set first; a link with no # is not internal.
            if (var2 > 0) {
                String[] var3 = var1.split("#", 2);
                if (this.baseUrl.toString().toLowerCase().endsWith(var3[0].toLowerCase())) {
                    return true;
                }
            }

            return false;
        }
    }

    // The setting is read once and cached; the result is true only if the property is "true".
    public boolean isKeepTrailingBlankPage(DocumentContext var1) {
        // After the first call the result is fixed, so later calls ignore their DocumentContext
        // argument.
        if (this.keepTrailingBlank < 0) {
            if ("true".equalsIgnoreCase(var1.getProperty("melvatro.keep.trailing.blank.pages"))) {
                this.keepTrailingBlank = 1;
            } else {
                this.keepTrailingBlank = 0;
            }
        }

        return this.keepTrailingBlank > 0;
    }

    public void drawRtfList(RtfElement[] var1) {
    }

    public void onBegin() {
    }

    /**
     * Value and label of one choice in a list of options; when no label is given, the label
     * follows the value.
     */
    public static class OptionItem {
        private String value;
        private String label;
        private boolean hasLabel;
        private boolean labelIsValue;

        /**
         * A null var1 becomes the empty string. A null var2 makes the label track the value, but
         * it is copied from var1 itself, so new OptionItem(null, null, false) holds value "" and
         * label null.
         */
        public OptionItem(String var1, String var2, boolean var3) {
            this.value = var1;
            this.label = var2;
            this.hasLabel = var3;
            if (var1 == null) {
                this.value = "";
            }

            if (var2 == null) {
                this.labelIsValue = true;
                this.label = var1;
            }

        }

        /**
         * Joins with one space: value Red plus Wine gives Red Wine. Since the constructor turns a
         * null value into "", appending a to new OptionItem(null, null, false) gives " a" with a
         * leading space. setLabel does not stop the tracking, so a later append replaces a label
         * set by hand.
         */
        public void appendValue(String var1) {
            if (this.value == null) {
                this.value = var1;
            } else {
                this.value = this.value + " " + var1;
            }

            if (this.labelIsValue) {
                this.label = this.value;
            }

        }

        public String getValue() {
            return this.value;
        }

        public void setValue(String var1) {
            this.value = var1;
        }

        public String getLabel() {
            return this.label;
        }

        public void setLabel(String var1) {
            this.label = var1;
        }

        /**
         * Returns the flag given to the constructor, which does not depend on whether a label
         * string was supplied.
         */
        public boolean isLabelled() {
            return this.hasLabel;
        }

        @Override
        public String toString() {
            return this.value;
        }
    }

    /**
     * Snapshot of a Graphics2D clip, transform and paint; any part may be null.
     */
    public static class GraphicsState {
        Shape clip;
        AffineTransform transform;
        Paint paint;

        public GraphicsState(Shape var1, AffineTransform var2, Paint var3) {
            this.clip = var1;
            this.transform = var2;
            this.paint = var3;
        }

        public void apply(Graphics2D var1) {
            // The transform goes first because Graphics2D reads a clip shape in the current user
            // space, so the clip is applied under the restored transform. A null part leaves the
            // target's current setting unchanged.
            if (this.transform != null) {
                var1.setTransform(this.transform);
            }

            if (this.clip != null) {
                var1.setClip(this.clip);
            }

            if (this.paint != null) {
                var1.setPaint(this.paint);
            }

        }
    }
}
