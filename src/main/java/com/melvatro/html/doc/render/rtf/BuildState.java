/*
 * Turns one element of the document tree into the render object that lays it out and paints it, or
 * into null when the element gets none. createRender tries the cases in a fixed order and returns
 * the first that matches. Text nodes come first, then page-margin boxes, floats and fixed items,
 * then custom tags, then form controls and images. Table parts, list items and inline elements
 * follow, and anything left becomes a ListItemRenderer. Because the first match wins, the tag is
 * chosen over the display value wherever both are tested. For example, a TD styled as a list item
 * still gets a CellRenderer.
 */
package com.melvatro.html.doc.render.rtf;

import com.melvatro.ForcedTerminationException;
import com.melvatro.css.CssDisplay;
import com.melvatro.html.doc.elements.CustomTagElement;
import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.elements.InlineElement;
import com.melvatro.html.doc.elements.TableElement;
import com.melvatro.html.doc.render.BlockBox;
import com.melvatro.html.doc.render.BlockRender;
import com.melvatro.html.doc.render.CaptionRenderer;
import com.melvatro.html.doc.render.CellRenderer;
import com.melvatro.html.doc.render.ImageRenderer;
import com.melvatro.html.doc.render.InputRenderer;
import com.melvatro.html.doc.render.ListItemRender;
import com.melvatro.html.doc.render.ListItemRenderer;
import com.melvatro.html.doc.render.ReplacedBox;
import com.melvatro.html.doc.render.SelectBoxRender;
import com.melvatro.html.doc.render.SpacerRender;
import com.melvatro.html.doc.render.TableBox;
import com.melvatro.html.doc.render.TableRender;
import com.melvatro.html.doc.render.TextAreaRenderer;
import com.melvatro.html.doc.render.TextNode;
import com.melvatro.html.doc.render.TextRender;
import com.melvatro.html.doc.render.WrapperRenderer;
import com.melvatro.html.parser.HtmlTag;
import com.melvatro.html.parser.HtmlTags;

/**
 * The element-to-render factory of engine A used while the drivers build the render tree: picks
 * the render class for an element from its tag and display.
 */
public class BuildState implements com.melvatro.html.doc.render.ElementRenderer {

    @Override
    public BlockRender createRender(ElementNode element, BlockRender parent) {
        HtmlTag tag = element.getTag();
        CssDisplay display = element.getDisplay();
        // A hidden element gets no render object at all. Callers must accept null as a normal
        // result.
        if (display == CssDisplay.NONE) {
            return null;
        }
        try {
            // An element counts as text either by its TEXT tag or by being a TextNode element, so
            // a text element with another tag is still caught here.
            if (tag == HtmlTags.TEXT || element instanceof com.melvatro.html.doc.elements.TextNode) {
                return new TextNode(element, element.isRtl());
            }
            HtmlTag type = element.getType();
            if (type == HtmlTags.HEADER || type == HtmlTags.FOOTER || type == HtmlTags.TOP_FLOAT || type == HtmlTags.BOTTOM_FLOAT
                    || type == HtmlTags.LEFT_FLOAT || type == HtmlTags.RIGHT_FLOAT || type == HtmlTags.FIXED) {
                // page-margin boxes, page floats and fixed items: the drivers place them (absolute ones stay in their parent)
                return new TextRender(element);
            }
            // Custom tag elements become replaced boxes whatever their tag, because this test runs
            // before the IMG, INPUT and other tag tests below.
            if (element instanceof CustomTagElement) {
                return new ReplacedBox(element);
            }
            if (tag == HtmlTags.IMG) {
                return new ImageRenderer(element);
            }
            if (tag == HtmlTags.INPUT) {
                return new InputRenderer(element);
            }
            if (tag == HtmlTags.SELECT) {
                return new SelectBoxRender(element);
            }
            if (tag == HtmlTags.TEXTAREA) {
                return new TextAreaRenderer(element);
            }
            // A BR that is not an InlineElement skips this case and falls through to the later
            // tests, usually ending at the default render.
            if (tag == HtmlTags.BR && element instanceof InlineElement) {
                return new SpacerRender((InlineElement) element);
            }
            // Only a real TableElement gets a TableRender. Any other element displayed as table or
            // inline-table is given the same ListItemRenderer as the default case.
            if (element instanceof TableElement || display == CssDisplay.TABLE || display == CssDisplay.INLINE_TABLE) {
                return element instanceof TableElement ? new TableRender((TableElement) element) : new ListItemRenderer(element);
            }
            if (tag == HtmlTags.THEAD || tag == HtmlTags.TBODY || tag == HtmlTags.TFOOT) {
                return new TableBox(element);
            }
            if (tag == HtmlTags.TR || display == CssDisplay.TABLE_ROW) {
                return new BlockBox(element);
            }
            if (tag == HtmlTags.TD || tag == HtmlTags.TH || display == CssDisplay.TABLE_CELL) {
                return new CellRenderer(element);
            }
            if (tag == HtmlTags.CAPTION) {
                return new CaptionRenderer(element);
            }
            if (tag == HtmlTags.LI || display == CssDisplay.LIST_ITEM) {
                return new ListItemRender(element);
            }
            // Inline display is tested only after every tag and table or list case, so an inline
            // TD, LI or IMG keeps its own render.
            if (display == CssDisplay.INLINE) {
                return new WrapperRenderer(element);
            }
            return new ListItemRenderer(element);
        } catch (ForcedTerminationException e) {
            return null;
        }
    }
}
