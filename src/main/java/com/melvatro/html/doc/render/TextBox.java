/*
 * Draws one run of an element's text, the characters from textStart up to textEnd, at horizontal
 * offset x within its line. layout does nothing and all drawing happens in renderText. renderText
 * pushes nested positions onto the GraphicsState, paints the inline background, and draws the
 * text, word by word when extra spacing is given. It then adds any link or annotation area, draws
 * the decoration lines and border, and pops the positions in reverse order. The measuring
 * overrides return zero padding and minimums, and keep margins and borders only for inline,
 * non-floating text. The substring is cached in text and must be cleared whenever the range
 * changes.
 */
package com.melvatro.html.doc.render;

import com.melvatro.css.CssDisplay;
import com.melvatro.css.CssValue;
import com.melvatro.html.doc.Color2;
import com.melvatro.html.doc.ComputedStyle;
import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.render.rtf.GraphicsState;
import com.melvatro.html.doc.render.rtf.LayoutState;
import com.melvatro.html.doc.render.rtf.RenderResult;
import com.melvatro.html.doc.util.LayoutBox;
import com.melvatro.html.parser.HtmlParser;

import java.io.IOException;

/**
 * A run of characters [textStart, textEnd) from the element element's text, laid out as one box on
 * a line; x is its offset within the line and width its measured advance.
 */
public class TextBox extends RenderBox implements RenderNode {
    /**
     * -1 means no id yet: getLineIndex takes one from state.nextId on first use, and renderText
     * resets this to -1 at its end, so each render gets a fresh id.
     */
    protected int lineIndex = -1;
    public int textStart;
    public int textEnd;
    /**
     * When the state is floating and order lies past textEnd, renderText draws textStart up to
     * order instead of the stored range.
     */
    public int order;
    public float x;
    public int padding;
    public boolean breakable;
    public boolean noWrap;
    /**
     * Cache for toString; removeSoftHyphen sets it back to null so the shortened range is rebuilt.
     */
    private String text;

    /**
     * The width reference is taken from the enclosing block, not from elementNode, while the line height
     * comes from elementNode rounded to the nearest pixel.
     */
    public TextBox(final ElementNode elementNode, final RenderBox parentBox, final AnnotationGroup parentBlock, final int textStart, final int textEnd, final int order, float width, final boolean breakable, final boolean noWrap) {
        super(elementNode);
        setParent(parentBox);
        this.parentBox = parentBlock;
        this.textStart = textStart;
        this.textEnd = textEnd;
        this.order = order;
        this.width = width;
        this.availableWidth = parentBlock.totalWidth;
        this.breakable = breakable;
        this.noWrap = noWrap;
        lineHeight = (int) (elementNode.getComputedStyle().getLineHeight() + 0.5f);
    }

    /**
     * textStart, textEnd and order stay 0, so this box has an empty range: isBlank is true,
     * toString gives "" and countSpaces gives 0.
     */
    public TextBox(final ElementNode elementNode, final RenderBox parent, final AnnotationGroup parentBlock, float width) {
        super(elementNode);
        setParent(parent);
        parentBox = parentBlock;
        this.width = width;
        this.availableWidth = parentBlock.totalWidth;
        breakable = true;
        lineHeight = (int) (elementNode.getComputedStyle().getLineHeight() + 0.5f);
    }

    @Override
    public RenderResult layout(final BlockRender.RenderPass pass) {
        return RenderResult.DONE;
    }

    @Override
    public float getX() {
        return x;
    }

    @Override
    public boolean isBlank() throws IOException {
        // An empty range is blank without reading the element text.
        if (textStart == textEnd) return true;
        final String txt = toString();
        if (txt == null || txt.trim().length() == 0) {
            return true;
        }
        return false;
    }

    @Override
    public int baselineOf(final LayoutState state) {
        int height;
        // Inside a table cell the height is always taken from the element line height plus one
        // pixel for underline, never from the cached lineHeight.
        if (hasParentTableCell()) {
            final boolean under = (getTextDecoration() & 1) > 0;
            final int padding = under ? 1 : 0;
            height = (int) element.getLineHeight() + padding;
        } else {
            height = getHeightPx();
        }
        // Centres a 1.2 × font-size band in the height, then adds the ascent: height 20 and font
        // size 12 give (20 - 14.4) / 2 = 2.8, cut to 2.
        final int space = (int) ((height - (element.getFontSize() * 1.2)) / 2.d);
        return space + (int) (element.getFontMetrics().getAscent(element.getFontSize()));
    }

