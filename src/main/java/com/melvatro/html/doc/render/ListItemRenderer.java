/*
 * Paints one list-related render box into the shared GraphicsState held as the render context, and
 * closes in the same call every wrapper that this method opens. render() first checks visibility.
 * It then opens at most one wrapper: a TD tag, a bordered single-cell table, or a plain box. Next
 * it sets the alignment, starts an ordered or unordered list for LI, OL and UL, and starts a list
 * item for a DIV, P or HEADING. It then hands painting to the superclass, or walks the children
 * itself using nextRenderable and holdsReplaced. The flags plain, ok and pad2 carry what was
 * opened to the closing section at the end.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.ComputedStyle;
import com.melvatro.html.doc.Color2;
import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.render.rtf.GraphicsState;
import com.melvatro.html.doc.render.rtf.LayoutState;
import com.melvatro.html.doc.render.rtf.RenderResult;
import com.melvatro.html.doc.render.rtf.RtfWriter;
import com.melvatro.html.parser.HtmlParser;
import com.melvatro.html.parser.HtmlTag;
import com.melvatro.rtf.RtfCell;
import java.io.IOException;
import java.util.Iterator;

/**
 * A {@link RenderBox} representing a list item in the render tree produced by the layout
 * process.
 */
public class ListItemRenderer extends BlockLayoutBox {

    /**
     * Position of this item among its DIV siblings; the numbered label built for a DIV under an LI
     * uses listIndex + 1, so 0 gives "1.", "a.", or "i.".
     */
    private int listIndex;

    /**
     * Create a new list item render box for the given element.
     *
     * @param node The element.
     */
    public ListItemRenderer(final ElementNode node) {
        super(node);
    }

