/*
 * Paints one table cell into the graphics context as a TD structure tag carrying the cell's
 * page-break setting and an "rtl" direction when needed, then sets the cell's text and vertical
 * alignment. Each child render is painted inside that tag and the tag is closed with endCell. When
 * there are no children, or none has non-whitespace text, a single non-breaking space is drawn
 * instead, so the cell is never empty.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.ComputedStyle;
import com.melvatro.html.doc.render.rtf.GraphicsState;
import com.melvatro.html.doc.render.rtf.LayoutState;
import com.melvatro.html.doc.render.rtf.RenderResult;
import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.parser.HtmlParser;

import java.io.IOException;

public final class CellRenderer extends Cell {
    public CellRenderer(ElementNode element) {
        super(element);
    }

    @Override
    public RenderResult paint() throws IOException {
        GraphicsState grc = (GraphicsState) getRenderContext();
        grc.setFont(element.getFontMetrics());
        // This startTag is closed by endCell at the end of paint, and every path reaches it.
        grc.startTag(LayoutState.StructTag.TD, false, element,
                null, 0, 0, pageBreakInside(), (isRtl() || element.isRtl()) ? "rtl" : null);

        // The fallback alignment handed to resolveTextAlign is Right for a right-to-left element
        // and Left otherwise.
        grc.setAlign(element.resolveTextAlign(element.isRtl()
                ? ComputedStyle.TextAlign.Right
                : ComputedStyle.TextAlign.Left));
        grc.setVerticalAlign(element.getComputedStyle().getStringValue("vertical-align", null));
        // A first pass stops at the first child with non-whitespace text; checkTermination runs
        // before each child in both passes.
        if (children != null) {
            boolean foundText = false;
            for (BlockRender br : children) {
                grc.checkTermination();
                if (br.element.getTextContent().trim().length() != 0) {
                    foundText = true;
                    break;
                }
            }
            if (foundText) {
                BlockRender prev = null;
                for (BlockRender brx : children) {
                    grc.checkTermination();
                    // An EmptyRender that directly follows a non-breakable RenderBox is skipped.
                    if (!((prev instanceof RenderBox) && !prev.isBreakable() && brx instanceof EmptyRender)) {

                        // A whitespace-only block box other than BR is painted only right after a
                        // child with text, and prev is reset; so for text, blank, blank the first
                        // blank is painted and the second is dropped.
                        if (brx instanceof BlockLayoutBox && brx.element.getTag() != HtmlParser.BR && brx.element.getTextContent().trim().length() == 0) {
                            if (prev != null && prev.element.getTextContent().trim().length() > 0) {
                                prev = null;
                                brx.paint();
                            }
                        } else {
                            brx.paint();
                            prev = brx;
                        }
                    }
                }
            } else {
                grc.drawString("\u00a0", 0, 0);
            }
        } else {
            grc.drawString("\u00a0", 0, 0);
        }
        grc.endCell(false);
        return RenderResult.DONE;
    }

    @Override
    public boolean isRtl() {
        // Only the computed writing mode is checked here; paint also ORs in the element's own
        // isRtl when choosing the direction.
        return element.getComputedStyle().getWritingMode() == ComputedStyle.WritingMode.RightToLeftWritingMode;
    }
}