    @Override
    public float getWeight() {
        return this.width;
    }

    @Override
    public float getTotalWidth() {
        // Margins resolve against availableWidth, the enclosing block's total width, and are zero
        // unless besideParent holds.
        return width + getMarginLeft(availableWidth) + getMarginRight(availableWidth);
    }

    @Override
    public int getHeightPx() {
        // Outside a table cell the element line height is truncated and gets 1 pixel more when
        // underlined: 18.7 with underline gives 19.
        if(hasParentTableCell()) return lineHeight;
        final boolean under = (getTextDecoration() & 1) > 0;
        final int padding = under ? 1 : 0;
        return (int) element.getLineHeight() + padding;
    }

    @Override
    public int getHeight() {
        return getHeightPx();
    }

    public RenderResult renderText(GraphicsState state, float extraSpacing, boolean justify) {
        // Blank text draws nothing and pushes no positions, so the caller sees no change to the
        // state stack; a flowed state (RTF), which places no text, still takes the space between
        // two inline elements, and the space or line break a wrap left out of the line (text up to order).
        String text = state.isFloating() && order > textEnd ? element.getTextContent().substring(textStart, order) : toString();
        if ((text == null) || (text.trim().length() == 0) && !(state.isFloating() && text.length() > 0)) {
            return RenderResult.DONE;
        }
        // Right-to-left text is drawn with its characters reversed: "abc" becomes "cba".
        boolean rtl = getParentStyle().isRtl();
        if(rtl) {
            int l = text.length();
            char[] c = new char[l];
            for(int i = 0; i < l; i++) {
                c[i] = text.charAt(l - i - 1);
            }
            text = new String(c);
        }
        boolean positioned = false;
        // The left and top offsets of a relatively positioned inline element are both resolved
        // against availableWidth and pushed as one extra position.
        if (element.isRelative() && isInlineText()) {
            final int x = element.getComputedStyle().getLengthValue("left").toPixels(availableWidth, element);
            final int y = element.getComputedStyle().getLengthValue("top").toPixels(availableWidth, element);
            final LayoutBox box = new LayoutBox(x, y);
            state.pushPosition(box);
            positioned = true;
        }
        // A non-zero return from pushStyle means it pushed a position, which must be popped on
        // every exit path.
        final float top = pushStyle(state);
        origin = new LayoutBox(computeX(availableWidth), 0);
        state.pushPosition(origin);
        // When the state is not inline, and the box is shorter than getLastWidth but the baseline
        // Y plus the height passes it, the positions pushed so far are undone and a result built
        // with 1 is returned in place of DONE.
        if (!state.getInline() && (getHeight() < state.getLastWidth()) && ((state.getBaselinePoint().getY() + getHeight()) > state.getLastWidth())) {
            final RenderResult output = new RenderResult(1, state, 0);
            state.popPosition();
            if (element.isRelative() && isInlineText()) {
                state.popPosition();
            }
            if (top != 0) {
                state.popPosition();
            }
            return output;
        }
        // Distance from the baseline down to the parent's bottom: the group's content height, or
        // else lineBottom, minus baselineOf. Table cells use 0.
        float bottom = (parentBox instanceof AnnotationGroup ? ((AnnotationGroup) parentBox).contentHeight : parentBox.lineBottom) - baselineOf(state);
        if (hasParentTableCell()) {
            bottom = 0;
        }
        state.pushPosition(new LayoutBox(0, bottom)); // base line
        // Total extra width the justified spaces add: 3 spaces at 2.5 give 7.5. It widens the
        // background and border only, and width is restored right after each paint.
        float space = 0;
        if (extraSpacing > 0) {
            final int l = text.length();
            for (int i = 0; i < l; i++) {
                final char c = text.charAt(i);
                if (c == ' ') {
                    space += extraSpacing;
                }
            }
        }
        final LayoutBox totalMove = new LayoutBox(x, 0);
        // A text run paints the box of an inline parent only; a block parent paints its own.
        final boolean inlineBox = isInlineText();
        if (inlineBox && (((element != null) && (element.getComputedStyle() != null) && (element.getComputedStyle().getFloat() == ComputedStyle.FloatSide.None)) || hasParentTableCell())) {
            state.pushPosition(totalMove);
            width += space;
            extent = (int) getTotalWidth();
            paintBackground(state);
            width -= space;
            state.popPosition();
        }
        // c keeps the previous colour so it can be restored after drawing; it stays null when the
        // element sets no colour.
        Color2 c = null;
        final Color2 color = element.getComputedStyle().getColorOrDefault("color", null);
        if (color != null) {
            c = state.getColor();
            state.setColor(color);
        }
        state.setFont(element.getFontMetrics());
        // Glyphs, links and decorations are drawn only when the baseline Y is at or below top, or
        // the remaining space is negative; otherwise just the background and border are painted.
        if ((state.getBaselinePoint().getY() >= top) || (state.getRemainingSpace() < 0)) {
            state.pushPosition(new LayoutBox(0, baselineOf(state)));
            final LayoutBox point = state.getBaselinePoint();
            int end = (int) (point.getX() + x + getWeight());
            boolean linked = false;
            if (isLinkable(state)) {
                // the link the text lies in: its own element's, or that of the nearest enclosing one
                String hrefAttr = null;
                for (ElementNode e = element; hrefAttr == null && e != null; e = e.getParent())
                    hrefAttr = e.getComputedStyle() == null ? null : e.getComputedStyle().getClassString("href");
                if ((hrefAttr != null) && (element.getType() != HtmlParser.NO_LINK_TYPE)) {
                    final String alias = getLinkText(state);
                    // The alias, when present, replaces the visible text as the link label. The link
                    // area starts at the run and at the top of its box, where the background goes.
                    state.pushPosition(new LayoutBox(x, -baselineOf(state)));
                    state.addLink(hrefAttr.toString(), true, alias == null ? text : alias, getTotalWidth(), getHeight(), getLineIndex(state), pageBreakInside(), null);
                    state.popPosition();
                    linked = true;
                } else {
                    // No href applies, so a plain annotation area is added instead, in "note" mode
                    // when the parent is a note or footnote element.
                    String mode = null;
                    if (element.getParent() != null && (element.getParent().getType() == HtmlParser.NOTE_TYPE || element.getParent().getType() == HtmlParser.FOOTNOTE_TYPE)) {
                        mode = "note";
                    }
                    state.addAnnotation(null, getTotalWidth(), getHeight(), getLineIndex(state), pageBreakInside(), mode);
                }
            }
            // Without extra spacing the whole string goes out in one call, and end is the left
            // edge plus the measured width.
            if (extraSpacing == 0) {
                state.drawText(text, (int) (point.getX() + x), (int) (point.getY()));
                end = (int) (point.getX() + x + getWeight());
            } else {
                // Justified text is drawn one word at a time. Each word moves current by its width
                // plus one space plus extraSpacing: a word 10 wide, a space 3 wide and spacing 2
                // put the next word 15 further on.
                String word = "";
                float current = x;
                for (int i = 0; i < text.length(); i++) {
                    final char ch = text.charAt(i);
                    if (ch == ' ') {
                        state.drawText(word, (int) (point.getX() + current), (int) (point.getY()));
                        current = current + element.getFontMetrics().stringWidth(word + " ", state.getFontSize()) + extraSpacing;
                        word = "";
                    } else {
                        word += ch;
                    }
                }
                // The last word has no space after it, so it is drawn after the loop, and its
                // width sets end.
                state.drawText(word, (int) (point.getX() + current), (int) (point.getY()));
                final float width = current + element.getFontMetrics().stringWidth(word, state.getFontSize());
                end = (int) (point.getX() + width);
            }
            // end becomes the last covered pixel rather than one past it.
            end--;
            // When justifying, the decoration stops before the added spacing and before the width
            // of a trailing space.
            int linkEnd = end - (justify ? (int) extraSpacing : 0);
            if (justify && text.endsWith(" ")) {
                linkEnd = (int) (linkEnd - element.getFontMetrics().stringWidth(" ", state.getFontSize()));
            }
            final int decor = getTextDecoration();
            // the decoration lines are given in page coordinates, shapes draw relative to the position
            state.pushPosition(new LayoutBox(-point.getX(), -point.getY()));
            // underline
            if (((decor & 1) > 0) && (point.getY() > 2)) {
                final int pos = (int) (point.getY() + 2);
                state.drawLine((int) (point.getX() + x), pos, linkEnd, pos);
            }

            // line through the middle of the glyphs
            if ((decor & 2) > 0) {
                // Strike-through sits a third of the font size above the baseline, and the
                // overline five sixths of it plus 1: at size 12 these are 4 and 11 pixels up.
                final int pos = (int) (point.getY() - (getFontSize() / 3.0f));
                state.drawLine((int) (point.getX() + x), pos, linkEnd, pos);
            }

            // line above the glyphs
            if ((decor & 4) > 0) {
                final int pos = (int) (point.getY() - getFontSize() * 5.0f / 6.0f - 1.0f);
                state.drawLine((int) (point.getX() + x), pos, linkEnd, pos);
            }
            // Pops the page-coordinate shift, then the baseline position pushed before drawing.
            state.popPosition();
            state.popPosition();
            // Closes the link or annotation opened above, with the same line index.
            if (isLinkable(state)) {
                if (linked) {
                    state.endLink(false, getLineIndex(state));
                } else {
                    state.endAnnotation(getLineIndex(state));
                }
            }
        }
        if (c != null) {
            state.setColor(c);
        }
        // Pops must match the pushes exactly: totalMove, the baseline, the origin, the optional
        // position, and the style offset when top is non-zero.
        state.pushPosition(totalMove);
        width += space;
        extent = (int) getTotalWidth();
        if (inlineBox) paintBorder(state);
        width -= space;
        state.popPosition();
        state.popPosition();
        state.popPosition();
        if (positioned) {
            state.popPosition();
        }
        if (top != 0) {
            state.popPosition();
        }
        // Clears the id so the next render draws a new one from the state.
        lineIndex = -1;
        return RenderResult.DONE;
    }

