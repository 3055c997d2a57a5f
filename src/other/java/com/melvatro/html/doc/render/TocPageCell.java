/*
 * Renders one table cell as a TD structure element on the page renderer, taking right-to-left
 * direction into account. For a cell in a TOC table whose text holds a "$[pageref " marker, a
 * nopagenum value closes the structure without drawing anything. Otherwise the cell sets alignment
 * and renders its children in order, skipping certain spaces and empty positioned nodes. When
 * there are no children, or none has content, it draws a single non-breaking space instead. Every
 * path ends the TD structure it began.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.BlockLayout.RenderBlock;
import com.melvatro.html.doc.elements.HtmlElement;
import com.melvatro.html.doc.render.to.LayoutBreak;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.doc.render.to.RenderTags.StructureRole;
import com.melvatro.html.parser.HtmlTag;

import java.io.IOException;
import java.util.Iterator;

/**
 * Html box representing a table cell.
 */
public final class TocPageCell extends Element {
	public TocPageCell(HtmlElement element)
    {
        super(element);
    }

    @Override
    public boolean isRtl()
    {
        return this.element.getBlockContext().isRtl();
    }
    
	@Override
	public LayoutBreak render() throws IOException {
		PageRenderer rnd = (PageRenderer) getRenderer();
		rnd.setElementId(this.element.getId());
		rnd.beginStructure(StructureRole.TD, false, this.element.getTagAttributes(),
				null, 0, 0, getBounds(), isRtl()||this.element.isRightToLeft() ? "rtl" : null);
		if(
			(getOwnerTable().getElement().getTag()==HtmlTag.TOC)
			&&(getContent().getText().indexOf("$[pageref ")>=0)
		)
		{
			// lim passes "nopagenum" as the fallback when the cell has a nopagenum attribute and
			// "" otherwise, while lim0 passes "" as the fallback; the cell is skipped if either
			// string contains nopagenum.
			String lim=getOwnerTable().getAttributes().getValue("pd4toc", getAttributes().getAttribute("nopagenum")==null?"":"nopagenum");
			String lim0=getOwnerTable().getAttributes().getValue("pd4toc","");
			if(
					lim.indexOf("nopagenum")>=0
				||  lim0.indexOf("nopagenum")>=0
			)
			{
				rnd.endStructure(false);
			return LayoutBreak.DEFAULT;
 
			}
		}
		rnd.setAlignment(this.element.getAlignment(element.isRightToLeft() ? RenderBlock.Right : RenderBlock.Left));
		rnd.setVerticalAlign(this.element.getStyle().getRawValue("vertical-align", null));
		if (this.childNodes != null) {
			boolean h = false;
			// In the first pass, children are rendered only if at least one has non-zero content
			// length, and checkInterrupted is called on every step of the loop.
			Iterator i = this.childNodes.iterator();
			while (i.hasNext()) {
				rnd.checkInterrupted();
				if (((Node) i.next()).element.getContentLength() != 0) {
					h = true;
					break;
				}
			}
			if (h) {

        Iterator it = this.childNodes.iterator();
        Node p = null;
        while (it.hasNext()) {
        	rnd.checkInterrupted();
          Node n = (Node)it.next();
          // After a line break node, a child that starts a new line sets the renderer's new-line
          // flag.
          if((p!=null)&&(p instanceof LineBreakNode)){
        	  if(n.startsNewLine()){
        		  rnd.setNewLine(true);
        	  }
          }
          if ((((p instanceof Inline)) && (!p.hasContent())) &&
            ((n instanceof Space))) { continue; // a space after an empty inline is skipped
          }
          // A positioned child that is not an anchor and has no content is rendered only right
          // after a child with content, which also clears p; otherwise it is skipped and p is left
          // unchanged.
          if (((n instanceof Positioned)) && (n.element.getTag() != HtmlTag.ANCHOR))
          {
            if (n.element.getContentLength() == 0) {
              if ((p != null) && (p.element.getContentLength() > 0)) {
                p = null;
                n.render();
              }
              continue;
            }
          }
          n.render();
          p = n;
        }
      } else {
        // an empty cell gets a non-breaking space
        rnd.drawText("\u00a0", 0, 0);
      }
    } else {
      // A cell with no child list is drawn with the same non-breaking space as a cell whose
      // children are all empty.
      rnd.drawText("\u00a0", 0, 0);
    }
    rnd.endStructure(false);
    return LayoutBreak.DEFAULT;
  }

	}
