package com.melvatro.html.doc.render;

import com.melvatro.html.doc.ComputedStyle.TextAlign;
import com.melvatro.html.doc.render.to.LayoutBreak;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.doc.render.to.RenderTags;
import com.melvatro.html.doc.util.Rectangle2;
import com.melvatro.html.parser.HtmlTag;

import java.io.IOException;
import java.util.Iterator;

/**
 *
 * Represents a table cell and generates commands to render it to the rendering
 * tag queue.
 *
 */
public final class TableCell extends com.melvatro.html.doc.render.Element {

  public TableCell(com.melvatro.html.doc.elements.RenderElement elem) {
    super(elem);
  }

  @Override
  public LayoutBreak render() throws IOException {
    PageRenderer r = (PageRenderer) getRenderTags();
    // The cell is opened first. Every return path below ends with onFlush(false) to close it.
    r.drawTableCell(RenderTags.StructureRole.TD, false, element.getClassName(), null, 0f, 0f, getCellWidth(), (isRtl() || element.isRtlDirection()) ? "rtl" : null);
    Rectangle2 rect = null;
    // A rect is set only when span is below 1, or above 1 with a second child that is a block box
    // but not a horizontal rule. getChild(1) is reached only when span exceeds 1.
    if (getSpan() != 1 && (getSpan() <= 1 || getChild(1) instanceof PageBlockBox)
        && (getSpan() <= 1 || !(getChild(1) instanceof HorizontalRule))) {
      rect = new Rectangle2(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getSpan() > 1 && !(getChild(1) instanceof TableBox2) ? element.getClassName() : getPaddingBottom());
    }
    r.setRect(rect);
    r.setAttributes(this.element.getAttributes());
    // page references marked "nopagenum" in a pd4toc owner leave the cell empty
    if (getOwnerNode().getSourceElement().getTag() == HtmlTag.TOC
        && getSourceElement().getText().indexOf("$[pageref ") >= 0) {
      // Defaults to "nopagenum" when this cell carries that attribute. Either mode skips the
      // content but still flushes the cell.
      String tocMode = getOwnerNode().getProperties()
          .getProperty("pd4toc", getProperties().getAttribute("nopagenum") == null ? "" : "nopagenum");
      String ownerTocMode = getOwnerNode().getProperties().getProperty("pd4toc", "");
      if (tocMode.indexOf("nopagenum") >= 0 || ownerTocMode.indexOf("nopagenum") >= 0) {
        r.onFlush(false);
        return LayoutBreak.DEFAULT;
      }
    }
    r.setAlignment(this.element.resolveAlignment(this.element.isRtlDirection() ? TextAlign.Right : TextAlign.Left));
    r.setVerticalAlign(this.element.getStyle().getProperty("vertical-align", null));
    if (childList != null) {
      // Children are rendered only if some child has non-zero display flags or is a horizontal
      // rule. The scan stops at the first such child and calls startChild for each child it
      // visits.
      Iterator i = childList.iterator();
      boolean forced = false;
      while (i.hasNext()) {
        r.startChild();
        Node n = (Node)i.next();
        if (n.element.getDisplayFlags() != 0) {
          forced = true;
          break;
        }
        if (n instanceof HorizontalRule) {
          forced = true;
          break;
        }
      }
      if (forced) {
        Iterator children = childList.iterator();
        Node prev = null;
        while (children.hasNext()) {
          r.startChild();
          Node n = (Node)children.next();
          // Drops a space that follows an inline with no content. prev is left unchanged.
          if (prev instanceof Inline && !prev.hasContent() && n instanceof Space) {
            continue;
          }
          // A positioned node other than an anchor, with zero display flags, renders only right
          // after a node with positive display flags, and then clears prev.
          if (n instanceof Positioned && n.element.getTag() != HtmlTag.ANCHOR && n.element.getDisplayFlags() == 0) {
            if (prev != null && prev.element.getDisplayFlags() > 0) {
              prev = null;
              n.render();
            }
          } else {
            n.render();
            prev = n;
          }
        }
      } else {
        // When no child forces rendering, the children are not drawn and the cell holds only a
        // non-breaking space.
        r.drawStringAt("\u00a0", 0, 0);
      }
    } else {
      r.drawStringAt("\u00a0", 0, 0);
    }

    r.onFlush(false);

    return LayoutBreak.DEFAULT;
  }

  @Override
  public boolean isRtl() {
    return element.getRenderStyle().isRtl();
  }

}