    /** Whether the text's element is inline: it paints its own box, and when relatively positioned is shifted (a block moves as a whole). */
    private boolean isInlineText() {
        final CssDisplay display = element.getComputedStyle().getDisplay();
        return display == null || display == CssDisplay.INLINE;
    }

    @Override
    public RenderResult render() {
        // Plain rendering uses no extra spacing and no justification.
        return renderText((GraphicsState) getRenderContext(), 0, false);
    }

    @Override
    public int getTopSpacing() {
        return 0;
    }

    @Override
    protected int getMaxWidth(final float availableWidth) {
        return 0;
    }

    /**
     * The substring is cached once built. textEnd is clamped to the element length, but textStart
     * is not checked.
     */
    @Override
    public String toString() {
        if (text != null) return text;
        final String attrText = element.getTextContent();
        if (attrText == null) return null;
        text = (textStart == textEnd) ? "" : attrText.substring(textStart, (attrText.length() < textEnd) ? attrText.length() : textEnd);
        boolean rtl = getParentStyle().isRtl();
        if(rtl) {
            text.startsWith(" ");
            text.endsWith(" ");
        }
        return text;
    }

    /**
     * Counts spaces inside the box's range; with stripTail the trailing spaces of the range are
     * subtracted. For "a b  " the count is 3, or 1 with stripTail.
     */
    public int countSpaces(final boolean stripTail) {
        if (textStart == textEnd) return 0;
        final String text = element.getTextContent();
        if (text == null) return 0;
        int count = 0;
        final char[] chars = text.toCharArray();
        for (int i = textStart; i < textEnd; i++) {
            if (chars[i] == ' ') count++;
        }
        if (stripTail) {
            for (int i = textEnd - 1; i >= textStart; i--) {
                if (chars[i] != ' ') {
                    break;
                }
                count--;
            }
        }
        return count;
    }

