/*
 * Base node of the element tree: it holds the tag, the parent, a style object that may be shared
 * between elements, and the parse context that supplies scale, fonts and renderer, and
 * construction registers the node with its parent. Child-walking methods go through getChildren,
 * which returns null here, so their walks stop at leaves. Style-derived values are resolved lazily
 * and cached: font metrics, font size and line height in fields dropped when the context's scale
 * changes, and eight style properties packed into bit fields of cachedFlags. applyStyles swaps the
 * style and clears these caches.
 */
package com.melvatro.html.doc.elements;

import com.melvatro.ForcedTerminationException;
import com.melvatro.css.CssDisplay;
import com.melvatro.css.CssValue;
import com.melvatro.fonts.FontMetrics;
import com.melvatro.html.doc.ComputedStyle;
import com.melvatro.html.doc.ComputedStyle.FloatSide;
import com.melvatro.html.doc.ComputedStyle.TextAlign;
import com.melvatro.html.doc.ComputedStyle.WhiteSpace;
import com.melvatro.html.doc.ParseContext;
import com.melvatro.html.doc.render.rtf.GraphicsState;
import com.melvatro.html.doc.render.rtf.LayoutState;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.parser.HtmlParser;
import com.melvatro.html.parser.HtmlTag;

import java.awt.Font;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public abstract class RenderElement implements ElementNode {
    /**
     * Position states used by getPositionState, which only yields the first three because fixed
     * and sticky positioning report ABSOLUTE.
     */
    public static final int STATIC = 0;
    public static final int RELATIVE = 1;
    public static final int ABSOLUTE = 2;
    public static final int FIXED = 3;
    public static final String LEFT = "left";
    public static final String BOTTOM = "bottom";

    protected static final short FLAG_0 = 0;
    protected static final short FLAG_1 = 1;
    protected static final short FLAG_2 = 2;
    protected static final short FLAG_3 = 3;
    protected static final short FLAG_4 = 4;
    protected static final short FLAG_5 = 5;
    protected static final int INVALID_SIZE = -10000;
    public HtmlTag tag;
    protected ComputedStyle style;
    protected FontMetrics fontMetrics;
    /**
     * Cached font size in pixels; a negative value means not yet resolved at the current scale.
     */
    protected float fontSize = -1f;
    /**
     * Unresolved line-height Length; it survives scale changes, and only applyStyles clears it.
     */
    protected Length lineHeight;
    /**
     * Resolved line height in pixels; getLineHeight treats any value of zero or less as not yet
     * resolved.
     */
    protected float lineHeightPx = -1f;
    /** The render scale the cached sizes were resolved at (ParseContext.getScale()). */
    private double sizesScale = -1;
    /**
     * Packed caches of style properties, each field holding a marker or a nonzero code so that
     * zero means not yet read: bits 0-3 text decoration (bit 3 marker), 4-7 text transform (bit 7
     * marker), 8-9 direction (bit 9 marker), 10-12 word break (bit 12 marker), 13-15 position
     * state (bit 15 marker), 16-18 white-space code 1-6, 19-22 text-align code 1-8, 23-25 float
     * side code 1-5.
     */
    protected int cachedFlags;
    /**
     * parent is set at construction or by setParent; container is a separate link, set only
     * through setContainer.
     */
    private ContainerElement parent;
    private ContainerElement container;
    private ParseContext context;
    private boolean closed;

    /*-------- Constr -------*/

    public RenderElement(ContainerElement parent, ComputedStyle style, HtmlTag tag, ParseContext context) {
        this.parent = parent;
        this.tag = tag;
        this.style = style;
        this.context = context;
        // A null parent leaves the node unattached; otherwise the parent's addChild runs before
        // any subclass constructor body, so subclass fields are not yet set at that point.
        if (parent != null) {
            parent.addChild(this);
        }
    }

    /*------------- RENDERER ------------*/

    @Override
    public LayoutState getRenderer() {
        // Without a parse context there is no renderer, so null is returned instead of failing.
        return context == null ? null : context.getRenderer();
    }

    @Override
    public CssDisplay getDisplay() {
        return (getComputedStyle().getDisplay());
    }

    @Override
    public String getTextContent() {
        return "";
    }

    @Override
    public ParseContext getContext() {
        return context;
    }

    @Override
    public ContainerElement getParent() {
        return parent;
    }

    @Override
    public void setContainer(ContainerElement container) {
        this.container = container;
    }

    @Override
    public ContainerElement getContainer() {
        return container;
    }

    /**
     * The layout role of the element: a page-margin box (the page header and footer float to the
     * top and bottom of the page, the background lies under it, watermarks over it), a page float
     * side, ABSOLUTE or FIXED, or else its tag (always for text, which has no style of its own).
     * Left and right floats stay in the flow of their block.
     */
    @Override
    public HtmlTag getType() {
        // Page-margin tags are checked before the style, so their role does not depend on position
        // or float.
        if (tag == HtmlParser.PAGE_HEADER) return HtmlParser.TOP_FLOAT;
        if (tag == HtmlParser.PAGE_FOOTER) return HtmlParser.BOTTOM_FLOAT;
        if (tag == HtmlParser.PAGE_BACKGROUND) return HtmlParser.RIGHT_FLOAT;
        if (tag == HtmlParser.WATERMARK) return HtmlParser.LEFT_FLOAT;
        if (style == null) return tag;
        // Position wins over float: a fixed element that also floats to the top reports FIXED.
        Object pos = style.getStyle("position");
        if (pos == CssDisplay.FIXED) return HtmlParser.FIXED;
        if (pos == CssDisplay.ABSOLUTE) return HtmlParser.ABSOLUTE;
        Object side = style.getStyle("float");
        if (side == CssDisplay.TOP) return HtmlParser.TOP_FLOAT;
        if (side == CssDisplay.BOTTOM) return HtmlParser.BOTTOM_FLOAT;
        return tag;
    }

    @Override
    public boolean isOutOfFlow() {
        // Fixed and sticky elements count here too, since getPositionState reports them as
        // ABSOLUTE.
        return isFloating() || getPositionState() == ABSOLUTE;
    }

    /**
     * Gives the element the styles of a re-opened tag and drops the values cached from the old
     * ones.
     */
    public void applyStyles(ComputedStyle styles) {
        style = styles;
        // Zero clears every marker bit, so each packed property is read again from the new style
        // on next access; sizesScale is left alone because the size fields are reset directly.
        cachedFlags = 0;
        fontSize = -1f;
        lineHeight = null;
        lineHeightPx = -1f;
        fontMetrics = null;
    }

    @Override
    public void close() {
        closed = true;
    }

    @Override
    public boolean isFinished() {
        return closed;
    }

    @Override
    public boolean isContainer() {
        return false;
    }

    @Override
    public TextNode getTrailingText() {
        return null;
    }

    @Override
    public List<ElementNode> getPositionedElements() {
        return null;
    }

    @Override
    public void attach(RenderElement child) {
        // Leaf elements take no children, so attaching one always throws.
        throw new UnsupportedOperationException("<" + tag + "> holds no children");
    }

    @Override
    public int getChildCount() {
        List<ElementNode> children = getChildren();
        // Leaves return null children, which counts as zero.
        return children == null ? 0 : children.size();
    }

    @Override
    public ElementNode getChild(int index) {
        // Callers must stay below getChildCount; on a leaf getChildren is null, so any index
        // fails.
        return getChildren().get(index);
    }

    @Override
    public BoxElement getBoxElement() {
        if (this instanceof BoxElement) return (BoxElement) this;
        // Walks up the parents until a BoxElement is found; there is no stop at the root, so the
        // node must have a BoxElement ancestor.
        ContainerElement res = getParent();
        while (!(res instanceof BoxElement)) {
            res = res.getParent();
        }
        return (BoxElement) res;
    }

    @Override
    public void setParent(ContainerElement parent) {
        this.parent = parent;
    }

    @Override
    public ElementNode getPreviousSibling() {
        ContainerElement parent = getParent();
        if (parent == null) return null;
        ElementNode res = null;
        Vector<ElementNode> siblings = parent.getChildren();
        // Siblings are matched by identity; the element seen just before this one is returned, or
        // null when this is the first child or is not among the parent's children.
        for (int q = 0, siblingsSize = siblings.size(); q < siblingsSize; q++) {
            ElementNode cur = siblings.get(q);
            if (cur == this) {
                return res;
            }
            res = cur;
        }
        return null;
    }

    @Override
    public ComputedStyle getComputedStyle() {
        // Styles are shared between elements, so the owner is set again on every access.
        style.setOwner(this);
        return style;
    }

    public ComputedStyle copyStyle(ParseContext parseContext) {
        // The flag passed to copyWithoutLayout is false only for generated content, and the copy
        // is interned through the given context rather than this element's own.
        return parseContext.intern(style.copyWithoutLayout(!(this instanceof GeneratedContentElement)));
    }

    @Override
    public FontMetrics getFontMetrics() {
        dropSizesOfOtherScale();
        // A null value means not yet looked up, including after a terminated lookup, so such a
        // lookup is tried again on the next call.
        if (fontMetrics == null) {
            String fonts[] = getComputedStyle().getStringArray("font-family");
            String fsv = getComputedStyle().getStringValue("font-style", "normal");
            String fwv = getComputedStyle().getStringValue("font-weight", "normal");
            int fontStyle = 0;
            // Bold comes from the keywords bold and bolder, or a numeric weight that is a multiple
            // of 100 above 500: "600" and "900" give bold, "500" and "650" do not, and keywords
            // such as lighter fail to parse and stay regular.
            if (fwv.equals("bold") || fwv.equals("bolder")) {
                fontStyle |= Font.BOLD;
            } else // try to detect weight in numeric terms
            {
                try {
                    Integer weight = Integer.parseInt(fwv);
                    if ((weight % 100 == 0) && (weight > 500))
                        fontStyle |= Font.BOLD;
                } catch (NumberFormatException ignored) {
                }
            }
            if ((fsv.equals("italic") || fsv.equals("oblique"))) {
                fontStyle |= Font.ITALIC;
            }
            float sz = getFontSize();
            try {
                // The font-family list, style bits and cached size select the metrics from the
                // context's font cache; if the lookup ends with ForcedTerminationException,
                // fontMetrics stays null.
                fontMetrics = context.getFontCache().getFontMetrics(fonts, fontStyle, sz, null);
            } catch (ForcedTerminationException notPossible) {
            }
        }
        return fontMetrics;
    }

    @Override
    public float getFontSize() {
        dropSizesOfOtherScale();
        if (fontSize < 0) {
            // Negative sizes are clamped to 0, so once computed the -1 sentinel is never seen
            // again and the value is not recomputed until a render at another scale drops it.
            fontSize = Math.max(0, getComputedStyle().getFontSize());
        }
        return fontSize;
    }

    @Override
    public float getRootFontSize() {
        return getContext().getRootFontSize();
    }

    /** Physical units resolve at the render's scale, so a render at another scale drops the sizes cached at the last one. */
    private void dropSizesOfOtherScale() {
        // sizesScale starts at -1, so the first call records the scale; the unresolved lineHeight
        // Length is not dropped, only its pixel value.
        if (sizesScale != getContext().getScale()) {
            sizesScale = getContext().getScale();
            fontSize = -1f;
            lineHeightPx = -1f;
            fontMetrics = null;
        }
    }

    @Override
    public float getLineHeight() {
        dropSizesOfOtherScale();
        // Zero or less means unresolved, so a line height that resolves to 0 is computed again on
        // every call.
        if (lineHeightPx <= 0) {
            resolveLineHeight();
            getFontSize(); // caches fontSize, used below
            // An unset line height takes the font's max ascent plus max descent when metrics
            // exist, else 1.2 times the font size; normal is always 1.2 times the size, e.g. 16 px
            // gives 19.2 px.
            if ((lineHeight == null) || (lineHeight == Length.UNSET)) {
                if ((getFontMetrics() != null) && (getFontMetrics().getMetrics() != null))
                    lineHeightPx = getFontMetrics().getMetrics().getMaxAscent() + getFontMetrics().getMetrics().getMaxDescent();
                else
                    lineHeightPx = 1.20f * getFontSize();
            } else if (lineHeight == Length.NORMAL)
                lineHeightPx = 1.20f * fontSize;
            else if (lineHeight.isPercent()) {
                lineHeightPx = lineHeight.getValue() * fontSize;
            } else if (lineHeight.isRelative()) {
                lineHeightPx = lineHeight.getValue() * fontSize;
            } else
                lineHeightPx = lineHeight.toFloat(1f, this);
            // Clamped so a negative length cannot give a negative line height.
            lineHeightPx = Math.max(0, lineHeightPx);
        }
        return lineHeightPx;
    }

    public Length resolveLineHeight() {
        if (lineHeight == null) {
            // Read from the style once and kept until applyStyles; if the style returns null it is
            // read again next time.
            lineHeight = getComputedStyle().getLineHeightLength();
        }
        return lineHeight;
    }

    @Override
    public Length getWidthLength() {
        return getComputedStyle().getLengthValue("width");
    }

    @Override
    public HtmlTag getTag() {
        return tag;
    }

    @Override
    public String getTagName() {
        return tag.toString();
    }

    @Override
    public List<ElementNode> getChildren() {
        return null;
    }

    @Override
    public ElementNode getNextSibling(ElementNode child) {
        return null;
    }

    @Override
    public void removeAnchors() {
        // Elements with NO_TAG keep their children untouched.
        if (getTag() == HtmlParser.NO_TAG) {
            return;
        }
        List<ElementNode> children = getChildren();
        if (children == null) return;
        // Runs from the end so that removing a child does not shift the indexes still to be
        // visited.
        for (int q = children.size() - 1; q >= 0; q--) {
            ElementNode cur = children.get(q);
            if (cur instanceof GeneratedContentElement) {
                if (cur.getChildCount() < 1) {
                    // Only generated-content children with no children of their own and both a
                    // name and an id are removed; one lacking either stays.
                    if ((cur.getComputedStyle().getClassString("name") != null)
                            && (cur.getComputedStyle().getClassString("id") != null)
                    ) {
                        children.remove(q);
                    }
                }
            }
        }
    }

    @Override
    public List<ElementNode> collectTargets(List<ElementNode> kids, GraphicsState ctx) {
        // A null list is replaced with a new one, so callers can start the walk with null and get
        // the filled list back.
        if (kids == null) kids = new ArrayList<ElementNode>();
        List<ElementNode> children = getChildren();
        if (children == null) return kids;
        for (ElementNode cur : children) {
            CssValue cssValue = cur.getComputedStyle().getCssValue("href");
            // With a null ctx nothing is registered, but children are still gathered into kids.
            if (cssValue != null && ctx != null) {
                ctx.addLink(cssValue.toString());
            }
            CssValue anchor = cur.getComputedStyle().getCssValue("id");
            // Ids count as anchors only when the context has isIdsAsDestinations set; names always
            // do.
            if (anchor != null && ctx != null && getContext().isIdsAsDestinations()) {
                ctx.addAnchor(anchor.toString());
            }
            anchor = cur.getComputedStyle().getCssValue("name");
            if (anchor != null && ctx != null) {
                ctx.addAnchor(anchor.toString());
            }
            // Generated content in the flow (relatively positioned too: its text stays in the line) is descended
            // into instead of being added itself; href, id and name of every direct child are registered first.
            if ((cur instanceof GeneratedContentElement) && !cur.isAbsolute()) {
                ((GeneratedContentElement) cur).collectTargets(kids, ctx);
            } else {
                kids.add(cur);
            }
        }
        return kids;
    }

    @Override
    public int indexOfChild(ElementNode child) {
        // Searches from the end by identity and gives -1 when the child is absent, including on a
        // leaf, where the count is 0.
        for (int q = getChildCount() - 1; q >= 0; q--) {
            if (getChild(q) == child) return q;
        }
        return -1;
    }

    @Override
    public void applyAttribute(String name, String value) {
        // Forwards the attribute to every child, which passes it further down; a leaf has no
        // children and does nothing.
        List<ElementNode> children = getChildren();
        if (children == null) return;
        for (int q = 0, childrenSize = children.size(); q < childrenSize; q++) {
            ElementNode cur = children.get(q);
            cur.applyAttribute(name, value);
        }
    }

    @Override
    public void propagateProperties(LayoutState rr, Map<String, String> props) {
        // Walks the tree the same way as applyAttribute, handing the same LayoutState and map to
        // every child.
        List<ElementNode> children = getChildren();
        if (children == null) return;
        for (int q = 0, childrenSize = children.size(); q < childrenSize; q++) {
            ElementNode cur = children.get(q);
            cur.propagateProperties(rr, props);
        }
    }

    @Override
    public String toString() {
        // Prints the opening tag, a style attribute only when the style prints as non-empty, and a
        // self-closing slash when there are no children.
        return "<" + tag +
                (((style != null) && (style.toString().length() > 0)) ? " style=\"" + style.toString() + "\"" : "") +
                (getChildCount() == 0 ? "/" : "") + ">";
    }

    @Override
    public String toIndentedString(int level) {
        StringBuilder sb = new StringBuilder();
        sb.append(toString());
        if (getChildCount() > 0) {
            ElementNode prev = null;
            for (int q = 0; q < getChildCount(); q++) {
                ElementNode cur = getChild(q);
                // A line break goes before each box or block child and before any non-box child
                // that follows a box; after a child one goes only if it is a block, or a box that
                // is the last child.
                if (cur instanceof BoxElement || cur instanceof BlockElement || !(cur instanceof BoxElement) && (prev instanceof BoxElement)) {
                    sb.append('\n');
                }
                // level is passed on unchanged to children.
                sb.append(cur.toIndentedString(level));
                if (cur instanceof BoxElement && q == getChildCount() - 1 || cur instanceof BlockElement) {
                    sb.append('\n');
                }
                prev = cur;
            }
            sb.append("</").append(getTag()).append(">");
        }
        // BLOCK_END markers end their line whether or not they have children.
        if (getTag() == HtmlParser.BLOCK_END) {
            sb.append('\n');
        }
        return sb.toString();
    }

    @Override
    public TextNode getOwnerBlockText() {
        ElementNode node = this;
        // Climbs from this node, itself included, to the nearest BoxElement; with none above there
        // is no owner block and null is returned.
        while (!(node instanceof BoxElement)) {
            if (node.getParent() == null)
                return null;
            node = node.getParent();
        }
        return ((RenderElement) node).findLastText();
    }

    public TextNode findLastText() {
        // Non-containers hold no children to search.
        if (!(this instanceof ContainerElement)) return null;
        Vector<ElementNode> children = ((ContainerElement) this).getChildren();
        if (children == null) return null;
        // Scans from the last child backwards for the last non-empty text in the line: empty
        // texts, floats and positioned children are skipped, generated content and inline children
        // are searched into, and any other child, such as a block, ends the search with null so
        // text before it is not returned.
        for (int q = children.size() - 1; q >= 0; q--) {
            ElementNode cur = children.get(q);
            if (cur instanceof TextNode) {
                TextNode t = ((TextNode) cur);
                if (t.getTextContent().length() != 0) {
                    return t;
                }
                continue;
            }
            if (cur.isFloating() || (cur.getComputedStyle().isPositioned())) continue;
            if (((cur instanceof GeneratedContentElement) || ((cur.getDisplay() != null) && (cur.getDisplay().toString().indexOf("inline") >= 0)))) {
                TextNode res = (((RenderElement) cur).findLastText());
                // An inline child without text does not stop the scan; earlier siblings are tried
                // next.
                if (res != null) return res;
            } else return null;
        }
        return null;
    }

    @Override
    public boolean isVoid() {
        return false;
    }

    @Override
    public HtmlTag getKind() {
        return HtmlTag.INLINE;
    }

    @Override
    public boolean isReplaced() {
        return false;
    }

    public static Length toLength(Object value, boolean crop) {
        Length res;
        // Integers and doubles become fixed lengths, a Length is returned as it is, AUTO becomes
        // an auto length of 0, and any other value, null included, becomes a fixed 0.
        if (value instanceof Integer) {
            res = Length.of(Length.Kind.Fixed, ((Integer) value).intValue());
        } else if (value instanceof Double) {
            res = Length.of(Length.Kind.Fixed, ((Double) value).floatValue());
        } else if (value instanceof Length) {
            res = ((Length) value);
        } else if (value == CssDisplay.AUTO) {
            res = Length.of(Length.Kind.Auto, 0f);
        } else {
            res = Length.of(Length.Kind.Fixed, 0f);
        }
        return res;
    }

    @Override
    public boolean isRelative() {
        return getPositionState() == RELATIVE;
    }

    @Override
    public boolean isAbsolute() {
        return getPositionState() == ABSOLUTE;
    }

    public int getPositionState() {
        int res = STATIC;
        // A zero field means not yet read; the state is stored plus 4 so bit 15 marks it as read,
        // e.g. relative stores 5 and reads back as 5 & 3 = 1, absolute stores 6 and reads back 2.
        if (((cachedFlags >> 13) & 7) == 0) {
            Object pos = getComputedStyle().getStyle("position");
            // Fixed and sticky are folded into ABSOLUTE together with absolute.
            if (pos == CssDisplay.RELATIVE)
                res += RELATIVE;
            else if ((pos == CssDisplay.ABSOLUTE) || (pos == CssDisplay.FIXED) || (pos == CssDisplay.STICKY))
                res += ABSOLUTE;
            cachedFlags |= ((res + 4) << 13);
        } else res = ((cachedFlags >> 13) & 3);
        return res;
    }

    @Override
    public boolean hasValidInsets() {
        Length l = getComputedStyle().getLengthValue(RenderElement.LEFT);
        Length r = getComputedStyle().getLengthValue("right");
        Length t = getComputedStyle().getLengthValue("top");
        Length b = getComputedStyle().getLengthValue(BOTTOM);

        // Insets are invalid when both left and right, or both top and bottom, are set: left with
        // right yields false, left with top yields true.
        return !((!l.isNull() && !r.isNull()) || (!t.isNull() && !b.isNull()));
    }

    @Override
    public boolean isRtl() {
        int rtl = 0;
        // The flag is stored plus 2, so bit 9 marks it as read and bit 8 holds the value.
        if (((cachedFlags >> 8) & 3) == 0) {
            rtl = getComputedStyle().isRtl() ? 1 : 0;
            cachedFlags |= ((rtl + 2) << 8);
        } else {
            rtl = (cachedFlags >> 8) & 1;
        }
        return rtl != 0;
    }

    @Override
    public boolean isTextContainer() {
        return false;
    }

    @Override
    public WhiteSpace getWhiteSpace() {
        // 0 - unset 1-normal 2-pre 3-nowrap
        int ws;
        // Codes 1-6 fit the three bits 16-18; a zero code is not a marker, so a value outside the
        // switch is read from the style on every call.
        if (((cachedFlags >> 16) & 7) == 0) {
            ws = 0;
            WhiteSpace wsv = getComputedStyle().getWhiteSpace();
            switch (wsv) {
                case Normal: // normal
                    ws = 1;
                    break;
                case Pre: // pre
                    ws = 2;
                    break;
                case Nowrap: // 3-nowrap
                    ws = 3;
                    break;
                case PreWrap: // 4- pre-wrap
                    ws = 4;
                    break;
                case PreLine: // 5- pre-line
                    ws = 5;
                    break;
                case BreakSpaces: // 6- break spaces
                    ws = 6;
                    break;
            }
            cachedFlags |= (ws << 16);
            return wsv;
        }
        ws = ((cachedFlags >> 16) & 7);
        switch (ws) {
            case 1:
                return WhiteSpace.Normal;
            case 2:
                return WhiteSpace.Pre;
            case 3:
                return WhiteSpace.Nowrap;
            case 4:
                return WhiteSpace.PreWrap;
            case 5:
                return WhiteSpace.PreLine;
            case 6:
                return WhiteSpace.BreakSpaces;
        }
        return WhiteSpace.Normal;
    }

    @Override
    public TextAlign getTextAlign() {
        int textAlignValue;
        // Eight values need codes 1-8, so text-align takes the four bits 19-22 instead of three.
        if (((cachedFlags >> 19) & 15) == 0) {
            textAlignValue = 0;
            TextAlign tavStyle = getComputedStyle().getTextAlign();
            switch (tavStyle) {
                case Unset:
                    textAlignValue = 1;
                    break;
                case Start:
                    textAlignValue = 2;
                    break;
                case End:// end
                    textAlignValue = 3;
                    break;
                case Left:// left
                    textAlignValue = 4;
                    break;
                case Right:// 5- right
                    textAlignValue = 5;
                    break;
                case Center:
                    textAlignValue = 6;
                    break;
                case Justify:
                    textAlignValue = 7;
                    break;
                case MatchParent:
                    textAlignValue = 8;
                    break;
            }
            cachedFlags |= (textAlignValue << 19);
            return tavStyle;
        }
        textAlignValue = ((cachedFlags >> 19) & 15);
        switch (textAlignValue) {
            case 1:
                return ComputedStyle.TextAlign.Unset;
            case 2:
                return ComputedStyle.TextAlign.Start;
            case 3:
                return ComputedStyle.TextAlign.End;
            case 4:
                return ComputedStyle.TextAlign.Left;
            case 5:
                return ComputedStyle.TextAlign.Right;
            case 6:
                return ComputedStyle.TextAlign.Center;
            case 7:
                return ComputedStyle.TextAlign.Justify;
            case 8:
                return ComputedStyle.TextAlign.MatchParent;
        }
        return ComputedStyle.TextAlign.Unset;
    }

    @Override
    public TextAlign resolveTextAlign(TextAlign nominalAlign) {
        TextAlign res = getTextAlign();
        // Unset is the only value that falls back to the caller's alignment; start, end and the
        // others are returned as they are.
        if (res == TextAlign.Unset)
            return nominalAlign;
        return res;
    }

    @Override
    public FloatSide getFloatSide() {
        int textAlignValue;
        // The float side uses bits 23-25 with codes 1-5, following the same scheme as white-space.
        if (((cachedFlags >> 23) & 7) == 0) {
            textAlignValue = 0;
            FloatSide value = getComputedStyle().getFloat();
            switch (value) {
                case None:
                    textAlignValue = 1;
                    break;
                case Left:
                    textAlignValue = 2;
                    break;
                case Right:
                    textAlignValue = 3;
                    break;
                case InlineStart:
                    textAlignValue = 4;
                    break;
                case InlineEnd:
                    textAlignValue = 5;
                    break;
            }
            cachedFlags |= (textAlignValue << 23);
            return value;
        }
        textAlignValue = ((cachedFlags >> 23) & 7);
        switch (textAlignValue) {
            case 1:
                return FloatSide.None;
            case 2:
                return FloatSide.Left;
            case 3:
                return FloatSide.Right;
            case 4:
                return FloatSide.InlineStart;
            case 5:
                return FloatSide.InlineEnd;
        }
        return FloatSide.None;

    }

    @Override
    public boolean isFloating() {
        FloatSide side = getFloatSide();
        // Every side but None floats, including the logical inline-start and inline-end.
        if (side == FloatSide.Left || side == FloatSide.Right) return true;
        if (side == FloatSide.InlineStart) return true;
        if (side == FloatSide.InlineEnd) return true;
        return false;
    }

    /**
     * @return cached text decoration bits
     */
    public int getTextDecorationBits() {
        if ((cachedFlags & 0xf) == 0) {
            int textDec = getComputedStyle().getTextDecoration();
            // Adding 8 sets bit 3 as the read marker, so a style with no decoration stores 8 and
            // later calls return 0 without reading the style; the decoration value must fit the
            // low three bits returned.
            cachedFlags |= textDec + 8;
        }
        return (cachedFlags & 7);
    }

    public int getWordBreakCode() {
        int res = 0;
        // Codes are 0 normal, 1 break-all, 2 keep-all, matched without case and stored plus 4 so
        // bit 12 marks them read; a missing or other value stores 4 and reads back 0.
        if (((cachedFlags >> 10) & 7) == 0) {
            String wordBreak = getComputedStyle().getWordBreak();
            if (wordBreak != null) {
                if ("break-all".equalsIgnoreCase(wordBreak)) {
                    res++;
                } else if ("keep-all".equalsIgnoreCase(wordBreak)) {
                    res += 2;
                }
            }
            cachedFlags |= ((res + 4) << 10);
        } else
            res = ((cachedFlags >> 10) & 3);
        return res;
    }

    public String getWordBreak() {
        int wbc = getWordBreakCode();
        // Maps the code back to its keyword; code 0 gives normal.
        if (wbc > 0) {
            if ((wbc & 1) != 0) {
                return "break-all";
            } else if ((wbc & 2) != 0) {
                return "keep-all";
            }
        }
        return "normal";
    }

    public int getTextTransformCode() {
        int res = 0;
        // Codes are 1 uppercase, 2 lowercase, 4 capitalize, matched without case and stored plus 8
        // so bit 7 marks them read: capitalize stores 12 << 4 = 192, and (192 >> 4) & 7 gives 4
        // back.
        if (((cachedFlags >> 4) & 15) == 0) {
            String textTransform = getComputedStyle().getTextTransform();
            if (textTransform != null) {
                if ("uppercase".equalsIgnoreCase(textTransform)) {
                    res++;
                } else if ("lowercase".equalsIgnoreCase(textTransform)) {
                    res += 2;
                } else if ("capitalize".equalsIgnoreCase(textTransform)) {
                    res += 4;
                }
            }
            cachedFlags |= ((res + 8) << 4);
        } else
            res = ((cachedFlags >> 4) & 7);
        return res;
    }

    /** The text as displayed: the text-transform code applied. */
    public String transformText(String text) {
        switch (getTextTransformCode()) {
            case 1: return text.toUpperCase();
            case 2: return text.toLowerCase();
            case 4: {
                StringBuilder sb = new StringBuilder(text.length());
                // start is true before the first character and after each whitespace character, so
                // "hello world" becomes "Hello World"; other characters keep their case.
                boolean start = true;
                for (char c : text.toCharArray()) {
                    sb.append(start ? Character.toTitleCase(c) : c);
                    start = Character.isWhitespace(c);
                }
                return sb.toString();
            }
            default: return text;
        }
    }

    public String getTextTransform() {
        // Fills the cache first so the bits read below are set; the code is then mapped back to
        // its keyword, 0 giving normal.
        if (((cachedFlags >> 4) & 15) == 0) {
            getTextTransformCode();
        }
        int ttc = ((cachedFlags >> 4) & 7);
        if (ttc > 0) {
            if ((ttc & 1) != 0) {
                return "uppercase";
            } else if ((ttc & 2) != 0) {
                return "lowercase";
            } else if ((ttc & 4) != 0) {
                return "capitalize";
            }
        }
        return "normal";
    }


}