    /**
     * Perform the actual painting operation.
     *
     * @return <code>RenderResult.DONE</code>, indicating that this box has finished
     *         painting.
     * @throws IOException If there is an error while painting.
     */
    @Override
    public RenderResult render() throws IOException {
        // Every start, end and setting call in this method goes to this one GraphicsState. tick()
        // is called here and again for each child that the loops below visit.
        final GraphicsState graphics = (GraphicsState) this.getRenderContext();
        graphics.tick();
        final String vis = element.getComputedStyle().getStringValue("visibility", "visible");
        // A hidden element returns before anything is opened, so no end calls are owed, and none
        // of its children are painted.
        if ("hidden".equals(vis)) {
            return RenderResult.DONE;
        }
        final float containerWidth = this.containerWidth;
        // dir is "rtl" when the document forces RTL or the element itself is RTL, and null
        // otherwise. It is passed to every start call below.
        final String dir = (this.isRtlBox() || element.isRtl()) ? "rtl" : null;
        // These flags record which wrappers were opened, so the closing section ends exactly
        // those. plain marks startBox, ok marks startListItem, and pad2 marks the single-cell
        // table.
        boolean plain = false;
        boolean ok = false;
        boolean pad2 = false;
        // A FLOAT element begins a float whose insets are the box's four offsets. The closing
        // section skips FLOAT elements, so this method opens nothing else for them.
        if (element.getTag() == HtmlParser.FLOAT) {
            graphics.beginFloat(
                    this.isRtlBox() || element.isRtl(),
                    true
            );
            graphics.setInsets(
                    this.getLeftOffset(containerWidth),
                    this.getTopOffset(containerWidth),
                    this.getRightOffset(containerWidth),
                    this.getBottomOffset(containerWidth)
            );
        }
        graphics.setBreakAllowed(this.pageBreakInside());
        // HTML and FLOAT elements get no wrapper at all; only the alignment and list steps below
        // apply to them.
        if (element.getTag() != HtmlParser.HTML && element.getTag() != HtmlParser.FLOAT) {
            // An RTL box puts its content inside a TD structure tag. The endTableCell call at the
            // end of the method closes it, and none of the other wrappers are opened on this path.
            if (this.isRtl()) {
                graphics.startTag(
                        LayoutState.StructTag.TD,
                        false,
                        element,
                        "",
                        0.0f,
                        0.0f,
                        this.pageBreakInside(),
                        dir
                );
                graphics.setBreakAllowed(this.pageBreakInside());
            } else {
                boolean newline = false;
                // List tags (LI, UL, OL, DD) open no wrapper here; they only decide whether the
                // writer should break the line before them.
                if (element.getTag() == HtmlParser.LI || element.getTag() == HtmlParser.UL
                        || element.getTag() == HtmlParser.OL || element.getTag() == HtmlParser.DD) {
                    // This walks back over the previous siblings, skipping text nodes that are
                    // blank after trimming. If the nearest non-blank sibling is also a list tag,
                    // newline becomes true and no line-break setting is made. For example, with a
                    // parent DIV holding an li, a space and then a second li, the second li sees
                    // the first and sets newline.
                    if ((element.getParent().getTag() == HtmlParser.DIV)
                            || (element.getParent().getTag() == HtmlParser.UL)
                            || (element.getParent().getTag() == HtmlParser.LI)
                            || (element.getParent().getTag() == HtmlParser.P)
                            || (element.getParent().getTag() == HtmlParser.HEADING)) {
                        ElementNode ea;
                        int i = element.getParent().indexOfChild(element) - 1;
                        while (i >= 0) {
                            ea = element.getParent().getChild(i);
                            if ((ea instanceof com.melvatro.html.doc.elements.TextNode && ea.getTextContent().trim().isEmpty())) {
                                i--;
                                continue;
                            } else if (ea.getTag() == HtmlParser.LI || ea.getTag() == HtmlParser.UL
                                    || ea.getTag() == HtmlParser.OL
                                    || ea.getTag() == HtmlParser.DD) {
                                newline = true;
                                break;
                            } else {
                                break;
                            }
                        }
                    }
                    // The line-break setting is only made when the parent is neither LI nor UL.
                    // lineBreak is then true for a DIV, OL or DD parent and false for a P or
                    // HEADING parent; for example, an li directly under a P calls
                    // setLineBreak(false).
                    if (!newline && ((element.getParent().getTag() != HtmlParser.LI) &&
                            (element.getParent().getTag() != HtmlParser.UL))) {
                        boolean lineBreak = false;
                        if ((element.getParent().getTag() == HtmlParser.DIV)
                                || (element.getParent().getTag() == HtmlParser.LI)
                                || (element.getParent().getTag() == HtmlParser.UL)
                                || (element.getParent().getTag() == HtmlParser.OL)
                                || (element.getParent().getTag() == HtmlParser.DD)) {
                            lineBreak = true;
                        }
                        if (!newline) {
                            graphics.setLineBreak(lineBreak);
                        }
                    }
                } else if ((element.getTag() != HtmlParser.DIV || hasBorder() || hasPadding()) &&
                        (element.getTag() != HtmlParser.P) &&
                        (element.getTag() != HtmlParser.HEADING) && this.getParentBox() != null &&
                        ((this.getParentBox().element.getTag() != HtmlParser.LI) &&
                                (this.getParentBox().element.getTag() != HtmlParser.UL)) &&
                        (!this.getParentBox().isRtl() || !element.getParent().isLastChild(element))) {
                    final ComputedStyle.TextAlign align = null;
                    // Any non-zero border or padding on any side selects the single-cell table
                    // path. Otherwise the element gets a plain box.
                    if (this.getBorderTop(containerWidth) > 0 || this.getBorderBottom(containerWidth) > 0 ||
                            this.getBorderLeft(containerWidth) > 0 || this.getBorderRight(containerWidth) > 0 ||
                            this.getPaddingTop(containerWidth) > 0 || this.getPaddingBottom(containerWidth) > 0 ||
                            this.getPaddingLeft(containerWidth) > 0 || this.getPaddingRight(containerWidth) > 0) {
                        int bl = 0;
                        // When the parent box's first child is a DIV, bl adds up, for each
                        // ancestor box, its left padding plus its right offset (RTL) or left
                        // offset (LTR). The walk ends when getParentBox returns null, because
                        // instanceof is false for null. For example, two ancestors that each have
                        // padding 10 and offset 5 give a bl of 30, which is added to the left
                        // offset passed to startBlock.
                        if (this.getParentBox().getFirstChild().getElement().getTag() == HtmlParser.DIV) {
                            RenderBox par = this.getParentBox();
                            boolean rtlFlag = element.isRtl();
                            while (par instanceof RenderBox) {
                                if (rtlFlag) {
                                    bl += par.getPaddingLeft(containerWidth) + par.getRightOffset(containerWidth);
                                } else {
                                    // In LTR the sum uses paddingLeft of each
                                    // ancestor.
                                    bl += par.getPaddingLeft(containerWidth) + par.getLeftOffset(containerWidth);
                                }
                                par = par.getParentBox();
                            }
                        }
                        graphics.startBlock(
                                element.getComputedStyle().getColorOrDefault("background-color", null),
                                true,
                                this.getWidth(),
                                0.0F,
                                this.getLeftOffset(containerWidth) + bl,
                                this.getTopOffset(containerWidth),
                                this.getRightOffset(containerWidth),
                                this.getBottomOffset(containerWidth),
                                null,
                                this.pageBreakInside(),
                                dir);
                        final boolean hasHeight = element.getComputedStyle().getIntOrDefault("height", -1) > 0;
                        // The border colour falls back in two steps. Each side uses its own
                        // border-*-color; when that is missing it uses the element's bordercolor,
                        // and when that is missing too it uses the fixed colour built here.
                        final Color2 globalShadow = new Color2(0xece9d8);
                        final Color2 shadowColor = element.getComputedStyle().getColorOrDefault("bordercolor", globalShadow);
                        // startTable takes an array of cells. This table has exactly one cell, so
                        // its right edge is the full content width.
                        final RtfCell[] table = new RtfCell[1];
                        final boolean noBreaks = "avoid".equalsIgnoreCase(
                                element.getComputedStyle().getStringValue("page-break-inside", "auto")
                        );

                        // Cell width is the container width minus both horizontal offsets. For
                        // example, 400 - 20 - 30 gives 350.
                        final int width = (int) (containerWidth
                                - this.getRightOffset(containerWidth)
                                - this.getLeftOffset(containerWidth));
                        table[0] = new RtfCell();
                        table[0].align = align;
                        table[0].rightEdge = width;

                        // The cell takes the box's height only when the style gives a positive
                        // height. Otherwise it gets the fixed value 32767.
                        if (hasHeight || element.getComputedStyle().getIntOrDefault("height", -1) > 0) {
                            table[0].height = this.getHeight();
                        } else {
                            table[0].height = 32767;
                        }
                        // Padding and border widths are copied side by side from this box,
                        // resolved against the same container width as the offsets.
                        table[0].padding.top = this.getPaddingTop(containerWidth);
                        table[0].padding.left = this.getPaddingLeft(containerWidth);
                        table[0].padding.bottom = this.getPaddingBottom(containerWidth);
                        table[0].padding.right = this.getPaddingRight(containerWidth);
                        table[0].borderWidths.top = this.getBorderTop(containerWidth);
                        table[0].borderWidths.left = this.getBorderLeft(containerWidth);
                        table[0].borderWidths.bottom = this.getBorderBottom(containerWidth);
                        table[0].borderWidths.right = this.getBorderRight(containerWidth);

                        table[0].borderColors = new RtfCell.BorderColors();
                        Color2 c = element.getComputedStyle().getColorOrDefault("border-top-color", shadowColor);
                        if (c != null) {
                            table[0].borderColors.top = c;
                        }
                        c = element.getComputedStyle().getColorOrDefault("border-left-color", shadowColor);
                        if (c != null) {
                            table[0].borderColors.left = c;
                        }
                        c = element.getComputedStyle().getColorOrDefault("border-bottom-color", shadowColor);
                        if (c != null) {
                            table[0].borderColors.bottom = c;
                        }
                        c = element.getComputedStyle().getColorOrDefault("border-right-color", shadowColor);
                        if (c != null) {
                            table[0].borderColors.right = c;
                        }
                        // This replaces the null alignment set above. RTL elements are
                        // right-aligned; any other element uses its resolved text-align, with null
                        // passed as the default.
                        table[0].align = element.isRtl() ? ComputedStyle.TextAlign.Right : element.resolveTextAlign(null);
                        table[0].verticalAlign = element.getComputedStyle().getStringValue("vertical-align", "top");
                        table[0].background = element.getComputedStyle().getColorOrDefault("background-color", null);

                        graphics.setBackground(table[0].background);
                        // When page-break-inside is "avoid" (in any case), noBreaks is passed for
                        // both of the break-related table flags.
                        graphics.startTable(
                                table,
                                element.getComputedStyle().getColorOrDefault("background-color", null),
                                noBreaks,
                                noBreaks,
                                false,
                                null,
                                0.0f,
                                0.0f,
                                this.pageBreakInside(),
                                dir);
                        // The TD tag opened inside the table makes pad2 true. The closing section
                        // then ends the cell, the row and the table, in that order.
                        graphics.startTag(
                                LayoutState.StructTag.TD,
                                false,
                                element,
                                null,
                                0.0f,
                                0.0f,
                                this.pageBreakInside(),
                                dir
                        );
                        graphics.setBreakAllowed(this.pageBreakInside());
                        pad2 = true;
                    } else {
                        // The plain box gets half the top offset and half the bottom offset as its
                        // vertical insets. For example, a top offset of 20 gives 10, while the
                        // left and right offsets are passed in full.
                        final int vAdj = this.getTopOffset(containerWidth) / 2;
                        final int hAdj = this.getBottomOffset(containerWidth) / 2;
                        // align is null in this branch; the real alignment is set again after the
                        // wrappers.
                        graphics.setAlign(align);
                        graphics.startBox(
                                false,
                                this.getLeftOffset(containerWidth), vAdj, this.getRightOffset(containerWidth), hAdj,
                                element,
                                element.getComputedStyle().getColorOrDefault("background-color", null),
                                null,
                                0.0F,
                                0.0F,
                                this.pageBreakInside(),
                                dir
                        );
                        plain = true;
                    }
                }
            }
        }
        // Default alignment follows direction: Right for RTL nodes or documents, otherwise Left,
        // unless the element specifies its own.
        final ComputedStyle.TextAlign align;
        // If the element has no text-align of its own, the default is Right when either the
        // element or the document is RTL, and Left otherwise.
        align = element.resolveTextAlign((element.isRtl() || isRtlBox())
                ? ComputedStyle.TextAlign.Right
                : ComputedStyle.TextAlign.Left);
        graphics.setAlign(align);
        graphics.setVerticalAlign(element.getComputedStyle().getStringValue("vertical-align", null));
        if (element.getTag() == HtmlParser.LI || element.getTag() == HtmlParser.OL) {
            String ss = element.getComputedStyle().getStringValue("list-style-type", null);
            // Putting "default" in place of a missing style only avoids a null. It matches no
            // case, so it yields -1 like any unknown value.
            if (ss == null) {
                ss = "default";
            }
            int t = -1;

            if (ss.equals("a") || ss.equals("lower-alpha")) {
                t = 1;
            } else if (ss.equals("A") || ss.equals("upper-alpha")) {
                t = 2;
            } else if (ss.equals("i") || ss.equals("lower-roman")) {
                t = 3;
            } else if (ss.equals("I") || ss.equals("upper-roman")) {
                t = 4;
            } else if (ss.equalsIgnoreCase("none")) {
                t = 0;
            }
            graphics.startList(
                    true,
                    t,
                    element.getComputedStyle().getIntOrDefault("start", 1),
                    this.hashCode(),
                    null,
                    0.0f,
                    0.0f,
                    this.pageBreakInside(),
                    dir
            );
        } else if (element.getTag() == HtmlParser.UL) {
            // UL starts an unordered list. The codes are disc 5, circle 6, square 7, dash 8 and
            // none 0, all compared without regard to case. A UL with no style and no parent box
            // keeps ss null, so it gets -1 like any unknown value, and its start is fixed at 1.
            String ss = element.getComputedStyle().getStringValue("list-style-type", null);
            if ((ss == null) && (this.getParentBox() != null)) {
                ss = "default";
            }
            int t = -1;
            if (ss != null) {
                if (ss.equalsIgnoreCase("disc")) {
                    t = 5;
                } else if (ss.equalsIgnoreCase("circle")) {
                    t = 6;
                } else if (ss.equalsIgnoreCase("square")) {
                    t = 7;
                } else if (ss.equalsIgnoreCase("dash")) {
                    t = 8;
                } else if (ss.equalsIgnoreCase("none")) {
                    t = 0;
                }
            }
            graphics.startList(
                    false,
                    t,
                    1,
                    this.hashCode(),
                    null,
                    0.0f,
                    0.0f,
                    this.pageBreakInside(),
                    dir
            );
        }
        // bl starts at 0 here, so each post-increment below yields 0 and its branch runs once per
        // render call.
        int bl = 0;
        // A DIV whose parent box is an LI gets a numbered list item with a text label.
        if (this.getParentBox() != null && this.getParentBox().element.getTag() == HtmlParser.LI) {
            if (element.getTag() == HtmlParser.DIV) {
                final int l = bl++;
                if (l == 0) {
                    int levelUL = -1;
                    String ss = element.getComputedStyle().getStringValue("list-style-type", null);
                    // The style comes from the DIV first, then from its parent, and defaults to
                    // "1". The value "1" matches none of the cases below, so it yields the decimal
                    // label.
                    if (ss == null) {
                        ss = element.getParent().getComputedStyle().getStringValue("list-style-type", "1");
                    }

                    // levelUL starts at -1 and adds one for each UL or LI ancestor. It walks up
                    // the unbroken chain of DIV, LI and UL elements from the parent and stops at
                    // the first other tag. For example, a parent LI, then a UL, then a non-list
                    // element gives a levelUL of 1.
                    for (ElementNode ea = element.getParent(); ea != null; ea = ea.getParent()) {
                        final HtmlTag et = ea.getTag();
                        if (et == HtmlParser.DIV || et == HtmlParser.LI
                                || et == HtmlParser.UL) {
                            if (et == HtmlParser.UL || et == HtmlParser.LI) {
                                levelUL++;
                            }
                        } else {
                            break;
                        }
                    }

                    // listIndex counts the DIV boxes that come before this one among the parent
                    // box's children. For example, the third DIV gets 2, which gives the label
                    // "3.", "c." or "iii.".
                    listIndex = 0;
                    for (BlockRender sibling : this.getParentBox().children) {
                        if (sibling == this) {
                            break;
                        }
                        if (sibling.element.getTag() == HtmlParser.DIV) {
                            listIndex++;
                        }
                    }
                    String NN = "" + (listIndex + 1) + ".";
                    String common;
                    if (ss.equals("a") || ss.equals("lower-alpha")) {
                        // The letter is found by adding listIndex to the character code, so an
                        // index of 0 gives "a" and an index of 2 gives "c".
                        common = "" + (char) ('a' + (listIndex));
                        NN = common + ".";
                    } else if (ss.equals("A") || ss.equals("upper-alpha")) {
                        common = "" + (char) ('A' + (listIndex));
                        NN = common + ".";
                    } else if (ss.equals("i") || ss.equals("lower-roman")) {
                        // The Roman numeral is built from listIndex + 1; lower-roman lowercases
                        // its string before adding the dot.
                        final ListItemRender.RomanNumeral NNr = new ListItemRender.RomanNumeral((listIndex + 1));
                        NN = NNr.toString().toLowerCase() + ".";
                    } else if (ss.equals("I") || ss.equals("upper-roman")) {
                        final ListItemRender.RomanNumeral NNr = new ListItemRender.RomanNumeral((listIndex + 1));
                        NN = NNr.toString() + ".";
                    } else if (ss.equalsIgnoreCase("none")) {
                        NN = "";
                    }
                    // The list is found by the parent box's hashCode, the same key that an LI
                    // box's render passes to startList above. The true flag marks the item as
                    // labelled with NN.
                    graphics.startListItem(
                            levelUL,
                            true,
                            NN,
                            this.getParentBox().hashCode(),
                            null,
                            0.0f,
                            0.0f,
                            this.pageBreakInside(),
                            dir
                    );
                    ok = true;
                }
            }
        } else if (!pad2 && (element.getTag() == HtmlParser.DIV || element.getTag() == HtmlParser.P
                || element.getTag() == HtmlParser.HEADING)) {
            final int l = bl++;
            if (l == 0) {
                int levelUL = -1;
                // levelUL counts UL, LI, OL and DD ancestors through the unbroken chain of DIV,
                // LI, UL, OL and DD elements starting at the parent. For example, a parent DIV
                // inside an OL that sits in a non-list element gives a levelUL of 0.
                for (ElementNode ea = element.getParent(); ea != null; ea = ea.getParent()) {
                    final HtmlTag et = ea.getTag();
                    if (et == HtmlParser.DIV || et == HtmlParser.LI
                            || et == HtmlParser.UL || et == HtmlParser.OL
                            || et == HtmlParser.DD) {
                        if (et == HtmlParser.UL || et == HtmlParser.LI
                                || et == HtmlParser.OL || et == HtmlParser.DD
                                || et == HtmlParser.HEADING) {
                            levelUL++;
                        }
                    } else {
                        break;
                    }
                }
                // The list item gets half the top and bottom offsets as vertical insets, and no
                // horizontal inset.
                graphics.setInsets(0, this.getTopOffset(containerWidth) / 2, 0, this.getBottomOffset(containerWidth) / 2);
                graphics.startListItem(
                        levelUL,
                        false,
                        null,
                        this.getParentBox().hashCode(),
                        null,
                        0.0f,
                        0.0f,
                        this.pageBreakInside(),
                        dir
                );
                ok = true;
            }
        }
        if (!graphics.isFloating()) {
            // a backend that places text (not an RTF flow) paints the box where layout put it: background, border, block children and line boxes
            super.render();
        } else if (children != null) {
            // When a list item was opened, a first child that is a TableBox2, or a box with any
            // border or padding, closes the item at once. Clearing ok then keeps the closing
            // section from ending it a second time.
            if (ok && (element.getTag() == HtmlParser.DIV || element.getTag() == HtmlParser.P
                    || element.getTag() == HtmlParser.HEADING)) {
                // Only the first child is inspected
                for (final Object child : children) {
                    final BlockRender r = (BlockRender) child;

                    if (r instanceof RenderBox) {
                        final RenderBox rbox = (RenderBox) r;
                        if ((r instanceof TableBox2)
                                || rbox.getBorderTop(containerWidth) > 0
                                || rbox.getBorderBottom(containerWidth) > 0
                                || rbox.getBorderLeft(containerWidth) > 0
                                || rbox.getBorderRight(containerWidth) > 0
                                || rbox.getPaddingTop(containerWidth) > 0
                                || rbox.getPaddingBottom(containerWidth) > 0
                                || rbox.getPaddingLeft(containerWidth) > 0
                                || rbox.getPaddingRight(containerWidth) > 0) {
                            graphics.endBlock(align, false);
                            ok = false;
                        }
                    }
                    break;
                }
            }
            // If every child's text is empty after trimming and none is replaced content (an image), nothing is rendered.
            boolean skipIt = true;
            // The scan stops at the first child that has non-blank text or is replaced content,
            // ticking once for each child it checks.
            Iterator i = children.iterator();
            while (i.hasNext()) {
                graphics.tick();
                final BlockRender r = (BlockRender) i.next();
                final String op = r.element.getTextContent().trim();
                if (op.length() != 0 || r.element.isReplaced()) {
                    skipIt = false;
                    break;
                }
            }

            if (!skipIt) {
                children.iterator();
                // prev holds the last child that was looked at, and decides whether the next box
                // suppresses a line break.
                BlockRender prev = null;

                for (int n = 0; n < children.size(); ++n) {
                    //Don't render whitespace text nodes that collapse to nothing
                    graphics.tick();
                    final BlockRender r = children.get(n);
                    // A text child with zero-length content (not trimmed) is not painted, but it
                    // still becomes prev.
                    if (r instanceof TextNode) {
                        if (r.element.getTextContent().length() == 0) {
                            prev = r;
                            continue;
                        }
                    }
                    // A page break is written before the child only when the writer is an
                    // RtfWriter and the child forces one.
                    if (graphics instanceof RtfWriter && forcedBreakBefore(r)) {
                        ((RtfWriter) graphics).writePageBreak();
                    }
                    final BlockRender nextBox = nextRenderable(n);
                    // An EmptyRender followed by a block box is not painted. It only turns off the
                    // line break, and prev keeps its earlier value.
                    if (r instanceof EmptyRender && nextBox instanceof BlockLayoutBox) {
                        graphics.setLineBreak(false);
                    } else {
                        // After a block-level or text prev that is not an EmptyRender, a
                        // non-inline box child turns off the line break.
                        if (prev != null && (prev.isBlockLevel() || prev instanceof TextNode) &&
                                (!(prev instanceof EmptyRender)) && (r instanceof RenderBox) &&
                                (r.element.getTag() != HtmlParser.INLINE)) {
                            graphics.setLineBreak(false);
                        }
                        if (r instanceof BlockLayoutBox && r.element.getTag() != HtmlParser.DIV
                                && r.element.getTextContent().trim().length() == 0 && !holdsReplaced((BlockLayoutBox) r)) {
                            // An empty block is only rendered right after a non-empty sibling
                            if (prev != null && prev.element.getTextContent().trim().length() > 0) {
                                // Clearing prev means that in a run of empty blocks only the
                                // first, the one right after text, is painted.
                                prev = null;
                                r.paint();
                            }
                        } else if (r instanceof TextRender) {
                            // page-margin boxes (the watermark) paint only in a page box: the flow writes them in place,
                            // but for the page header and footer, which go to RTF's own header and footer
                            if (r.element.getType() != HtmlParser.TOP_FLOAT && r.element.getType() != HtmlParser.BOTTOM_FLOAT) {
                                r.render();
                            }
                            // A TextRender becomes prev even when it is a TOP_FLOAT or
                            // BOTTOM_FLOAT and was not rendered.
                            prev = r;
                        } else {
                            r.paint();
                            prev = r;
                        }
                    }
                    // A page break is written after the child when the writer is an RtfWriter and
                    // the child forces one.
                    if (graphics instanceof RtfWriter && forcedBreakAfter(r)) {
                        ((RtfWriter) graphics).writePageBreak();
                    }
                }
            }
        }

        // Wrappers are closed in reverse order of opening: the list item, then the table, then the
        // plain box, then the TD tag.
        if ((element.getTag() != HtmlParser.FLOAT) && (element.getTag() != HtmlParser.HTML)) {
            if (ok) {
                boolean lnaf = false;

                // This scans the element's children from the last one back, skipping blank text.
                // If the last non-blank child is LI, UL, OL or DD, endBlock receives true.
                for (int icount = (element.getChildCount() - 1); icount >= 0; --icount) {
                    graphics.tick();
                    final ElementNode ea = element.getChild(icount);
                    if ((ea instanceof com.melvatro.html.doc.elements.TextNode && ea.getTextContent().trim().isEmpty())) {
                        continue;
                    }
                    if (ea.getTag() == HtmlParser.LI || ea.getTag() == HtmlParser.UL
                            || ea.getTag() == HtmlParser.OL
                            || ea.getTag() == HtmlParser.DD) {
                        lnaf = true;
                    }
                    break;
                }
                graphics.endBlock(align, lnaf);
            }
            if (pad2) {
                graphics.endTableCell(false);
                graphics.endTableRow();
                graphics.endTable();
            }
            if (plain) {
                // A plain box is closed with endFloatBox when the parent box is a BlockLayoutBox,
                // this element is its parent's last child, and the box is RTL. In every other case
                // it is closed with endBox.
                if (this.getParentBox() instanceof BlockLayoutBox && element.getParent().isLastChild(element)
                        && this.isRtl()) {
                    graphics.endFloatBox();
                } else {
                    graphics.endBox();
                }
            }
            // This closes the TD tag that was opened on the RTL path at the start.
            if (this.isRtl()) {
                graphics.endTableCell(false);
            }
        }

        return RenderResult.DONE;
    }

    /**
     * Returns the next child after the given position that is not a text element collapsed to nothing.
     */
    private BlockRender nextRenderable(final int currentPos) {
        // The scan starts just after currentPos and skips text nodes with zero-length content; it
        // returns null when none is left. For example, with children A, an empty text node and B,
        // nextRenderable(0) returns B.
        for (int i = (currentPos + 1); i < children.size(); ++i) {
            final BlockRender r = children.get(i);
            if (r instanceof TextNode && r.element.getTextContent().length() == 0) {
                continue;
            } else {
                return r;
            }
        }
        return null;
    }

    /**
     * Whether a child of the block is replaced content (an image, a form control): a block holding
     * one is not empty, though it has no text.
     */
    private static boolean holdsReplaced(final BlockLayoutBox box) {
        // Only the box's direct children are checked, and a child with a null element is passed
        // over.
        for (final BlockRender child : box.children) {
            if (child.element != null && child.element.isReplaced()) {
                return true;
            }
        }
        return false;
    }

    /**
     * render() reads this together with element.isRtl(): either one being true makes dir "rtl" and
     * makes right alignment the default.
     */
    @Override
    public boolean isRtlBox() {
        // Direction is taken from the whole document, not from this element.
        return element.getContext().isForceRtl();
    }
}