    /**
     * An empty range or right-to-left text never counts as ending in a space.
     */
    public boolean endsWithSpace() {
        final String text = toString();
        if ((text == null) || (textStart == textEnd)) {
            return false;
        }

        if (element.isRtl()) {
            return false;
        }
        if (element.isRtl() && text.startsWith(" ") && !text.endsWith(" ")) {
            return true;
        }
        return text.endsWith(" ");
    }

    /**
     * Counts spaces at the end of the whole element text, not at the end of this box's range.
     */
    public int countTrailingSpaces() {
        final String text = element.getTextContent();
        if ((text == null) || (textStart == textEnd)) return 0;
        int count = 0;
        for (int i = text.length() - 1; i >= 0; i--) {
            if (text.charAt(i) == ' ') {
                count++;
            } else {
                break;
            }
        }
        return count;
    }

    @Override
    public StringBuilder dumpNode(final int limitLevel, final int level) {
        // Text boxes appear in the dump only at detail level 5 or more, quoted and followed by x
        // and width.
        if (limitLevel < 5) return new StringBuilder();
        final StringBuilder sb = indent(level);
        final String txt = toString();
        return new StringBuilder(sb).append("\"").append(txt).append("\"").append(" x=").append(x).append(", w=").append(width).append("\n");
    }

    @Override
    public BlockRender findNext(final BlockRender root) {
        return null;
    }

    @Override
    public int getChildCount() {
        return 0;
    }

    @Override
    protected int getMinTop(final float width) {
        return 0;
    }

    @Override
    protected int getMinWidth(final float width) {
        return 0;
    }

    @Override
    protected int getMinBottom(final float width) {
        return 0;
    }

    @Override
    protected int getMinHeight(final float width) {
        return 0;
    }

    @Override
    protected int getPaddingLeft(final float width) {
        return 0;
    }

    @Override
    protected int getPaddingRight(final float width) {
        return 0;
    }

    @Override
    protected int getPaddingTop(final float width) {
        return 0;
    }

    @Override
    protected int getPaddingBottom(final float width) {
        return 0;
    }

    /** A text takes the style of its parent: only an inline parent's margins and borders go beside it. */
    private boolean besideParent() {
        final CssDisplay display = element.getComputedStyle().getDisplay();
        return element.getComputedStyle().getFloat() == ComputedStyle.FloatSide.None && (display == null || display == CssDisplay.INLINE);
    }

    @Override
    protected int getBorderLeft(final float width) {
        return besideParent() ? super.getBorderLeft(width) : 0;
    }

    @Override
    protected int getMarginLeft(final float width) {
        if (!besideParent()) {
            return 0;
        }
        return super.getMarginLeft(width);
    }

    @Override
    protected int getMarginRight(final float width) {
        if (!besideParent()) {
            return 0;
        }
        return super.getMarginRight(width);
    }

    @Override
    protected int getMarginBottom(final float width) {
        // Floating text gets no bottom margin and no top border.
        if ((element.getComputedStyle().getFloat() != ComputedStyle.FloatSide.None)) {
            return 0;
        }
        return super.getMarginBottom(width);
    }

    @Override
    protected int getBorderTop(final float width) {
        if ((element.getComputedStyle().getFloat() != ComputedStyle.FloatSide.None)) {
            return 0;
        }
        return super.getBorderTop(width);
    }

    @Override
    public void setX(final float x) {
        this.x = x;
    }

    @Override
    public void attach(final AnnotationGroup block) {
        parentBox = block;
    }

    public int getLineIndex(final LayoutState state) {
        // An empty block gets -1 without using up an id.
        if (state.isEmptyBlock()) return -1;
        if (lineIndex < 0) {
            lineIndex = state.nextId();
        }
        return lineIndex;
    }

    @Override
    public boolean isRtl() {
        return element.isRtl();
    }

    /**
     * Drops a trailing soft hyphen (U+00AD) by moving textEnd back one and clearing the cache; it
     * always returns 0.
     */
    public int removeSoftHyphen() {
        final String src = element.getTextContent();
        if (textEnd > 0 && src.charAt(textEnd - 1) == (char) 0xAD) {
            textEnd--;
            text = null;
        }
        return 0;
    }
}
